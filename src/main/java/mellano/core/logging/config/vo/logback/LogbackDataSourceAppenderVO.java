/*
 * Data-source appender settings: after the base class reads the shared fields, init reads a JNDI
 * location and database credentials as plain strings.
 */
package mellano.core.logging.config.vo.logback;

import mellano.core.logging.config.vo.AbstractAppenderVO;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class LogbackDataSourceAppenderVO extends AbstractAppenderVO
{
	private static final String  JNDI_LOCATION_NODE_NAME = "jndiLocation";
	private static final String  PASSWORD_NDOE_NAME      = "password";
	private static final String  USER_NAME_NDOE_NAME     = "username";
	
	private String m_jndiLocation   = null;
	private String m_userName       = null;
	private String m_passWord       = null;
	
	@Override
	public void init(CNode dsAppenderNode) throws ConfigException 
	{
		super.init(dsAppenderNode);
		
		// The user name is read from the key "username" here, whereas the JDBC appender reads
		// "userName".
		m_jndiLocation  = dsAppenderNode.getString(JNDI_LOCATION_NODE_NAME);
		m_userName      = dsAppenderNode.getString(USER_NAME_NDOE_NAME);
		m_passWord      = dsAppenderNode.getString(PASSWORD_NDOE_NAME);		
	}

	public String getJndiLocation() {
		return m_jndiLocation;
	}

	public String getUserName() {
		return m_userName;
	}

	public String getPassWord() {
		return m_passWord;
	}
}
