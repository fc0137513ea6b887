/*
 * Creates a ContainerManagedJdbcConnection from this resource's name and environment config and
 * opens it right away, so a failed data source lookup or connection raises
 * ExtSystemNotAvailableException here.
 */
package mellano.core.datapath;

import mellano.core.CoreSession;

/**
 *
 * Container managed JDBC service provides connection to the java datasources.
 * 
 *
 */
public class ContainerManagedJdbcService extends ResourceBase
{
	public ConnectionBase createServiceConnection(CoreSession session)
	{
        ContainerManagedJdbcConnection jdbcConnection = null;
        jdbcConnection = new ContainerManagedJdbcConnection( session, getResourceName(), getEnvConfig() );
        jdbcConnection.createConnection( session );
        return( jdbcConnection );
	}
}
