package test.framework;

import mellano.core.AlreadyInitializedException;
import mellano.core.bbbptracker.Tracker;
import mellano.core.config.ConstantCNodeAccessor;
import mellano.core.datapath.CoreDataPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 * <code>TestRunner</code>
 *  
 */
public final class TestRunner {
    /**
     * Process exit codes set by main: 0 means all passed, 1 means failures or errors, 2 means an
     * exception during startup.
     */
    public static final int SUCCESS_EXIT = 0;
    public static final int FAILURE_EXIT = 1;
    public static final int EXCEPTION_EXIT = 2;

    private static final String LOG_FILE = "-logfile";
    private static final String TEST_DEBUG = "-debug";
    private static final String CONFIG_FILE = "-config";
    private static final String CLASSES = "-classes";
    private static final String LOGGER_PROP = "test.logging";
    private static final String LOGGER_NO_INIT = "test.no.init.logging";
    /**
     * Shared output stream for handlers and printers; main swaps it for the log file.
     */
    private static PrintStream PS = System.out;
    private List<Test> m_lTestCases = new ArrayList<Test>();
    private TestResult[] mResults;
    /**
     * Defaults to true, but main resets it to false unless -debug is given.
     */
    private static boolean DEBUG = true;
    static final Logger LOGGER = Logger.getLogger("test");
    /**
     * Records with a thrown object on this logger are captured by UncaughtExceptionLoggingHandler.
     */
    private static java.util.logging.Logger uncaughtExceptionLogger = java.util.logging.Logger.getLogger("UncaughtExceptionLogger");
    /**
     * Pending throwable; ResultsPrinter.endTest consumes and clears it.
     */
    private static Throwable uncaughtException = null;

    static {
        try {
            
            // When mellano.config.path is set, the config tree drives logging, data path and BBBP
            // setup.
            String configPath = System.getProperty("mellano.config.path"); 
            
            if (configPath != null) {
                ConfigManager configMgr = ConfigManager.getInstance();
                CNode root = configMgr.getRoot();
                // Initializes only if no root exists yet. A directory path gets root.conf
                // appended, e.g. "/cfg" becomes "/cfg/root.conf".
                if (root == null) {
                    File f = new File(configPath);
                    if (f.isDirectory()) {
                        configPath += "/root.conf";
                        f = new File(configPath);
                    }
                    configMgr.setRootXmlURI(f.toURL());
                    configMgr.initialize();
                }
                // Re-read, since the root may have been created just above.
                root = configMgr.getRoot();
                CNode node = root.getNode("//Logging");
                if (node != null) {
                    Logger.initialize(new ConstantCNodeAccessor(node));
                }
                // Adding support for data path configurations
                node = root.getNode("//DataPath");
                if (node != null) {
                    CoreDataPath.initialize(new ConstantCNodeAccessor(node));
                }
                // Adding support for BBBP
                node = root.getNode("//BBBP");
                if (node != null) {
                    Tracker.initialize(new ConstantCNodeAccessor(node));
                }
            }
            else { // no config path system property: initialize logging from
                   // the file named by the LOGGER_PROP property, or
                   // logging.properties, looked up on the file system and
                   // then on the classpath
                intializeLoggerUsingProperties();
            }
        }
        catch (AlreadyInitializedException ae) {
            //Do nothing - log it in case of a message
            LOGGER.log(LogLevel.DEBUG, ae.getMessage(), ae);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even if configuration failed, so the test handler and the uncaught-exception
        // handler are always installed.
        try {
            Logger.addRootLogger("test");
            TestHandler handler = new TestHandler();
            Logger.addRootHandler(handler);
            // Keeps uncaught-exception records away from the root handlers, so they are captured
            // rather than printed.
            uncaughtExceptionLogger.setUseParentHandlers(false);
            uncaughtExceptionLogger.addHandler(new UncaughtExceptionLoggingHandler());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void intializeLoggerUsingProperties() {
        // Falls back to logging.properties when test.logging is unset.
        String strProp = System.getProperty(LOGGER_PROP, "logging.properties");
        File file = new File(strProp);
            
        try {
            Class me = TestRunner.class;
            // Lookup order: the file system first, then classpath resources.
            if (!file.exists()) {
                URL url = me.getClassLoader().getResource(strProp);
                if (url == null) {
                    url = me.getResource(strProp);
                }

                file = null;

                if (url != null) {
                    if ("file".equals(url.getProtocol())) {
                        file = new File(url.toURI());
                    }
                    else {
                        InputStream in = url.openStream();
                        try {
                            Logger.initialize(in);
                        }
                        finally {
                            in.close();
                        }
                        return;
                    }
                }

                if (file != null) {
                    Logger.initialize(file);
                }
                else 
                {
                    // Without any properties file, logging gets empty properties unless
                    // test.no.init.logging is set.
                    if (System.getProperty(LOGGER_NO_INIT, null) == null) {
                        Logger.initialize(new Properties());
                    }
                }
            }
            else {
                Logger.initialize(file);
            }
        }
        catch (AlreadyInitializedException ae) {
            //Do nothing - log it in case of a message
            LOGGER.log(LogLevel.DEBUG, ae.getMessage(), ae);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the current output stream
     */
    public synchronized static PrintStream getPrintStream() {
        return PS;
    }

    /**
     * @param ps
     */
    public synchronized static void setPrintStream(PrintStream ps) {
        // Flushes the new stream. A null argument throws here, before PS is replaced.
        ps.checkError();
        PS = ps;
    }

    /**
     * Sets the debug level.
     * 
     * @param debug
     */
    public synchronized static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    /**
     * @param runTime
     * @return the parameter runTime in text format
     */
    static String elapsedTimeAsString(long runTime) {
        // Converts milliseconds to seconds in the default locale, e.g. 1234 becomes "1.234" in
        // English.
        return NumberFormat.getInstance().format((double) runTime / 1000);
    }

    /**
     * Returns whether the entire test was successful or not.
     */
    public static boolean wasSuccessful(TestResult[] results) {
        // An empty array counts as success.
        return (failureCount(results) == 0 && errorCount(results) == 0);
    }

    public static int failureCount(TestResult[] results) {
        int fCount = 0;
        for (int i = 0; i < results.length; i++) {
            fCount += results[i].failureCount();
        }
        return fCount;
    }

    public static int errorCount(TestResult[] results) {
        int eCount = 0;
        for (int i = 0; i < results.length; i++) {
            eCount += results[i].errorCount();
        }
        return eCount;
    }

    public static int casesCount(TestResult[] results) {
        int cCount = 0;
        for (int i = 0; i < results.length; i++) {
            cCount += results[i].runCount();
        }
        return cCount;
    }

    /**
     * Counts results, one per added test class or suite, not the individual cases.
     */
    public static int runCount(TestResult[] results) {
        return results.length;
    }

    /**
     * @param bTrace
     * @param console
     * @param strMsg
     */
    public static void trace(boolean bTrace, boolean console, String strMsg) {
        // Console output goes to System.out and is also copied to PS when PS is a different
        // stream. Non-console output is logged at SEVERE so level filtering does not drop it.
        if (bTrace && console) {
            // If we are writing to the console, we could be using the default
            // Logger
            // config which sends to System.out. In that case, don't do it twice
            System.out.println(strMsg);
            if (System.out != getPrintStream()) {
                getPrintStream().println(strMsg);
            }
        }
        else if (bTrace) {
            Logger.getLogger("test").log(LogLevel.SEVERE, strMsg);
        }
    }

    public static void trace2Console(String strMsg) {
        trace(true, true, strMsg);
    }

    /**
     * @param strMsg
     */
    public static void traceDebug(String strMsg) {
        // Debug messages go to the "test" logger only while DEBUG is set.
        trace(DEBUG, false, strMsg);
    }

    /**
     * This method was created to allow tests to execute a subset of a test
     * suite.
     * 
     * For example: Assume class MySuite defines the suite() method as follows:
     * 
     * public static Test suite() { TestSuite suite = new TestSuite();
     * suite.addTest(new MyTestCase("m1")); suite.addTest(new
     * MyTestCase("m2")); suite.addTest(new MyTestCase("m3")); return suite; }
     * 
     * The static method to return only the first two tests would be: public
     * static Test suite() { String[] testlist = {"m1", "m2"}; String[] otherlist =
     * new String[0]; Test top_test= TestRunner.getTests(MyTestCase.class,
     * testlist, otherlist); return top_test; }
     * 
     * 
     * @param tstCls
     *            the Class instance of the TestCase for which the tests are
     *            being modified.
     * @param startMethods
     *            an array of String instances containing the names of the test
     *            methods to be executed first.
     * @param endMethods
     *            an array of String instances containing the names of the test
     *            methods to be executed last.
     * 
     * @return a Test instance containing the tests that were requested.
     */
    public static Test getTests(Class tstCls, String startMethods[], String endMethods[]) {
        // Add the elements in the startList
        TestSuite newSuite = new TestSuite(tstCls.getName());

        // Start methods come first, in the given order, each as a new test instance.
        for (int i = 0; i < startMethods.length; i++) {
            newSuite.addTest(TestSuite.createTest(tstCls, startMethods[i]));
        }

        // The class's own suite supplies the middle tests, in suite order.
        TestSuite suite = new TestSuite(tstCls);
        Enumeration enums = suite.tests();

        // Add the middle-element of the suit between the startList and the
        // endList
        boolean add = true;
        while (enums.hasMoreElements()) {
            add = true;
            // TestSuite built from a class holds TestCase instances, so the cast holds.
            TestCase tc = (TestCase) enums.nextElement();

            int i = 0;
            for (i = 0; i < startMethods.length; i++) {
                if (tc.getName().equals(startMethods[i])) {
                    add = false;
                    break;
                }
            }
            // The add condition skips this scan once a start method has already matched.
            for (i = 0; i < endMethods.length && add; i++) {
                if (tc.getName().equals(endMethods[i])) {
                    add = false;
                    break;
                }
            }

            // For example, with start {m1}, end {m3} and suite m1, m2, m3, only m2 is added here.
            if (add) {
                newSuite.addTest(tc);
            }
        }

        // Add the elements in the endList
        for (int i = 0; i < endMethods.length; i++) {
            // End methods are appended last, in the given order.
            newSuite.addTest(TestSuite.createTest(tstCls, endMethods[i]));
        }

        return newSuite;
    }

    /**
     * Gets test case.
     * 
     * @param message
     *            the message
     * 
     * @return a TestCase instance
     */
    private static Test warning(final String message) {
        // A test that always fails with the message, so setup errors show up in the results
        // instead of aborting the run.
        return new TestCase() {
            protected void runTest() {
                fail(message);
            }
        };
    }

    /**
     * Transforms a <code>Throwable</code> into a string
     * 
     * @param t
     * @return a string
     */
    static String exceptionToString(Throwable t) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        t.printStackTrace(writer);
        return stringWriter.toString();
    }

    void clear() {
        m_lTestCases.clear();
    }

    /**
     * Creates the Test for a junit test class: the result of its suite()
     * method if that returns a Test, otherwise a TestSuite wrapping the class.
     * 
     * @param cls
     *            test class implements Test or one of its subclasses
     * @return An instance of Test
     * @throws IllegalArgumentException
     *             if the class is not a junit Test
     */
    private static Test createTest(Class cls) {
        Test test = null;
        final String strClsName = cls.getName();
        // Rejected before any reflection if the class does not implement Test.
        if (!Test.class.isAssignableFrom(cls)) {
            throw new IllegalArgumentException(cls.getName() + " is a not junit Test");
        }
        try {
            // A public no-argument suite() is preferred. If it is missing, throws, or returns null
            // or a non-Test, the class is wrapped in a TestSuite.
            Method suiteMeth = cls.getMethod("suite", new Class[0]);
            Object ret = suiteMeth.invoke(cls, new Object[0]);
            if (ret != null && Test.class.isAssignableFrom(ret.getClass())) {
                test = (Test) ret;
            }
            else {
                test = new TestSuite(cls, cls.getName()); //For a junit class, add it to a test suite
            }
        }
        catch (Exception e) {
            // this is an exceptional case, it is caused by calling method
            // invocation.
            //
            test = new TestSuite(cls, cls.getName());
        }

        return test;
    }

    private static String[] getTestClasses(String strConfig) throws Exception {
        List<String> strTstClsList = new ArrayList<String>();
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // External entities are disabled while parsing the test-class list.
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = builder.build(strConfig);
        // Expects <TestCase ClassName="..."/> children of the root. A missing attribute yields "",
        // which later fails to load and becomes a warning test.
        Iterator iter = doc.getRootElement().getChildren("TestCase").iterator();
        while (iter.hasNext()) {
            Element elm = (Element) iter.next();
            strTstClsList.add(elm.getAttributeValue("ClassName", "").trim());
                }
        return strTstClsList.toArray(new String[strTstClsList.size()]);
    }

    /**
     * Runs the tests and collects their result in a TestResult i.e. when this
     * method has been called, this.mResult is not null
     * 
     */
    public boolean runTests() {
        return runTests(new ResultsPrinter(getPrintStream()));
    }

    /**
     * Runs the tests and collects their result in a TestResult i.e. when this
     * method has been called, this.mResult is not null
     * 
     */
    public boolean runTests(ResultsPrinter printer) {
        int nCount = m_lTestCases.size();
        // One result slot per added test, filled in list order.
        mResults = new TestResult[nCount];
        TestResult result = null;
        Test test = null;
        long st = System.currentTimeMillis();

        printer.startTests();

        for (int i = 0; i < nCount; i++) {
            result = new TestResult();
            // The listener and setResult must be in place before run so that endTest charges
            // uncaught exceptions to this result.
            result.addListener(printer);
            printer.setResult(result);
            long startTime = System.currentTimeMillis();
            test = m_lTestCases.get(i);
            test.run(result);
            long endTime = System.currentTimeMillis();
            long runTime = endTime - startTime;
            printer.print(result, runTime);
            mResults[i] = result;
        }
        long et = System.currentTimeMillis();

        printer.endTests();

        // The total time also includes printing each per-test report.
        printer.print(mResults, et - st);

        return wasSuccessful();
    }

    public boolean wasSuccessful() {
        return wasSuccessful(mResults);
    }

    public TestResult[] getResults() {
        return mResults;
    }

    public static void setUncaughtException(Throwable t) {
        uncaughtException = t;
    }

    public static Throwable getUncaughtException() {
        return uncaughtException;
    }

    //private
    private void addTest(String strTstClsName) {
        try {
            // Any load failure is rethrown with the class name. Callers turn it into a warning
            // test.
            addTest(Class.forName(strTstClsName));
        }
        catch (Exception e) {
            throw new RuntimeException(strTstClsName + " is not a valid class name", e);
        }
    }

    public void addTest(Class tstCls) {
        addTest(createTest(tstCls));
    }

    public void addTest(Test test) {
        int code = test.hashCode();
        m_lTestCases.add(test);
    }

    public static boolean run(Class tstCls) {
        return run(tstCls, new ResultsPrinter(getPrintStream()));
    }

    public static boolean run(Class tstCls, ResultsPrinter printer) {
        TestRunner runner = new TestRunner();
        try {
            runner.addTest(tstCls);
        }
        catch (Exception e) {
            // A class that is not a Test becomes a failing warning test, so the run still reports
            // it.
            runner.addTest(warning(exceptionToString(e)));
    }
        return runner.runTests(printer);
    }

    private static boolean run(Test tst) {
        return run(tst, new ResultsPrinter(getPrintStream()));
    }

    private static boolean run(Test tst, ResultsPrinter printer) {
        TestRunner runner = new TestRunner();
        try {
            runner.addTest(tst);
        }
        catch (Exception e) {
            runner.addTest(warning(exceptionToString(e)));
    }
        return runner.runTests(printer);
    }

    private static boolean run(String config) {
        return run(config, new ResultsPrinter(getPrintStream()));
    }

    private static boolean run(String config, ResultsPrinter printer) {
        try {
            return run(getTestClasses(config), printer);
        }
        catch (Exception e) {
            // An unreadable or unparsable config becomes a single failing warning test.
            return run(warning(exceptionToString(e)), printer);
    }
    }

    private static boolean run(String[] strTestClsArr, ResultsPrinter printer) {
        TestRunner runner = new TestRunner();
        for (int i = 0; i < strTestClsArr.length; i++) {
            try {
                runner.addTest(strTestClsArr[i]);
            }
            catch (Exception e) {
                runner.addTest(warning(exceptionToString(e)));
            }
        }
        return runner.runTests(printer);
    }

    private static void printUsage() {
        System.out.println();
        System.out.println("Usage:");
        System.out.print("java.exe -classpath <classpath> " + TestRunner.class.getName() + " [args...]");
        System.out.println();
        System.out.println();
        System.out.println("where arguments include: ");
        System.out.println("\t" + LOG_FILE + " \t output log file name. Defaults to TestResults.log");
        System.out.println("\t" + TEST_DEBUG + "   \t output debug messages");
        System.out.println("\t" + CLASSES + " \t test class names separated by a comma(,)");
        System.out.print("\t" + CONFIG_FILE + " \t the name of the  xml file listing the test classes. Default to TestClasses.xml");
        System.out.println("");
    }

    public static void main(String args[]) {
        int ret = SUCCESS_EXIT;
        ResultsPrinter rp = null;
        // The log file is overwritten unless -append is given.
        boolean append = false;

        try {
            String strClasses = null;
            String cfname = "TestClasses.xml";
            String lfname = "TestResults.log";
            DEBUG = false;
            for (int i = 0; i < args.length; i++) {
                // Options are matched case-insensitively. A trailing -classes with no value
                // becomes "", while -config and -logfile keep their defaults.
                if (args[i].compareToIgnoreCase(CLASSES) == 0) {
                    if (i + 1 < args.length) {
                        strClasses = args[++i];
                    }
                    else {
                        strClasses = "";
                    }
                }
                else if (args[i].compareToIgnoreCase(CONFIG_FILE) == 0) {
                    if (i + 1 < args.length) {
                        cfname = args[++i];
                    }
                }
                else if (args[i].compareToIgnoreCase(LOG_FILE) == 0) {
                    if (i + 1 < args.length) {
                        lfname = args[++i];
                    }
                }
                else if (args[i].compareToIgnoreCase(TEST_DEBUG) == 0) {
                    DEBUG = true;
                }
                else if (args[i].compareToIgnoreCase("-append") == 0) {
                    append = true;
                }
            }

            try {
                File file = new File(lfname);
                // Autoflush and UTF-8, so the log is complete even if the process exits abruptly.
                PrintStream ps = new PrintStream(new FileOutputStream(file, append), true, "UTF-8");
                System.out.println("Output will be logged to " + file.getAbsolutePath() + ".");
                setPrintStream(ps);
            }
            catch (Exception e) {
                // If the log file cannot be opened, output stays on the current stream.
                System.err.println(e.getMessage());
                System.out.println("Output will be logged to console.");
            }

            rp = new ResultsPrinter(getPrintStream());

            String[] testClsArr = null;
            if (strClasses != null) {
                // "" splits to [""] (length 1, which later fails to load); only input such as ","
                // gives an empty array here.
                testClsArr = strClasses.split(",");
                if (testClsArr.length == 0) {
                    printUsage();
                    throw new RuntimeException("No test class name specified in " + CLASSES);
                }
            }
            else {
                // Empty only when -config is given an empty value.
                if (cfname.length() == 0) {
                    printUsage();
                    throw new RuntimeException("Test Classes Configuration file is not specified in " + CONFIG_FILE);
                }

                File file = new File(cfname);
                if (!file.exists()) {
                    throw new RuntimeException("Test Configuration File " + file.getAbsolutePath() + " does not exist");
                }

                testClsArr = getTestClasses(file.getAbsolutePath());
            }

            // ret stays SUCCESS_EXIT only if every test passed.
            ret = run(testClsArr, rp) ? ret : FAILURE_EXIT;
        }
        catch (Exception e) {
            e.printStackTrace();
            // The startup exception is reported as a failing test before exiting with
            // EXCEPTION_EXIT.
            run(warning(exceptionToString(e)), rp);
            ret = EXCEPTION_EXIT;
        }

        if (ret == FAILURE_EXIT) {
            System.out.println("Test run FAILED!!!!");
        }
        else if (ret == EXCEPTION_EXIT) {
            System.out.println("Exception occurred while starting the test!!!!");
            }

        // The exit code tells the calling process whether the run passed, failed or could not
        // start.
        System.exit(ret);
    }
}
