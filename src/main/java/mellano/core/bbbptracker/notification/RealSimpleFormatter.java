/*
 * Formats a log record as its formatted message plus the platform line separator, with no
 * timestamp or level prefix.
 */
package mellano.core.bbbptracker.notification;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

class RealSimpleFormatter extends SimpleFormatter
{
	private String lineSeparator = System.getProperty("line.separator");
	
	public synchronized String format(LogRecord record)
	{
		return formatMessage(record) + lineSeparator;
	}
}
