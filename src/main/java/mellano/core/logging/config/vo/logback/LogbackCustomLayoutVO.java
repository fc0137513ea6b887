/*
 * Layout settings holding a class name and a pattern, read as plain strings from one node; used
 * both on the custom appender and inside an encoder.
 */
package mellano.core.logging.config.vo.logback;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class LogbackCustomLayoutVO
{
	private static final String CLASS_NAME_NODE_NAME    	= "className";
	private static final String PATTERN_NODE_NAME		    = "pattern";

	private String 			m_className		= null;
	private String 			m_pattern		= null;

	public void init(CNode cnode) throws ConfigException 
	{

		m_className = cnode.getString(CLASS_NAME_NODE_NAME);
		m_pattern = cnode.getString(PATTERN_NODE_NAME);
	}

	public String getClassName() 
	{
		return m_className;
	}

	public String getPattern()
	{
			return m_pattern;
	}
}
