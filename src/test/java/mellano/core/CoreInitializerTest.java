/*
 * Starts logging from a copy of conf/root.conf whose log path is redirected into a temporary
 * folder, with a refresh value of 100. It then edits the level in the file and expects the running
 * logger to allow FINE after a wait. The log file is found by its name pattern and must hold the
 * startup line and both messages, and no line containing !!!.
 */
package mellano.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.config.ConfigManager;

import mellano.core.config.ConstantCNodeAccessor;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

/**
 * The framework started from the shipped conf/root.conf (its file handler moved to a temp
 * folder), and a level change in the file picked up after the refresh interval.
 */
public class CoreInitializerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsFromTheFileAndRereadsALevelChange() throws Exception {
		File conf = tmp.newFile("root.conf");
		String shipped = read(new File("conf/root.conf"));
		write(conf, shipped.replace("target/app.log", new File(tmp.getRoot(), "init.log").getPath()));
		ConfigManager manager = ConfigManager.getInstance();
		manager.setRootXmlURI(conf.toURI().toURL());
		manager.initialize();
		CoreInitializer.initialize(new ConstantCNodeAccessor(manager.getRoot()), 100);
		try {
			Logger logger = Logger.getLogger("app.init");
			logger.log(LogLevel.INFO, "before the change");
			assertFalse(logger.isLoggable(LogLevel.FINE));

			// The modification time is pushed a second past the loaded one, so the rewrite is seen
			// as newer even if it falls in the same timestamp tick as the original file.
			long loaded = conf.lastModified();
			write(conf, read(conf).replaceFirst("<Level>INFO</Level>", "<Level>FINE</Level>"));
			conf.setLastModified(loaded + 1000);
			// The 200 ms wait gives the refresh set up with 100 time to reread the changed file.
			Thread.sleep(200);
			assertTrue(logger.isLoggable(LogLevel.FINE));
			logger.log(LogLevel.FINE, "after the change");
		} finally {
			CoreInitializer.shutdown();
		}

		// The handler writes a file named init_ plus a suffix and .log rather than init.log
		// itself, so the file is found by pattern and the first match is read.
		File[] logs = tmp.getRoot().listFiles((dir, name) -> name.startsWith("init_") && name.endsWith(".log"));
		String log = read(logs[0]);
		assertTrue(log, log.contains("INFO: Logging initialized from configuration node /Config/Logging"));
		assertTrue(log, log.contains("INFO: before the change"));
		assertTrue(log, log.contains("FINE: after the change"));
		assertFalse(log, log.contains("!!!"));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File file, String text) throws Exception {
		Files.write(Paths.get(file.getPath()), text.getBytes(StandardCharsets.UTF_8));
	}
}
