/*
 * Turns a Logback-specific logging configuration object into running Logback loggers, appenders,
 * filters and layouts. configureLogger first sets the root logger level. It then indexes the
 * appenders by name and groups the logger definitions by logger name, so one logger can gather
 * several appenders, and finally initializes each logger. A Logback appender is built the first
 * time it is needed and stored back on its configuration object, so every logger that names the
 * same appender shares one instance. After the root logger and after each named logger, Logback
 * status messages are printed, and an error status is raised as a ConfigurationException.
 */
package mellano.core.logging.config;

import mellano.core.ConfigurationException;
import mellano.core.LStr;
import mellano.core.logging.Configurable;
import mellano.core.logging.LoggerFactory;
import mellano.core.logging.config.vo.AbstractAppenderVO;
import mellano.core.logging.config.vo.AbstractFilterVO;
import mellano.core.logging.config.vo.AppendersListVO;
import mellano.core.logging.config.vo.CustomFilterVO;
import mellano.core.logging.config.vo.CustomParametersListVO;
import mellano.core.logging.config.vo.CustomParametersVO;
import mellano.core.logging.config.vo.FiltersListVO;
import mellano.core.logging.config.vo.ILoggingConfigVO;
import mellano.core.logging.config.vo.LoggerDefVO;
import mellano.core.logging.config.vo.logback.LogbackConsoleAppenderVO;
import mellano.core.logging.config.vo.logback.LogbackLevelFilterVO;
import mellano.core.logging.config.vo.logback.LogbackLoggingConfigVO;
import mellano.core.logging.config.vo.logback.LogbackRollingFileAppenderVO;
import mellano.core.logging.config.vo.logback.LogbackThresholdFilterVO;
import mellano.core.logging.impl.Slf4jLoggerAdapter;
import mellano.core.strings.LocalizableString;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.filter.LevelFilter;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.ContextBase;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.joran.spi.ConsoleTarget;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusManager;
import ch.qos.logback.core.util.StatusPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <H2>
 * Title: {@link LogbackConfigAdapter}
 * </H2>
 * <P>
 * Description:<BR>
 * This class is responsible for mapping the Logging configuration defined using
 * {@link ILoggingConfigVO} to Logback logging configuration API
 * </P>
 * 
 */
public class LogbackConfigAdapter implements IConfigAdapter {
	/**
	 * Pattern used when an appender defines no layout pattern: the message followed by a line
	 * separator.
	 */
	private static final String DEF_PATTERN = "%msg%n";
	/**
	 * Root level used when the configuration gives no default logging level.
	 */
	private static final Level DEF_ROOT_LEVEL = Level.DEBUG;
	private LogbackLoggingConfigVO m_loggingConfigVO;

	/**
	 * Default class constructor, accepting a logging configuration settings
	 * object
	 * 
	 * @param loggingConfigVO
	 *            {@link ILoggingConfigVO} object containing the logging
	 *            configuration settings
	 */
	public LogbackConfigAdapter(ILoggingConfigVO loggingConfigVO) {
		// The cast accepts only a LogbackLoggingConfigVO; LoggingConfigAdapterFactory builds this
		// adapter only for the logback framework.
		m_loggingConfigVO = (LogbackLoggingConfigVO) loggingConfigVO;
		LoggerFactory.registerMBean(m_loggingConfigVO.getApplicationName());
	}

	@Override
	// /CLOVER:OFF
	public void configureLogger() {
		// The root logger is set up first, so a Logback error during root setup throws before any
		// named logger is changed.
		initRootLogger();
		Map loggerInfos = new HashMap();
		// Remap list of appenders into map for easy access
		Map appendersMap = new HashMap();
		// When two appenders share a name, the later one in list order replaces the earlier one in
		// this map.
		AppendersListVO appendersList = m_loggingConfigVO.getAppenders();
		for (AbstractAppenderVO appenderVO : appendersList) {
			appendersMap.put(appenderVO.getAppenderName(), appenderVO);
		}
		// Create map of logger definitions
		List<LoggerDefVO> loggersDefs = m_loggingConfigVO.getLoggersDefs();
		// Each definition pairs one logger with one appender, and definitions with the same logger
		// name merge. For example, "app"→"console" and "app"→"file" give one LoggerInfo with both
		// appenders, whose level and additivity come from the first definition.
		for (LoggerDefVO loggerDef : loggersDefs) {
			String loggerName = loggerDef.getLoggerName();
			String appenderName = loggerDef.getAppenderName();
			AbstractAppenderVO appenderVO = (AbstractAppenderVO) appendersMap
					.get(appenderName);
			// This check runs before any named logger is created, so an unknown appender name
			// stops the whole configuration and leaves every named logger untouched.
			if (appenderVO == null) {
				throw new ConfigurationException(LStr
						.make("expLogConfMissingAppender", loggerName,
								appenderName));
			}
			LoggerInfo loggerInfo = (LoggerInfo) loggerInfos.get(loggerName);
			if (loggerInfo == null) {
				// New logger definition
				loggerInfo = new LoggerInfo(loggerDef);
				loggerInfos.put(loggerName, loggerInfo);
			}
			loggerInfo.appenders.add(appenderVO);
		}
		// Now create loggers
		Set<String> loggerNames = loggerInfos.keySet();
		// HashMap order is unspecified, so whichever logger comes first creates the Logback
		// appenders it shares with others.
		for (String loggerName : loggerNames) {
			LoggerInfo loggerInfo = (LoggerInfo) loggerInfos.get(loggerName);
			initLogger(loggerInfo);
		}
	}

	private void initRootLogger() {
		// The root logger is reached through the same SLF4J wrapper path as the named loggers.
		Logger rootLogger = this.getLogbackLogger(Logger.ROOT_LOGGER_NAME);
		Context logbackContext = initLogbackLoggerContext(rootLogger);
		// Set root logger value and error messages if any
		Level defRootLevel = m_loggingConfigVO.getDefaultLoggingLevel();
		if (defRootLevel == null) {
			defRootLevel = DEF_ROOT_LEVEL;
		}
		rootLogger.setLevel(defRootLevel);
		handleLoggerInitializationStatuses(logbackContext);
	}

	private void initLogger(LoggerInfo loggerInfo) {
		LoggerDefVO loggerDef = loggerInfo.loggerDef;
		String loggerName = loggerDef.getLoggerName();
		Logger logbackLogger = this.getLogbackLogger(loggerName);
		Context logbackContext = initLogbackLoggerContext(logbackLogger);
		// Level.toLevel falls back to DEBUG for a level string it does not recognize.
		logbackLogger.setLevel(Level.toLevel(loggerDef.getLoggingLevel()));
		logbackLogger.setAdditive(loggerDef.isAdditivityFlag());
		// configureLogger always gives a LoggerInfo at least one appender. Existing appenders are
		// detached and stopped, so running the configuration again replaces them rather than
		// adding to them.
		if (loggerInfo.appenders.size() > 0) {
			// If logger has appenders - detach and stop "old" appenders and
			// add new ones instead
			logbackLogger.detachAndStopAllAppenders();
			for (AbstractAppenderVO appenderVO : loggerInfo.appenders) {
				// If it already has Logback appender reuse it because the same
				// appender can be used by several loggers
				Appender<ILoggingEvent> logbackAppender = appenderVO
						.getLogbackAppender();
				// The appender cached on the configuration object lets several loggers share one
				// started Logback appender instead of each opening its own console or file.
				if (logbackAppender == null) {
					// Create new Logback appender if needed
					logbackAppender = createLogbackAppender(appenderVO,
							logbackContext);
					// Save it for next use
					appenderVO.setLogbackAppender(logbackAppender);
				}
				// The result is null for appender types other than console and rolling file; such
				// an appender is left off the logger without an error.
				if (logbackAppender != null) {
					logbackLogger.addAppender(logbackAppender);
				}
			}
		}
		handleLoggerInitializationStatuses(logbackContext);
	}

	/**
	 * This works only when LoggerFactory returns a Slf4jLoggerAdapter whose wrapped logger is a
	 * Logback Logger; any other type fails with ClassCastException.
	 */
	private Logger getLogbackLogger(String name) {
		// Get SLF4J wrapper
		Slf4jLoggerAdapter slf4jAdapter = (Slf4jLoggerAdapter) LoggerFactory
				.getLogger(name);
		// Get hold on underlying Logback logger
		return (Logger) slf4jAdapter.getSlf4jLogger();
	}

	/*
	 * Retrieves the logger's Logback context or creates a new one. When an
	 * existing context is reused, its previous statuses are cleared.
	 */
	private Context initLogbackLoggerContext(Logger logbackLogger) {
		Object loggerContext = logbackLogger.getLoggerContext();
		// Try to reuse old logger context if it already exists
		if (loggerContext == null) {
			// The new context is not attached to the logger; it serves only the appenders, filters
			// and layouts built during this call.
			loggerContext = new ContextBase();
		} else {
			// Existing context - clear its status manager
			StatusManager sm = ((Context) loggerContext).getStatusManager();
			// Clearing old statuses means the error check at the end of initialization sees only
			// messages from this run.
			sm.clear();
		}
		return (Context) loggerContext;
	}

	private void
			handleLoggerInitializationStatuses(Context logbackContext) {
		// If there were messages (errors / info) -
		// now is the time to print them all on (assumed)console
		StatusPrinter.printInCaseOfErrorsOrWarnings(logbackContext);
		// Check whether there were errors and if so - throw
		// ConfigurationException
		StatusManager sm = logbackContext.getStatusManager();
		// The first ERROR status throws, with its throwable as the cause when present. Warnings
		// are only printed, and the list is cleared only when no error was found.
		if (sm != null) {
			List<Status> statusList = sm.getCopyOfStatusList();
			for (Status status : statusList) {
				if (status.getLevel() == Status.ERROR) {
					LocalizableString errmsg = LStr.make(
							"expLogConfLogbackError", status.getMessage());
					Throwable throwable = status.getThrowable();
					if (throwable != null) {
						throw new ConfigurationException(errmsg, throwable);
					} else {
						throw new ConfigurationException(errmsg);
					}
				}
			}
			// Otherwise clear Logback status list maintained for the logger
			sm.clear();
		}
	}

	private Appender<ILoggingEvent> createLogbackAppender(
			AbstractAppenderVO appenderVO, Context logbackContext) {
		Appender<ILoggingEvent> appender = null;
		// The configuration object's type decides the Logback class, and any other type yields
		// null.
		if (appenderVO instanceof LogbackConsoleAppenderVO) {
			LogbackConsoleAppenderVO consoleAppenderVO = (LogbackConsoleAppenderVO) appenderVO;
			appender = createConsoleAppender(consoleAppenderVO, logbackContext);
		} else if (appenderVO instanceof LogbackRollingFileAppenderVO) {
			LogbackRollingFileAppenderVO fileAppenderVO = (LogbackRollingFileAppenderVO) appenderVO;
			appender = createRollingFileAppender(fileAppenderVO, logbackContext);
		}
		// If appender is created - "start" it
		if (appender != null) {
			// The appender is started only after its layout, policies and filters are attached,
			// because Logback components read their settings at start.
			appender.start();
		}
		return appender;
	}

	private ConsoleAppender<ILoggingEvent> createConsoleAppender(
			LogbackConsoleAppenderVO consoleAppenderVO, Context logbackContext) {
		ConsoleAppender<ILoggingEvent> res = new ConsoleAppender<ILoggingEvent>();
		res.setContext(logbackContext);
		res.setName(consoleAppenderVO.getAppenderName());
		// Each of the two targets maps to its Logback console target name.
		switch (consoleAppenderVO.getTarget()) {
		case System_out:
			res.setTarget(ConsoleTarget.SystemOut.getName());
			break;
		case System_err:
			res.setTarget(ConsoleTarget.SystemErr.getName());
			break;
		}
		List<String> filterNames = consoleAppenderVO.getFilterNamesList();
		if (filterNames != null) {
			addFilters(res, filterNames, logbackContext);
		}
		String pattern = consoleAppenderVO.getLayoutPattern();
		// This sets and starts the appender's encoder; a missing pattern falls back to
		// DEF_PATTERN.
		createPatternLayout(res, pattern, logbackContext);
		return res;
	}

	private RollingFileAppender<ILoggingEvent> createRollingFileAppender(
			LogbackRollingFileAppenderVO fileAppenderVO, Context logbackContext) {
		RollingFileAppender<ILoggingEvent> res = new RollingFileAppender<ILoggingEvent>();
		res.setContext(logbackContext);
		String appenderName = fileAppenderVO.getAppenderName();
		res.setName(appenderName);
		String pattern = fileAppenderVO.getLayoutPattern();
		// The layout is set before the file-name check, so a missing file name still throws, even
		// though the encoder was already built.
		createPatternLayout(res, pattern, logbackContext);
		// Attach roll policy
		FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
		String fileName = fileAppenderVO.getFileName();
		// A rolling file appender must name its active file; null or empty fails with the appender
		// name in the message.
		if (fileName == null || fileName.length() == 0) {
			throw new ConfigurationException(LStr.make(
					"expLogConfFileAppenderMissingFileName", appenderName));
		}
		res.setFile(fileName);
		rollingPolicy.setContext(logbackContext);
		rollingPolicy.setParent(res);
		String fileNamePattern = fileAppenderVO.getFileNamePattern();
		// Without an explicit pattern, the %i index goes before the last dot: "app.log" becomes
		// "app%i.log", and "server" becomes "server%i".
		if ((fileNamePattern == null || fileNamePattern.length() == 0)
				&& fileName != null) {
			// For rolling file appender with missing %i pattern, assume
			// it should be added right before the extension
			int x = fileName.lastIndexOf('.');
			if (x >= 0) {
				// With extension
				fileNamePattern = fileName.substring(0, x) + "%i"
						+ fileName.substring(x);
			} else {
				// No extension
				fileNamePattern = fileName + "%i";
			}
		}
		rollingPolicy.setFileNamePattern(fileNamePattern);
		int maxBackupIndex = fileAppenderVO.getMaxBackupIndex();
		// The archive window runs from index 0 to the configured maximum; for example, a maximum
		// of 3 keeps app0.log through app3.log.
		rollingPolicy.setMinIndex(0);
		rollingPolicy.setMaxIndex(maxBackupIndex);
		// The policy is started before being set on the appender, and it uses the file name
		// pattern set above.
		rollingPolicy.start();
		res.setRollingPolicy(rollingPolicy);
		long maxFileSzlong = fileAppenderVO.getMaxFileSize();
		// The size is in megabytes, and zero or negative values fall back to 10. For example, 5
		// becomes "5mb", and 0 becomes "10mb".
		if (maxFileSzlong < 1) {
			// Assuming max. file size of 10 MB (value is in megabytes)
			maxFileSzlong = 10;
		}
		String maxFileSzString = String.valueOf(maxFileSzlong) + "mb";
		SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>(
				maxFileSzString);
		res.setTriggeringPolicy(triggeringPolicy);
		// Filters are optional; a null list adds none.
		List<String> filterNames = fileAppenderVO.getFilterNamesList();
		if (filterNames != null) {
			addFilters(res, filterNames, logbackContext);
		}
		return res;
	}

	private void addFilters(
			UnsynchronizedAppenderBase<ILoggingEvent> logbackAppender,
			List<String> filterNames, Context logbackContext) {
		// Each filter name is looked up in the configuration's filter list. An unknown name or an
		// unsupported filter type throws, and each filter gets its name and context and is started
		// before it joins the appender.
		for (String filterName : filterNames) {
			AbstractFilterVO filterVO = findFilter(filterName);
			Filter<ILoggingEvent> logbackFilter = null;
			if (filterVO instanceof LogbackLevelFilterVO) {
				LogbackLevelFilterVO levelFilterVO = (LogbackLevelFilterVO) filterVO;
				logbackFilter = createLogbackLevelFilter(levelFilterVO);
			} else if (filterVO instanceof LogbackThresholdFilterVO) {
				LogbackThresholdFilterVO thresholdFilterVO = (LogbackThresholdFilterVO) filterVO;
				logbackFilter = createLogbackThresholdFilter(thresholdFilterVO);
			} else if (filterVO instanceof CustomFilterVO) {
				CustomFilterVO customFilterVO = (CustomFilterVO) filterVO;
				logbackFilter = createLogbackCustomFilter(customFilterVO);
			}
			if (logbackFilter == null) {
				throw new ConfigurationException(LStr.make(
						"expLogConfLogbackError", "Filter '" + filterName
								+ "' is not defined or has an unsupported type"));
			}
			// Now apply filter to the appender
			logbackFilter.setName(filterName);
			logbackFilter.setContext(logbackContext);
			logbackFilter.start();
			logbackAppender.addFilter(logbackFilter);
		}
	}

	/**
	 * This is a linear search where the first filter with a matching name wins; a null name or no
	 * match gives null, which addFilters reports as undefined.
	 */
	private AbstractFilterVO findFilter(String filterName) {
		AbstractFilterVO res = null;
		if (filterName != null) {
			FiltersListVO filters = m_loggingConfigVO.getFilters();
			for (Object element : filters) {
				AbstractFilterVO filter = (AbstractFilterVO) element;
				String fName = filter.getFilterName();
				if (filterName.equals(fName)) {
					res = filter;
					break;
				}
			}
		}
		return res;
	}

	private LevelFilter createLogbackLevelFilter(
			LogbackLevelFilterVO levelFilterVO) {
		LevelFilter res = new LevelFilter();
		// The level and the match and mismatch replies are copied unchanged from the configuration
		// object.
		res.setLevel(levelFilterVO.getLevel());
		res.setOnMatch(levelFilterVO.getOnMatch());
		res.setOnMismatch(levelFilterVO.getOnMismatch());
		return res;
	}

	private Filter<ILoggingEvent> createLogbackThresholdFilter(
			LogbackThresholdFilterVO thresholdFilterVO) {
		ThresholdFilter res = new ThresholdFilter();
		// The level is passed as its string form to ThresholdFilter's name-based setter.
		res.setLevel(String.valueOf(thresholdFilterVO.getLevel()));
		return res;
	}

	@SuppressWarnings("unchecked")
	private Filter<ILoggingEvent> createLogbackCustomFilter(
			CustomFilterVO customFilterVO) {
		Filter<ILoggingEvent> res = null;
		// The class name is required; null or empty throws with the filter's name.
		String className = customFilterVO.getClassName();
		if (className == null || className.length() == 0) {
			throw new ConfigurationException(LStr.make(
					"expLogConfMissingCustomFilterClass",
					customFilterVO.getFilterName()));
		}
		// Create custom filter class instance
		Class<? extends Filter<ILoggingEvent>> customFilterClass;
		try {
			// The class is loaded by name and built with its no-argument constructor. A load
			// failure and an instantiation failure each throw a ConfigurationException with the
			// cause attached.
			customFilterClass = (Class<? extends Filter<ILoggingEvent>>) Class
					.forName(className);
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException(LStr.make(
					"expLogConfCannotLoadCustomFilterClass", className,
					customFilterVO.getFilterName()), e);
		}
		try {
			res = customFilterClass.newInstance();
		} catch (Exception e) {
			throw new ConfigurationException(LStr.make(
					"expLogConfCannotInstantiateCustomFilterClass", className),
					e);
		}
		@SuppressWarnings("rawtypes")
		CustomParametersListVO paramsListVO = customFilterVO.getParamsListVO();
		if (paramsListVO != null) {
			int paramsListVOsz = paramsListVO.size();
			if (paramsListVOsz > 0) {
				// Parameters reach the filter as Properties only if it implements Configurable;
				// otherwise a warning goes to System.err and the parameters are ignored. When a
				// name repeats, the later value replaces the earlier one.
				if (res instanceof Configurable) {
					// Create a map of the parameters and provide it to the
					// configured filter
					Properties props = new Properties();
					for (int i = 0; i < paramsListVOsz; i++) {
						CustomParametersVO paramVO = paramsListVO
								.get(i);
						String paramName = paramVO.getName();
						String paramValue = paramVO.getValue();
						props.put(paramName, paramValue);
					}
					Configurable configurable = (Configurable) res;
					configurable.configure(props);
				} else {
					System.err.println(LStr.make("wrnLogConfIgnoreCustomFilterParams",
							res.getClass().getName(),
							Configurable.class.getName()).toString());
				}
			}
		}
		return res;
	}

	private void createPatternLayout(
			OutputStreamAppender<ILoggingEvent> appender, String pattern,
			Context logbackContext) {
		// A null or empty pattern logs a warning naming the appender and falls back to
		// DEF_PATTERN.
		if (pattern == null || pattern.length() == 0) {
			System.err.println(LStr.make("wrnLogConfUseDefPattern",
					appender.getName(), DEF_PATTERN));
			pattern = DEF_PATTERN;
		}
		PatternLayout layout = new PatternLayout();
		layout.setContext(logbackContext);
		layout.setPattern(pattern);
		LayoutWrappingEncoder<ILoggingEvent> lwe = new LayoutWrappingEncoder<ILoggingEvent>();
		lwe.setLayout(layout);
		lwe.setContext(logbackContext);
		// The layout and encoder are started here, while the appender itself is started later by
		// createLogbackAppender.
		appender.setEncoder(lwe);
		layout.start();
		lwe.start();
	}

	// /CLOVER:ON

	// ============================================================
	// Inner classes
	// ============================================================
	private class LoggerInfo {
		/**
		 * The definition that first introduced this logger name supplies its level and additivity.
		 */
		LoggerDefVO loggerDef;
		/**
		 * These are the appender configurations gathered from every definition with this logger
		 * name, in definition order.
		 */
		List<AbstractAppenderVO> appenders;

		LoggerInfo(LoggerDefVO loggerDef) {
			this.loggerDef = loggerDef;
			this.appenders = new ArrayList<AbstractAppenderVO>();
		}
	}
}
