package mellano.core.logging;

/**
 * Supports dynamic logging configuration at runtime through JMX. The MBean allows setting log levels, enabling logging
 * for a target logger at INFO or DEBUG log levels, and turning additivity for an end logger (no deeper) on or off.
 * Intended to simplify troubleshooting in case underlying library implementation does not support (a subset of) such
 * capabilities.
 *
 * Note this interface supports dynamic configuration if and only if the underlying library implementation is based on
 * Logback.
 *
 * @see mellano.core.logging.LoggerFactory
 */
public interface LoggerFactoryMBean {

	/**
	 * Update, if Logback used, the log level for the specified logger.
	 *
	 * @param loggerName
	 *            name of the logger
	 * @param levelName
	 *            log level name; it can take {@code null} to reset the logger level
	 * @return true, if operation is supported by underlying library and invocation is successful
	 */
	boolean setLoggerLevel(String loggerName, String levelName);

	/**
	 * Retrieve, if Logback is used, the log level for the specified logger.
	 *
	 * @param loggerName
	 *            name of the logger
	 * @return name of the effective level; it can take {@code null} if neither logger nor ancestors has a level
	 */
	String getLoggerLevel(String loggerName);

	/**
	 * Update, if Logback is used, the additivity flag for the specified end logger. Note end loggers are expected to be
	 * instantiated using the respective {@link mellano.core.logging.LoggerFactory}, and hence defined as complete
	 * path-qualified names (with no trailing dot), or using the enclosing class name like
	 * {@code com.mellano.core.EnclosingClass}.
	 *
	 * @param loggerName
	 *            name of the logger
	 * @param additive
	 *            true to enable additivity, false otherwise
	 * @return true, if operation is supported by underlying library and invocation is successful
	 */
	boolean setLoggerAdditive(String loggerName, boolean additive);

	/**
	 * Indicate, if Logback is used, the additivity flag for the specified end logger. End loggers are expected to be
	 * instantiated using the respective {@link mellano.core.logging.LoggerFactory}, and hence defined as complete
	 * path-qualified names (with no trailing dot), or using the enclosing class name like
	 * {@code com.mellano.core.EnclosingClass}.
	 *
	 * @param loggerName
	 *            name of the logger
	 * @return the additivity flag of the logger; false if the operation is not supported by underlying library
	 *
	 * @see mellano.core.logging.LoggerFactory
	 */
	boolean isLoggerAdditive(String loggerName);

	/**
	 * List, if Logback is used, the current loggers whose name start with the specified prefix into a XML document,
	 * members of which include all info for enabled and disabled loggers. If {@code prefix} is {@code null} or empty,
	 * all loggers are included. Note name prefix does not need to be path qualified as logger hierarchy is obvious from
	 * the name.
	 * <p>
	 * 
	 * <pre>
	 * <code>
	 * 		       <?xml version='1.0' encoding='us-ascii'?>
			        <loggers>
			            <loggerConfiguration>
			                <isEnabled>true</isEnabled>
			                <name>ROOT</name>
			                <level>INFO</level>
			                <effectiveLevel>INFO</effectiveLevel>
			            </loggerConfiguration>
			            <loggerConfiguration>
			                <isEnabled>true</isEnabled>
			                <name>com.mellano.core</name>
			                <level>INFO</level>
			                <effectiveLevel>INFO</effectiveLevel>
			            </loggerConfiguration>
			        </loggers>
	 * </code>
	 * </pre>
	 *
	 * </p>
	 *
	 * @param loggerNamePrefix
	 *            the desired logger prefix, if not empty or null
	 * @return the resulting set loggers represented as a XML document, as described above
	 */
	String listLoggers(String loggerNamePrefix);
}
