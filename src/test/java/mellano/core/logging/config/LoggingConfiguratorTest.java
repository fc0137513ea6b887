/*
 * Builds logback configuration from XML loaded through an independent ConfigManager and checks
 * what it produces: console and rolling-file output, a level changed over JMX, a throwable that
 * follows the format arguments, and which bad configurations raise ConfigException and which raise
 * ConfigurationException. Each configuration goes to a temporary file, and root() turns that file
 * into the CNode tree the factories read.
 */
package mellano.core.logging.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;

import mellano.core.ConfigurationException;

import mellano.core.logging.ILogger;
import mellano.core.logging.LoggerFactory;
import mellano.core.logging.LoggerFactoryMBean;
import mellano.core.logging.impl.Slf4jLoggerAdapter;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Logback configured from a configuration file with a console and a rolling-file appender,
 * and a logger's level changed over JMX.
 */
public class LoggingConfiguratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void configuresAppendersAndTakesALevelOverJmx() throws Exception {
		File log = new File(tmp.getRoot(), "logback.log");
		File conf = tmp.newFile("logging.conf");
		// Two loggersDefinitions share the name logback.app: the first sets INFO, the console
		// appender and no additivity, and the second adds the file appender. The expected output
		// shows that both appenders receive events, so the two definitions are merged.
		Files.write(conf.toPath(), ("<Logging>"
				+ "<loggingFramework>logback</loggingFramework>"
				+ "<rootLoggingLevel>WARN</rootLoggingLevel>"
				+ "<ApplicationName>logback</ApplicationName>"
				+ "<appenders>"
				+ " <console><cnodeType>consoleAppender</cnodeType><appenderName>console</appenderName>"
				+ "  <layoutPattern>console %level %msg%n</layoutPattern><target>System_out</target></console>"
				+ " <file><cnodeType>rollingFileAppender</cnodeType><appenderName>file</appenderName>"
				+ "  <layoutPattern>%level %msg%n</layoutPattern><fileName>" + log + "</fileName>"
				+ "  <maxBackupIndex>2</maxBackupIndex><maxFileSize>1</maxFileSize></file>"
				+ "</appenders><filters/><turboFilters/>"
				+ "<loggersDefinitions><loggerName>logback.app</loggerName><loggingLevel>INFO</loggingLevel>"
				+ " <appenderName>console</appenderName><additivity>false</additivity></loggersDefinitions>"
				+ "<loggersDefinitions><loggerName>logback.app</loggerName><appenderName>file</appenderName></loggersDefinitions>"
				+ "</Logging>").getBytes(StandardCharsets.UTF_8));
		ConfigManager manager = ConfigManager.getIndependentInstance();
		manager.setRootXmlURI(conf.toURI().toURL());
		manager.initialize();
		// Applies the configuration to logback before any logger in this test is fetched.
		LoggingConfigurator.init(manager.getRoot());

		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Replaces System.out so that the console appender's output can be captured; the finally
		// block puts it back.
		System.setOut(new PrintStream(console, true, "UTF-8"));
		try {
			ILogger logger = LoggerFactory.getLogger("logback.app");
			// "{}" is filled with the argument; the debug call after it is dropped at INFO.
			logger.info("first {}", 1);
			logger.debug("hidden");

			LoggerFactoryMBean mbean = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(),
					new ObjectName("com.mellano.core:appName=logback,subsystem=configuration,type=Logger"),
					LoggerFactoryMBean.class);
			assertEquals("INFO", mbean.getLoggerLevel("logback.app"));
			// After the level is raised to DEBUG at run time, the next debug message is written.
			assertTrue(mbean.setLoggerLevel("logback.app", "DEBUG"));
			logger.debug("shown");
		} finally {
			System.setOut(out);
		}
		// Both appenders hold the two accepted lines in order, and "hidden" appears in neither.
		assertEquals("INFO first 1\nDEBUG shown\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
		assertEquals("console INFO first 1\nconsole DEBUG shown\n", console.toString("UTF-8"));
	}

	@Test
	public void keepsAnExceptionGivenAfterTheFormatArguments() {
		ILogger logger = LoggerFactory.getLogger("logback.args");
		// The adapter is cast down to reach the logback logger, so a ListAppender can be attached
		// to it directly.
		ch.qos.logback.classic.Logger backend =
				(ch.qos.logback.classic.Logger) ((Slf4jLoggerAdapter) logger).getSlf4jLogger();
		ListAppender<ILoggingEvent> events = new ListAppender<ILoggingEvent>();
		events.start();
		backend.addAppender(events);
		// With additivity off, events reach only the list appender and not the root appenders.
		backend.setAdditive(false);
		backend.setLevel(Level.INFO);

		// The exception after the format argument must be kept as the event's throwable and not
		// used as a second argument, so the message is "failed 1".
		logger.info("failed {}", 1, new IllegalStateException("disk full"));

		assertEquals("failed 1", events.list.get(0).getFormattedMessage());
		assertNotNull(events.list.get(0).getThrowableProxy());
		assertEquals("disk full", events.list.get(0).getThrowableProxy().getMessage());
	}

	@Test
	public void rejectsAMisspelledFrameworkOrALoggerWithoutAppenderAsConfigException() throws Exception {
		LoggingConfigVOFactory factory = new LoggingConfigVOFactory();
		// The framework name is matched with case, so "Logback" is rejected; a logger definition
		// that names no appender is rejected too.
		assertThrows(ConfigException.class, () -> factory.createLoggingConfigVO(
				root("<Logging><loggingFramework>Logback</loggingFramework></Logging>")));
		assertThrows(ConfigException.class, () -> factory.createLoggingConfigVO(root("<Logging>"
				+ "<loggingFramework>logback</loggingFramework><ApplicationName>logback</ApplicationName>"
				+ "<appenders/><filters/><turboFilters/>"
				+ "<loggersDefinitions><loggerName>logback.none</loggerName></loggersDefinitions></Logging>")));
	}

	@Test
	public void rejectsAnUndefinedFilterAsConfigurationException() throws Exception {
		// The console appender refers to the filter "missing" while no filters are defined; the
		// factory still builds the value object, and the failure comes only when configureLogger
		// runs.
		CNode root = root("<Logging><loggingFramework>logback</loggingFramework>"
				+ "<ApplicationName>logback</ApplicationName>"
				+ "<appenders><console><cnodeType>consoleAppender</cnodeType><appenderName>console</appenderName>"
				+ " <target>System_out</target><filters><name>missing</name></filters></console></appenders>"
				+ "<filters/><turboFilters/>"
				+ "<loggersDefinitions><loggerName>logback.filtered</loggerName><appenderName>console</appenderName>"
				+ "</loggersDefinitions></Logging>");
		LogbackConfigAdapter adapter = new LogbackConfigAdapter(new LoggingConfigVOFactory().createLoggingConfigVO(root));
		assertThrows(ConfigurationException.class, adapter::configureLogger);
	}

	/**
	 * Each call writes to a new temporary file and loads it with its own independent manager, so
	 * tests share no configuration.
	 */
	private CNode root(String xml) throws Exception {
		File conf = tmp.newFile();
		Files.write(conf.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		ConfigManager manager = ConfigManager.getIndependentInstance();
		manager.setRootXmlURI(conf.toURI().toURL());
		manager.initialize();
		return manager.getRoot();
	}
}
