/*
 * Holds a marker turbo filter's marker name and onMatch text, which init reads as strings from the
 * named child values of a configuration node. Both stay null until init runs, and the getters
 * return them unchanged.
 */
package mellano.core.logging.config.vo.logback;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class MarkerTurboFilterVO extends AbstractTurboFilterVO {

	private static final String MARKER_NODE_NAME = "marker";
	private static final String ON_MATCH_NODE_NAME = "onMatch";

	private String m_marker = null;

	private String m_onMatch = null;

	/**
	 * CTOR
	 */
	public MarkerTurboFilterVO() {

	}

	@Override
	protected void init(CNode cnode) throws ConfigException {

		m_marker = 
				cnode.getString(MARKER_NODE_NAME);

		m_onMatch = 
				cnode.getString(ON_MATCH_NODE_NAME);
	}

	public String getMarker() {
		return m_marker;
	}

	public String getOnMatch() {
		return m_onMatch;
	}

}
