/*
 * Configures logging from Properties and checks two things: which messages reach the file, and how
 * ConsoleHandler parses its level text. The first test logs through two loggers under the "app"
 * root and reads back the single log file it produces; the second changes the default locale, and
 * restores it, to check that level names are parsed without depending on the locale.
 */
package mellano.core.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mellano.core.LStr;

/**
 * JUL logging configured from properties: a file handler, the default level and a per-logger
 * level, with a localised message. (The Logging node's file handler is checked by
 * CoreInitializerTest.)
 */
public class LoggerPropertiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logsToTheFileHandlerAtTheConfiguredLevels() throws Exception {
		Properties p = new Properties();
		// Root "app" logs at INFO; the file handler accepts FINE, and only app.chatty is raised to
		// FINE.
		p.setProperty("mellano.rootloggers", "app");
		p.setProperty("mellano.level", "INFO");
		p.setProperty("mellano.handlers", "mellano.core.logging.FileHandler");
		p.setProperty("mellano.core.logging.FileHandler.filename", new File(tmp.getRoot(), "props.log").getPath());
		p.setProperty("mellano.core.logging.FileHandler.level", "FINE");
		p.setProperty("app.chatty.level", "FINE");
		Logger.initialize(p);

		Logger.getLogger("app.chatty").log(LogLevel.FINE, "chatty detail");
		Logger.getLogger("app.quiet").log(LogLevel.FINE, "quiet detail");
		Logger.getLogger("app.quiet").log(LogLevel.INFO, LStr.make("DP_ERROR", "$order:amount"));

		// The handler adds its own text between "props_" and ".log", so the file is found by
		// prefix and suffix, and exactly one is expected.
		File[] logs = tmp.getRoot().listFiles((dir, name) -> name.startsWith("props_") && name.endsWith(".log"));
		assertEquals(1, logs.length);
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("INFO: Logging initialized from properties."));
		assertTrue(log, log.contains("FINE: chatty detail"));
		// app.quiet inherits INFO, so its FINE message is dropped even though the handler itself
		// would accept FINE.
		assertFalse(log, log.contains("quiet detail"));
		// The DP_ERROR key with its parameter is written as localised text.
		assertTrue(log, log.contains("INFO: Error in data path $order:amount."));
	}

	@Test
	public void handlerLevelsFallBackOnlyForUnknownLevels() {
		Properties p = new Properties();
		p.setProperty("level", "750");
		// 750 matches no standard JUL level, so the handler falls back to SEVERE.
		assertEquals(Level.SEVERE, ConsoleHandler.getInstance(p).getLevel());

		Locale locale = Locale.getDefault();
		// In the Turkish locale, the default case rules turn "i" into a dotted capital I, so
		// "fine" would not match FINE if parsing used those rules; it must still give FINE.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			p.setProperty("level", "fine");
			assertEquals(Level.FINE, ConsoleHandler.getInstance(p).getLevel());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
