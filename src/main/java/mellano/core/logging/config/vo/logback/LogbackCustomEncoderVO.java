/*
 * Encoder settings for a custom appender: a class name, a pattern, and a nested layout read from
 * the encoder node's layout child.
 */
package mellano.core.logging.config.vo.logback;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class LogbackCustomEncoderVO 
{
	private static final String CLASS_NAME_NODE_NAME    	= "className";
        private static final String PATTERN_NODE_NAME           = "pattern";
        private static final String CUSTUM_ENCODER_LAYOUT_NODE_NAME = "layout";

	private String 			m_className		= null;
	private String          m_pattern       = null;
	private LogbackCustomLayoutVO    m_custLayout    = null;

	public void init(CNode cnode) throws ConfigException 
	{
		m_className = cnode.getString(CLASS_NAME_NODE_NAME);
                m_pattern = cnode.getString(PATTERN_NODE_NAME);
		m_custLayout = new LogbackCustomLayoutVO();
		// This layout belongs to the encoder and is read from the encoder node, independent of any
		// layout configured directly on the appender.
		m_custLayout.init(cnode.getNode(CUSTUM_ENCODER_LAYOUT_NODE_NAME));
	}

	public String getClassName() 
	{
		return m_className;
	}

        public String getPattern()
        {
                return m_pattern;
        }

	public LogbackCustomLayoutVO getCustLayout()
	{
			return m_custLayout;
	}

}
