package mellano.core.config;

import com.mellano.config.CNode;

/**
 * 
 * This implementation of the CNodeAccessor stores an already instantiated CNode.
 * 
 *
 */
public class ConstantCNodeAccessor implements CNodeAccessor 
{
  private CNode m_Node;
  
  public ConstantCNodeAccessor(CNode node)
  {
    m_Node = node;
  }
  
  /**
   * Always returns the node passed to the constructor.
   */
  public CNode getNode()
  {
    return m_Node;
  }

}
