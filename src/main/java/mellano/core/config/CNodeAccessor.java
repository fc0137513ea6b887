package mellano.core.config;

import com.mellano.config.CNode;

/**
*
* This interface describes entities that has the access to a CNode object.
*/
public interface CNodeAccessor 
{
  /**
   * ConfigRefresher calls this once at construction and again on each expired check.
   */
  public CNode getNode();
}
