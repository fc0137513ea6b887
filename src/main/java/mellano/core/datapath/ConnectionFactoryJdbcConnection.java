/*
 * Wraps a JDBC connection obtained from a configured ConnectionFactory. The constructor reads the
 * factory class name from config, createConnection instantiates that factory and stores its
 * connection in the base class, and close hands the connection back to the same factory.
 */
package mellano.core.datapath;

import mellano.core.ConnectionFactory;
import mellano.core.CoreSession;
import mellano.core.util.VoClass;

import com.mellano.config.CNode;

import java.sql.Connection;

class ConnectionFactoryJdbcConnection extends JdbcBaseConnection
{
	ConnectionFactoryJdbcConnection(CoreSession session, String resourceName, CNode config)
	{
		super(resourceName);
		m_strResourceName = resourceName;
		if ( config != null )
		{
			m_strFactoryName = config.getString("ConnectionFactoryClassName", "");
			m_strSchema = config.getString("Schema","");
		}
	}

	@Override
	protected void close(CoreSession session)
	{
		try
		{
			// All errors are ignored, including the one raised when createConnection never set
			// m_factory.
			m_factory.returnConnection( super.getConnection() );
		}
		catch( Throwable e ) {}
	}

	@Override
	protected boolean canCommit()
	{
		return m_factory.canCommit();
	}

	void createConnection()
	{
		try
		{
			// The factory is built with the resource name as its one String constructor argument;
			// with no config the class name stays null.
			m_factory = (ConnectionFactory)VoClass.newInstance
									(m_strFactoryName,new Object[]{m_strResourceName},new Class[]{String.class});
			Connection conn = m_factory.getConnection();
			super.setConnection( conn );
		}
		catch( Throwable t )
		{
			// Any failure is reported with the resource name and an empty user name.
			throw new ExtSystemNotAvailableException( m_strResourceName,"",t.toString(),t );
		}
	}

	//data
	String m_strResourceName=null;
	private String m_strFactoryName=null;
	private String m_strSchema = null;
	private ConnectionFactory m_factory=null;
}
