package mellano.core;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.strings.LocalizableString;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Base class for Core Exceptions.
 */
public class CoreException extends Exception
{
    /** CoreException logs itself when created.
     * 
     *  Prefer the following constructor if possible:
     *  
     *      CoreException(LocalizableString msg, Throwable cause)
     * 
     */
    
	private static final long serialVersionUID = -6550784527641967066L;
	/**
	 * Not set anywhere in this class; getMessage reads them only when neither a localizable nor a
	 * plain message exists.
	 */
	String m_messageId = null;
    Object[] m_paramArr;
    String m_ErrMsg = null;
    
    protected LocalizableString m_MessageString = null;
    
    protected String m_DefaultMessage = "";

    /**
     * Holds the locale given to printStackTrace(locale) during that call, so that Throwable's
     * printing, which calls getMessage(), renders in that locale. Because it is per thread,
     * CoreException causes in the chain print in the same locale. It is null otherwise.
     */
    private static ThreadLocal<Locale> s_StackTraceLocale = new ThreadLocal<Locale>();
    
    static final String LOGGER_NAME = "mellano.core.exceptions";
    static final Logger EXCEPTION_LOGGER = Logger.getLogger( LOGGER_NAME );
    
	// "Stock" message used for every logged exception
    static final LocalizableString LS_EXCEPTION_THROWN = LStr.make( "EXCEPTION_THROWN" );
    
    // Use a ThreadLocal (per thread), default = FALSE to prevent recursion
    private static final ThreadLocal<Boolean> s_LoggingLocal = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() { return Boolean.FALSE; }
    };
    
	static boolean isLogging() {
        return s_LoggingLocal.get().booleanValue();
	}
    
    static void setLogging( boolean flag ) {
        s_LoggingLocal.set( flag );
    }
    
    protected CoreException()
    {
        // logThis() runs before a subclass constructor has finished
        logThis();
    }
    
    /**
     * Core default exception. message string will be generated from the cause exception.
     * @param cause underlying exception.
     */
    public CoreException(Throwable cause)
    {
        // Passing a cause, even null, to super fixes the cause, so a later initCause on this
        // exception has no effect. The other constructors leave it open.
        super(cause);
        // With a null cause no message is set and getMessage returns an empty string.
        if (cause != null) {
            if (cause instanceof CoreRuntimeException) {
                LocalizableString lstr = ((CoreRuntimeException)cause).getLocalizableString();
                // A localizable message from the cause is wrapped together with the cause's class
                // name. Otherwise the cause's plain message is used.
                setMessage(lstr == null ? null :
                    LStr.make("EXCEPTION_MSG_PROPAGATION", cause.getClass().getName(), lstr),
                    cause.getMessage());
            } else if (cause instanceof CoreException) {
                LocalizableString lstr = ((CoreException)cause).getLocalizableString();
                setMessage(lstr == null ? null :
                    LStr.make("EXCEPTION_MSG_PROPAGATION", cause.getClass().getName(), lstr),
                    cause.getMessage());
            } else {
                setMessage(null, cause.getMessage());
            }
        }
        logThis();
    }
  
    /**
     * Constructor with a localizable message.
     * @param messageString a <code>LocalizableString</code> object representing message to be thrown
     */
    public CoreException(LocalizableString messageString)
    {
        setMessage(messageString, null);
        logThis();
    }
    
    /**
     * Constructor with cause.
     * @param messageString a <code>LocalizableString</code> object representing message 
     * to be thrown; could be <code>null</code>.
     * @param cause underlying exception.
     */
    public CoreException(LocalizableString messageString, Throwable cause)
    {
    	super(cause);
        setMessage(messageString, null);
        logThis();
    }
    
    /**
     * Simple constructor.
     * @param message a String object representing message to be thrown. NOT LOCALIZABLE!
     */
    public CoreException(String message) {
        setMessage(null, message);
        logThis();
    }
    
    /**
     * Simple constructor with cause.
     * @param message a String object representing message to be thrown. NOT LOCALIZABLE!
     * @param cause underlying exception.
     */
    public CoreException(String message, Throwable cause)
    {
    	super(cause);
        setMessage(null, message);
        logThis();
    }
    
    /**
     * A localizable message wins and errMsg is ignored. Its text in the JVM default locale is
     * captured now, so later changes to the default locale do not change getDefaultMessage.
     */
    private void setMessage(LocalizableString messageString, String errMsg) {
        if (messageString != null) {
            m_MessageString = messageString;
            m_DefaultMessage = messageString.toString();
            m_ErrMsg = m_DefaultMessage;
        } else {
            m_ErrMsg = errMsg;
        }
    }
    
    /**
     * The per-thread flag stops recursion. A CoreException created while the logger is running on
     * this thread only prints its stack trace and is not logged again.
     */
    protected void logThis()
    {
        // prevent recursion
        if ( !isLogging() ) {
        	setLogging( true );
            try {
                EXCEPTION_LOGGER.log( LogLevel.WARNING, LS_EXCEPTION_THROWN, this );
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                }
            } finally {
            	// Reset in finally so that a failing logger does not leave this thread unable to
            	// log later exceptions.
            	setLogging( false );
            }
        }
        else
        {
            // this protects us in case of messy logger/recursive.
            try {
                printStackTrace();
            } catch (Exception e) {
            }
        }
    }
    
    public String getMessage(){
        return getMessage(getStackTraceLocale());
    }
    
	public String getMessage( CoreSession session ){
		return getMessage( session != null ? session.getLocale() : null );
	}
	
	/**
	 * Precedence: the localizable string (or its captured default text if it is not valid for the
	 * locale), then the plain message, then the message id with parameters, else "".
	 */
	public String getMessage(Locale locale) {
		if (m_MessageString != null) {
        	// check for valid locale.
        	if (m_MessageString.isValid(locale)) {
        		return m_MessageString.toString(locale);
        	} else {
        		return m_DefaultMessage;
        	}
        } else if (m_ErrMsg != null) {
            return m_ErrMsg;
        } else if (m_messageId != null) {
	        // For id "E1" and parameters {5, null} this builds "msg id=E1 param1=5;param2=null;".
	        StringBuffer buf = new StringBuffer();
	        buf.append( "msg id=" );
	        if ( m_messageId != null ) buf.append( m_messageId + " " );
	        if ( m_paramArr != null )  {
	        	for ( int i = 0; i < m_paramArr.length; i++ )	{
	        		buf.append( "param" + (i+1) + "=" );
	        		if ( m_paramArr[i] != null )
	        			buf.append( m_paramArr[i] + ";" );
	        		else
	        			buf.append( "null;" );
	        	}
	        }
	        return buf.toString();
        }
        return "";
    }

    public void printStackTrace ( Locale locale ) {
        try {
            // The locale is cleared in finally, even if printing throws, so that later
            // getMessage() calls on this thread do not keep using it.
            setStackTraceLocale(locale);
            super.printStackTrace();
        } finally {
            setStackTraceLocale(null);
        }
    }
    
    /**
     * Prints this throwable and its backtrace to the specified print stream.
     * <P>Universal loadable serialized form is handled assuming that exception has been
     * "sanitized" with {@link #sanitizeException(Exception, Locale)} 
     * @param s PrintStream to use for output
     * @param locale locale to use when translating a localized string.
     */
    public void printStackTrace ( PrintStream s, Locale locale ) {
        try {
            setStackTraceLocale(locale);
            super.printStackTrace(s);
        } finally {
            setStackTraceLocale(null);
        }
    }
    
    /**
     * Prints this throwable and its backtrace to the specified print writer. 
     * <P>Universal loadable serialized form is handled assuming that exception has been
     * "sanitized" with {@link #sanitizeException(Exception, Locale)} 
     * @param s PrintWriter to use for output
     * @param locale locale to use when translating a localized string.
     */
    public void printStackTrace ( PrintWriter s, Locale locale ) {
        try {
            setStackTraceLocale(locale);
            super.printStackTrace(s);
        } finally {
            setStackTraceLocale(null);
        }
    }
    
    /**
     * Returns the default message of this exception. This
     * string does not respect the calling thread's default locale.
     */
    public String getDefaultMessage() {
        return m_DefaultMessage;
    }
    
    /**
     * Returns Localizable string contained in the exception.
     * @return contains a <code>LocalizableString</code> object
     */
    public LocalizableString getLocalizableString() {
        return m_MessageString;
    }
    
        
    /**
     * Set the default message for this Exception based on the given locale. 
     * <P>This <code>Exception</code> internally contains a LocalizableString; however, the 
     * message in the string shall be static after the call of this method. Changing the 
     * default locale of the JVM will have no effect on the {@link #getDefaultMessage}
     * method.
     * @param locale locale to use when translating a localized string
     */
    public void setDefaultMessage( Locale locale ) {
        // Requires a localizable message; exceptions built only from a plain string have none.
        m_DefaultMessage = m_MessageString.toString( locale );
    }
    
    /**
     * Strips reflection wrappers. For example, an InvocationTargetException wrapping an
     * UndeclaredThrowableException wrapping an SQLException yields the SQLException. A wrapper
     * with no target is returned as it is, and null returns null.
     */
    public static Throwable getInnerException( Throwable t ) {
        Throwable tInner = t;
        
        while ( tInner != null ) {
            t = tInner;
            if ( t instanceof UndeclaredThrowableException ) {
                // extract
                tInner = ( ( UndeclaredThrowableException ) t ).getUndeclaredThrowable();
                continue;
            }
            if ( t instanceof InvocationTargetException ) {
                // extract
                tInner = ( ( InvocationTargetException ) t ).getTargetException();
                continue;
            }
            // nothing to remove.
            break;
        }
        return t;
    }
 
    /**
     * Returns the stack trace of this exception, including its cause chain, as a string.
     * 
     * @return A stacktrace suitable for printing to the user or developer.
     */
    public String getCompleteInfo() {
    	// A null locale is passed through to getMessage during printing.
    	return getStackTrace( null );
    }
    
    public String getCompleteInfo(Locale locale){
    	return getStackTrace(locale);
    }

	public String getCompleteInfo( CoreSession session )
	{
    	return getStackTrace( session != null ? session.getLocale() : null );
	}
	
	private String getStackTrace(Locale locale) {
    	StringWriter w = new StringWriter();
    	printStackTrace(new PrintWriter(w), locale);
    	return w.toString();
	}
    
	/**
	 * Uses the throwable's own printing, so no locale is applied here.
	 */
	public static String getStackTraceAsString(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
	}

    static Locale getStackTraceLocale() {
        return s_StackTraceLocale.get();
    }

    static void setStackTraceLocale( Locale locale ) {
        s_StackTraceLocale.set( locale );
    }
    
    /**
     * Sanitizes the given exception's cause, turning its cause chain into one made only of
     * plain Java exceptions, so that it can be loaded by any client.
     * 
     * Ways we do this:
     * <ul>
     * <li>Use the canonical message of each exception in the chain.
     * <li>Use only Java exceptions in the exception chain.
     * </ul>
     * 
     * @param e The exception to sanitize.
     * @param locale The locale in which to sanitize the exception.
     */
    public static void sanitizeException( Exception e, Locale locale ) {
        // Writes Throwable's private cause field directly, because initCause refuses once a cause
        // is set. With no cause the exception is untouched, and the exception keeps its own class
        // and message. Any reflection failure is rethrown unchecked.
        if ( e.getCause() != null ) {
            try {
                Field f = Throwable.class.getDeclaredField( "cause" ); //$NON-NLS-1$
                f.setAccessible( true );
                Throwable sanitizedCause = makeUniversallyLoadableThrowable( e.getCause(), locale );
                f.set( e, sanitizedCause );
            } catch ( SecurityException se ) {
                // can't access the cause attribute.
                String msg = LStr.make( "SANITIZE_EXCEPTION_ERROR_MSG", e.toString() ).toString( locale ); //$NON-NLS-1$
                throw new RuntimeException( msg, se ); 
            } catch ( Exception oe ) {
                throw new RuntimeException( oe );
            }
        }
    }
    
    /**
     * Converts the given throwable into a RuntimeException, where all the exceptions in the 
     * cause chain are plain Java exceptions.
     * 
     * @param t The Throwable to convert.
     * @param locale The locale to sanitize in.
     * @return A universally loadable RuntimeException.
     */
    public static RuntimeException sanitizeThrowable( Throwable t, Locale locale ) {
        Throwable cause = makeUniversallyLoadableThrowable( t.getCause(), locale );
        String message = getCanonicalExceptionMessage( t, locale );
        RuntimeException sanitized = new RuntimeException( message, cause );
        // Copies the original stack trace, so traces point at the original throw site rather than
        // here.
        sanitized.setStackTrace( t.getStackTrace() );
        return sanitized;
    }

    private static Throwable makeUniversallyLoadableThrowable( Throwable t, Locale locale ) {
        // in order to prevent cycles in the cause chain, we iterate through it and
        // map each distinct throwable into a Java exception.
        List<Throwable> chain = new ArrayList<Throwable>();
        // Collects the chain and stops at the first throwable seen before (Throwable uses identity
        // equality), so a cyclic chain ends instead of looping.
        for ( Throwable iterT = t; iterT != null && !chain.contains( iterT ); iterT = iterT.getCause() ) {
            chain.add( iterT );
        }
        
        Throwable lastT = null;
        // Built from the innermost throwable outward so that each replacement can be created with
        // its already-built cause. For example, A caused by B caused by C becomes copies of A, B
        // and C in the same order. A null input returns null.
        for ( int i = chain.size() - 1; i >= 0; i-- ) {
            Throwable oldT = chain.get( i );
            String newMessage = getCanonicalExceptionMessage( oldT, locale );
            Throwable newT = null;
            // Errors stay Errors and unchecked exceptions stay RuntimeExceptions. Everything else,
            // including checked exceptions, becomes a plain Exception.
            if ( oldT instanceof Error ) {
                newT = new Error( newMessage, lastT );
            } else if ( oldT instanceof RuntimeException ) {
                newT = new RuntimeException( newMessage, lastT );
            } else {
                newT = new Exception( newMessage, lastT );
            }
            newT.setStackTrace( oldT.getStackTrace() );
            lastT = newT;
        }
        return lastT;
    }
    
    /**
     * Examples: an IOException with message "disk full" gives "java.io.IOException: disk full";
     * with a null message it gives "java.io.IOException". A message that already starts with the
     * class name is kept unchanged.
     */
    private static String getCanonicalExceptionMessage( Throwable t, Locale locale ) {
        String message;
        if ( t instanceof CoreException )
            message = ((CoreException)t).getMessage( locale );
        else if ( t instanceof CoreRuntimeException )
            message = ((CoreRuntimeException)t).getMessage( locale );
        else 
            message = t.getMessage();
        
        StringBuffer buf = new StringBuffer();
        String className = t.getClass().getName();
        
        // we only want to append this classname if it isn't already in the message.
        if ( message == null || !message.startsWith( className ) ) {
            buf.append( className );
            if ( message != null )
                buf.append( ": " ); //$NON-NLS-1$
        }
        if ( message != null )
            buf.append( message );
        return buf.toString();
    }
    
    /*-----------------------------------------------------------------------------------------------------------------
     * The following statics set the cause of the given throwable and return it; a cause that is
     * already set is left unchanged.
     *----------------------------------------------------------------------------------------------------------------*/

    public static Throwable initCause(Throwable e, Throwable cause)
    {
        // The typed overloads return their argument's own type, so callers can write throw
        // initCause(new IOException(msg), e) without a cast.
        initCauseIntern(e, cause);
        return e;
    }

    public static FileNotFoundException initCause(FileNotFoundException e, Throwable cause)
    {
        initCauseIntern(e, cause);
        return e;
    }

    public static NotSerializableException initCause(NotSerializableException e, Throwable cause) 
    {
        initCauseIntern(e, cause);
        return e;
    }

    public static IOException initCause(IOException e, Throwable cause)
    {
        initCauseIntern(e, cause);
        return e;
    }
    
    public static NumberFormatException initCause(NumberFormatException e, Throwable cause)
    {
        initCauseIntern(e, cause);
        return e;
    }

    public static SQLException initCause(SQLException e, Throwable cause)
    {
        initCauseIntern(e, cause);
        return e;
    }

    public static IncompatibleClassChangeError initCause(IncompatibleClassChangeError e, Throwable cause)
    {
        initCauseIntern(e, cause);
        return e;
    }
    
    public static ClassCastException initCause(ClassCastException e, Throwable cause)
    {
        initCauseIntern(e, cause);
        return e;
    }
    
    public static NoSuchElementException initCause(NoSuchElementException e, Throwable cause)
    {
        initCauseIntern(e, cause);
        return e;
    }

    public static InternalError initCause(InternalError e, Throwable cause)
    {
        initCauseIntern(e, cause);
        return e;
    }
    
    public static ParseException initCause(ParseException e, Throwable cause)
    {
        initCauseIntern(e, cause);
        return e;
    }

    public static NoClassDefFoundError initCause(NoClassDefFoundError e, Throwable cause)
    {
        initCauseIntern(e, cause);
        return e;
    }
    
    public static UnsupportedOperationException initCause(UnsupportedOperationException e, Throwable cause)
    {
        initCauseIntern(e, cause);
        return e;
    }
    
    /**
     * Only IllegalStateException is caught. Passing the exception as its own cause still throws
     * IllegalArgumentException.
     */
    private static void initCauseIntern(Throwable e, Throwable cause)
    {
        try
        {
            e.initCause(cause);
        }
        catch (IllegalStateException ise)
        {
            
        }
    }
}
