package mellano.core.logging;

import mellano.core.logging.impl.Slf4jLoggerAdapter;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Instantiate loggers as instances of {@link mellano.core.logging.ILogger}.
 *
 * @see mellano.core.logging.impl.Slf4jLoggerAdapter
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class LoggerFactory implements LoggerFactoryMBean {

	private static final String domainNameCN = "com.mellano.core";
	private static final String noLogbackMessageCN = "The hot configuration for MellanoCore SLF4J Logger is disabled because the logback's architecture is not supported.";
	private static final String noLogbackToStopMessageCN = "Failed to unregister the hot configuration for MellanoCore SLF4J Logger.";
	private static final String noJmxOperationMessageCN = "The {} method can be used because the hot configuration for MellanoCore SLF4J Logger is disabled.";
	private static final String infoJmxOperationMessageCN = "The hot configuration for MellanoCore SLF4J Logger is enabled via JMX: {}";
	private static final String infoJmxOperationDisabledMessageCN = "The hot configuration for MellanoCore SLF4J Logger is disabled via JMX: {}";

	private static final Map<String, ILogger> loggerMap = new HashMap<String, ILogger>();
	private static LoggerFactory singelton = null;

	private final org.slf4j.Logger internalLogger;
	private LogbackConfigDelegator logbackDelegator = null;
	private ObjectName mbeanObjectName = null;

	// Built only through registerMBean. JMX support is best-effort: any failure leaves
	// logbackDelegator null, and the factory still hands out loggers.
	private LoggerFactory(String appName) {
		// The factory's own logger goes through the shared cache. The cast holds because getLogger
		// only ever stores Slf4jLoggerAdapter instances.
		Slf4jLoggerAdapter slf4jAdapter = (Slf4jLoggerAdapter) getLogger(domainNameCN);
		internalLogger = slf4jAdapter.getSlf4jLogger();

		try {
			// Looked up by name so Logback is not needed at compile time. When it is absent, the
			// ClassNotFoundException lands in the catch below.
			Class<?> logbackLoggerClass = Class.forName("ch.qos.logback.classic.Logger");
			if (logbackLoggerClass.isAssignableFrom(internalLogger.getClass())) {
				MBeanServer mbeanSrv = ManagementFactory.getPlatformMBeanServer();
				// ... add optional appName (ideally way to identify service instance), subsystem, and
				// type
				Hashtable<String, String> keys = new Hashtable<String, String>();
				// A null or empty appName leaves the key out, so the name carries only
				// subsystem=configuration and type=Logger under com.mellano.core.
				if (appName != null && !appName.isEmpty()) {
					keys.put("appName", appName);
				}
				keys.put("subsystem", "configuration");
				keys.put("type", "Logger");
				mbeanObjectName = new ObjectName(domainNameCN, keys);
				// Registration fails if an MBean with the same name is already registered, for
				// example a second copy without a distinct appName. The delegator is then never
				// created.
				mbeanSrv.registerMBean(this, mbeanObjectName);
				internalLogger.info(infoJmxOperationMessageCN, mbeanObjectName.toString());
				logbackDelegator = new LogbackConfigDelegator();
			} else {
				internalLogger.error(noLogbackMessageCN);
			}

		} catch (Throwable throwable) {
			internalLogger.error(noLogbackMessageCN, throwable);
		}
	}

	/**
	 * Creates, if necessary, the singleton instance, and registers it as MBeans in the platform MBeanServer. Note that
	 * at most one MBean is registered for your service regardless of number of invocations of this method.
	 *
	 * @return LoggerFactoryMBean instance
	 */
	public static LoggerFactoryMBean registerMBean() {
		return registerMBean(null);
	}

	/**
	 * Creates, if necessary, the singleton instance, and registers it as MBeans in the platform MBeanServer. Note that
	 * at most one MBean is registered for your service regardless of number of invocations of this method.
	 *
	 * @param appName
	 *            Optional application name to be included in the MBean identity to enable identification and management
	 *            of multiple active instances within a JVM.
	 * @return LoggerFactoryMBean instance
	 */
	public synchronized static LoggerFactoryMBean registerMBean(String appName) {
		// appName is used only on the first call; later calls return the existing instance
		// unchanged.
		if (singelton == null) {
			singelton = new LoggerFactory(appName);
		}
		return singelton;
	}

	/**
	 * Removes, if instantiated, the singleton instance from registry.
	 *
	 * @return true if the MBean has been unregistered successfully
	 */
	public synchronized static boolean unregisterMBean() {
		if (singelton != null) {
			try {
				MBeanServer mbeanSrv = ManagementFactory.getPlatformMBeanServer();
				// When Logback was absent, mbeanObjectName is null, so this throws, the error is
				// logged and false is returned.
				mbeanSrv.unregisterMBean(singelton.mbeanObjectName);
				singelton.internalLogger.info(infoJmxOperationDisabledMessageCN, singelton.mbeanObjectName.toString());
				return true;
			} catch (Throwable throwable) {
				singelton.internalLogger.error(noLogbackToStopMessageCN, throwable);
			} finally {
				// Cleared on success and failure alike, so the next registerMBean builds and
				// registers a fresh instance.
				singelton = null;
			}
		}
		return false;
	}

	/**
	 * Instantiate loggers as instances of {@link mellano.core.logging.ILogger} for the specified class.
	 *
	 * The returned instance is backed by SLF4J and cached by the class name.
	 *
	 * @param clazz
	 *            original class
	 * @return instance of the logger
	 */
	public static ILogger getLogger(Class clazz) {
		return getLogger(clazz.getName());
	}

	/**
	 * Instantiate loggers as instances of {@link mellano.core.logging.ILogger} for the specified name.
	 *
	 * The returned instance is backed by SLF4J and cached by name.
	 *
	 * @param name
	 *            name of the logger
	 * @return instance of the logger
	 */
	public synchronized static ILogger getLogger(String name) {
		// One adapter per name: repeated calls with the same name return the same instance.
		ILogger retVal = loggerMap.get(name);
		if (retVal == null) {
			retVal = new Slf4jLoggerAdapter(name);
			loggerMap.put(name, retVal);
		}
		return retVal;
	}

	@Override
	public boolean setLoggerLevel(String loggerName, String levelName) {
		// Each JMX operation works only when Logback was detected. Otherwise it logs an error and
		// reports false or null.
		if (logbackDelegator != null) {
			logbackDelegator.setLoggerLevel(loggerName, levelName);
			return true;
		}
		internalLogger.error(noJmxOperationMessageCN, "setLoggerLevel(String, String)");
		return false;
	}

	@Override
	public String getLoggerLevel(String loggerName) {
		if (logbackDelegator != null) {
			return logbackDelegator.getLoggerLevel(loggerName);
		}
		internalLogger.error(noJmxOperationMessageCN, "getLoggerLevel(String)");
		return null;
	}

	@Override
	public boolean setLoggerAdditive(String loggerName, boolean additive) {
		if (logbackDelegator != null) {
			logbackDelegator.setLoggerAdditive(loggerName, additive);
			return true;
		}
		internalLogger.error(noJmxOperationMessageCN, "setLoggerAdditive(String, boolean)");
		return false;
	}

	@Override
	public boolean isLoggerAdditive(String loggerName) {
		if (logbackDelegator != null) {
			return logbackDelegator.isLoggerAdditive(loggerName);
		}
		internalLogger.error(noJmxOperationMessageCN, "isLoggerAdditive(String)");
		return false;
	}

	@Override
	public String listLoggers(String prefix) {
		if (logbackDelegator != null) {
			// Only loggers created through this factory are listed, not every logger known to
			// Logback.
			return logbackDelegator.listLoggers(getLoggers(prefix));
		}
		internalLogger.error(noJmxOperationMessageCN, "listLoggers(String)");
		return null;
	}


	private synchronized static Collection<ILogger> getLoggers(String prefix) {
		Collection<ILogger> dispLogs;
		if (prefix != null && !prefix.isEmpty()) {
			//Go through current loggers and extract those that match prefix
			dispLogs = new ArrayList<ILogger>();
			for (Map.Entry<String, ILogger> entry : loggerMap.entrySet()) {
				// Plain string prefix: "com.a" matches both "com.mellano" and "com.abc".
				if (entry.getKey().startsWith(prefix)) {
					dispLogs.add(entry.getValue());
				}
			}
		} else {
			// Returns a copy so callers can iterate outside the class lock.
			dispLogs = new ArrayList<ILogger>(loggerMap.values());
		}
		return dispLogs;
	}
}
