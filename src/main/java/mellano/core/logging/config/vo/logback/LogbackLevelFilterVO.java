/*
 * Level-filter settings: init reads a filter name, a logging level, and the replies to give when
 * an event's level matches or does not, defaulting missing replies to NEUTRAL.
 */
package mellano.core.logging.config.vo.logback;

import mellano.core.logging.config.vo.AbstractFilterVO;

import ch.qos.logback.classic.Level;
import ch.qos.logback.core.spi.FilterReply;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class LogbackLevelFilterVO extends AbstractFilterVO
{

	/* Constants */ 
	
	/** The Constant LEVEL_NODE_NAME. */
	public static final String LEVEL_NODE_NAME			= "level";
	
	/** The Constant ON_MATCH_NODE_NAME. */
	public static final String ON_MATCH_NODE_NAME  		= "onMatch";
	
	/** The Constant ON_MIS_MATCH_NODE_NAME. */
	public static final String ON_MIS_MATCH_NODE_NAME 	= "onMismatch";
	
	/* members. */ 
	private Level 	    m_level 		= null;
	private FilterReply m_onMatch		= null;
	private FilterReply m_onMismatch 	= null; 
		
	
	@Override
	protected void init(CNode loggingFilterNode) throws ConfigException 
	{
		// The filter name key is the literal "filterName" rather than one of the constants below.
		super.setFilterName(loggingFilterNode.getString("filterName"));
		
		// Logback's toLevel falls back to DEBUG when the text is null or not a known level name,
		// so a missing level silently means DEBUG.
		m_level = Level.toLevel(loggingFilterNode.getString(LEVEL_NODE_NAME));
		
		String replyValue = loggingFilterNode.getString(ON_MATCH_NODE_NAME);
		// Null or empty means NEUTRAL; otherwise the text must be exactly ACCEPT, DENY or NEUTRAL,
		// since valueOf is case-sensitive and throws IllegalArgumentException for "accept".
		if ((null != replyValue) && (false == replyValue.equals("")))
		{
			m_onMatch = FilterReply.valueOf(replyValue);
		}
		else
		{
			m_onMatch = FilterReply.NEUTRAL;
		}
		
		replyValue = loggingFilterNode.getString(ON_MIS_MATCH_NODE_NAME);
		if ((null != replyValue) && (false == replyValue.equals("")))
		{
			m_onMismatch = FilterReply.valueOf(replyValue);
		}
		else
		{
			m_onMismatch = FilterReply.NEUTRAL;
		}
	}

	
	/**
	 * Gets the level.
	 *
	 * @return the level
	 */
	public Level getLevel() {
		return m_level;
	}


	/**
	 * Gets the on match.
	 *
	 * @return the on match
	 */
	public FilterReply getOnMatch() {
		return m_onMatch;
	}


	/**
	 * Gets the on mismatch.
	 *
	 * @return the on mismatch
	 */
	public FilterReply getOnMismatch() {
		return m_onMismatch;
	}
}
