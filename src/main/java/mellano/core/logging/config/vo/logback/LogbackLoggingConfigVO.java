/*
 * Logback-specific logging configuration: init reads appenders, filters and turbo filters from
 * child nodes of the logging root, plus a root logging level and an application name. Each list
 * builder walks a node's children, reads each child's cnodeType, resolves it with an enum's
 * valueOf and delegates to a small helper that creates and fills the matching VO. All reads go
 * through m_loggingRootNode, so it must be set before any of these builders or the level and name
 * lookups run.
 */
package mellano.core.logging.config.vo.logback;

import mellano.core.logging.config.SupportedLoggingFrameworks;
import mellano.core.logging.config.vo.AbstractAppenderVO;
import mellano.core.logging.config.vo.AbstractFilterVO;
import mellano.core.logging.config.vo.AbstractLoggingConfigVO;
import mellano.core.logging.config.vo.AppendersListVO;
import mellano.core.logging.config.vo.CustomFilterVO;
import mellano.core.logging.config.vo.FiltersListVO;

import ch.qos.logback.classic.Level;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;

public class LogbackLoggingConfigVO extends AbstractLoggingConfigVO
{
	/** The Constant NODE_TYPE_PARAM_NAME. */
	public static final String NODE_TYPE_PARAM_NAME 	= "cnodeType";
	
	/** The Constant APPENDERS_NODE_NAME. */
	public static final String APPENDERS_NODE_NAME 		= "appenders";
	
	/** The Constant TURBO_FILTERS_NODE_NAME. */
	public static final String TURBO_FILTERS_NODE_NAME 	= "turboFilters"; 
	
	/** The Constant ROOT_LOGGING_LEVEL_NODE_NAME. */
	private static final String  ROOT_LOGGING_LEVEL_NODE_NAME	= "rootLoggingLevel";
	
	/**
	 * Key of the optional application name; when blank, the name is looked up through JNDI
	 * instead.
	 */
	private static final String  APP_NAME	= "ApplicationName";
	
	/* members */
	private TurboFiltersListVO m_turboFiltersList = null;
	
	/** The default logging level. */
	protected Level m_defaultLoggingLevel = null;
	
	/**
	 * Either the configured name or the JNDI value; null if neither is available.
	 */
	private String m_appName = null;

	
	/**
	 * Gets the turbo filters list.
	 *
	 * @return the turbo filters list
	 */
	public TurboFiltersListVO getTurboFiltersList() {
		return m_turboFiltersList;
	}


	@Override
	public void init(CNode loggingRoot) throws ConfigException 
	{
		// Base init must leave m_loggingRootNode set, since every read below uses it.
		super.init(loggingRoot);
				
		//init Turbo Filters List.
		m_turboFiltersList = initTurboFiltersList();
		
		// init the default logging level. (if exsits..).
		String defaultLoggingLevel = m_loggingRootNode.getString(ROOT_LOGGING_LEVEL_NODE_NAME);
		// toLevel maps a null or unknown string to DEBUG, so omitting rootLoggingLevel gives a
		// DEBUG default rather than null.
		m_defaultLoggingLevel = Level.toLevel(defaultLoggingLevel);
		
		m_appName = m_loggingRootNode.getString(APP_NAME);
		// Whitespace-only counts as unset, e.g. "  " trims to empty and triggers the JNDI
		// fallback.
		if (m_appName==null || m_appName.trim().isEmpty()) {
			m_appName = getAppNameFromContext();
		}

	}

	/**
	 * Looks up the standard java:app/AppName entry, which a Java EE container binds to the
	 * application's name; outside a container the lookup fails and null is returned.
	 */
	private static String getAppNameFromContext() {
		String appName = null;
		InitialContext ic = null;
		// Every failure, from creating the context to the lookup or the String cast, is swallowed
		// and leaves appName null.
		try {
			ic = new InitialContext();
			appName = (String)ic.lookup("java:app/AppName");
		}
		catch ( Throwable ex) {
			// no JNDI name available; leave the application name unset
		}
		finally {
			// The context is closed whenever it was created, and a failing close is ignored so it
			// cannot discard a name already found.
			if (ic != null) {
				try {
					ic.close();
				}
				catch ( Throwable ex) {
					// nothing more to do if the context cannot be closed
				}
			}
		}
		return appName;
	}

	@Override
	public SupportedLoggingFrameworks getLoggingFramework() 
	{
		return SupportedLoggingFrameworks.logback;
	}

	/**
	 * Builds one appender VO per child of the appenders node, in child order, choosing the class
	 * from the child's cnodeType; returns null, not an empty list, when getChildren gives null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected AppendersListVO initAppendersList() throws ConfigException 
	{
		CNode appendersNode = m_loggingRootNode.getNode(APPENDERS_NODE_NAME);
		List appendersList = appendersNode.getChildren();
		AppendersListVO appndersListVO = null;
		
		if (null != appendersList)
		{
			appndersListVO = new AppendersListVO();
			AbstractAppenderVO appenderVO = null;
			CNode appenderCNode = null;
			String appenderType = null;
			
			for (Iterator it = appendersList.iterator(); it.hasNext(); ) 
			{
				appenderCNode = (CNode) it.next();
				appenderType = appenderCNode.getString(NODE_TYPE_PARAM_NAME);
				
				// valueOf is exact and case-sensitive: a type such as "ConsoleAppender" throws
				// IllegalArgumentException and a missing cnodeType throws NullPointerException,
				// aborting the whole list.
				switch (AppenderTypes.valueOf(appenderType))
				{
				case consoleAppender:
					appenderVO = initConsoleAppenderVO(appenderCNode);
					break;
					
				case rollingFileAppender:
					appenderVO = initRollingFileAppenderVO(appenderCNode);
					break;
					
				case jdbcAppender:
					appenderVO = initJdbcAppenderVO(appenderCNode);
					break;
					
				case dataSourceAppender:
					appenderVO = initDataSourceAppenderVO(appenderCNode);
					break;
					
				case customAppender:
					appenderVO = initCustomAppenderVO(appenderCNode);
				break;
									
				default:
					break;
				}
				appndersListVO.add(appenderVO);
			}
		}
		
		
		return appndersListVO;
	}

	/**
	 * Each appender helper creates the Logback VO, lets its init read the node, and returns it as
	 * the base type the list stores.
	 */
	@Override
	protected AbstractAppenderVO initDataSourceAppenderVO(CNode appenderCNode) throws ConfigException 
	{
		LogbackDataSourceAppenderVO dsAppender = new LogbackDataSourceAppenderVO();
		dsAppender.init(appenderCNode);
		
		return dsAppender;
	}

	@Override
	protected AbstractAppenderVO initJdbcAppenderVO(CNode appenderCNode) throws ConfigException 
	{
		LogbackJdbcAppenderVO jdbcAppender = new LogbackJdbcAppenderVO();
		jdbcAppender.init(appenderCNode);
		
		return jdbcAppender;
	}

	@Override
	protected AbstractAppenderVO initRollingFileAppenderVO(CNode appenderCNode) throws ConfigException 
	{
		LogbackRollingFileAppenderVO rollingFileAppender = new LogbackRollingFileAppenderVO();
        rollingFileAppender.init(appenderCNode);
        
        return rollingFileAppender;
	}

	@Override
	protected AbstractAppenderVO initConsoleAppenderVO(CNode appenderCNode) throws ConfigException 
	{
		LogbackConsoleAppenderVO consoleAppender = new LogbackConsoleAppenderVO();
		consoleAppender.init(appenderCNode);
		
        return consoleAppender;
	}

	@Override
	protected AbstractAppenderVO initCustomAppenderVO(CNode appenderCNode) throws ConfigException {
		LogbackCustomAppenderVO customAppender = new LogbackCustomAppenderVO();
		customAppender.init(appenderCNode);
		
        return customAppender;
	}
	
	/**
	 * Same pattern as initAppendersList for the filters node, dispatching on LogbackFilterTypes; a
	 * null children list gives a null result.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected FiltersListVO initFiltersList() throws ConfigException 
	{
		// The node name is written inline here, while the appenders and turbo filters use
		// constants.
		CNode filtersNode = m_loggingRootNode.getNode("filters");
		List filtersList = filtersNode.getChildren();
		FiltersListVO filtersListVO = null;
		
		if (null != filtersList)
		{
			filtersListVO = new FiltersListVO();
			AbstractFilterVO filterVO = null;
			CNode filterCNode = null;
			String filterType = null;
			
			for (Iterator it = filtersList.iterator(); it.hasNext(); ) 
			{
				filterCNode = (CNode) it.next();
				filterType = filterCNode.getString(NODE_TYPE_PARAM_NAME);
				
				switch (LogbackFilterTypes.valueOf(filterType))
				{
				case customFilter:
					filterVO = initCustomFilterVO(filterCNode);
					break;
					
				case levelFilter:
					filterVO = initLevelFilterVO(filterCNode);
					break;
  
				case thresholdFilter:
					filterVO = initThresholdFilterVO(filterCNode);
					break;
										
				default:
					break;
				}
				
				filtersListVO.add(filterVO);
			}
		}
		
		
		return filtersListVO;		
	}
	
	/**
	 * Builds turbo-filter VOs from the turboFilters node the same way, dispatching on
	 * TurboFilterTypes to the marker, MDC or custom helpers; being private, it runs only from init
	 * here.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private TurboFiltersListVO initTurboFiltersList() throws ConfigException 
	{
		CNode turboFiltersNode = m_loggingRootNode.getNode(TURBO_FILTERS_NODE_NAME);
		List turboFiltersList = turboFiltersNode.getChildren();
		TurboFiltersListVO tulboFiltersListVO = null;
		
		// With no children list the method returns null, so getTurboFiltersList can return null
		// after init.
		if (null != turboFiltersList)
		{
			tulboFiltersListVO = new TurboFiltersListVO();
			AbstractTurboFilterVO turboFilterVO = null;
			CNode turboFilterCNode = null;
			String turboFilterType = null;
			
			for (Iterator it = turboFiltersList.iterator(); it.hasNext(); ) 
			{
				turboFilterCNode = (CNode) it.next();
				turboFilterType = turboFilterCNode.getString(NODE_TYPE_PARAM_NAME);
				
				switch (TurboFilterTypes.valueOf(turboFilterType))
				{
				case mdcTurboFilter:
					turboFilterVO = initMdcTurboFilter(turboFilterCNode);
					break;
					
				case markerTurboFilter:
					turboFilterVO = initMarkerTurboFilter(turboFilterCNode);
					break;

				case customTurboFilter:
					turboFilterVO = initCustomTurboFilter(turboFilterCNode);
					break;
										
				default:
					break;
				}
				
				tulboFiltersListVO.add(turboFilterVO);
			}
		}
		
		
		return tulboFiltersListVO;		
	}	
	
	/**
	 * Each turbo-filter helper creates its VO and calls its protected init, which is reachable
	 * because these VO classes share this package.
	 */
	private AbstractTurboFilterVO initCustomTurboFilter(CNode turboFilterCNode) throws ConfigException 
	{
		CustomTurboFilterVO customTurboFilter = new CustomTurboFilterVO();
		customTurboFilter.init(turboFilterCNode);
		return customTurboFilter;
	}

	private AbstractTurboFilterVO initMarkerTurboFilter(CNode turboFilterCNode) throws ConfigException 
	{
		MarkerTurboFilterVO markerTurboFilter = new MarkerTurboFilterVO(); 
		markerTurboFilter.init(turboFilterCNode);
		return markerTurboFilter;
	}

	private AbstractTurboFilterVO initMdcTurboFilter(CNode turboFilterCNode) throws ConfigException 
	{
		MdcTurboFilterVO mdcTurboFilter = new MdcTurboFilterVO();
		mdcTurboFilter.init(turboFilterCNode);
		return mdcTurboFilter;
	}	

	/**
	 * The level filter's protected init is reachable here because LogbackLevelFilterVO is in this
	 * package.
	 */
	private LogbackLevelFilterVO initLevelFilterVO(CNode filterCNode) throws ConfigException 
	{
		LogbackLevelFilterVO levelFilterVO = new LogbackLevelFilterVO();
		levelFilterVO.init(filterCNode);
		return levelFilterVO;
	}
	
	private LogbackThresholdFilterVO initThresholdFilterVO(CNode filterCNode) throws ConfigException 
	{
		LogbackThresholdFilterVO thresholdFilterVO = new LogbackThresholdFilterVO();
		thresholdFilterVO.init(filterCNode);
		return thresholdFilterVO;
	}
	

	/**
	 * Custom filters use the shared CustomFilterVO from the parent package rather than a
	 * Logback-specific class.
	 */
	@Override
	protected AbstractFilterVO initCustomFilterVO(CNode filterCNode)throws ConfigException  
	{
		CustomFilterVO customFilterVO = new CustomFilterVO();
		customFilterVO.init(filterCNode);
		return customFilterVO;
	}
	

	/**
	 * Null until init runs; afterwards never null, since toLevel always returns a level.
	 */
	public Level getDefaultLoggingLevel() 
	{
		return m_defaultLoggingLevel;
	}

	public String getApplicationName() {
		return m_appName;
	}
}
