package mellano.core.logging;

import mellano.core.logging.impl.Slf4jLoggerAdapter;

import ch.qos.logback.classic.Level;

import java.util.Collection;

/**
 * This class wraps logback logger operations.
 * 
 * <p>all methods are <strong>package</strong> private</p>
 */
public class LogbackConfigDelegator {
	/**
	 * Package-private constructor, so only classes in this package can create one.
	 */
	LogbackConfigDelegator() {
		super();
	}
	
	/**
	 * set the effective log level of the logger specified
	 * 
	 * @param loggerName
	 *            name of the logger for which you want to set the log level
	 * @param levelName
	 *            level to be set
	 */
	/* package */void setLoggerLevel(String loggerName, String levelName) {		
		// Logback's Level.toLevel(String) maps an unknown or null name to DEBUG instead of
		// failing.
		getLogbackLogger(loggerName).setLevel(Level.toLevel(levelName));
	}

	/**
	 * get the effective log level of the logger specified
	 * 
	 * @param loggerName
	 *            name of the logger for which you want to get the log level
	 */
	/* package */String getLoggerLevel(String loggerName) {		
		// The effective level is the logger's own level or, if it is unset, the nearest
		// ancestor's.
		return getLogbackLogger(loggerName).getEffectiveLevel().toString();
	}

	/**
	 * set the additivity flag of the logger specified
	 * 
	 * @param loggerName
	 *            name of the logger for which you want to set the
	 *            <code>additive</code> flag
	 * @param additive
	 *            the <code>additive</code> flag to be set
	 */
	/* package */void setLoggerAdditive(String loggerName, boolean additive) {		
		getLogbackLogger(loggerName).setAdditive(additive);
	}

	/**
	 * List all the currently registered loggers
	 * 
	 * @param loggers
	 *            loggers
	 * @return all the currently registered loggers in a formatted string
	 */
	/* package */String listLoggers(Collection<ILogger> loggers) {
		StringBuffer buf = new StringBuffer();
		org.slf4j.Logger slf4jLogger = null;
		Slf4jLoggerAdapter slf4jAdapter = null;

		// An empty collection gives an empty string; entries not backed by the slf4j adapter show
		// "N/A" instead of a level.
		for (ILogger log : loggers) {
			buf.append("[Logger Name = ").append(log.getName()).append("]");
			buf.append("[Effective Log Level = ");

			if (log instanceof Slf4jLoggerAdapter) {
				slf4jAdapter = (Slf4jLoggerAdapter) log;
				slf4jLogger = slf4jAdapter.getSlf4jLogger();
				// Like getLogbackLogger, this cast assumes logback is the slf4j binding.
				buf.append(((ch.qos.logback.classic.Logger) slf4jLogger)
						.getEffectiveLevel().toString());
			} else
				buf.append("N/A");

			buf.append("]\n");
		}
		return buf.toString();
	}


	/**
	 * get the <code>additive</code> flag value of the specified logger's.
	 * Additivity flag is used by log-back logger to delegate logging
	 * responsibility to its parent logger
	 * 
	 * @param loggerName
	 *            name of the logger
	 * @return the <code>additive</code> flag of the logger
	 */

	/* package */boolean isLoggerAdditive(String loggerName) {
		return getLogbackLogger(loggerName).isAdditive();
	}
	
	/**
	 * The factory result must be a Slf4jLoggerAdapter wrapping a logback logger; anything else
	 * fails here with ClassCastException.
	 */
	private static ch.qos.logback.classic.Logger getLogbackLogger(
			String name) {
		Slf4jLoggerAdapter slf4jAdapter = (Slf4jLoggerAdapter) LoggerFactory
				.getLogger(name);
		org.slf4j.Logger slf4jLogger = slf4jAdapter.getSlf4jLogger();
		return ((ch.qos.logback.classic.Logger) slf4jLogger);
	}
}
