/*
 * Runs TestRunner in a separate JVM three times and checks its exit code, log file and console: 0
 * when the one listed test passes, 1 when the configured set holds a failure, and 2 when the
 * configuration file is missing. run builds the command from the packaged jar and the test classes
 * and starts it in the temporary folder. The second test checks that the log handler records and
 * matches a record with a null message.
 */
package test.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.framework.samples.Passing;

/**
 * Runs TestRunner as its README command does, on the packaged jar and the test classes, in a
 * temporary working directory holding TestClasses.xml (a passing and a failing JUnit 3 test).
 */
public class JUnitRunnerIT {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private String console;

	private void run(int exitCode, String... args) throws Exception {
		// The test classes' location is taken from Passing's code source, so the child process
		// loads the same compiled samples.
		String testClasses = new File(Passing.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The system property jar.file must be set for the run; --add-opens opens java.lang to
		// code on the child's class path.
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
				System.getProperty("jar.file") + File.pathSeparator + testClasses, TestRunner.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File out = new File(dir.getRoot(), "console.txt");
		// Standard error goes into the same console file, which is read only after waitFor, and
		// the console text is the message if the exit code is wrong.
		Process p = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
		int exit = p.waitFor();
		console = read("console.txt");
		assertEquals(console, exitCode, exit);
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void runsTheListedTestsAndExitsWithTheirOutcome() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("TestClasses.xml")) {
			// TestClasses.xml is copied into the working directory because the second run names it
			// by a relative path.
			Files.copy(in, new File(dir.getRoot(), "TestClasses.xml").toPath());
		}
		run(0, "-classes", "test.framework.samples.Passing", "-logfile", "TestResults.log");
		String log = read("TestResults.log");
		assertTrue(log, log.contains("Testing testPasses(test.framework.samples.Passing)..."));
		assertTrue(log, log.contains("SUCCESSFUL (Test Cases Run: 1)"));
		// Without -debug, traceDebug output is left out of the log.
		assertFalse(log, log.contains("debug trace"));
		assertTrue(console, console.contains("Output will be logged to " + new File(dir.getRoot(), "TestResults.log").getCanonicalPath() + "."));

		// -append keeps the first run's lines, and -debug adds the debug trace right after the
		// console trace; one failure among two classes gives exit code 1.
		run(1, "-config", "TestClasses.xml", "-logfile", "TestResults.log", "-append", "-debug");
		log = read("TestResults.log");
		assertTrue(log, log.contains("console trace" + System.lineSeparator() + "debug trace" + System.lineSeparator()));
		assertTrue(log, log.contains("SUCCESSFUL (Test Cases Run: 1)"));
		assertTrue(log, log.contains("expected failure"));
		assertTrue(log, log.contains("!!!! FAILED !!!!! (Test Classes Run: 2, Test Cases Run: 2, Failures: 1, Errors: 0)"));
		assertTrue(console, console.contains("Test run FAILED!!!!"));

		// A missing config file gives exit code 2, and the log, rewritten since -append is not
		// given, holds no success line from the earlier runs.
		run(2, "-config", "Missing.xml", "-logfile", "TestResults.log");
		log = read("TestResults.log");
		assertFalse(log, log.contains("SUCCESSFUL"));
		assertTrue(log, log.contains("Missing.xml does not exist"));
		assertTrue(console, console.contains("Exception occurred while starting the test!!!!"));
	}

	@Test
	public void logRecordProviderTakesARecordWithoutMessage() {
		TestHandlerLogRecordProvider handler = new TestHandlerLogRecordProvider();
		// A null message must be accepted and matched only by a null message, not by another
		// string.
		handler.publish(new LogRecord(Level.SEVERE, null));
		assertTrue(handler.hasRecord(Level.SEVERE, null));
		assertFalse(handler.hasRecord(Level.SEVERE, "x"));
	}
}
