/*
 * Appender kinds; a node's cnodeType text must equal one of these names exactly.
 */
package mellano.core.logging.config.vo.logback;

public enum AppenderTypes 
{
	consoleAppender, customAppender, rollingFileAppender, jdbcAppender, dataSourceAppender

}
