package mellano.core.datapath;

import mellano.core.LStr;

/**
* This class includes the ExtSystemNotAvailableException exception definition.
*/
public class ExtSystemNotAvailableException
	extends ConnectionError
{
	private static final long serialVersionUID = -6644974662984206576L;

	/**
	 * construct the exception with no cause
	 */
	public ExtSystemNotAvailableException(String jdbcCfgResName, String user)
	{
		// An empty string fills the cause argument so the message gets the same parameters as with
		// the other constructors.
		super(LStr.make("DP_JDBC_CONNECTION_ERROR", jdbcCfgResName, user, ""));
	}
    
    /**
     * construct the exception with an explaining cause.
     * 
     * @param cause
     */
    public ExtSystemNotAvailableException(String jdbcCfgResName, String user, String cause)
    {
        super(LStr.make("DP_JDBC_CONNECTION_ERROR", jdbcCfgResName, user, cause));
    }
    
    /**
     * construct the exception with an explaining cause and a chained throwable.
     * 
     * @param jdbcCfgResName
     * @param user
     * @param cause
     * @param t
     */
    public ExtSystemNotAvailableException(String jdbcCfgResName, String user, String cause, Throwable t)
    {
        // Same message as the cause-only constructor, with t chained as the underlying throwable.
        super(LStr.make("DP_JDBC_CONNECTION_ERROR", jdbcCfgResName, user, cause), t);
    }

}
