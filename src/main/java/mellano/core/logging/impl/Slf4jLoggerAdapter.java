/*
 * Adapts the project's ILogger interface onto an SLF4J Logger obtained by name, adding support for
 * ICoreLogMessage objects and IMarker wrappers. Each logging method first runs the matching
 * isXEnabled check and returns early when the level is off. It then either calls
 * LocationAwareLogger.log with this class's name as the caller boundary, when the backend supports
 * that, or calls the plain Logger method of the same shape. Message objects become text through
 * buildMsgString, which prefixes the category and id, and markers are unwrapped by
 * getWrappedMarker. All state is set in the constructor.
 */
package mellano.core.logging.impl;

import mellano.core.logging.ICoreLogMessage;
import mellano.core.logging.ICoreLogMsgCategory;
import mellano.core.logging.ILogger;
import mellano.core.logging.IMarker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.spi.LocationAwareLogger;

public class Slf4jLoggerAdapter implements ILogger {

	/**
	 * Passed as the fqcn argument of LocationAwareLogger.log so the backend treats this adapter's
	 * frames as logging internals and reports the adapter's caller as the source location.
	 */
	private static final String FQCN = Slf4jLoggerAdapter.class.getName();

	/**
	 * Protected so subclasses can reach the wrapped logger directly; it is assigned once in the
	 * constructor.
	 */
	protected Logger slf4jLogger;
	/**
	 * Non-null only when the backend's logger implements LocationAwareLogger; every logging method
	 * tests it to choose between the location-aware path and the plain Logger call.
	 */
	private LocationAwareLogger locationAwareLogger;
	/**
	 * Kept exactly as given, so getName returns the requested name rather than asking the SLF4J
	 * logger for one.
	 */
	private String name;

	/**
	 * CTOR
	 */
	public Slf4jLoggerAdapter(String name) {
		super();
		this.name = name;
		// LoggerFactory binds to whichever SLF4J backend is present; the instanceof test below
		// decides once, for the life of this adapter, which call path every method takes.
		this.slf4jLogger = LoggerFactory.getLogger(name);
		if (slf4jLogger instanceof LocationAwareLogger) {
			locationAwareLogger = (LocationAwareLogger) slf4jLogger;
		}
	}

	public Logger getSlf4jLogger() {
		return this.slf4jLogger;
	}

	@Override
	public String getName() {
		return this.name;
	}

	//trace(String message), isTraceEnabled()
	@Override
	public boolean isTraceEnabled() {
		return slf4jLogger.isTraceEnabled();
	}

	@Override
	public void trace(String msg) {
		// The level is checked before any work, so a disabled level costs one call and no
		// formatting or caller lookup.
		if (!isTraceEnabled()) {
			return;
		}

		// Only the location-aware call carries the FQCN boundary; the plain fallback gives the
		// backend no such hint about which frame is the real caller.
		if (locationAwareLogger != null) {
			// Marker, argument array and throwable are all null because the message is already
			// final text.
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.TRACE_INT,
					msg, null, null);
		} else {
			this.slf4jLogger.trace(msg);
		}
	}

	//trace(String format, Object... params), isTraceEnabled()
	@Override
	public void trace(String format, Object... args) {
		if (!isTraceEnabled()) {
			return;
		}

		if (locationAwareLogger != null) {
			// arrayFormat fills each {} with the next argument and returns a leftover trailing
			// Throwable separately; for format "a {} b" with args ["x", ex] the text becomes "a x
			// b" and ex is logged as the exception, so log gets finished text and a null argument
			// array.
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.TRACE_INT,
					ft.getMessage(), null, ft.getThrowable());
		} else {
			// The plain Logger does the same placeholder substitution itself, so the format and
			// args are passed through unformatted.
			this.slf4jLogger.trace(format, args);
		}

	}

	//trace(String message, Throwable t), isTraceEnabled()
	@Override
	public void trace(String msg, Throwable t) {
		if (!isTraceEnabled()) {
			return;
		}

		if (locationAwareLogger != null) {
			// The throwable goes in the last parameter so the backend records it, stack trace
			// included, alongside the message.
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.TRACE_INT,
					msg, null, t);
		} else {
			this.slf4jLogger.trace(msg, t);
		}
	}

	//isTraceEnabled(IMarker), trace(IMarker, String message)
	@Override
	public boolean isTraceEnabled(IMarker marker) {
		// The IMarker is unwrapped first; one that is not a Slf4jMarkerAdapter reaches SLF4J as
		// null, so the answer then rests on the level and on how the backend treats a null marker.
		return slf4jLogger.isTraceEnabled(getWrappedMarker(marker));
	}

	@Override
	public void trace(IMarker marker, String msg) {
        // Using the marker-aware check lets marker-based rules in the backend reject the event
        // before any work; the marker is then unwrapped a second time for the actual call.
        if (!isTraceEnabled(marker)) {
            return;
        }
        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.TRACE_INT,
					msg, null, null);
		} else {
			this.slf4jLogger.trace(wrappedMarker, msg);
		}

	}


    //isTraceEnabled(IMarker), trace(IMarker, String format, Object... params)
	@Override
	public void trace(IMarker marker, String format, Object... args) {
        if (!isTraceEnabled(marker)) {
            return;
        }

        Marker wrappedMarker = getWrappedMarker(marker);

		// Same formatting as the unmarked variant, with the unwrapped marker, possibly null,
		// attached to the event.
		if (locationAwareLogger != null) {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.TRACE_INT,
					ft.getMessage(), null, ft.getThrowable());
		} else {
			this.slf4jLogger.trace(wrappedMarker, format, args);
		}
	}

	//isTraceEnabled(IMarker), trace(IMarker, String message, Throwable t)
	@Override
	public void trace(IMarker marker, String msg, Throwable t) {
		if (!isTraceEnabled(marker)) {
            return;
        }

        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.TRACE_INT,
					msg, null, t);
		} else {
			this.slf4jLogger.trace(wrappedMarker, msg, t);
		}
	}

	//isTraceEnabled(), trace(ICoreLogMessage msg, Object... params)
	@Override
	public void trace(ICoreLogMessage msg, Object... args) {
		// For message objects the level is checked before buildMsgString, so building the category
		// and id prefix is skipped entirely when tracing is off.
		if (!isTraceEnabled()) {
			return;
		}

		// msgStr holds the category and id prefix followed by the text the message object produced
		// from args.
		String msgStr = buildMsgString(msg, args);

		if (locationAwareLogger != null) {
			// Unlike the format-string variants, args travels here as the argument array alongside
			// the already built text rather than being formatted into it by this adapter.
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.TRACE_INT,
					msgStr , args, null);
		} else {
			// On this path msgStr is used as an SLF4J format string, so a literal {} left in the
			// built text is replaced by an element of args.
			this.slf4jLogger.trace(msgStr, args);
		}

	}

	//isTraceEnabled(), trace(ICoreLogMessage msg, Throwable t)
	@Override
	public void trace(ICoreLogMessage msg, Throwable t) {
		if (!isTraceEnabled()) {
			return;
		}

		// A one-element array holding null gives getMsgAsString a non-null array even though this
		// overload takes no arguments; a bare null through the varargs parameter would arrive as a
		// null array reference instead.
		String msgStr = buildMsgString(msg, new Object[]{null});

		if (locationAwareLogger != null) {
			// Only the throwable is attached; the argument array is null because the message
			// object has already been rendered to text.
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.TRACE_INT,
					msgStr, null, t);
		} else {
			this.slf4jLogger.trace(msgStr, t);
		}

	}

	//isTraceEnabled(IMarker), trace(IMarker, ICoreLogMessage msg, Object... params)
	@Override
	public void trace(IMarker marker, ICoreLogMessage msg, Object... args) {
		// Checking with the marker here, rather than the plain level check of the unmarked message
		// overloads, lets marker-specific backend rules decide before the message is built.
		if (!isTraceEnabled(marker)) {
            return;
        }

        String msgStr = buildMsgString(msg, args);
        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.TRACE_INT,
					msgStr , args, null);
		} else {
			this.slf4jLogger.trace(wrappedMarker, msgStr, args);
		}


	}

	//isTraceEnabled(IMarker), trace(IMarker marker, ICoreLogMessage msg, Throwable t)
	@Override
	public void trace(IMarker marker, ICoreLogMessage msg, Throwable t) {
		if (!isTraceEnabled(marker)) {
            return;
        }

        // Same placeholder array as the unmarked throwable overload, built only after the
        // marker-aware check has passed.
        String msgStr = buildMsgString(msg, new Object[]{null});
        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.TRACE_INT,
					msgStr, null, t);
		} else {
			this.slf4jLogger.trace(wrappedMarker, msgStr, t);
		}
	}

	//isDebugEnabled()
	@Override
	public boolean isDebugEnabled() {
		// Delegates straight to SLF4J; the debug methods below call this before touching
		// formatting, markers or message objects.
		return slf4jLogger.isDebugEnabled();
	}

	//debug(String message)
	@Override
	public void debug(String msg) {
		if (!isDebugEnabled()) {
			return;
		}

		// DEBUG_INT is SLF4J's integer code for the debug level, the form LocationAwareLogger.log
		// takes in place of one method per level.
		if (locationAwareLogger != null) {
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.DEBUG_INT,
					msg, null, null);
		} else {
			this.slf4jLogger.debug(msg);
		}
	}

	//debug(String format, Object... params), isDebugEnabled()
	@Override
	public void debug(String format, Object... args) {
		if (!isDebugEnabled()) {
			return;
		}

		if (locationAwareLogger != null) {
			// Example: format "id={}" with args [7] gives the text "id=7" and no leftover
			// Throwable, so log receives a null throwable.
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.DEBUG_INT,
					ft.getMessage(), null, ft.getThrowable());
		} else {
			this.slf4jLogger.debug(format, args);
		}

	}

	//debug(String msg, Throwable t), isDebugEnabled()
	@Override
	public void debug(String msg, Throwable t) {
		if (!isDebugEnabled()) {
			return;
		}

		if (locationAwareLogger != null) {
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.DEBUG_INT,
					msg, null, t);
		} else {
			this.slf4jLogger.debug(msg, t);
		}
	}

	//isDebugEnabled(IMarker), debug(IMarker marker, String message)
	@Override
	public boolean isDebugEnabled(IMarker marker) {
		// Unwraps the marker for the check; a null or foreign IMarker is checked as a null SLF4J
		// marker.
		return slf4jLogger.isDebugEnabled(getWrappedMarker(marker));
	}

	@Override
	public void debug(IMarker marker, String msg) {
        if (!isDebugEnabled(marker)) {
            return;
        }

        // The marker is unwrapped again after the check; getWrappedMarker keeps no cache, so each
        // call redoes the instanceof test.
        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.DEBUG_INT,
					msg, null, null);
		} else {
			this.slf4jLogger.debug(wrappedMarker, msg);
		}

	}


    //isDebugEnabled(marker), debug(IMarker marker, String format, Object... params)
	@Override
	public void debug(IMarker marker, String format, Object... args) {
        if (!isDebugEnabled(marker)) {
            return;
        }

        Marker wrappedMarker = getWrappedMarker(marker);

		// The same fallback rule holds for every level: location-aware when available, otherwise
		// the matching Logger.debug overload with marker first.
		if (locationAwareLogger != null) {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.DEBUG_INT,
					ft.getMessage(), null, ft.getThrowable());
		} else {
			this.slf4jLogger.debug(wrappedMarker, format, args);
		}
	}

	//isDebugEnabled(marker), debug(IMarker marker, String msg, Throwable t)
	@Override
	public void debug(IMarker marker, String msg, Throwable t) {
		if (!isDebugEnabled(marker)) {
            return;
        }

        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.DEBUG_INT,
					msg, null, t);
		} else {
			this.slf4jLogger.debug(wrappedMarker, msg, t);
		}
	}

	//isDebugEnabled(), debug(ICoreLogMessage msg, Object... params)
	@Override
	public void debug(ICoreLogMessage msg, Object... args) {
		if (!isDebugEnabled()) {
			return;
		}

		// Built only after the level check passes, so a disabled debug level never invokes
		// getMsgAsString on the message object.
		String msgStr = buildMsgString(msg, args);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.DEBUG_INT,
					msgStr , args, null);
		} else {
			this.slf4jLogger.debug(msgStr, args);
		}

	}

	//isDebugEnabled(), debug(ICoreLogMessage msg, Throwable t)
	@Override
	public void debug(ICoreLogMessage msg, Throwable t) {
		if (!isDebugEnabled()) {
			return;
		}

		// Placeholder array so the message object renders with one null argument; the throwable
		// travels separately to the backend.
		String msgStr = buildMsgString(msg, new Object[]{null});

		if (locationAwareLogger != null) {
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.DEBUG_INT,
					msgStr, null, t);
		} else {
			this.slf4jLogger.debug(msgStr, t);
		}

	}

	//isDebugEnabled(IMarker), debug(IMarker, ICoreLogMessage msg, Object... params)
	@Override
	public void debug(IMarker marker, ICoreLogMessage msg, Object... args) {
        if (!isDebugEnabled(marker)) {
            return;
        }

        // Message text comes first and the marker second; both are needed only for the call below
        // and neither changes the enabled decision already made.
        String msgStr = buildMsgString(msg, args);
        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.DEBUG_INT,
					msgStr , args, null);
		} else {
			this.slf4jLogger.debug(wrappedMarker, msgStr, args);
		}

	}

	//isDebugEnabled(IMarker), debug(IMarker, ICoreLogMessage msg, Throwable t)
	@Override
	public void debug(IMarker marker, ICoreLogMessage msg, Throwable t) {
        if (!isDebugEnabled(marker)) {
            return;
        }

        // The throwable is not given to getMsgAsString; it reaches the backend only through the
        // last parameter of the logging call.
        String msgStr = buildMsgString(msg, new Object[]{null});
        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.DEBUG_INT,
					msgStr, null, t);
		} else {
			this.slf4jLogger.debug(wrappedMarker, msgStr, t);
		}

	}

	//info(String message), isInfoEnabled()
	@Override
	public boolean isInfoEnabled() {
		// Delegates directly; the info methods below rely on it as their early-exit test.
		return slf4jLogger.isInfoEnabled();
	}

	//info(String msg)
	@Override
	public void info(String msg) {
		if (!isInfoEnabled()) {
			return;
		}

		// INFO_INT selects the info level on the location-aware path; the fallback reaches the
		// same level by calling info directly.
		if (locationAwareLogger != null) {
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.INFO_INT,
					msg, null, null);
		} else {
			this.slf4jLogger.info(msg);
		}
	}

	// info(String format, Object... params), isInfoEnabled()
	@Override
	public void info(String format, Object... args) {
		if (!isInfoEnabled()) {
			return;
		}

		if (locationAwareLogger != null) {
			// A Throwable passed as the last varargs element is split off here by arrayFormat and
			// logged as the exception, matching what the fallback Logger.info does with the same
			// args.
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.INFO_INT,
					ft.getMessage(), null, ft.getThrowable());
		} else {
			this.slf4jLogger.info(format, args);
		}
	}

	// info(String msg, Throwable t), isInfoEnabled()
	@Override
	public void info(String msg, Throwable t) {
		if (!isInfoEnabled()) {
			return;
		}

		if (locationAwareLogger != null) {
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.INFO_INT,
					msg, null, t);
		} else {
			this.slf4jLogger.info(msg, t);
		}
	}

	//isInfoEnabled(IMarker), info(IMarker marker, String message)
	@Override
	public boolean isInfoEnabled(IMarker marker) {
		// A null marker or any IMarker other than Slf4jMarkerAdapter is checked as a null SLF4J
		// marker.
		return slf4jLogger.isInfoEnabled(getWrappedMarker(marker));
	}

	@Override
	public void info(IMarker marker, String msg) {
        if (!isInfoEnabled(marker)) {
            return;
        }

        Marker wrappedMarker = getWrappedMarker(marker);
		// The unwrapped marker may be null here; it is passed as is to whichever call path runs.
		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.INFO_INT,
					msg, null, null);
		} else {
			this.slf4jLogger.info(wrappedMarker, msg);
		}
	}

	//isInfoEnabled(IMarker), info(IMarker marker, String format, Object... params)
	@Override
	public void info(IMarker marker, String format, Object... args) {
		if (!isInfoEnabled(marker)) {
            return;
        }

        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			// Formatting happens only after both the marker check and the location-aware test, so
			// disabled levels never pay for it.
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.INFO_INT,
					ft.getMessage(), null, ft.getThrowable());
		} else {
			this.slf4jLogger.info(wrappedMarker, format, args);
		}
	}

	//isInfoEnabled(IMarker), info(IMarker marker, String msg, Throwable t)
	@Override
	public void info(IMarker marker, String msg, Throwable t) {
        if (!isInfoEnabled(marker)) {
            return;
        }

        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.INFO_INT,
					msg, null, t);
		} else {
			this.slf4jLogger.info(wrappedMarker, msg, t);
		}

	}

	//isInfoEnabled(), info(ICoreLogMessage msg, Object... params)
	@Override
	public void info(ICoreLogMessage msg, Object... args) {
		if (!isInfoEnabled()) {
			return;
		}

		// The prefixed text is built once and shared by both call paths below.
		String msgStr = buildMsgString(msg, args);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.INFO_INT,
					msgStr , args, null);
		} else {
			this.slf4jLogger.info(msgStr, args);
		}

	}

	//isInfoEnabled(), info(ICoreLogMessage msg, Throwable t)
	@Override
	public void info(ICoreLogMessage msg, Throwable t) {
		if (!isInfoEnabled()) {
			return;
		}

		// Renders the message object with a single null argument before attaching the throwable.
		String msgStr = buildMsgString(msg, new Object[]{null});

		if (locationAwareLogger != null) {
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.INFO_INT,
					msgStr, null, t);
		} else {
			this.slf4jLogger.info(msgStr, t);
		}

	}

	//isInfoEnabled(IMarker), info(IMarker marker, ICoreLogMessage msg, Object... params)
	@Override
	public void info(IMarker marker, ICoreLogMessage msg, Object... args) {
        if (!isInfoEnabled(marker)) {
            return;
        }

        // Built after the marker-aware check; an empty string results when msg is null, and the
        // event is still logged.
        String msgStr = buildMsgString(msg, args);
        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.INFO_INT,
					msgStr , args, null);
		} else {
			this.slf4jLogger.info(wrappedMarker, msgStr, args);
		}


	}

	//isInfoEnabled(IMarker), info(IMarker marker, ICoreLogMessage msg, Throwable t)
	@Override
	public void info(IMarker marker, ICoreLogMessage msg, Throwable t) {
        if (!isInfoEnabled(marker)) {
            return;
        }

        // Same rendering as the unmarked throwable overload; only the marker attachment differs.
        String msgStr = buildMsgString(msg, new Object[]{null});
        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.INFO_INT,
					msgStr, null, t);
		} else {
			this.slf4jLogger.info(wrappedMarker, msgStr, t);
		}

	}

	//isWarnEnabled()
	@Override
	public boolean isWarnEnabled() {
		// Delegates directly to SLF4J's warn check.
		return slf4jLogger.isWarnEnabled();
	}

	//isWarnEnabled(IMarker)
	@Override
	public boolean isWarnEnabled(IMarker marker) {
		// Checked with the unwrapped marker, so a foreign IMarker counts as no marker.
		return slf4jLogger.isWarnEnabled(getWrappedMarker(marker));
	}



	//isWarnEnabled(), warn(ICoreLogMessage msg, Object... params)
	@Override
	public void warn(ICoreLogMessage msg, Object... args) {
		if (!isWarnEnabled()) {
			return;
		}

		// The message object receives args unchanged; the same args are then forwarded with the
		// built text below.
		String msgStr = buildMsgString(msg, args);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.WARN_INT,
					msgStr , args, null);
		} else {
			this.slf4jLogger.warn(msgStr, args);
		}

	}

	//isWarnEnabled(), warn(ICoreLogMessage msg, Throwable t)
	@Override
	public void warn(ICoreLogMessage msg, Throwable t) {
		if (!isWarnEnabled()) {
			return;
		}

		// Placeholder array keeps getMsgAsString's argument non-null; the throwable is attached
		// only in the logging call.
		String msgStr = buildMsgString(msg, new Object[]{null});

		if (locationAwareLogger != null) {
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.WARN_INT,
					msgStr, null, t);
		} else {
			this.slf4jLogger.warn(msgStr, t);
		}

	}

	//isWarnEnabled(IMarker), warn(IMarker marker, ICoreLogMessage msg, Object... params)
	@Override
	public void warn(IMarker marker, ICoreLogMessage msg, Object... args) {
        if (!isWarnEnabled(marker)) {
            return;
        }

        // Message text and unwrapped marker are prepared only after the marker-aware warn check
        // passes.
        String msgStr = buildMsgString(msg, args);
        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.WARN_INT,
					msgStr , args, null);
		} else {
			this.slf4jLogger.warn(wrappedMarker, msgStr, args);
		}

	}

	//isWarnEnabled(IMarker), warn(IMarker marker, ICoreLogMessage msg,  Throwable t)
	@Override
	public void warn(IMarker marker, ICoreLogMessage msg, Throwable t) {
		if (!isWarnEnabled(marker)) {
            return;
        }

        // The throwable goes to the backend, not to the message object, which sees one null
        // argument.
        String msgStr = buildMsgString(msg, new Object[]{null});
        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.WARN_INT,
					msgStr, null, t);
		} else {
			this.slf4jLogger.warn(wrappedMarker, msgStr, t);
		}
	}

	//isErrorEnabled()
	@Override
	public boolean isErrorEnabled() {
		// Delegates directly; the error overloads below return early when this is false.
		return slf4jLogger.isErrorEnabled();
	}

	//isErrorEnabled(IMarker)
	@Override
	public boolean isErrorEnabled(IMarker marker) {
		// Same unwrapping rule as the other marker checks: a null or foreign IMarker is checked as
		// no marker.
		return slf4jLogger.isErrorEnabled(getWrappedMarker(marker));
	}
	//isErrorEnabled(), error(ICoreLogMessage msg, Object... params)
	@Override
	public void error(ICoreLogMessage msg, Object... args) {
		// Even error events go through the enabled check, since a backend can switch the error
		// level off.
		if (!isErrorEnabled()) {
			return;
		}

		String msgStr = buildMsgString(msg, args);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.ERROR_INT,
					msgStr , args, null);
		} else {
			this.slf4jLogger.error(msgStr, args);
		}

	}

	//isErrorEnabled(), error(ICoreLogMessage msg, Throwable t)
	@Override
	public void error(ICoreLogMessage msg, Throwable t) {
		if (!isErrorEnabled()) {
			return;
		}

		// One null argument is given to the message object; the throwable is logged through the
		// last parameter.
		String msgStr = buildMsgString(msg, new Object[]{null});

		if (locationAwareLogger != null) {
			locationAwareLogger.log(null, FQCN, LocationAwareLogger.ERROR_INT,
					msgStr, null, t);
		} else {
			this.slf4jLogger.error(msgStr, t);
		}

	}

	//isErrorEnabled(IMarker), error(IMarker marker, ICoreLogMessage msg, Object... params)
	@Override
	public void error(IMarker marker, ICoreLogMessage msg, Object... args) {
        if (!isErrorEnabled(marker)) {
            return;
        }

        // Built only when the marker-aware error check passes; the marker may still unwrap to
        // null.
        String msgStr = buildMsgString(msg, args);
        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.ERROR_INT,
					msgStr , args, null);
		} else {
			this.slf4jLogger.error(wrappedMarker, msgStr, args);
		}

	}

	//isErrorEnabled(IMarker), error(IMarker marker, ICoreLogMessage msg, Throwable t)
	@Override
	public void error(IMarker marker, ICoreLogMessage msg, Throwable t) {
        if (!isErrorEnabled(marker)) {
            return;
        }

        // Same order as the other marked throwable overloads: check, render the text, unwrap the
        // marker, then log.
        String msgStr = buildMsgString(msg, new Object[]{null});
        Marker wrappedMarker = getWrappedMarker(marker);

		if (locationAwareLogger != null) {
			locationAwareLogger.log(wrappedMarker, FQCN, LocationAwareLogger.ERROR_INT,
					msgStr, null, t);
		} else {
			this.slf4jLogger.error(wrappedMarker, msgStr, t);
		}
	}

	/**
	 * Returns the SLF4J Marker held by a Slf4jMarkerAdapter; any other IMarker, and null, gives
	 * null, so such markers drop out and the event is logged without a marker.
	 */
	private Marker getWrappedMarker(IMarker marker) {
		Marker wrappedMarker = null;

		if(marker != null && marker instanceof Slf4jMarkerAdapter) {
			wrappedMarker = ((Slf4jMarkerAdapter) marker).getWrappedMarker();
		}

		return wrappedMarker;
	}

	private String buildMsgString(ICoreLogMessage msg, Object... args) {
		// A null message yields the empty string, so callers still log an event, just with empty
		// text.
		String ret = "";

		if(msg != null) {
			ICoreLogMsgCategory cat = msg.getMsgCategory();
			String msgCategory = "";
			if(cat != null) {
				// The category is shown through toString; for a CoreLogMsgCategory constant that
				// is its name, giving for example "<IO>".
				msgCategory = "<" + cat.toString() + ">";
			}

			String id = msg.getMsgId();
			String msgId = "";
			if(id != null) {
				// The id is padded with one space on each side. Trace: category IO, id "E42", text
				// "read failed" gives "<IO> <E42> read failed"; with no category it starts with a
				// space, " <E42> read failed"; with no id the parts touch, "<IO>read failed".
				msgId = " <" + id + "> ";
			}

			// args are handed to the message object unchanged; how they appear in the text is
			// decided by its getMsgAsString.
			String msgString = msg.getMsgAsString(args);
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(msgCategory);
			strBuilder.append(msgId);
			strBuilder.append(msgString);
			ret = strBuilder.toString();
		}

		return ret;
	}

}
