package mellano.core.logging;

import mellano.core.CoreException;
import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Base for formatters that render messages and stack traces in a chosen locale. Until a non-null
 * locale is set, it uses the JVM default.
 */
public abstract class BaseFormatter extends java.util.logging.Formatter {
	
    protected Locale m_Locale = Locale.getDefault();
    public BaseFormatter() {
	this(null);
    }

    public BaseFormatter(Locale locale) {
	setLocale(locale);
    }

    /**
     * A null locale is ignored and the current one kept. The no-arg constructor relies on this to
     * keep Locale.getDefault().
     */
    protected void setLocale(Locale locale) {
	if (locale != null) {
	    m_Locale = locale;
	}
    }

    /**
     * Method provided to format the message part of the log record and in case of
     * log record is of type mellano.core.logging.LogRecord then it will give preference
     * to it for getting the localised message.
     *
     * @return
     *     String returns the formated message part of the log record
     */
    public synchronized String formatMessage (java.util.logging.LogRecord record) {
	String msg = null;
	// A LocalizableString attached to the record takes precedence
	if (record instanceof LogRecord) {
	    LogRecord alr = (LogRecord) record;
	    LocalizableString ls = alr.getLocalizedString();
	    if (ls != null) {
		msg = ls.toString(m_Locale);
	    }
	    else {
		msg = super.formatMessage(record);
	    }
	}
	else {
	    msg = super.formatMessage(record);
	}
	return msg;
    }
	
    /**
     * Format the thrown exception into a nice message that will be displayed in
     * the exception part of log record.
     *
     * @return
     *     String returns the formated exception message part of the log record
     */
    protected String formatThrown (java.util.logging.LogRecord record) {
	Throwable t = record.getThrown();
	String response = null;
	// With no throwable the result stays null. Formatter.format then appends nothing.
	if (t != null) {
	    try {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Core exceptions use their locale-aware printStackTrace, so their text follows m_Locale.
		if (t instanceof CoreRuntimeException) {
		    ((CoreRuntimeException) t).printStackTrace(pw, m_Locale);
		}
		else if (t instanceof CoreException) {
		    ((CoreException) t).printStackTrace(pw, m_Locale);
		}
		else {
		    t.printStackTrace(pw);
		}
		pw.close();
		response = sw.toString();
	    }
	    catch (Exception e) {
		response = null;
	    }
	}
	return response;
    }
}
