package mellano.core.datapath;

import mellano.core.CoreSession;

/**
 * This class manages LocalJdbcService resources.
 */

public class LocalJdbcService extends ResourceBase
{
	/**
	 * Create a service connection object by using JDBC
	 * 
	 * @param session 
	 */
	@Override
	public ConnectionBase createServiceConnection( CoreSession session )
	{
		LocalJdbcConnection jdbcConn = null;

		// create the connection
		jdbcConn = new LocalJdbcConnection(session, getResourceName(), getEnvConfig() );
		// The physical connection is opened while the service connection is created, so connection
		// failures surface here.
		jdbcConn.createConnection();
		return jdbcConn;
	}
	
	/**
	 * Resource whose JDBC settings come from constructor arguments rather than from the
	 * environment config.
	 */
	static public class LocalJdbcServiceBBBPTracker extends ResourceBase
	{
		/**
		 * Constructor
		 * 
		 * @param resourceName
		 * @param resourceType
		 * @param driverClass
		 * @param jdbcURL
		 * @param user
		 * @param password
		 */
		public LocalJdbcServiceBBBPTracker( String resourceName, String resourceType,
				String driverClass, String jdbcURL, String user, String password )
		{
			// The fields are set before open() and are passed unchanged to every connection this
			// resource creates.
			m_resourceName = resourceName;
			m_driverClass = driverClass;
			m_jdbcURL = jdbcURL;
			m_user = user;
			m_password = password;

			// open the resource
			open( resourceName, resourceType );
		}

		/**
		 * Create a service connection object by using JDBC
		 * 
		 * @param session 
		 */
		@Override
		public ConnectionBase createServiceConnection( CoreSession session )
		{
			LocalJdbcConnection jdbcConn = null;

			// create the connection
			jdbcConn = new LocalJdbcConnection( m_resourceName, m_driverClass, m_jdbcURL, m_user, m_password );
			jdbcConn.createConnection();
			return jdbcConn;
		}

		// global variables
		private String m_resourceName;
		private String m_driverClass;
		private String m_jdbcURL;
		private String m_user;
		private String m_password;
	}
}
