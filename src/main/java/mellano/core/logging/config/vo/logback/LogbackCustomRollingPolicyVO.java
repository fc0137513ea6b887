/*
 * Rolling-policy settings for a custom appender: a class name and a file name pattern as strings,
 * and three integer limits, all read from one node by init.
 */
package mellano.core.logging.config.vo.logback;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class LogbackCustomRollingPolicyVO
{
	private static final String CLASS_NAME_NODE_NAME    	  = "className";
    private static final String FILE_NAME_PATTERN_NODE_NAME   = "fileNamePattern";
    private static final String MIN_INDEX_NODE_NAME           = "minIndex";
    private static final String MAX_INDEX_NODE_NAME        	  = "maxIndex";
    private static final String MAX_HISTORY_NODE_NAME		  = "maxHistory";
    
    
    
    private String 			m_className			= null;
	private String 			m_fileNamePattern	= null;
	/**
	 * The three limits are stored as getInt returns them; init does not check that minIndex is at
	 * most maxIndex or that any of them is positive.
	 */
	private int     		m_minIndex;
	private int     		m_maxIndex;
	private int				m_maxHistory;    

	public void init(CNode cnode) throws ConfigException 
	{

		m_className = cnode.getString(CLASS_NAME_NODE_NAME);
		m_fileNamePattern = cnode.getString(FILE_NAME_PATTERN_NODE_NAME);
		m_minIndex = cnode.getInt(MIN_INDEX_NODE_NAME);
		m_maxIndex = cnode.getInt(MAX_INDEX_NODE_NAME);
		m_maxHistory = cnode.getInt(MAX_HISTORY_NODE_NAME);
	}

	public String getClassName() 
	{
		return m_className;
	}

	public String getFileNamePattern()
	{
			return m_fileNamePattern;
	}
	
	public int getMinIndex()
	{
			return m_minIndex;
	}
	
	public int getMaxIndex()
	{
			return m_maxIndex;
	}
	
	public int getMaxHistory()
	{
			return m_maxHistory;
	}
}
