/*
 * Holds an MDC turbo filter's key, expected value and onMatch text, each copied as a string from a
 * configuration node by init. All three fields start as null, and the getters hand back exactly
 * what init read, with no checking or conversion.
 */
package mellano.core.logging.config.vo.logback;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class MdcTurboFilterVO extends AbstractTurboFilterVO {

	private static final String KEY_NODE_NAME = "key";
	private static final String VALUE_NODE_NAME = "value";
	private static final String ON_MATCH_NODE_NAME = "onMatch";

	private String m_key = null;

	private String m_value = null;

	private String m_onMatch = null;

	/**
	 * CTOR
	 */
	public MdcTurboFilterVO() {

	}

	@Override
	protected void init(CNode cnode) throws ConfigException {

		m_key = cnode.getString(KEY_NODE_NAME);

		m_value = cnode.getString(VALUE_NODE_NAME);

		m_onMatch = cnode.getString(ON_MATCH_NODE_NAME);

	}

	public String getKey() {
		return m_key;
	}

	public String getValue() {
		return m_value;
	}

	public String getOnMatch() {
		return m_onMatch;
	}

}
