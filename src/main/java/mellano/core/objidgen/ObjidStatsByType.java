/*
 * Holds per-table objid counters: total generated, generated since the rate window began, requests
 * and cache hits, along with the time the current rate window started.
 */
package mellano.core.objidgen;

import java.util.Calendar;

class ObjidStatsByType implements Comparable
{
  String 			m_strObjType 			= null;
  long 			  m_lTotalGen 			= 0;
  long 			  m_lTotalGenSince 	= 0;
  long 			  m_lTotalRqsts 		= 0;
  long 			  m_lCacheHit 			= 0;
  Calendar 		m_calTotalSince 	= null;
  
  ObjidStatsByType(String strObjType, int nCount, boolean bCacheHit)
  {
   m_strObjType 			= strObjType;
   // The fields start at zero, so the constructor records the first request just as incrStats
   // records later ones.
   m_lTotalGen 		  += nCount;
   m_lTotalGenSince 	+= nCount;
   m_lTotalRqsts 			++;
   if(bCacheHit)
  	 m_lCacheHit 			++;
   if(m_calTotalSince	== null)
     m_calTotalSince 	= Calendar.getInstance();
  }
  
  void incrStats(int nCount, boolean bCacheHit)
  {
   m_lTotalGen 		  += nCount;
   m_lTotalGenSince 	+= nCount;
   m_lTotalRqsts 			++;
   if(bCacheHit)
  	 m_lCacheHit 			++;
  }

	/**
	 * Compares by the total Generation Count.
	 * @param o Object to be compared.
	 * @return  Integer result of the comparison.
	 */
	@Override
	public int compareTo(Object o) 
	{
		ObjidStatsByType toCompare = (ObjidStatsByType)o;
		int nRet = 0;
			
		// Orders by total generated only, so two entries with equal totals compare as 0 whatever
		// their table names.
		if(this.m_lTotalGen > toCompare.m_lTotalGen )
			nRet = 1;
		else if( this.m_lTotalGen < toCompare.m_lTotalGen )
			nRet = -1;
		
		return nRet;
	} 
	
}
