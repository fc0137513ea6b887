package test.framework;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.Enumeration;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestFailure;
import junit.framework.TestListener;
import junit.framework.TestResult;
import junit.runner.BaseTestRunner;

/**
 * <code>ResultsPrinter</code> A listener for observing the execution of a
 * test run and printing its results.
 */
public final class ResultsPrinter implements TestListener {
    /**
     * Banner line printed around the start-of-run heading and each result footer.
     */
    private static String LINE_SEP = "**********************************************************************";

    /**
     * Falls back to System.out, and the constructor keeps it when given a null stream.
     */
    private PrintStream m_Writer = System.out;

    /**
     * Saves the results of the printer.
     */
    private TestResult result = null;

    /**
     * @return the writer on which the output is send in. by default this is
     *         System.out
     */
    private PrintStream getWriter() {
        return m_Writer;
    }

    /**
     * Create a <code>ResultsPrinter</code>
     * 
     * @param writer
     *            output on which the priter should write to
     */
    public ResultsPrinter(PrintStream writer) {
        if (writer != null) {
            m_Writer = writer;
        }
    }

    /**
     * Prints the result
     * 
     * @param result
     *            the <code>TestResult</code> instance
     * @param runTime
     *            the time it took to run the test
     */
    public void print(
            TestResult result,
            long runTime) {
        // Order of the per-test report: elapsed time, errors, failures, then the OK or FAILURES
        // footer.
        printHeader(runTime);
        printErrors(result);
        printFailures(result);
        printFooter(result);
    }

    /**
     * Prints the header for the test
     * 
     * @param runTime
     */
    private void printHeader(
            long runTime) {
        getWriter().println();
        getWriter().println("Time: " + TestRunner.elapsedTimeAsString(runTime));
    }

    /**
     * Prints the errors for the test
     * 
     * @param result
     */
    private void printErrors(
            TestResult result) {
        printDefects(result.errors(), result.errorCount(), "error");
    }

    /**
     * Prints failures for the test
     * 
     * @param result
     */
    private void printFailures(
            TestResult result) {
        printDefects(result.failures(), result.failureCount(), "failure");
    }

    /**
     * Prints defects for a test
     * 
     * @param booBoos
     *            object enumeration of errors/failures being printed
     * @param count
     *            number of objects being printed in the enumeration
     */
    private void printDefects(
            final Enumeration booBoos,
            final int count,
            final String type) {
        // With no defects, nothing is printed, not even the heading.
        if (count == 0) {
            return;
        }

        if (count == 1) {
            getWriter().println(
                    "There was " + count + " " + type + ":");
        } else {
            getWriter().println(
                    "There were " + count + " " + type + "s:");
        }

        // Numbering starts at 1 and follows the enumeration, not count. Elements are cast to
        // TestFailure, which is what TestResult errors and failures hold.
        for (int i = 1; booBoos.hasMoreElements(); i++) {
            printDefect((TestFailure) booBoos.nextElement(), i);
        }
    }

    /**
     * Prints error/failure for a test
     * 
     * @param booBoo
     *            error/failure being printed
     * @param count
     *            number of the error/failure being printed
     */
    private void printDefect(
            final TestFailure booBoo,
            final int count)
    {
        printDefectHeader(booBoo, count);
        printDefectTrace(booBoo);
    }

    /**
     * prints the header when any errors are returned
     * 
     * @param booBoo
     *            failure being printed
     * @param count
     *            number of the error/failure being printed
     */
    private void printDefectHeader(
            final TestFailure booBoo,
            final int count) {
        // Uses print, not println, so the filtered stack trace continues on the same line as the
        // numbered header.
        getWriter().print(count + ") " + booBoo.failedTest());
    }

    /**
     * prints the trace messages
     * 
     * @param booBoo
     *            failure being printed
     */
    private void printDefectTrace(
            final TestFailure booBoo) {
        getWriter().print(BaseTestRunner.getFilteredTrace(booBoo.trace()));
    }

    /**
     * prints the footer message for test
     * 
     * @param result
     *            <code>TestResult</code> instance
     */
    private void printFooter(
            final TestResult result) {
        // The plural depends on the run count, e.g. "OK (1 test)" or "OK (3 tests)".
        if (result.wasSuccessful()) {
            getWriter().println();
            getWriter().print("OK");
            getWriter().println(
                    " (" + result.runCount() + " test"
                            + (result.runCount() == 1 ? "" : "s") + ")");

        } else {
            getWriter().println();
            getWriter().println("FAILURES!!!");
            getWriter().print("Tests run: " + result.runCount());
            getWriter().print(",  Failures: " + result.failureCount());
            getWriter().print(",  Errors: " + result.errorCount());
            getWriter().println();
        }
        getWriter().println(LINE_SEP);
        getWriter().println();
    }

    /**
     * Sets the <code>TestResult</code> instance for a particular test
     * 
     * @param result
     */
    public void setResult(
            TestResult result) {
        // Must be called before the test runs, because endTest adds pending uncaught exceptions to
        // this result.
        this.result = result;
    }

    /**
     * Errors and failures are already stored by TestResult itself and printed later by print, so
     * there is nothing to do here.
     */
    public void addError(
            Test test,
            Throwable t) {
    }

    public void addFailure(
            Test test,
            AssertionFailedError t) {
    }

    public void endTest(
            Test test) {
        // Turns a throwable captured by UncaughtExceptionLoggingHandler into an error of the test
        // just ended. It is then cleared so it is charged to one test only.
        if (TestRunner.getUncaughtException() != null) {
            result.addError(test, TestRunner.getUncaughtException());
            TestRunner.setUncaughtException(null);
        }
    }

    public void startTest(
            Test test) {
        getWriter().println("Testing " + test.toString() + "...");
    }

    public void startTests() {
        getWriter().println("");
        getWriter().println(LINE_SEP);
        getWriter().println(
                "Started running tests at "
                        + Calendar.getInstance().getTime());
        getWriter().println(LINE_SEP);
        getWriter().println("");
    }

    public void endTests() {
    }

    /**
     * Summary over every per-test result. It reports success only when the totals of failures and
     * errors are both zero.
     */
    public void print(
            TestResult[] results,
            long runTime) {
        // ** Print the summary
        //
        getWriter().println();
        getWriter().println(LINE_SEP);
        getWriter().println("Total RunTime: " + TestRunner.elapsedTimeAsString(runTime));
        getWriter().println();

        // rCount is the number of results (one per added test), while cCount sums the test cases
        // each one ran.
        int rCount = TestRunner.runCount(results);
        int cCount = TestRunner.casesCount(results);
        int fCount = TestRunner.failureCount(results);
        int eCount = TestRunner.errorCount(results);

        if (eCount == 0 && fCount == 0) {
            getWriter().print("SUCCESSFUL");
            getWriter().print(" (Test Cases Run: " + cCount + ")");
        }
        else {
            getWriter().print("!!!! FAILED !!!!!");
            getWriter().print(" (Test Classes Run: " + rCount);
            getWriter().print(", Test Cases Run: " + cCount);
            getWriter().print(", Failures: " + fCount);
            getWriter().print(", Errors: " + eCount + ")");
        }
        getWriter().println("");
        getWriter().println(LINE_SEP);
    }
}
