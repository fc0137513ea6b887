package mellano.core.objidgen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

/**
 * Capture Statistics on the Onject ID generation activity by table.  Define the
 * valid methods used to capture information on the performance of the objid
 * generation operation.
 */

public class ObjidGenStats
{
	private static Calendar m_calLastObjidGenTime			= null;
	private static long 		m_lAvgObjidsGenerated			= 0;
	private static long 		m_lTotalCacheHits					= 0;
	private static long 		m_lTotalCacheMissed				= 0;
	private static long 		m_lTotalObjidReqsts				= 0;
	private static long 		m_lTotalObjidsGenerated		= 0;
	/**
	 * Maps table name to ObjidStatsByType. Every access in this class holds the map's own lock.
	 */
	private static HashMap m_mapTableNameAndGenCount 	= new HashMap();
	static String       m_strDesc                   = "Objid Generation";

	private static HashMap m_mapTypeIdToTableName = new HashMap();
	private static boolean m_bCountersEnabled = true;	
  
  /**
   * Returns the number of objids generated.
   * @return The number of objids generated.
   */
  public static long getTotalObjidsGenerated(){
    return m_lTotalObjidsGenerated ;
  }

	/**
   * Returns the total number of objid requests.	
	 * @return The numberobject ID requests.
	 */
  public static long getTotalObjidReqsts()
	{
		return m_lTotalObjidReqsts;
	}
	
	/**
   * Returns the average number of objids generated.
	 * @return The average number of objids generated.
	 */
  public static long getAvgNumSchemesGenerated()
	{
		return m_lAvgObjidsGenerated;
	}

	/**
	 * Timestamp of last objid generation.
	 * @return The time of the last objid generation.
	 */
  public static Calendar getLastObjidGenTime()
	{
		return m_calLastObjidGenTime;
	}

	/**
   * Returns the total number of cache hits.
	 * @return The total number of cache hits.
	 */
  public static long getTotalCacheHits()
	{
		return m_lTotalCacheHits;
	}
	
	/**
   * Returns the total number of cache misses.
	 * @return The total number of cache misses.
	 */
  public static long getTotalCacheMissed()
	{
		return m_lTotalCacheMissed;
	}

	/**
	 * Returns the object count based on the Table name. 
	 * @param strTableName			The type of object whose count is requested.
	 * @return								The object count for the type of object that has been requested.
	 */
  public static long getGenCountForTable(String strTableName)
	{
		synchronized(m_mapTableNameAndGenCount)
		{
			ObjidStatsByType objidStatsByType = (ObjidStatsByType)m_mapTableNameAndGenCount.get(strTableName);
			if(objidStatsByType != null)
				return objidStatsByType.m_lTotalGen;
		}
		
		return 0;
	}
	
	/**
	 * Increments the counter for the number of objects generated.
	 * @param strTable					Table name. 
	 * @param nCount						The number of objects generated.	
	 * @param bCacheHit					Whether the request was served from the cache.
	 */
  static void incrementStats(String strTable, int nCount, boolean bCacheHit )
	{
		// While disabled, calls are dropped entirely; existing totals and per-table entries are
		// kept, not cleared.
		if (!m_bCountersEnabled) 
			return;
		
		m_lTotalObjidsGenerated+=nCount;
		m_lTotalObjidReqsts++;
		if(bCacheHit)
			m_lTotalCacheHits++;
		else
			m_lTotalCacheMissed++;

		// store counters by table type
		synchronized(m_mapTableNameAndGenCount)
		{
			// A table's entry is created on its first request and already counts that request.
			ObjidStatsByType objidStatsByType = (ObjidStatsByType)m_mapTableNameAndGenCount.get(strTable);
			if(objidStatsByType != null)
				objidStatsByType.incrStats(nCount, bCacheHit);
			else
			{
				objidStatsByType = new ObjidStatsByType(strTable, nCount, bCacheHit);
				m_mapTableNameAndGenCount.put(strTable, objidStatsByType);
			}
		}

		// Set only for requests that were recorded, after the counters.
		m_calLastObjidGenTime = Calendar.getInstance();
	}

	/**
	 * Returns the object types with the most generated objids, in descending order.
	 * @return The object types with the most generated objids.
	 */
  public static ArrayList getObjectTypes()
	{
		ArrayList arrList = new ArrayList();

		int 			nCount = 0;
		Object[] 	objArr = null;
		
		// Copy the stats to an array
		synchronized(m_mapTableNameAndGenCount)
		{
			Collection c = m_mapTableNameAndGenCount.values();
			// The values are copied under the lock, so sorting and walking them do not hold it.
			objArr = c.toArray();
		}

		// Sorted ascending by total generated, so walking from the end gives the largest first.
		// The result holds at most 5 names and is empty when nothing was recorded.
		Arrays.sort(objArr);
		for(int i=objArr.length-1; i>=0; i--)
		{
			nCount++;
			ObjidStatsByType objidStatsByType = (ObjidStatsByType)objArr[i];
			arrList.add(objidStatsByType.m_strObjType);
			if(nCount>=5)
				break;  //Return only the top 5 entries.
		}

		return arrList;
	}

	/**
	 * Returns a short description about the objID generated.	
	 * @return The short description about the generated ID. 
	 */
  public static String getObjidGenCounterDesc()
	{
		return m_strDesc;
	}

	/**
	 * Returns the objid generation rate per minute for the type since the last call and resets it. 	
	 * @param strKey  			Key or Object ID used for the objid generation.
	 * @return								The objid generation rate for the type.
	 */
  public static int getObjidGenRate(String strKey)
	{
		int 	nRet 	= 0;
		ObjidStatsByType objidStatsByType = null;
		synchronized(m_mapTableNameAndGenCount)
		{
			objidStatsByType = (ObjidStatsByType)m_mapTableNameAndGenCount.get(strKey);
		}
		if(objidStatsByType != null)
		{
			// Example: 600 ids over 120 s gives 600 / 120 * 60 = 300 per minute. The division
			// truncates first, so 50 ids over 120 s gives 0.
			long nQueryInterval = System.currentTimeMillis() - objidStatsByType.m_calTotalSince.getTimeInMillis();
			nQueryInterval/=1000;  //In Seconds
			if(nQueryInterval>0)
				nRet = (int) (( objidStatsByType.m_lTotalGenSince / nQueryInterval ) * 60L) ;
			else
				nRet = (int) objidStatsByType.m_lTotalGenSince ;
			
			// Reading resets the window, so each call reports only what was generated since the
			// previous call for the same key.
			objidStatsByType.m_lTotalGenSince = 0L;
			objidStatsByType.m_calTotalSince = Calendar.getInstance();
		}
		return nRet;
	}

	/**
	 * Returns the cache hit ratio for the type.	
	 * @param strKey	Key or ObjectID used for the objid generation.
	 * @return 				The cache hit ratio for the type.
	 */
  public static int getObjidCacheHitRatio(String strKey)
	{
		int 	nRet 	= 0;
		ObjidStatsByType objidStatsByType = null;
		synchronized(m_mapTableNameAndGenCount)
		{
			objidStatsByType = (ObjidStatsByType)m_mapTableNameAndGenCount.get(strKey);
		}
		if(objidStatsByType != null)
		{
			// The hit count is divided by the request count as integers, so the result is 1 only
			// when every request hit the cache, otherwise 0. The request count is at least 1
			// because an entry is created with its first request.
			nRet = (int) (objidStatsByType.m_lCacheHit / objidStatsByType.m_lTotalRqsts);
		}
		return nRet;
	}

	/**
	 * Returns the number of objids generated for the type.	
	 * @param strKey	Key or ObjectID used for the objid generation.
	 * @return				Returns the number of objids generated for the object type.		
	 */
  public static long getObjidGenCount(String strKey)
	{
		long nRet = 0;
		ObjidStatsByType objidStatsByType = null;
		synchronized(m_mapTableNameAndGenCount)
		{
			objidStatsByType = (ObjidStatsByType)m_mapTableNameAndGenCount.get(strKey);
		}
		if(objidStatsByType != null)
		{
			nRet = objidStatsByType.m_lTotalGen;
		}
		return nRet;
	}

	/**
	 *	Enables the counters to start collecting the statistical data. 
	 * @param bEnable Enables to start collecting the statistical data.
	 */
  public static void enableCounters(boolean bEnable)
	{
		m_bCountersEnabled = bEnable;
	}
}
