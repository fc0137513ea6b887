package mellano.core.config;

import mellano.core.CoreRuntimeException;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

/**
*
* This class encapsulates the detection for the config node changes.
* If checkRefresh is called and the underline config node is outdated,
* a read() action is called on the ConfigReader once. 
* 
*/
public class ConfigRefresher
{
	/**
	 * In milliseconds, so staleness is tested at most once every 10 seconds.
	 */
	private static final long DEFAULT_CHECK_INTERVAL = 10000;
	
	private long m_CheckInterval;
	
	private long m_LastCheckTime;
	
	private ConfigReader m_ConfigReader;
	
	private CNode m_CachedNode;
	
	private CNodeAccessor m_NodeAccessor;
	
	/*
	 * Constructor -> ConfigRefresher(nodeAccessor, configReader, DEFAULT_CHECK_INTERVAL)
	 */
	public ConfigRefresher(
		CNodeAccessor nodeAccessor,
		ConfigReader configReader)
	{
		this(nodeAccessor, configReader, DEFAULT_CHECK_INTERVAL);
	}
	
	/*
	 * Constructor
	 * 
	 * initialize the internal node cache and read the value out into the internal
	 * representatin inside the configReader object.
	 */
	public ConfigRefresher(
		CNodeAccessor nodeAccessor,
		ConfigReader configReader,
		long checkInterval
	)
	{
		m_CheckInterval = checkInterval;
		m_ConfigReader = configReader;
		m_NodeAccessor = nodeAccessor;
		
		// The reader is filled before the constructor returns, so it holds data before the first
		// checkRefresh. The check clock starts only after this read.
		m_CachedNode = m_NodeAccessor.getNode();
    	m_ConfigReader.read(m_CachedNode);

      	m_LastCheckTime = System.currentTimeMillis();
	}
	
	/**
	 * check if the internal check interval is expired since update of the
	 * private time stamp member.
	 */
	public boolean intervalExpired()
	{
        // An interval of zero or less always counts as expired.
        if ((System.currentTimeMillis() - m_LastCheckTime) < m_CheckInterval)
		{
			return false;
		}
		
		return true;			
	}
	
	/*
	 * Do a refresh check, if approriate. If the underline node is expired,
	 * a single blocking action is triggered on the ConfigReader object. 
	 */
	public void checkRefresh()
	{
		// blaze forward if the timed interval has nto yet expired.
        if ((System.currentTimeMillis() - m_LastCheckTime) < m_CheckInterval)
		{
	        return;
        }
        
        // if it is already expired, update the check time and do a thread safe check.
      	m_NodeAccessor.getNode();		
      	// The timer restarts before the up-to-date test. The next interval therefore begins now,
      	// whether or not a refresh follows.
      	m_LastCheckTime = System.currentTimeMillis();

      	// if the node is still up to date, we are done.
      	if (m_CachedNode.isUpToDate())
      	{
      		return;
      	}
        
        // NOW is where we need a lock. The node is outdated and only
        // one of the threads will be able to refresh it.
		synchronized (this)
    	{
			// test again since someone else might have got the lock
			// before us and he already refreshed the cached node.
			if (!m_CachedNode.isUpToDate())
			{
				try 
				{
					// definitely refreshing it if is still outdated.
		            CNode newNode = m_CachedNode.getRefreshedNode();
		            
		            // The reader is fed before the cache is swapped. If read throws, the old node
		            // stays cached and a later expired check tries again.
		            m_ConfigReader.read(newNode);
		            m_CachedNode = newNode;
				} 
				catch (ConfigException e) 
				{
					// Wrapped unchecked so checkRefresh declares nothing. The cached node is left
					// unchanged.
					throw new CoreRuntimeException(e);
				}
			}
    	}
	}
	
	public CNodeAccessor getCNodeAccessor()
	{
		return m_NodeAccessor;
	}
}
