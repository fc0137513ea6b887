package mellano.core.logging;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Prepares the formatted text message to be logged.
 *
 * Log message when logged to trace file has the following format-
 * <date> <time> ThreadID:<id> ClassName.MethodName
 * <Log level>: <Message>
 */
public final class Formatter extends BaseFormatter {
	    
    /* Date instance for storing the time
     * when the log record has been created
     */
    private Date m_Date = new Date();
	
    /* logging format used for printing date and time for
     * various locales
     */
    private static final String LOG_FORMAT = "{0,date,full} {0,time,HH:mm:ss:SSS} ThreadID:{1} "; 
	
    /**
     * One MessageFormat per thread, since MessageFormat is not thread-safe and is reconfigured on
     * every call.
     */
    private static final ThreadLocal TL_FORMAT = new ThreadLocal() {
	    protected Object initialValue() {
		return new MessageFormat("");
	    }
	};

    private static MessageFormat getMsgFormat()
    {
	return (MessageFormat)TL_FORMAT.get();
    }
	
    public Formatter() {
    }
	
    /**
     * Creates a formatter for the given locale.
     */
    public Formatter(Locale locale) {
	super(locale);
    }
	
    /**System's line separator
     */
    private String lineSeparator = System.getProperty("line.separator");
    
    /** Prepares text message-
     * <date> <time> ThreadID:<id> 
     * ClassName.MethodName 
     * LEVEL: message
     *
     * @param record
     *     java.util.logging.record, format logs in this record
     * @return
     *     String, text representation of the LogRecord object
     */
    public String format(java.util.logging.LogRecord record) {
	StringBuffer text = new StringBuffer();
	Object[] args = new Object[3];
	m_Date.setTime( record.getMillis() );
	args[0] = m_Date;
	args[1] = Integer.toString(record.getThreadID());
	// Sets default otherwise records of 
	// java.util.logging.LogRecord will get
	// logged only in default locale	
	MessageFormat mf = getMsgFormat();
	// Locale and pattern are reapplied on every call because this thread's instance is shared by
	// all Formatter objects.
	mf.setLocale(m_Locale);
	mf.applyPattern(LOG_FORMAT);
	mf.format(args, text, null);
	StringBuffer sb = new StringBuffer();	
	sb.append(text);
	// Falls back to the logger name when no source class is known.
	if(record.getSourceClassName() != null) {
	    sb.append(record.getSourceClassName());
	}
	else {
	    sb.append(record.getLoggerName());
	}
	if (record.getSourceMethodName() != null) {
	    sb.append(".");
	    sb.append(record.getSourceMethodName());
	}
	sb.append(lineSeparator);
	sb.append(record.getLevel().getLocalizedName());
	sb.append(": ");

	// Goes through BaseFormatter, so a LocalizableString on the record wins over the plain
	// message.
	String msg = formatMessage(record);
	msg = innoculateMsg(msg);

	sb.append(msg);
	sb.append(lineSeparator);
	// Null when there is no throwable or printing it failed.
	String stackTrace = formatThrown(record);
	if (stackTrace!=null){
	    sb.append(stackTrace);
	}
	return sb.toString();
    }

    // Indents every continuation line of the message with a tab and
    // normalizes line breaks to "\r\n\t"; existing backspaces are escaped first
    // because "\b" is used as a temporary marker.
    private String innoculateMsg(String msg)
    {
	if(msg==null)
	    return null;
	// Examples: "a\nb" becomes "a\n\tb"; "a\rb" and "a\r\nb" become "a\r\n\tb". An already
	// indented "a\r\n\tb" is kept as is, not tabbed twice.
	msg=msg.replace("\b", "\\b");
	msg=msg.replace("\r\n\t", "\b");
	msg=msg.replace("\n", "\n\t");
	msg=msg.replace("\r", "\r\t");
	msg=msg.replace("\r\t\n\t", "\r\n\t");
	msg=msg.replace("\r\t", "\r\n\t");
	msg=msg.replace("\b", "\r\n\t");
	return msg;
	
    }

}
