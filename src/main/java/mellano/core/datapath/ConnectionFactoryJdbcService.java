/*
 * Builds a ConnectionFactoryJdbcConnection from this resource's name and environment config and
 * opens it at once, so creation failures surface here.
 */
package mellano.core.datapath;

import mellano.core.CoreSession;

public class ConnectionFactoryJdbcService extends ResourceBase
{
	public ConnectionBase createServiceConnection(CoreSession session)
	{
		ConnectionFactoryJdbcConnection connFactory = null;
		connFactory = new ConnectionFactoryJdbcConnection( session, getResourceName(), getEnvConfig() );
		connFactory.createConnection();
		return( connFactory );
	}
}
