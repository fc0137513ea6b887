/*
 * Stores exceptions logged by UncaughtExceptionLogger in TestRunner, where ResultsPrinter.endTest
 * reports them as errors; nothing is printed.
 */
package test.framework;

import java.util.logging.LogRecord;

public final class UncaughtExceptionLoggingHandler extends TestHandler {
    public void publish(LogRecord record)
    {
        Throwable t = record.getThrown();

        if ( t != null
                && record.getLoggerName().equalsIgnoreCase("UncaughtExceptionLogger") ) {
            TestRunner.setUncaughtException(t);
        }
    }
}
