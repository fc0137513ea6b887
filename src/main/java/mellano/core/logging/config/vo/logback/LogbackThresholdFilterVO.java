/*
 * Holds a threshold filter's name and logback Level read from a configuration node; init stores
 * the name through the base class and keeps the level for getLevel.
 */
package mellano.core.logging.config.vo.logback;

import mellano.core.logging.config.vo.AbstractFilterVO;

import ch.qos.logback.classic.Level;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class LogbackThresholdFilterVO extends AbstractFilterVO {

	public static final String LEVEL_NODE_NAME = "level";

	private Level m_level;

	/**
	 * CTOR
	 */
	public LogbackThresholdFilterVO() {

	}

	@Override
	protected void init(CNode cnode) throws ConfigException {

		super.setFilterName(
				cnode.getString("filterName"));

		// Level.toLevel falls back to DEBUG when the text is null or not a known level name, so a
		// bad value does not fail init.
		m_level = 
				Level.toLevel(cnode.getString(LEVEL_NODE_NAME));

	}

	public Level getLevel() {
		return m_level;
	}

}
