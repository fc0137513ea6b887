/*
 * Triggering-policy settings for a custom appender: a class name and an integer maximum file size
 * read from one node.
 */
package mellano.core.logging.config.vo.logback;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class LogbackCustomTriggeringPolicyVO
{
        private static final String CLASS_NAME_NODE_NAME            = "className";
    private static final String MAX_FILE_SIZE_NODE_NAME    = "maxFileSize";



    private String 			m_className			= null;
	/**
	 * Stored as the raw integer from getInt; no unit is applied or converted here.
	 */
	private int     		m_maxFileSize;

	public void init(CNode cnode) throws ConfigException 
	{

		m_className = cnode.getString(CLASS_NAME_NODE_NAME);
		m_maxFileSize = cnode.getInt(MAX_FILE_SIZE_NODE_NAME);
	}

	public String getClassName() 
	{
		return m_className;
	}

	public int getMaxFileSize()
	{
			return m_maxFileSize;
	}
}
