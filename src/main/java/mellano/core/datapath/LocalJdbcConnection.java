package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;

import com.mellano.config.CNode;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * This class provides direct access to JDBC.
 * 
 */
class LocalJdbcConnection extends JdbcBaseConnection
{
	/**
	 * Main Constructor. We do not actually get the connection yet.
	 * 
	 * @param session
	 * @param resourceName
	 * @param config
	 */
	LocalJdbcConnection(CoreSession session, String resourceName, CNode config )
	{
		// This is a Local CoreJdbcConnection.
		super(resourceName);

		// keep record of our resource name
		m_strResourceName = resourceName;

		// get the information from the config node
		if (config != null)
		{
			// get all the config properties
			m_strJdbcDriver = config.getString("DriverClassName", "");
			// Missing config entries become empty strings, not null.
			m_strJdbcURL = config.getString("DatabaseURL", "");
			m_strUser = config.getString("Username", "");
			m_strPassword = config.getString("Password", "");
			m_strSchema = config.getString("Schema", "");

			// Any failure while reading the Password node is rethrown as CoreRuntimeException, so
			// construction fails.
			try
			{
				CNode n = config.getNode("Password");

				// value type 7 with encryption: use the decrypted password
				if ((n.getValueType() == 7)
						&& (n.isEncrypted()))
					m_strPassword = n.getDecryptedValue();
			} catch (Exception e)
			{
				throw new CoreRuntimeException(e);
			}
		}
	}

	/**
	 * Constructor used by the LocalJdbcServiceBBBPTracker class
	 * 
	 * @param resourceName
	 * @param driverClass
	 * @param jdbcURL
	 * @param user
	 * @param password
	 */
	LocalJdbcConnection( String resourceName, String driverClass, String jdbcURL, String user, String password )
	{
		// This is a Local CoreJdbcConnection.
		super( resourceName, false );

		// keep record of our resource name
		m_strResourceName = resourceName;
		// Values are stored exactly as passed in; no decryption is done on this path.
		m_strJdbcDriver = driverClass;
		m_strJdbcURL = jdbcURL;
		m_strUser = user;
		m_strPassword = password;
	}
		
	@Override
	protected boolean canCommit()
	{
		// Local JDBC connections always allow commit and rollback.
		return true;
	}
	
	
	/**
	 * Loads the driver class and then opens the connection. Any Throwable, including a missing
	 * driver class, becomes ExtSystemNotAvailableException, which carries the resource name and
	 * user.
	 */
	void createConnection()
	{
		try
		{
			// load the class
			Class.forName(m_strJdbcDriver);

			// get the corejdbc connection
			Connection jdbcConn = DriverManager.getConnection(m_strJdbcURL,
					m_strUser, m_strPassword);
			super.setConnection( jdbcConn );
		} 
		catch (Throwable t)
		{
			throw new ExtSystemNotAvailableException(m_strResourceName, m_strUser, t.toString(), t);
		}
	}

	// private variables
	private String m_strResourceName = null;
	private String m_strJdbcDriver = null;
	private String m_strJdbcURL = null;
	private String m_strUser = null;
	private String m_strPassword = null;
	private String m_strSchema = null;
}
