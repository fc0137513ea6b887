/*
 * Base for pooled service connections that chain into a singly linked free list through m_NextLink
 * while tracking use and error counts. A pool calls initialize once, then assignConn to take a
 * connection off the list head and returnConn to push it back. closeImpl makes the subclass close
 * run at most once, and finalize reuses it.
 */
package mellano.core.datapath;

import mellano.core.CoreSession;

public abstract class ConnectionBase
{
  private ConnectionBase m_NextLink;
  private long m_CrTime,m_LastAccessTime;
  private long m_UseTime;
  private int m_UseCount,m_ErrCount,m_ConseqErrCount;
  private String m_SvcName;
  private int m_nConnId;
  private boolean m_bClosed;

  public ConnectionBase()
  {
    m_NextLink = null;
    m_CrTime = m_LastAccessTime = System.currentTimeMillis();
    // Stays -1 until initialize sets it to 1; assignConn then adds one per checkout.
    m_UseCount = -1;
    m_ErrCount = 0;
    m_ConseqErrCount = 0;
    m_UseTime = 0;
    m_SvcName="";
    m_nConnId = 1;
    m_bClosed=false;
  }

  void initialize( CoreSession session, String strSvcType,
                   String strSvcName, int nConnId )
  {
    m_nConnId = nConnId;
    m_UseCount = 1;
    m_SvcName = strSvcType + "."+strSvcName+":"+m_nConnId;
  }
  
  protected abstract void close(CoreSession session);

  void closeImpl(CoreSession session)
  {
    if( !m_bClosed )
    {
      // A failing close is swallowed and the connection is still marked closed, so close is never
      // retried.
      try{ close(session); } catch (Throwable e) {}
      m_bClosed = true;
    }
  }
  
  /**
   * Called on the current list head: returns the rest of the list as the new head and unlinks this
   * one. With list A->B, A.assignConn() returns B and leaves A unlinked.
   */
  ConnectionBase assignConn()
  {
    ConnectionBase ret = m_NextLink;
    m_NextLink = null;
    m_UseCount++;
    m_LastAccessTime = System.currentTimeMillis();
    return ret;
  }

  ConnectionBase returnConn(CoreSession sess, ConnectionBase listHead, boolean bFailed)
  {
    update(bFailed);
    // if # of consecutive failures reaches 10, problems with connection should be expected
    if( m_ConseqErrCount >= 10 )
      closeImpl(sess);
    
    // A closed connection is not relinked, and listHead is returned unchanged.
    if( !m_bClosed )
    {
      m_NextLink = listHead;
      listHead = this;
    }
    //else the connection will be lost
    return listHead;
  }

  boolean hasExpired(int nExpireTimeSeconds)
  {
    return( ((System.currentTimeMillis() - m_LastAccessTime) > nExpireTimeSeconds * 1000) );
  }

  void update(boolean bFailed)
  {
    if ( bFailed )
    {
      m_ErrCount++;
      m_ConseqErrCount++;
    }
    else
      m_ConseqErrCount = 0;

    // Adds the time since the last checkout; taken at 1000 ms and returned at 1400 ms adds 400.
    m_UseTime += (System.currentTimeMillis() - m_LastAccessTime);
  }

  ConnectionBase getNextLink()
  {
    return m_NextLink;
  }

  public String toString()
  {
    StringBuffer str = new StringBuffer();
    str.append( "Connection "+m_SvcName+"->UsageCount="+m_UseCount+",Errors="+m_ErrCount );
    // Skips the average while the count is not positive, which avoids dividing by zero.
    if( m_UseCount > 0 )
      str.append( ",avgUsageTime="+m_UseTime/m_UseCount );
    if( m_NextLink != null )
      str.append( "\n"+m_NextLink.toString() );
    return str.toString();
  }
  
  boolean isClosed()
  {
    return m_bClosed;
  }
  
  protected void finalize()
  {
    // Passes a null session, so a subclass close must not rely on one.
    closeImpl(null);
  }
}
