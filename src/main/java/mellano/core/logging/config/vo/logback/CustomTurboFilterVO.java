/*
 * Settings for a user-supplied turbo filter: a class name plus free-form parameters, both read
 * from the same turbo-filter node by init.
 */
package mellano.core.logging.config.vo.logback;

import mellano.core.logging.config.vo.CustomParametersListVO;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class CustomTurboFilterVO extends AbstractTurboFilterVO 
{
	private static final String CLASS_NAME_NODE_NAME = "className";
	
	private String m_className = null;
	private CustomParametersListVO m_params = null;

	@Override
	protected void init(CNode cnode) throws ConfigException
	{
		m_className = cnode.getString(CLASS_NAME_NODE_NAME);
		m_params = new CustomParametersListVO();
		// The parameter list is parsed from the turbo-filter node itself, not from a child node.
		m_params.init(cnode);
	}

	public String getClassName() {
		return m_className;
	}

	public CustomParametersListVO getParams() {
		return m_params;
	}
}
