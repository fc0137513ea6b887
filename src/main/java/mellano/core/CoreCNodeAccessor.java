package mellano.core;

import mellano.core.config.CNodeAccessor;

import com.mellano.config.CNode;

/**
 * Package private implementation of the {@link CNodeAccessor} interface.
 * Constructed by {@link CoreInitializer} for child nodes of the
 * {@link CNodeAccessor} it's given.
 * 
 */
class CoreCNodeAccessor implements CNodeAccessor {
  private CNodeAccessor m_ParentNodeAccessor;
  private String m_ChildNodeName;
  
  CoreCNodeAccessor (CNodeAccessor parentNodeAccessor, String childNodeName) {
    m_ParentNodeAccessor = parentNodeAccessor;
    m_ChildNodeName = childNodeName;
  }
  
  public CNode getNode() {
    /* The node is looked up on every call; it is not cached.
     */
    try {
        
    	// Every exception, including a NullPointerException from a missing parent node, is
    	// rethrown as an unchecked CoreRuntimeException.
    	return m_ParentNodeAccessor.getNode().getChildNode(m_ChildNodeName);
    } catch (Exception e) {
      throw new CoreRuntimeException(e);
    }
  }
}
