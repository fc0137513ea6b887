package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.config.CNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * This abstract class is the base class of the JDBC connections. It defines the
 * abstract method canCommit() and also provides the functionality of reading the
 * relations information of the schema configured for a resource in the
 * environment configuration into a static map.
 * 
 */
public abstract class JdbcBaseConnection extends ConnectionBase {
	
	/**
	 * enum for database types
	 */
	public enum DatabaseType {
		ORACLE,
		MSSQL,
		DB2,
		UNKNOWN
	}
	
	/**
	 * Returns if the DB supports commit.
	 * @return boolean
	 */
	protected abstract boolean canCommit();
	
	/**
	 * Returns the more-specific database type: Oracle, MSSQL, or DB2
	 * @return DatabaseType
	 */
	protected DatabaseType getDBType()
	{
		//If DB Type already calculated, return it.
		if( m_dbType != null )
		{
			return m_dbType;
		}
		
		//If it was pre-determined (cached) for the resource name, return that.
		DatabaseType dt = (DatabaseType)s_resNameToDatabaseTypeMap.get( m_strResName );
		// The type is cached per resource name in a shared map, so later connections for the same
		// resource skip the metadata query.
		if( dt == null )
		{
			//Not pre-determined; figure it out from the product name and cache it.
			try
	        {
				//This should never be null i.e. Connection should be set
				//before this call comes.
				if( m_Connection == null )
				{
					throw new CoreRuntimeException( LStr.make("DP_JDBC_CONFIG_ERROR3" ));
				}
				// Matching is done on substrings of the lower-cased product name. An unrecognized
				// product, such as PostgreSQL, is mapped to UNKNOWN.
				String dbProduct = m_Connection.getMetaData().getDatabaseProductName().toLowerCase();
				if (dbProduct.indexOf("oracle") >= 0)
				{
					m_dbType = DatabaseType.ORACLE;
				} else if (dbProduct.indexOf("microsoft sql server") >= 0)
				{
					m_dbType = DatabaseType.MSSQL;
				} else if (dbProduct.indexOf("db2") >= 0)
				{
					m_dbType = DatabaseType.DB2;
				} else
				{
					m_dbType = DatabaseType.UNKNOWN;
				}
				s_resNameToDatabaseTypeMap.put( m_strResName, m_dbType );
	        } catch (SQLException e)
	        {
				// A metadata failure is reported with the same message as an unrecognized product.
				throw new CoreRuntimeException( LStr.make( "DP_JDBC_CONFIG_ERROR4" ));
	        }
		}else 
		{
			m_dbType = dt;
		}
		
		return m_dbType;
	}
	
	/**
	 * Constructs a JdbcBaseConnection object.
	 * @param strResource
	 * @param readSchema
	 */
	JdbcBaseConnection( String strResource, boolean readSchema )
	{
		m_strResName = strResource;
		// Map for storing schema for all the resources.
		synchronized( JdbcBaseConnection.class )
		{
			// The creation of the maps and the reading of the schema happen under the class lock.
			// Both maps are created together, and only when s_mapSchema is null.
			if ( s_mapSchema == null )
			{
				s_mapSchema = new HashMap();
				s_mapResourceToSchema = new HashMap();
			}
			//Read the Schema information.
			if( readSchema && !s_mapResourceToSchema.containsKey( strResource ))
			{
				// Schema is read once per resource. The presence of the key, even with a null value,
				// marks the resource as already read.
				readSchemaInformation( strResource );
			}
		}
	}

	/**
	 * Constructs a JdbcBaseConnection
	 * @param strResource
	 */
	JdbcBaseConnection( String strResource)
	{
		this( strResource, true);
	}
	/**
	 * Gets the handle for JDBC connection object.
	 * @return Connection
	 */
	public Connection getConnection()
	{
		return m_Connection;
	}
	
	/**
	 * Get The static schema information.
	 * @return HashMap
	 */
	public static Map getSchemaMap()
	{
		return s_mapSchema;
	}

	/**
	 * Gets the resource name s_mapResourceToSchema HashMap object
	 * @return HashMap
	 */
	public static Map getResourceMap()
	{
		return s_mapResourceToSchema;
	}

	/**
	 * Clears the schema information s_mapSchema object.
	 */
	protected void clearSchemaInformation()
	{
		// Only s_mapSchema is cleared. The next constructor then recreates both maps, because it
		// tests s_mapSchema alone.
		synchronized( JdbcBaseConnection.class )
		{
			s_mapSchema = null;
		}
	}
	
	/**
	 * Closes the JDBC connection.
	 * @param session
	 */
	protected void close( CoreSession session)
    {
		try {
	        if( m_Connection != null)
	        {
	            m_Connection.close();
				if(LOGGER.isLoggable(LogLevel.DEBUG))
					LOGGER.log( LogLevel.DEBUG, " closed Jdbc connection");
	        }
        } catch (Throwable e) {
        }
    }

	/**
	 * Sets the JDBC connection.
	 * @param jdbcConn
	 */
	void setConnection( Connection jdbcConn )
	{
		m_Connection = jdbcConn;
	}

	private void readSchemaInformation( String strResource){
		// The "Schema" child of the resource's environment configuration names
		// the schema node holding the relations information.
		CNode schema = null;
		String strSchema = null;
		try
	    {
			// first find the resource definition for the table
			// given resource name;  
	    	// Read the Schema name from the Resource Node.
			CNode resource =  CoreDataPath.getResource( null, strResource ).getResourceDef().getEnvConfig();
			strSchema = resource.getChildNode("Schema").getString(); 
			// If the schema name is blank, schema stays null and readSchemaInfo returns without
			// storing anything.
			if( strSchema !=null && strSchema.trim().length()>0)
			{
				schema = resource.getChildNode("Schema").getNode( strSchema ); 
				if( schema !=null)
				{
					//Set the Schema Name in a Map . Key would be Resource Name and value would be Schema Name.
					s_mapResourceToSchema.put( strResource, schema.getString( "Name" )); 
				}
				else
				{
					//Incomplete Schema information in the environment config.
					LOGGER.log(LogLevel.SEVERE, LStr.make("DP_JDBC_CONFIG_ERROR" , strResource +" : Schema : " + resource.getChildNode( "Schema" ).getString()));
					// A null entry still marks the resource as processed, so an incomplete
					// configuration is logged only once.
					s_mapResourceToSchema.put( strResource, null );
				}
			}
			// Read schema information.
			readSchemaInfo( schema, "Schema" );	
		} catch (CoreRuntimeException e){ throw e;} 
		catch (Exception e){ 
			// CoreRuntimeException passes through unchanged. Anything else is wrapped, naming the
			// schema node if it was found, otherwise the configured schema name.
			throw new CoreRuntimeException( 
					LStr.make( "DP_JDBC_CONFIG_ERROR", schema!=null?schema.getName():strSchema ), e );
		}

    } // End of private void readSchemaInformation

	/**
	 * Stores the data from the Node xml to hash map.
	 * @param node
	 * @param key
	 */
	private void readSchemaInfo( CNode node, String key)
    {
		// Store Nodes from node in map s_mapSchema.
		
		if( node == null )
			return;
				
		try {

	        List nodeChildren = node.getChildren();
	    	Iterator it = nodeChildren.iterator();
	        CNode nodeChild = null;
	        while (it.hasNext())
	        {
	        	// Remove the child's name from the key if it already is there
	        	if( nodeChild !=null  && key.endsWith( nodeChild.getName() ))
	        		key = key.substring( 0,key.length() - nodeChild.getName().length() -1 );
	            nodeChild = (CNode) it.next();
	            if( nodeChild.getName().equals( "Relations" ))
	            {
	            	String name = nodeChild.getString( "Name","" );
	            	String value = nodeChild.getString( "Value","" );
	            	// With key "Schema.Db" and a Relations entry named "R1", the stored key is
	            	// "Schema.Db.Relations.r.R1".
	            	s_mapSchema.put(key + ".Relations.r." + name ,  value);
	            }
	            else if( nodeChild.getName().equals( "Properties" ))
	            {
	            	String name = nodeChild.getString( "PropName","" );
	            	String value = nodeChild.getString( "PropPath","" );
	            	s_mapSchema.put(key + ".Properties.p." + name ,  value);
	            }
	            else
	            {
		            if( nodeChild.getChildren().size() >0 )
		            {
		            	//nodeChild is not a leaf so lets recurse.
		            	String strNodeName = nodeChild.getName();
		            	if( key.length() > 0 )
		            		key=key +"."+ (strNodeName!=null?strNodeName:"");
		            	else
		            		key= strNodeName;
		            	//Recursive execution for nested Nodes.
		            	readSchemaInfo( nodeChild, key );
		            } else {
		            	//nodeChild is a leaf so lets add its value to key.
		            	String strLeafNodeVal =  nodeChild.getString();
		            	// A leaf appends its value, not its name, to the key that later siblings
		            	// and recursions use.
		            	key = key +"."+ (strLeafNodeVal!=null?strLeafNodeVal:"");
		            }
	            }
	        }
			
		} catch (Exception e) {throw new CoreRuntimeException( LStr.make("DP_JDBC_CONFIG_ERROR2" ), e ); }
    } // End of private void readSchemaInfo

	/**
	 * Creates a thread safe map
	 */
	private static Map createResourceMap()
	{
		try
		{
			//Prefer use of ConcurrentHashMap
			Class chmClass = Class.forName( "java.util.concurrent.ConcurrentHashMap" );
			// ConcurrentHashMap is loaded by name; if that fails, a synchronized HashMap is used
			// instead.
			return (Map)chmClass.newInstance();
		} catch (Throwable t)
		{
			//If ConcurrentHashMap is not available, use the synchronized version of HashMap
			return Collections.synchronizedMap( new HashMap());
		}
	}
	
	/**
	 * Created once when the class loads and shared by all connections.
	 */
	private static final Map s_resNameToDatabaseTypeMap = createResourceMap();
	
	private DatabaseType m_dbType = null;
	
	private String m_strResName = null;
	
	private Connection m_Connection = null;
	
	private static HashMap s_mapSchema = null; // Static map shared amongst all Database(s)
	private static HashMap s_mapResourceToSchema = null; // Static map
	
	static final Logger LOGGER = Logger.getLogger("mellano.core.datapath.jdbc");
}
