package test.framework.samples;

import junit.framework.TestCase;
import test.framework.TestRunner;

/** A JUnit 3 test that passes and traces, run by JUnitRunnerIT through TestRunner. */
public class Passing extends TestCase {
	public void testPasses() {
		TestRunner.trace2Console("console trace");
		TestRunner.traceDebug("debug trace");
		assertEquals(2, 1 + 1);
	}
}
