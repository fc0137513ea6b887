/*
 * Console appender settings: after the base class reads the shared appender fields, init adds a
 * layout pattern and picks the output stream.
 */
package mellano.core.logging.config.vo.logback;

import mellano.core.logging.config.vo.AbstractAppenderVO;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class LogbackConsoleAppenderVO extends AbstractAppenderVO 
{
	private static final String LAYOUT_PATTERN_NODE_NAME	= "layoutPattern";
	private static final String TARGET_NODE_NAME			= "target";
		
	private String 								m_layoutPattern = null;
	private LogbackConsoleAppenderTargetTypes 	m_target        = null;

	@Override
	public void init(CNode appenderNode) throws ConfigException {
		super.init(appenderNode);
		
		m_layoutPattern = appenderNode.getString(LAYOUT_PATTERN_NODE_NAME);
		// A missing or empty target falls back to System_out; any other text must match a constant
		// name exactly, since valueOf throws IllegalArgumentException otherwise, e.g. for
		// "System.out".
		if (appenderNode.getString(TARGET_NODE_NAME) != null && appenderNode.getString(TARGET_NODE_NAME).length() > 0)
		{
			m_target = LogbackConsoleAppenderTargetTypes.valueOf(appenderNode.getString(TARGET_NODE_NAME));
		}
		else
		{
			m_target = LogbackConsoleAppenderTargetTypes.System_out; // System_out is default.
		}
	}

	public String getLayoutPattern() {
		return m_layoutPattern;
	}

	public LogbackConsoleAppenderTargetTypes getTarget() {
		return m_target;
	}
}
