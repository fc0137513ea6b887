package mellano.core.datapath;

import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.config.CNode;

/**
 * This class is used for entries in the array list of available
 * resources.
 *
 *
 * At this time the Connection Manager is used for only
 * JdbcServices.
 * 
 *
 * Below are the properties from the XML config file that can be configured
 * and their usage
 * Property Name      Property Type Description
 * Name                String        The Name of Service
 * UserName            String        When creating connection use the following user while creating
                                     physical connection
 * ConnPoolDisable      boolean      If the value of this property is true , then no pooling of
                                     resources is done
 * ConnPoolCapacity     int          The number of pooled connections configuration useful only if
                                     ConnPoolDisable property is false
 * ConnRetryCount       int          The number of times the persistence framework tries to acquire
                                     a connection in case of missed connection
 * ConnRetryInterval    int          Time period (in seconds )between successive attempts to acquire
                                     a connection in case of missed connection
 * ConnRecoveryTime     int          Time period (in seconds) during which all subsequent attempts to
                                     acquire a connection are denied after recovery mode was entered
 *
 */
public class ResourceDesc
{
	/**
	 * Base defaults: capacity 0, 3 retries 2 s apart, 180 s recovery. The allocation timeout is 0
	 * here, so a pooled assignConnection makes just one attempt before giving up.
	 */
	ResourceDesc(ResourceDef def, ResourceBase resource)
	{
		m_Resource = resource;
		m_ConnHead = null;
		m_nCurPoolSize = 0;
		m_ResourceDef = def;
		m_nConnPoolCapacity =0;
		m_nConnAllocTimeout = 0;
		m_UserName= "";
		m_nConnectErrorCount=0;
		m_nMissedConnCount=0;
		m_nConnIdBase=0;
		m_nConnRetryCount=3; //The default value of retry count is 3
		m_nConnRetryInterval=2; //The default value of the retry interval is 2 seconds
		m_nConnRecoveryTime=180;
		m_nConnRecoveryStTime =0;
		m_bWaitForConnRecovery=false;
		m_isConnPoolDisabled = false;
	}

	ResourceDesc(ResourceDef def, ResourceBase resource, CNode configConnection)
	{
		this(def,resource);
		if(configConnection!=null){
			// Defaults here differ from the base constructor: capacity 20 and recovery 10 s.
			// Without a config node, capacity stays 0.
			m_UserName = configConnection.getString("Username","");
			m_nConnPoolCapacity = configConnection.getInt("ConnPoolCapacity",20);
			m_nConnRetryCount = configConnection.getInt("ConnRetryCount",3);
			m_nConnRetryInterval = configConnection.getInt("ConnRetryInterval",2);
			m_nConnRecoveryTime = configConnection.getInt("ConnRecoveryTime",10);
			m_isConnPoolDisabled = configConnection.getBoolean("ConnPoolDisable",false);
			m_nConnRecoveryStTime = 0;
			m_bWaitForConnRecovery = false;
		}
		m_nConnAllocTimeout = 60000;
		m_nCurPoolSize =  0;

		// A negative capacity is clamped to 0, which means unlimited creation and no reuse of
		// returned connections.
		if( m_nConnPoolCapacity < 0 )
			m_nConnPoolCapacity = 0;
	}
	
	/** Constructor supporting Resource Definitions
	 *  when CNode is unavailable.
	 * @param def
	 * @param resource
	 * @param userName
	 * @param poolCapacity
	 */
	public ResourceDesc(ResourceDef def, ResourceBase resource,
	   String userName, int poolCapacity) {
		this(def, resource);
		// userName is stored as given; the retry count and interval keep the base values of 3 and
		// 2 s.
		m_UserName = userName;
		m_nConnPoolCapacity = poolCapacity;
		m_nConnRecoveryTime = 10;
		m_nConnAllocTimeout = 60000;
		m_nCurPoolSize =  0;

		if( m_nConnPoolCapacity < 0 )
			m_nConnPoolCapacity = 0;
	}

	ResourceDef getResourceDef()
	{
		// Prefers the live resource's definition, which carries the name and config set by open,
		// over the template passed in.
		ResourceDef def = (m_Resource == null) ? m_ResourceDef : m_Resource.getResourceDef();
		return def;
	}
	
	/**
	 * This procedure allocates the connection to the caller. It would wait
	 * for 60 seconds looking for an available connection. If not available
	 * or this is not capable of allocating a new connection then it throws
	 * an ExtSystemNotAvailableException.
	 *
	 * If there is no free global connection available , then it would attempt
	 * to create a new connection. The pool size would have to be less than
	 * connection pool capacity for this to proceed.
	 **/

	public ConnectionBase	assignConnection(CoreSession session)
	{
		
		if(LOGGER.isLoggable(LogLevel.DEBUG)){
			LOGGER.log(LogLevel.DEBUG," assignConnection()");
		}
		
		// After setConnRecoveryMode, every request fails fast until the recovery time has elapsed.
		// For example, with 10 s entered at t ms, requests are rejected until t+10000. The first
		// request after that clears the flag and tries normally.
		if(m_bWaitForConnRecovery) {
			if(m_nConnRecoveryStTime + (m_nConnRecoveryTime * 1000) > System.currentTimeMillis()) {
				throw new ExtSystemNotAvailableException(m_ResourceDef.getResourceName(), m_UserName);
			} else {
				m_bWaitForConnRecovery = false;
			}
		}
		
		int i = 0;
		ConnectionBase conn = null;
		if(!m_isConnPoolDisabled){
			// Polls every 20 ms until a connection is free or may be created. i counts nominal
			// sleep time, not elapsed time; a 60000 ms timeout allows up to 3000 attempts, each
			// one counted as missed.
			while(true){

				conn = assignGlobalConnPoolEnabled(session);
				if( null != conn ){
					break;
				}
				m_nMissedConnCount++;             
				if(LOGGER.isLoggable(LogLevel.DEBUG)){
					LOGGER.log(LogLevel.DEBUG," missedConnCount = " + m_nMissedConnCount);
				}
				try {
					// The sleep happens outside the synchronized allocator, so other threads can
					// return connections in the meantime.
					Thread.sleep(20);
				} catch (Throwable t) {
				}
				i += 20;
				if( i >= m_nConnAllocTimeout)
					break;	// have waited long enough
			}
			
		} else {
			// With pooling disabled, every call creates a new connection, with no waiting and no
			// capacity check.
			conn = assignGlobalConnPoolDisabled(session);
		}

		// Callers always get either a connection or ExtSystemNotAvailableException, never null.
		if( null == conn ){
			if(LOGGER.isLoggable(LogLevel.DEBUG)){
				LOGGER.log(LogLevel.DEBUG,toString());
			}
			throw new ExtSystemNotAvailableException(m_ResourceDef.getResourceName(), m_UserName);
		}

		return conn;
	}

	/**
	 * This procedure returns a connection to the service. If the connection
	 * has closed then it will most likely be dropped.
	 **/

	public void returnConnection(CoreSession sess,
								     ConnectionBase conn,
								     boolean bFailed,
								     boolean bConnErr)
	{
		
		if(LOGGER.isLoggable(LogLevel.DEBUG)){
			LOGGER.log(LogLevel.DEBUG," returnConnection()");
		}
		
		// A null connection is ignored. bConnErr is counted and, when pooling, forces the
		// connection to be closed.
		if(m_isConnPoolDisabled){
			returnConnPoolDisabled(sess, conn, bFailed, bConnErr);
		} else {
			returnConnPoolEnabled(sess, conn, bFailed, bConnErr);
		}
		
	}
	
	private void returnConnPoolDisabled(CoreSession sess,
			ConnectionBase conn,
			boolean bFailed,
			boolean bConnErr) {
		
		if( null == conn ){
			return;
		}

		if( bConnErr ){
			m_nConnectErrorCount++;
		}

		// With pooling disabled, the connection is always closed after its status is updated.
		conn.update(bFailed || bConnErr );
		conn.closeImpl(sess);
	}
	
	private synchronized void returnConnPoolEnabled(CoreSession sess,
			ConnectionBase conn,
			boolean bFailed,
			boolean bConnErr)
	{
		if( null == conn ){
			return;
		}

		if( bConnErr ){
			m_nConnectErrorCount++;
		}

		conn.update(bFailed || bConnErr );

		// A connection is kept only without a connection error and with nonzero capacity. With
		// capacity 0, every returned connection is closed.
		if( !bConnErr && (m_nConnPoolCapacity != 0 ) )
                {
			m_ConnHead = conn.returnConn(sess,m_ConnHead,bFailed);
                } else
                {
			conn.closeImpl(sess);	// always close on conn error
		}

		// The size drops only when the connection ended up closed, including a close done inside
		// returnConn, and never goes below 0.
		if( conn.isClosed() && m_nCurPoolSize > 0 )
			m_nCurPoolSize--;
	}

	boolean checkResourceType(String strType)
	{
		// Case-insensitive comparison; requires a non-null resource.
		return m_Resource.getResourceType().compareToIgnoreCase(strType) == 0;
	}

	public synchronized void shutdown()
	{
		// Pops each idle connection from the free list and closes it without a session.
		ConnectionBase conn = m_ConnHead;
		while( null != conn ){
			m_ConnHead = conn.assignConn();
			conn.closeImpl(null);
			conn = m_ConnHead;
		}

		m_nCurPoolSize =  0;
	}

	/** This method will always return reference to an
	 *  instance of a subclass of ResourceBase
	 */
	ResourceBase getResource()
	{
		return m_Resource;
	}


	private ConnectionBase assignGlobalConnPoolDisabled(CoreSession session){
		ConnectionBase conn = null;
		conn = createConnection(session);		
		return conn;
	}

	private synchronized ConnectionBase assignGlobalConnPoolEnabled(CoreSession session){
		ConnectionBase conn = null;
		// LIFO reuse: the most recently returned connection goes out first. Reuse does not change
		// the pool size.
		if(null != m_ConnHead){
			//
			// This is doing a LIFO stack approach : as it returns to the pool,
			// check out method will give the same connection the next time.
			conn = m_ConnHead;
			if(LOGGER.isLoggable(LogLevel.DEBUG)){
				LOGGER.log(LogLevel.DEBUG," reusing existing connection from AC pool");
			}
			m_ConnHead = m_ConnHead.assignConn();
		} else if( ( m_nConnPoolCapacity == 0 ) || ( m_nCurPoolSize < m_nConnPoolCapacity )){
			// If no pooling allow new connection to always be created,
			// otherwise allow a new connection only if the current pool size
			// is less than the pool capacity.
			if(LOGGER.isLoggable(LogLevel.DEBUG)){
				LOGGER.log(LogLevel.DEBUG," creating new connection");
			}
			conn = createConnection(session);
			// Each connection is counted once, when created; the count falls again only when a
			// return ends with the connection closed.
			m_nCurPoolSize++;
		}
		return conn;
	}


	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append( "Resource Description \n  ");
		ResourceDef def = (m_Resource == null) ? m_ResourceDef : m_Resource.getResourceDef();
		str.append(def.toString());
		str.append("\nConnectionErrorCount=" + m_nConnectErrorCount + ",MissedGlobConnCount="
				+ m_nMissedConnCount + ",PoolCapacity=" + m_nConnPoolCapacity + ","	+ 			
				"CurrentPoolSize=" + m_nCurPoolSize);
		// The list is walked under the lock so a concurrent assign or return cannot relink it
		// mid-walk. The counters above are read without the lock.
		synchronized (this){
			ConnectionBase conn = m_ConnHead;
			while(null != conn){              
				str.append('\n');
				str.append(conn.toString());
				conn = conn.getNextLink();
			}
		}
		return str.toString();
	}

	private ConnectionBase createConnection(CoreSession session){
		ConnectionBase conn = null;
		conn = m_Resource.createServiceConnection(session);
		// Ids run 1, 2, 3, and so on, in creation order for this descriptor.
		conn.initialize(session,m_Resource.getResourceType(),
			m_Resource.getResourceName(),nextConnId());
		return conn;
	}

	private synchronized int nextConnId() {
		return ++m_nConnIdBase;
	}
	
	public int getConnPoolCapacity() {
		  return m_nConnPoolCapacity;
	}

	protected int getConnRetryCount() {
		return m_nConnRetryCount;
	}
	
	protected int getConnRetryInterval() {
		return m_nConnRetryInterval;
	}
	
	protected void setConnRecoveryMode() {
		// Only the first call records the start time; repeated calls while waiting do not extend
		// the window.
		if(!m_bWaitForConnRecovery){
			m_bWaitForConnRecovery=true;
			m_nConnRecoveryStTime = System.currentTimeMillis();
		}
	}

	private ResourceBase 	m_Resource;
	private ConnectionBase 	m_ConnHead;		// global connection allocation
	private int				m_nConnPoolCapacity;
	private int				m_nCurPoolSize;
	private String			m_UserName;			// override used to maintaining the connections in connection mgr
	private int				m_nConnAllocTimeout;	// allocation timeout in milliseconds
	private int				m_nConnectErrorCount;
	private int				m_nMissedConnCount;
	private int				m_nConnIdBase;
	private ResourceDef		m_ResourceDef;
	private int				m_nConnRetryCount;
	private int				m_nConnRetryInterval;
	private int				m_nConnRecoveryTime;
	private long			m_nConnRecoveryStTime;
	private boolean			m_bWaitForConnRecovery;
	private boolean			m_isConnPoolDisabled;   


	private static final Logger LOGGER  = Logger.getLogger("mellano.core.datapath");
}
