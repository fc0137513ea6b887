package mellano.core.logging.config.vo;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the concrete LoggingConfigVO implementations.
 * 
 */
public abstract class AbstractLoggingConfigVO implements ILoggingConfigVO {
	// Node names
	public static final String FILTERS_NODE_NAME = "filters"; //$NON-NLS-1$
	public static final String LOGGING_FRAMEWORK_NODE_NAME = "loggingFramework"; //$NON-NLS-1$
	public static final String LOGGERS_DEFINITIONS_NODE_NAME = "loggersDefinitions"; //$NON-NLS-1$
	public static final String APPENDER_NAME_NODE_NAME = "appenderName"; //$NON-NLS-1$
	public static final String LOGGER_NAME_NODE_NAME = "loggerName"; //$NON-NLS-1$
	private static final String UNIQUE_LOGGER_PER_CL_NODE_NAME = "uniqueLoggersPerClassLoader"; //$NON-NLS-1$
	private static final String LOGGING_LEVEL_NODE_NAME = "loggingLevel"; //$NON-NLS-1$
	private static final String ADDITIVITY_FLAG_NODE_NAME = "additivity"; //$NON-NLS-1$

	// Values
	protected static final String CUSTOM_FILTER_STR = "customFilter"; //$NON-NLS-1$

	protected String m_loggingFramework;
	protected boolean m_uniqueLoggersPerClsLoaderFlag;
	protected List<LoggerDefVO> m_loggersDefs;
	protected AppendersListVO m_appendersList;
	protected FiltersListVO m_filtersList;

	/**
	 * Set by init and read later by initLoggerDefinitions.
	 */
	protected CNode m_loggingRootNode = null;

	/**
	 * Init method to initialize the logging configuration VO.
	 * 
	 * @throws ConfigException
	 */
	@Override
	public void init(CNode loggingRoot) throws ConfigException {
		// Order matters: appenders must be built before logger definitions, because each
		// definition is checked against m_appendersList. The root node is kept because
		// initLoggerDefinitions reads it.
		m_loggingRootNode = loggingRoot;
		m_loggingFramework = m_loggingRootNode.getString(LOGGING_FRAMEWORK_NODE_NAME);
		m_uniqueLoggersPerClsLoaderFlag = m_loggingRootNode.getBoolean(UNIQUE_LOGGER_PER_CL_NODE_NAME);
		m_filtersList = initFiltersList();
		m_appendersList = initAppendersList();
		m_loggersDefs = initLoggerDefinitions();
	}

	/**
	 * Init method to initialize the appenders list.
	 * 
	 * @throws ConfigException
	 */
	protected abstract AppendersListVO initAppendersList() throws ConfigException;

	/**
	 * Init method to initialize a DataSourceAppender VO instance.
	 * 
	 * @param appenderCNode
	 *          the configuration
	 * @throws ConfigException
	 */
	protected abstract AbstractAppenderVO initDataSourceAppenderVO(
			CNode appenderCNode) throws ConfigException;

	/**
	 * Init method to initialize a JdbcAppender VO instance.
	 * 
	 * @param appenderCNode
	 *          the configuration
	 * @throws ConfigException
	 */
	protected abstract AbstractAppenderVO initJdbcAppenderVO(CNode appenderCNode)
			throws ConfigException;

	/**
	 * Init method to initialize a RollingFileAppender VO instance.
	 * 
	 * @param appenderCNode
	 *          the configuration
	 * @throws ConfigException
	 */
	protected abstract AbstractAppenderVO initRollingFileAppenderVO(
			CNode appenderCNode) throws ConfigException;

	/**
	 * Init method to initialize a ConsoleAppender VO instance.
	 * 
	 * @param appenderCNode
	 *          the configuration
	 * @throws ConfigException
	 */
	protected abstract AbstractAppenderVO initConsoleAppenderVO(
			CNode appenderCNode) throws ConfigException;

	/**
	 * Init method to initialize a custom appender VO instance.
	 * 
	 * @param appenderCNode
	 *          the configuration
	 * @throws ConfigException
	 */
	protected abstract AbstractAppenderVO initCustomAppenderVO(
			CNode appenderCNode) throws ConfigException;

	/**
	 * Init method to initialize the filters list.
	 * 
	 * @return the list of all the VOs
	 * @throws ConfigException
	 */
	protected abstract FiltersListVO initFiltersList() throws ConfigException;

	/**
	 * Init method to initialize a custom filter instance.
	 * 
	 * @param filterCNode
	 *          the configuration
	 * @return custom filter instance.
	 * @throws ConfigException
	 */
	protected abstract AbstractFilterVO initCustomFilterVO(CNode filterCNode)
			throws ConfigException;

	/**
	 * Init the loggers definitions list.
	 * 
	 * @return list of LoggerDefVO instances.
	 * @throws ConfigException
	 */
	private List<LoggerDefVO> initLoggerDefinitions() throws ConfigException {
		// If there is no loggersDefinitions node list, null is returned rather than an empty list,
		// so getLoggersDefs can return null.
		List loggersDefinitions = m_loggingRootNode
				.getNodes(LOGGERS_DEFINITIONS_NODE_NAME);

		List<LoggerDefVO> loggerDefeVOList = null;

		if (loggersDefinitions != null) {
			loggerDefeVOList = new ArrayList<LoggerDefVO>();

			for (Object loggerDef : loggersDefinitions) {
				CNode loggerDefCNode = (CNode) loggerDef;
				LoggerDefVO loggerDefVO = new LoggerDefVO();

				String loggerName = loggerDefCNode
						.getString(LOGGER_NAME_NODE_NAME);

				// A null or empty logger name throws and aborts the whole init; definitions built
				// so far are not kept.
				if (loggerName != null && !loggerName.equals("")) { //$NON-NLS-1$
					loggerDefVO.setLoggerName(loggerName);
					loggerDefVO.setLoggingLevel(loggerDefCNode
							.getString(LOGGING_LEVEL_NODE_NAME));
					String appenderName = loggerDefCNode
							.getString(APPENDER_NAME_NODE_NAME);
					// The name is compared in its short form. For example, "x/y/file" is checked
					// as "file".
					if (appenderName == null) {
						throw new ConfigException(
								"Logger: '" + loggerName + "' has no appender name."); //$NON-NLS-1$ //$NON-NLS-2$
					}
					appenderName = getShortName(appenderName);
					validateAppenderExists(appenderName);

					loggerDefVO.setAppenderName(appenderName);
					loggerDefVO.setAdditivityFlag(loggerDefCNode
							.getBoolean(ADDITIVITY_FLAG_NODE_NAME));
					loggerDefeVOList.add(loggerDefVO);
				} else {
					throw new ConfigException(
							"Logger Name: '" + loggerName + "' is not a legal logger name."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		return loggerDefeVOList;
	}
	
	/**
	 * Same rule as AbstractAppenderVO.getShortName: "a/b/console" gives "console", and a name
	 * without "/" is kept whole.
	 */
	private String getShortName(String appenderName) {
		int lastSeperatorIndex = appenderName.lastIndexOf("/");
		String result = appenderName.substring(lastSeperatorIndex+1);
		return result;
	}

	/**
	 * Linear scan that returns on the first case-sensitive exact match of the appender VO's name.
	 * If nothing matches, it throws ConfigException.
	 */
	private void validateAppenderExists(String appenderName)
			throws ConfigException {
		// Relies on m_appendersList having been set earlier in init.
		for (AbstractAppenderVO appender : m_appendersList) {
			if (appender.getAppenderName().equals(appenderName)) {
				return;
			}
		}

		throw new ConfigException("Appender: '" + appenderName //$NON-NLS-1$
				+ "' is not found amongst configured appenders."); //$NON-NLS-1$
	}

	/**
	 * @return the uniqueLoggersPerClsLoaderFlag
	 */
	public boolean isUniqueLoggersPerClsLoaderFlag() {
		return m_uniqueLoggersPerClsLoaderFlag;
	}

	/**
	 * @return the loggersDefs
	 */
	public List<LoggerDefVO> getLoggersDefs() {
		return m_loggersDefs;
	}

	/**
	 * @return the appenders
	 */
	public AppendersListVO getAppenders() {
		return m_appendersList;
	}

	/**
	 * @return the filters
	 */
	public FiltersListVO getFilters() {
		return m_filtersList;
	}
}
