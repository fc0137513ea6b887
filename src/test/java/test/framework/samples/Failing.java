package test.framework.samples;

import junit.framework.TestCase;

/** A JUnit 3 test that fails, run by JUnitRunnerIT through TestRunner. */
public class Failing extends TestCase {
	public void testFails() {
		fail("expected failure");
	}
}
