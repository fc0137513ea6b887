package mellano.core;

import mellano.core.logging.LogLevel;
import mellano.core.strings.LocalizableString;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Runtime exception of the Core framework.
 */
public class CoreRuntimeException extends RuntimeException {
   
	/**
	 * Only the localized message is used when one is given; plain text is kept only when it is
	 * null.
	 */
	private static final long   serialVersionUID =  414704109502236198L;


    /**
     * Read by getMessage only when neither a LocalizableString nor m_ErrMsg is set. For example,
     * id "E1" and params {5, null} give "msg id=E1 param1=5;param2=null;".
     */
    protected String           m_messageId       = null;
    protected Object[]         m_paramArr;
    protected String           m_ErrMsg = null;
    protected LocalizableString	 m_MessageString = null;
    protected String			 m_DefaultMessage = "";

    /**
     * Protected default constructor.
     */
    protected CoreRuntimeException() {
        // Every constructor logs at WARNING as soon as the object is built, whether or not it is
        // ever thrown.
        logThis();
    }

    /**
     * @param cause The original exception.
     */
    public CoreRuntimeException(final Throwable cause) {
        super(cause);
        // A cause that carries a LocalizableString is wrapped in EXCEPTION_MSG_PROPAGATION
        // together with the cause's class name. Otherwise the cause's plain message text is kept.
        if (cause != null) {
			if (cause instanceof CoreRuntimeException) {
				CoreRuntimeException coreRuntimeException = (CoreRuntimeException) cause;
				LocalizableString lstr = coreRuntimeException.getLocalizableString();
				setMessage(lstr == null ? null : 
						LStr.make("EXCEPTION_MSG_PROPAGATION",cause.getClass().getName(), lstr),
						cause.getMessage());
			} else if (cause instanceof CoreException) {
				CoreException coreException = (CoreException) cause;
				LocalizableString lstr = coreException.getLocalizableString();
				setMessage(lstr == null ? null : 
						LStr.make("EXCEPTION_MSG_PROPAGATION",cause.getClass().getName(), lstr),
						cause.getMessage());
			} else {
				setMessage(null, cause.getMessage());
			}
        }
        logThis();
    }

    /**
     * Constructor.
     * @param messageString the message
     */
    public CoreRuntimeException(final LocalizableString messageString) {
        setMessage(messageString,null);
        logThis();
    }

    /**
     * @param messageString the message
     * @param cause The original exception.
     */
    public CoreRuntimeException(final LocalizableString messageString,final Throwable cause) {
        super(cause);
        setMessage(messageString,null);
        logThis();
    }

    /**
     * Constructor.
     * @param message the message
     */
    public CoreRuntimeException(final String message) {
        setMessage(null,message);
        logThis();
    }

    /**
     * @param message the message
     * @param cause The original exception.
     */
    public CoreRuntimeException(final String message,final Throwable cause) {
        super(cause);
        setMessage(null,message);
        logThis();
    }
    
	/**
	 * The default message is fixed from toString() here. When messageString is non-null, errMsg is
	 * ignored.
	 */
	private void setMessage(LocalizableString messageString, String errMsg) {
		if(messageString!=null){
	        m_MessageString=messageString;
	        m_DefaultMessage = messageString.toString();
	        m_ErrMsg = m_DefaultMessage;
		} else {
			this.m_ErrMsg = errMsg;
		}
	}
	

	/**
     * Logs this exception, or only prints its stack trace while logging
     * is already in progress.
     */
    protected void logThis() {

        // The shared logging flag stops recursion: an exception built while the logger runs only
        // prints its own stack trace.
        if (!CoreException.isLogging()) {

            CoreException.setLogging(true);
            try {
                // Failures inside the logger are printed and swallowed, so construction never
                // fails because of logging.
                CoreException.EXCEPTION_LOGGER.log(LogLevel.WARNING, CoreException.LS_EXCEPTION_THROWN, this);
            }
            catch (final Exception e) // internal error should not be reported
            // in the system
            {
                try {
                    e.printStackTrace();
                }
                catch (final Exception ee) {
                    // ignore internal log errors
                }
            }
            finally {
                // Reset in finally, so a logger failure cannot leave logging disabled for later
                // exceptions.
                CoreException.setLogging(false);
            }
        }
        else {
            // avoid recursions
            try {
                printStackTrace();
            }
            catch (final Exception ee) {
                // ignore internal log errors
            }
        }

    }
    /**
     * Returns the detail message string in the current stack trace locale.
     * 
     * @return the detail message string in the current stack trace locale.
     */
    @Override
    public String getMessage() {
    	return this.getMessage(CoreException.getStackTraceLocale());
    }
    
    public String getMessage(CoreSession session) {
    	Locale locale = null;
    	if(session!=null){
    		locale = session.getLocale();
    	}
    	return this.getMessage(locale);
    }
	
    /**
     * Order of precedence: the localized text if it is valid for the locale, else the default
     * message, then m_ErrMsg, then the message id form, else "".
     */
    public String getMessage(Locale locale) {
		if(m_MessageString!=null) {
			if(m_MessageString.isValid(locale)){
				return m_MessageString.toString(locale);
			}
			else{
				return m_DefaultMessage;
			}
		} else if (m_ErrMsg != null) {
			return m_ErrMsg;
		} else if( m_messageId != null) {
            StringBuffer buf = new StringBuffer();
            buf.append("msg id=");
            if (m_messageId != null) {
                buf.append(m_messageId+" ");
            }
            if (m_paramArr != null) {
                for (int i = 0; i < m_paramArr.length; i++) {
                    buf.append("param"+(i+1)+"=");
                    if (m_paramArr[i] != null) {
                        buf.append(m_paramArr[i]+";");
                    }
                    else {
                        buf.append("null;");
                    }
                }
				
            }
            return buf.toString();
		} else {
            return "";
		}
	}

    
    public void printStackTrace(Locale locale) {
    	try {
    		// Throwable's stack printing calls getMessage(), which reads this locale. It is
    		// cleared in finally even if printing fails.
    		CoreException.setStackTraceLocale(locale);
    		super.printStackTrace();
    	} finally {
    		CoreException.setStackTraceLocale(null);
    	}
    }
    
    
    public void printStackTrace(PrintStream s, Locale locale) {
    	try {
    		CoreException.setStackTraceLocale(locale);
    		super.printStackTrace(s);
    	} finally {
    		CoreException.setStackTraceLocale(null);
    	}
    }
    

	
    public void printStackTrace(PrintWriter s, Locale locale) {
    	try {
    		CoreException.setStackTraceLocale(locale);
    		super.printStackTrace(s);	
    	} finally {
    		CoreException.setStackTraceLocale(null);
    	}
    }
    
    
    public String getDefaultMessage() {
		return m_DefaultMessage;
	}
    
	public LocalizableString getLocalizableString() {
		return m_MessageString;
	}

	/**
	 * Only for exceptions built with a LocalizableString. m_MessageString must be non-null.
	 */
	public void setDefaultMessage(Locale locale) {
		m_DefaultMessage = m_MessageString.toString(locale);
	}
    
    
    /**
     * Returns the complete information for this exception. This is the full stack trace
     * without a specific locale and without additional information.
     * 
     * @return the full stack trace.
     */
    public String getCompleteInfo() {
    	return getStackTrace(null);
    }
    
    
    public String getCompleteInfo(Locale locale) {
    	return getStackTrace(locale);
    }
    
    
    public String getCompleteInfo(CoreSession session) {
    	Locale locale = null;
    	if(session!=null){
    		locale = session.getLocale();
    	}
    	return getStackTrace(locale);
    }
    
    
	/**
	 * Sets the error message and, if given, the cause of this exception.
	 * 
	 * @param  errMsg exception message
	 * @param  whichException original exception
	 */
    protected void setErrorMessageAndException(final String errMsg,
        final Throwable whichException) {
        m_ErrMsg = errMsg;
        if (whichException != null) {
        	// Throwable allows the cause to be set once. A cause passed to a constructor makes
        	// initCause throw IllegalStateException.
        	super.initCause(whichException);	
        }
    }
    
    /**
     * Renders the full stack trace into a string. A null locale is passed straight through to the
     * stack trace locale.
     */
    private String getStackTrace(Locale locale) {
   	 	StringWriter w = new StringWriter();
	 	PrintWriter out = new PrintWriter(w);
	 	printStackTrace(out, locale);
	 	return w.toString();
    }
    
    
}
