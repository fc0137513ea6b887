package mellano.core.logging;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Properties;

/**
 * A <code>ConsoleHandler</code> publishes <code>LogRecord</code>s 
 * to the console.
 * 
 */
public final class ConsoleHandler extends java.util.logging.ConsoleHandler {

    /* Locale instance to hold custom or default locale
     * for this instance
     */
    private Locale m_Locale = Locale.getDefault();
	
    /**
     * Reads properties keyed by this class name: .locale, .level and .encoding.
     */
    public ConsoleHandler() {
	this(LoggerUtils.getLocaleProp(NAME + ".locale", Locale.getDefault()));
	// An empty or unparsable level name falls back to SEVERE through LogLevel.parse.
	String lvl = LoggerUtils.getStringProp(NAME + ".level", "");
	setLevel(LogLevel.parse(lvl, LogLevel.SEVERE).getLevel());
	// Reads the encoding for console handler and sets it as the
	// encoding of the console handler.
	setEncoding_(LoggerUtils.getStringProp(NAME + ".encoding", null));
    }

    public ConsoleHandler(Locale locale) {
	setLocale(locale);
	setFormatter(new Formatter(locale));
    }

    /**
     * Overridden so that any BaseFormatter installed here adopts this handler's locale. This keeps
     * handler and formatter locales in step.
     */
    public void setFormatter(java.util.logging.Formatter formatter) {
	super.setFormatter(formatter);
	if (formatter instanceof BaseFormatter) {
	    ((BaseFormatter) formatter).setLocale(m_Locale);
	}
    }

    private void setLocale(Locale locale) {
	if (locale != null) {
	    m_Locale = locale;
	    // Re-setting the current formatter pushes the new locale into it.
	    setFormatter(getFormatter());
	}
    }
    
    
    /**
     * This method is used to create a ConsoleHandler instance from the
     * given properties. Failures are rethrown as RuntimeException.
     *
     */
    public static ConsoleHandler getInstance(Properties prop) {
	try {
	    // Keys here are unprefixed ("locale", "encoding", "level"), unlike the class-name-prefixed
	    // keys the no-arg constructor reads.
	    Locale locale = LoggerUtils.getLocale(prop, "locale", Locale.getDefault());
	    ConsoleHandler ch = new ConsoleHandler(locale);
	    // Reads the encoding for console handler and sets it as the
	    // encoding of the console handler.
	    ch.setEncoding_(LoggerUtils.getString(prop, "encoding", ""));
	    String lname = LoggerUtils.getString(prop, "level", "");
	    ch.setLevel(LogLevel.parse(lname,LogLevel.SEVERE).getLevel());
	    return ch;
	}
	catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException(e);
	}	
    }

    /**
     * Null or empty leaves the encoding unchanged. An unsupported name is reported and the
     * previous encoding kept.
     */
    private void setEncoding_(String enc) {
	try {
	    if (enc != null && enc.length() > 0) {
		    setEncoding(enc);
	    }
	}
	catch (UnsupportedEncodingException usee) {
	    System.err.println(usee.getMessage());
	    System.out.println("Using encoding : "+getEncoding());
	}

    }

   private static final String NAME = ConsoleHandler.class.getName();
}
