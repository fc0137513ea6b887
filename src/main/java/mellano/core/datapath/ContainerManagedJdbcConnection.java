/*
 * Opens JDBC connections from a container data source found through JNDI. The constructor reads
 * container type, credentials, server URL and data source name from config; createConnection looks
 * up the DataSource, caching it per name across all instances, and hands a fresh connection to the
 * base class. prepareProperties builds the JNDI environment shared by that lookup and by
 * canCommit, which asks the container's UserTransaction whether a transaction is active.
 */
package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;

import com.mellano.config.CNode;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 *
 * Container managed JDBC connection realizes the ConnectionBase
 * abstract object in order to provide the service connection
 * to the java datasources.
 *
 *
 */
class ContainerManagedJdbcConnection extends JdbcBaseConnection
{
	ContainerManagedJdbcConnection( CoreSession session, String resourceName, CNode config )
	{
		super(resourceName);
		m_strResourceName = resourceName;

		if ( config != null )
		{
			m_strHostType = config.getString("ContainerType", "");
			m_strUserName = config.getString("Username", "");
			// The plain value is kept unless the node below turns out to be encrypted.
			m_strPassword = config.getString("Password", "");
			m_strServerURL = config.getString("ServerURL", "");
			m_strDataSourceName = config.getString("DataSource", "");
			m_strSchema = config.getString("Schema","");

			// Any failure reading or decrypting the password node is rethrown as
			// CoreRuntimeException, so construction stops there.
			try
			{
				CNode n = config.getNode("Password");
				// value type 7 marks a possibly encrypted string value
				if (n.getValueType() == 7 && n.isEncrypted())
				{
					m_strPassword = n.getDecryptedValue();
				}
			}
			catch( Exception e )
			{
				throw new CoreRuntimeException(e);
			}
		}
	}

	@Override
	protected boolean canCommit()
	{
		Properties h = prepareProperties();
		InitialContext ctx = null;
		try 
		{
			ctx = new InitialContext(h);
			UserTransaction ut = (UserTransaction) ctx.lookup("java:comp/UserTransaction");
			// While a container transaction is active, commit is left to it and this returns
			// false; any other status allows a local commit.
			if(ut != null && ut.getStatus() == Status.STATUS_ACTIVE)
			{
				return false;
			}
			else
			{
				return true;
			}
		} 
		catch (NameNotFoundException e)
		{
			return false;
		} 
		catch (Exception e) 
		{
			throw new CoreRuntimeException(e);
		} 
		finally 
		{
			if (ctx != null) 
			{
				// Close errors are only printed, so they cannot replace the computed result or
				// exception.
				try{ ctx.close();} catch (Exception e) { e.printStackTrace();}
			}
		}
	}

	void createConnection( CoreSession session )
	{
		
		Connection conn = (Connection)createJdbcConnection( session );
		super.setConnection( conn );
	}

	private Object createJdbcConnection( CoreSession session )
	{
		// A cache hit skips JNDI entirely; the first call for a name does the lookup and stores
		// the DataSource for every later instance.
		DataSource ds = (DataSource) s_dsNameToDataSourceMap.get(m_strDataSourceName);
		if (ds == null)
		{
			Properties h = prepareProperties();
			InitialContext initialContext = null;
			 Object lookupObj = null;
			 try
			 {
				 initialContext = new InitialContext(h);
			 	 lookupObj = initialContext.lookup(  m_strDataSourceName);
			 	 Class dataSrcCls = Class.forName("javax.sql.DataSource");
			 	 // narrow converts the looked-up object to DataSource, which a plain cast cannot
			 	 // do for RMI-IIOP stubs.
			 	 ds = (DataSource)PortableRemoteObject.narrow(lookupObj,dataSrcCls);
			 	 s_dsNameToDataSourceMap.put(m_strDataSourceName,ds);
			}
			catch ( Throwable t )
			{
				// Every lookup failure, including the class load, is reported with the resource
				// and user names.
				throw new ExtSystemNotAvailableException( m_strResourceName, m_strUserName, t.toString(), t );
			}
			finally
			{
				if(initialContext != null)
				{
					try
					{
						initialContext.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		try
		{
			// Each call takes a new connection from the cached DataSource.
			return ds.getConnection();
		}
		catch ( Throwable t )
		{
			throw new ExtSystemNotAvailableException( m_strResourceName, m_strUserName, t.toString(), t );
		}	
	}

	private Properties prepareProperties()
	{
		//Add security parameters
		boolean bIsLocalProvider = m_strServerURL.length()<=0 || 
			(m_strServerURL.length() > 0 && m_strServerURL.trim().toLowerCase().equals("local-provider"));
		// Returns null when the server is local and no credentials are set, and InitialContext
		// then uses its default environment. A ServerURL of " Local-Provider " with an empty
		// Username gives null; a remote URL always gets a provider URL.
		Properties h = null;
		if( !bIsLocalProvider )
		{	
			h = new java.util.Properties();
			// Only two ContainerType values choose a context factory; any other leaves the factory
			// to the default but still sets the provider URL.
			if ( m_strHostType.equals("WebLogic") )
				h.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
			else if ( m_strHostType.equals("WebSphere") )
				h.put(Context.INITIAL_CONTEXT_FACTORY, "com.ibm.websphere.naming.WsnInitialContextFactory");

			//Declare a JNDI Name-Service (naming context) property and assign it the providers URL.
			h.put( Context.PROVIDER_URL, m_strServerURL );
		}
		// Credentials are added, local or remote, only when both the user name and the password
		// are non-empty.
		if ( m_strUserName.length()>0 && m_strPassword.length()>0 )
		{
			if ( h==null )
				h = new java.util.Properties();
			h.put(Context.SECURITY_PRINCIPAL, m_strUserName );
			h.put(Context.SECURITY_CREDENTIALS, m_strPassword );
		}
		return h;
	}
	
	/**
	 * Create the ConcurrentHashMap reflectively, falling back to a
	 * synchronized HashMap if it cannot be created.
	 * @return Map
	 */
	private static Map createResourceMap()
	{
		try
		{
			Class chmClass = Class.forName("java.util.concurrent.ConcurrentHashMap");
			return (Map)chmClass.newInstance();
		}
		catch(Throwable t)
		{
			return Collections.synchronizedMap(new HashMap()); 
		}
	}
	
	//data
	
	/**
	 * Cache of looked-up data sources by data source name.
	 */
	private static final Map s_dsNameToDataSourceMap = createResourceMap();
	
	String m_strResourceName=null;
	String m_strUserName=null;
	String m_strPassword=null;
	String m_strServerURL=null;
	String m_strHostType=null;
	String m_strDataSourceName = null;
	String m_strSchema = null;
}
