package mellano.core.logging.config.vo;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

/**
 * Abstract Filter Value Object
 */
public abstract class AbstractFilterVO {
	protected static final String FILTER_NAME_NODE_NAME = "filterName"; //$NON-NLS-1$

	/**
	 * Stays null until a subclass sets it; CustomFilterVO.init does so through setFilterName.
	 */
	private String m_filterName = null;

	/**
	 * Init method for the filter VO.
	 * @param cnode CNode instance to read the configuration from.
	 * @throws ConfigException 
	 */
	protected abstract void init(CNode cnode) throws ConfigException;

	public String getFilterName() {
		return m_filterName;
	}
	
	public void setFilterName(String filterName){
		m_filterName = filterName;
	}
}
