package mellano.core.config;

import com.mellano.config.CNode;

/**
*
* This interface describes classes that read data out of CNode and store
* it in an internal representation.
*/
public interface ConfigReader 
{
  /**
   * ConfigRefresher calls this once at construction and again with each refreshed node.
   */
  public void read(CNode node);
}
