package mellano.core.datapath;

import mellano.core.CoreSession;

import java.sql.Connection;
import java.util.HashMap;

/**
 * Context objects implementing this interface are routed to JdbcDataPath, which reads and writes
 * through the connection they hold.
 */
public interface JdbcFocusObject
{
	/**
	 * This method returns the connection for the given {@link JdbcFocusObject}.
	 * 
	 * @param session is a {@link CoreSession} session object.
	 * @return a {@link Connection} object.
	 */
	Connection getConnection( CoreSession session );
	
	/**
	 * This method finds the relation for the given {@link JdbcFocusObject}.
	 * 
	 * @param tableNameOrAlias the table name or alias.
	 * @param relatedName is a string which refers to the related JdbcFocusObject
	 * @return the relation found.
	 */
	String findRelation( String tableNameOrAlias, String relatedName );
	
	/**
	 * This method finds the property name mapping for the given {@link JdbcFocusObject}.
	 * 
	 * @param tableNameOrAlias the table name or alias.
	 * @param propName is a string which refers to the property
	 * @return the mapped property name.
	 */
	String findPropName( String tableNameOrAlias, String propName );
	
	/**
	 * This method returns the table name for the given {@link JdbcFocusObject}.
	 * 
	 * @return a table name.
	 */
	String getTableName();
	
	/**
	 * This method returns the filter of the focused object.
	 * 
	 * @return a HashMap representing the filter.
	 */
	HashMap getFilter();
	
	/**
	 * Checks for the absolute path
	 * @return if this is an absolute path.
	 * 
	 */
	boolean isAbsPath();
	
	/**
	 * This method returns the resource name.
	 * 
	 * @return a resource name.
	 */
	String getResourceName();
	
	/**
	 * This method sets the internal connection.
	 *
	 * @param connection as {@link Connection}.
	 */
	void setConnection_( Connection connection );
	
	/**
	 * This method returns the connection.
	 */
	void returnConnection_( CoreSession session, Exception ex );
	
	/**
	 * This method acquires a connection.
	 * 
	 * @param session
	 * @return Connection
	 */
	Connection acquireConnection_( CoreSession session );
	
	/**
	 * This determines if the connection associated with the object can use "commit" or "rollback"
	 * 
	 * @return Boolean true if connection can do commit/rollback; false otherwise
	 */
	Boolean canCommit_();
	
	/**
	 * This returns the DBType.
	 * 
	 * @return The DBType
	 */
	JdbcBaseConnection.DatabaseType getDBType(CoreSession session);
	
	/**
	 * This sets the DBType.
	 * 
	 * @param type The DBType
	 */
	void setDBType_(JdbcBaseConnection.DatabaseType type);
}
