/*
 * Framework names matched case-sensitively by valueOf when the logging configuration is read.
 */
package mellano.core.logging.config;

public enum SupportedLoggingFrameworks {
	logback,
	log4j,
	javaUtilLogging
}
