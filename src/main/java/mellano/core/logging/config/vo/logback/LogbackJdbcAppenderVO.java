/*
 * JDBC appender settings: after the base class reads the shared appender fields, init reads the
 * driver class name, connection URL and credentials as strings from the same node.
 */
package mellano.core.logging.config.vo.logback;

import mellano.core.logging.config.vo.AbstractAppenderVO;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class LogbackJdbcAppenderVO extends AbstractAppenderVO
{
	private static final String  JDBC_DRIVER_NODE_NAME = "jdbcDriverClass";
	private static final String  URL_NODE_NAME         = "url";
	/**
	 * The key is "userName" with a capital N, unlike the data-source appender's "username".
	 */
	private static final String  USER_NAME_NODE_NAME   = "userName";
	private static final String  PASSWORD_NODE_NAME    = "password";
	
	private String m_jdbcDriverClass = null;
	private String m_url             = null;
	private String m_userName        = null;
	private String m_password        = null;
	
	@Override
	public void init(CNode jdbcAppenderNode) throws ConfigException 
	{
		super.init(jdbcAppenderNode);
		
		// Values are stored as given; this class loads no driver and opens no connection.
		m_jdbcDriverClass = jdbcAppenderNode.getString(JDBC_DRIVER_NODE_NAME);
		m_url             = jdbcAppenderNode.getString(URL_NODE_NAME);
		m_userName        = jdbcAppenderNode.getString(USER_NAME_NODE_NAME);	
		m_password        = jdbcAppenderNode.getString(PASSWORD_NODE_NAME);
	}

	public String getJdbcDriverClass() {
		return m_jdbcDriverClass;
	}

	public String getUrl() {
		return m_url;
	}

	public String getUserName() {
		return m_userName;
	}

	public String getPassword() {
		return m_password;
	}	
}
