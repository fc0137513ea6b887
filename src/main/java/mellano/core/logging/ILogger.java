package mellano.core.logging;

/**
 * This interface provides method required for log data using 
 * Logger implemented classes. Loggers may support localised logging
 * with Localizable Strings.
 */
public interface ILogger {

    /**
     * Gets the name of this logger
     */
    public String getName();

    /** Returns true, if logging of LOG level TRACE has been enabled.
     *
     * @return true, if logging of LOG level TRACE (and higher) has been enabled.
     */
    public boolean isTraceEnabled();
	
    /** Log trace level messages to all the enabled handlers.
     *
     * @param msg
     *            The text string message.
     *
     */
    public void trace(String msg);
    /**
     * Same as trace(String), with args for substituting into msg.
     */
    public void trace(String msg, Object... args);
    /**
     * When a Throwable is passed alone, Java picks this overload over the varargs one, so it is
     * taken as the exception rather than a substitution argument.
     */
    public void trace(String msg, Throwable e);

    /** Returns true, if logging of LOG level TRACE has been enabled
     * for the given marker.
     *
     * @param marker The IMarker instance.
     *
     * @return true, if logging of LOG level TRACE (and higher) has been 
     *         enabled for the given marker.
     */
    public boolean isTraceEnabled( IMarker marker );
	
    /** Log TRACE level messages to all the enabled handlers for the 
     * given marker.
     *
     * @param marker The IMarker instance for which logging of LOG level TRACE
     *   will be enabled.
     * @param  msg
     *            The text string message.
     *
     */
    public void trace( IMarker marker, String msg );
    /**
     * Marker variants mirror the unmarked ones. The marker is an extra filter for whether TRACE is
     * enabled.
     */
    public void trace( IMarker marker, String msg, Object... args);
    public void trace( IMarker marker, String msg, Throwable e);

    /** Log TRACE level messages to all the enabled handlers for the 
     * given Localized String.
     * 
     * @param  msg 
     *            The ICoreLogMessage implementing instance
     */
    public void trace( ICoreLogMessage msg, Object... args);
    /**
     * Takes a message object instead of raw text, so the text comes from its id and category.
     */
    public void trace( ICoreLogMessage msg, Throwable e);
    public void trace( IMarker marker, ICoreLogMessage msg, Object... args);
    public void trace( IMarker marker, ICoreLogMessage msg, Throwable e);

    /**
     * DEBUG offers the same overload set as TRACE.
     */
    public boolean isDebugEnabled();
    public void debug(String msg);
    public void debug(String msg, Object... args);
    public void debug(String msg, Throwable e);

    /** Returns true, if logging of LOG level DEBUG has been enabled
     * for the given marker.
     *
     * @param marker The IMarker instance.
     *
     * @return true, if logging of LOG level DEBUG (and higher) has been 
     *         enabled for the given marker.
     */
    public boolean isDebugEnabled( IMarker marker );
	
    /** Log DEBUG level messages to all the enabled handlers for the 
     * given marker.
     *
     * @param marker The IMarker instance for which logging of LOG level DEBUG
     *   will be enabled.
     * @param  msg
     *            The text string message.
     *
     */
    public void debug( IMarker marker, String msg );
    public void debug( IMarker marker, String msg, Object... args);
    public void debug( IMarker marker, String msg, Throwable e);

    /** Log DEBUG level messages to all the enabled handlers for the 
     * given Localized String.
     * 
     * @param  msg 
     *            The ICoreLogMessage implementing instance
     */
    public void debug( ICoreLogMessage msg, Object... args);
    public void debug( ICoreLogMessage msg, Throwable e);
    public void debug( IMarker marker, ICoreLogMessage msg, Object... args);
    public void debug( IMarker marker, ICoreLogMessage msg, Throwable e);

    /**
     * INFO offers the same overload set as TRACE.
     */
    public boolean isInfoEnabled();
    public void info(String msg);
    public void info(String msg, Object... args);
    public void info(String msg, Throwable e);

    /** Returns true, if logging of LOG level INFO has been enabled
     * for the given marker.
     *
     * @param marker The IMarker instance.
     *
     * @return true, if logging of LOG level INFO (and higher) has been 
     *         enabled for the given marker.
     */
    public boolean isInfoEnabled( IMarker marker );
	
    /** Log INFO level messages to all the enabled handlers for the 
     * given marker.
     *
     * @param marker The IMarker instance for which logging of LOG level  INFO
     *   will be enabled.
     * @param  msg
     *            The text string message.
     *
     */
    public void info( IMarker marker, String msg );
    public void info( IMarker marker, String msg, Object... args);
    public void info( IMarker marker, String msg, Throwable e);

    /** Log INFO level messages to all the enabled handlers for the 
     * given Localized String.
     * 
     * @param  msg 
     *            The ICoreLogMessage implementing instance
     */
    public void info( ICoreLogMessage msg, Object... args);
    public void info( ICoreLogMessage msg, Throwable e);
    public void info( IMarker marker, ICoreLogMessage msg, Object... args);
    public void info( IMarker marker, ICoreLogMessage msg, Throwable e);

    /**
     * Returns true if WARN level message logging has been enabled for this logger.
     *
     * @return true if WARN level message logging has been enabled for this logger, otherwise false.
     *
     */
    public boolean isWarnEnabled();
	
    /**
     * Returns true if WARN level message logging has been enabled for the specified marker.
     *
     * @param marker The IMarker instance, warning messages for which will be considered.
     *
     * @return true if WARN level message logging has been enabled for the specified marker, otherwise false.
     *
     */
    public boolean isWarnEnabled( IMarker marker );
	
    /** Log WARN level messages to all the enabled handlers for the 
     * given Localized String.
     * 
     * @param  msg 
     *            The ICoreLogMessage implementing instance
     */
    public void warn( ICoreLogMessage msg, Object... args);
    /**
     * A single Throwable selects this overload, not the varargs one.
     */
    public void warn( ICoreLogMessage msg, Throwable e);
    public void warn( IMarker marker, ICoreLogMessage msg, Object... args);
    public void warn( IMarker marker, ICoreLogMessage msg, Throwable e);

    /**
     * Returns true if ERROR level message logging has been enabled for this logger.
     *
     * @return true if ERROR level message logging has been enabled for this logger, otherwise false.
     *
     */
    public boolean isErrorEnabled();
	
    /**
     * Returns true if ERROR level message logging has been enabled for the specified marker.
     *
     * @param marker The IMarker instance, error messages for which will be considered.
     *
     * @return true if ERROR level message logging has been enabled for the specified marker, otherwise false.
     *
     */
    public boolean isErrorEnabled( IMarker marker );
	
    /** Log ERROR level messages to all the enabled handlers for the 
     * given Localized String.
     * 
     * @param  msg 
     *            The ICoreLogMessage implementing instance
     */
    public void error( ICoreLogMessage msg, Object... args);
    /**
     * A single Throwable selects this overload, not the varargs one.
     */
    public void error( ICoreLogMessage msg, Throwable e);
    public void error( IMarker marker, ICoreLogMessage msg, Object... args);
    public void error( IMarker marker, ICoreLogMessage msg, Throwable e);
}
