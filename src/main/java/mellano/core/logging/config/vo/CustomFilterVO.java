package mellano.core.logging.config.vo;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

/**
 * Value Object that holds the configuration for a custom filter.
 */
public class CustomFilterVO extends AbstractFilterVO {
	private static final String CLASS_NAME_NODE_NAME = "className"; //$NON-NLS-1$

	private String m_className = null;

	private CustomParametersListVO m_paramsListVO = null;

	/**
	 * Init method.
	 * 
	 * @param cnode
	 *          the configuration of this filter instance.
	 * @throws ConfigException
	 */
	@Override
	public void init(CNode cnode) throws ConfigException {
		// A new parameters list is created on every init, so calling init again replaces the
		// parameters instead of adding to them.
		super.setFilterName(cnode.getString(FILTER_NAME_NODE_NAME));
		m_className = cnode.getString(CLASS_NAME_NODE_NAME);
		m_paramsListVO = new CustomParametersListVO();
		m_paramsListVO.init(cnode);
	}

	/**
	 * @return the m_className
	 */
	public String getClassName() {
		return m_className;
	}

	/**
	 * @return the m_paramsListVO
	 */
	public CustomParametersListVO getParamsListVO() {
		return m_paramsListVO;
	}
}
