package mellano.core.logging;

import mellano.core.strings.LocalizableString;

/**
 * Adds an optional LocalizableString and lazy caller inference that skips logging frames.
 */
public final class LogRecord extends java.util.logging.LogRecord {

    private static final long serialVersionUID = 2588644500288377564L;

    public LogRecord(LogLevel level, String msg) {
	super(level.getLevel(), msg);
	m_LogLevel = level;
	// The caller is inferred on first request unless it is set explicitly first.
	m_NeedToInferCaller = true;
    }

    /**
     * Set an optional Localizable String object for this log record
     */
    public void setLocalizedString(LocalizableString localizableString) {
	m_LocalizableString = localizableString;
    }

    /**
     * Gets the attached LocalizableString
     *
     * @return  the LocalizableString being attached,
     *              or <code>null</code> if no LocalizableString.
     */
    public LocalizableString getLocalizedString() {
	return m_LocalizableString;
    }

    public LogLevel getLogLevel() {
	return m_LogLevel;
    }

    /**
     * Strips the root package name, as given by
     * Logger.getLoggerNameRootText(), from the logger name.
     *
     * @return 
     *      returns the name of the logger after striping out the root package name
     */ 
    public String getLoggerName() {
	// Strip out the root package name
	String name = super.getLoggerName();
	String root = Logger.getLoggerNameRootText();
	// Example: with a root of "com.x." a logger name "com.x.app" becomes "app". An empty root
	// leaves names unchanged.
	if (name != null && root.length() > 0 && name.startsWith(root)) {
	    name = name.substring(Logger.getLoggerNameRootText().length(), name.length());
	}
	return name;
    }

    public String getSourceClassName() {
	if (m_NeedToInferCaller) {
	    inferCaller();
	}
	return super.getSourceClassName();
    }

    public void setSourceClassName(String sourceClassName) {
	super.setSourceClassName(sourceClassName);
	// An explicit value stops later inference from overwriting it.
	m_NeedToInferCaller = false;
    }

    public String getSourceMethodName() {
	if (m_NeedToInferCaller) {
	    inferCaller();
	}
	return super.getSourceMethodName();
    }

    public void setSourceMethodName(String sourceMethodName) {
	super.setSourceMethodName(sourceMethodName);
	m_NeedToInferCaller = false;
    }

    // Private method to infer the caller's class and method names
    private void inferCaller() {
	// Cleared first so inference runs at most once, even when no caller frame is found. The super
	// setters below do not clear it.
	m_NeedToInferCaller = false;
	// Get the stack trace.
	StackTraceElement stack[] = (new Throwable()).getStackTrace();
	int ix = 0;
	// Skips to the first mellano.core.logging frame, normally this method itself.
	while (ix < stack.length) {
	    StackTraceElement frame = stack[ix];
	    String cname = frame.getClassName();
	    if (cname.startsWith("mellano.core.logging")) {
		break;
	    }
	    ix++;
	}
	// Now search for the first frame outside the logging classes.
	String className = null;
	String methodName = null;
	while (ix < stack.length) {
	    StackTraceElement frame = stack[ix];
	    String cname = frame.getClassName();
	    // The first frame whose class lacks "mellano." or ".logging.", and is not in
	    // java.util.logging or com.ibm.ws.logging, is the caller. If none matches, both names stay
	    // null.
	    if ((!cname.contains("mellano.") || !cname.contains(".logging.")) &&
		 !cname.startsWith("java.util.logging") && 
		 !cname.startsWith("com.ibm.ws.logging")) {
		className = cname;
		methodName = frame.getMethodName();
		// We've found the relevant frame.
		break;
	    }
	    ix++;
	}
	super.setSourceClassName(className);
	super.setSourceMethodName(methodName);
    }

    private LocalizableString m_LocalizableString;
    private LogLevel m_LogLevel;
    /**
     * Transient, so a deserialized record never infers a caller from the receiving JVM's stack.
     */
    private transient  boolean m_NeedToInferCaller = false;
}
