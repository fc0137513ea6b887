/*
 * Console output streams; the constant names use underscores, so config text must say System_out
 * or System_err.
 */
package mellano.core.logging.config.vo.logback;

public enum LogbackConsoleAppenderTargetTypes 
{
	System_out, System_err;
}
