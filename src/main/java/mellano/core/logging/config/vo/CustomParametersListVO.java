package mellano.core.logging.config.vo;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom parameters list value objects.
 */
public class CustomParametersListVO extends ArrayList<CustomParametersVO> {
  // Node names
  private static final String PARAMETERS_NODE_NAME = "parameters"; //$NON-NLS-1$

  /**
   * Init method.
   * 
   * @param cnode
   *          the configuration
   * @throws ConfigException
   */
  public void init(CNode cnode) throws ConfigException {
    // If getNodes gives null, the list stays empty. Calling init twice on the same instance
    // appends the entries a second time.
    List paramsList = cnode.getNodes(PARAMETERS_NODE_NAME);

    // Keep the VO outside of the loop
    CustomParametersVO customParamVO = null;
    CNode custParamCNode = null;

    if (paramsList != null) {
      for (Object paramNode : paramsList) {
        custParamCNode = (CNode) paramNode;
        // A new VO is made for each node, so list entries never share state.
        customParamVO = new CustomParametersVO();
        customParamVO.init(custParamCNode);
        this.add(customParamVO);
      }
    }
  }
}
