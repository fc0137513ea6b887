package mellano.core.logging.config.vo;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

/**
 * Custom parameters value object.
 * 
 */
public class CustomParametersVO {
	// Node names
	private static final String PARAM_NAME_NODE_NAME = "name"; //$NON-NLS-1$
	private static final String PARAM_VALUE_NODE_NAME = "value"; //$NON-NLS-1$

	private String m_name = null;
	private String m_value = null;

	/**
	 * Init method.
	 * 
	 * @param cnode
	 *          the configuration.
	 * @throws ConfigException
	 */
	public void init(CNode cnode) throws ConfigException {
		// No checks are made here; whatever getString returns, null included, is stored as is.
		m_name = cnode.getString(PARAM_NAME_NODE_NAME);
		m_value = cnode.getString(PARAM_VALUE_NODE_NAME);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return m_value;
	}
}
