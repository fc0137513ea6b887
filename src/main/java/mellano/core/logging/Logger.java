/*
 * Wraps java.util.logging so every named logger exists twice: a plain one and a twin whose name
 * carries a classloader prefix, with levels and handlers applied to both and records published
 * through only one. Setup comes from Properties, a file or stream, or a CNode tree read through
 * ConfigReader.read, optionally re-checked by a ConfigRefresher on each isLoggable call. Handlers
 * are built by reflection and either attached to every registered root logger or, when they list
 * associated loggers, only to those. Static lists of root loggers, root handlers and
 * handler-to-logger links hold the wiring so fini can detach and close everything after a failed
 * setup.
 */
package mellano.core.logging;

import mellano.core.AlreadyInitializedException;
import mellano.core.ConfigurationException;
import mellano.core.LStr;
import mellano.core.config.CNodeAccessor;
import mellano.core.config.ConfigReader;
import mellano.core.config.ConfigRefresher;
import mellano.core.strings.LocalizableString;

import com.mellano.config.CNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;

/**
 * A common logging facility based on Java Logging API
 */
public class Logger implements ConfigReader {

  /**
   * Plain-named JUL logger; its level answers isLoggable and its name is reported by getName.
   */
  private java.util.logging.Logger m_Logger;
  /**
   * Twin JUL logger named s_uniqueID plus the plain name; it publishes when m_bPrependUniqueID is
   * true.
   */
  private java.util.logging.Logger m_uniqLogger;

  /**
   * Default level for root loggers; stays null until a configuration sets it, so addRootLogger
   * before that clears the level instead.
   */
  private static LogLevel m_DefLogLevel = null;

  /**
   * Guards s_IsInitialized and the initialize/isInitialized checks.
   */
  private final static Object s_lock = new Object();

  private static boolean s_IsInitialized = false;

  /**
   * Cache of wrappers by plain name, so each name gets its two JUL loggers once and list contains
   * checks can rely on the same instance.
   */
  private static Hashtable<String, Logger> s_LoggerMap =
    new Hashtable<String, Logger>();

  /**
   * Loggers that stop passing records to parent handlers and instead receive every root handler
   * directly.
   */
  private static List<Logger> s_RootLoggers = new ArrayList<Logger>();

  /**
   * Handlers without associated loggers; each one is added to both twins of every root logger.
   */
  private static List<Handler> s_RootHandlers = new ArrayList<Handler>();

  /**
   * Set only by the CNodeAccessor initialize; when non-null, every isLoggable call asks it to
   * check for changes.
   */
  private static ConfigRefresher s_ConfigRefresher = null;
  
  /**
   * Handlers given an assocLoggers list; they are kept out of s_RootHandlers and attached only to
   * the named loggers.
   */
  private static HashMap<Handler,List<String>> s_HandlerToLoggerMap = new HashMap<Handler,List<String>>();

  /**
   * Keeps this classloader's twin loggers apart from those made under another classloader, e.g.
   * hash 12345 gives "12345.mellano".
   */
  private static String s_uniqueID =
    String.valueOf(Logger.class.getClassLoader().hashCode()) + ".";

  /**
   * Chooses which twin log_ publishes through; true unless the configuration sets
   * uniqueLoggersPerClassloader to false.
   */
  private static boolean m_bPrependUniqueID = true;

  /**
   * Declared after s_LoggerMap and s_uniqueID, so both are already initialized when this getLogger
   * call runs during class initialization.
   */
  private static final Logger LOGGER = Logger
    .getLogger("mellano.core.logging.Logger");

  static {
    Class cls = LogLevel.class;
    // Registers "mellano" and "com.mellano" as root loggers at class load, before any
    // configuration exists.
    createMellanoRootLoggers();
  }


  /**
   * JUL's global root logger, registered under the empty name.
   */
  private final static java.util.logging.Logger getRootLogger() {
    return java.util.logging.Logger.getLogger("");
  }


  private final static java.util.logging.Logger getJavaLogger(String name) {
    return java.util.logging.Logger.getLogger(name);
  }

  /**
   * Holds both the class lock and s_lock; the File and InputStream overloads enter here while
   * already holding the class lock.
   */
  public synchronized static void initialize(Properties prop)
    throws AlreadyInitializedException {
    synchronized (s_lock) {
      if (s_IsInitialized) {
        throw new AlreadyInitializedException();
      } // end if
      try {
        // Read before any logger is wired so log_ chooses the right twin from the first record on.
        m_bPrependUniqueID =
          Boolean.parseBoolean(prop
            .getProperty("uniqueLoggersPerClassloader", "true").trim());
        String strDefLvl = prop.getProperty("mellano.level", "").trim();
        m_DefLogLevel = LogLevel.parse(strDefLvl, LogLevel.SEVERE);
        // Handlers must exist before root loggers are linked below; associated handlers land in
        // s_HandlerToLoggerMap instead of s_RootHandlers.
        createRootHandlers(prop);
        createRootLoggers(prop.getProperty("mellano.rootloggers", "").split(
          ","));
        int lCount = s_RootLoggers.size();
        int hCount = s_RootHandlers.size();
        Logger logger = null;
        /**
         * Adding all the root handlers to the root loggers
         */
        for (int i = 0; i < lCount; i++) {
          logger = s_RootLoggers.get(i);
          logger.setLevel(m_DefLogLevel);
          for (int j = 0; j < hCount; j++) {
            // Both twins get the handler, so output is the same whichever twin m_bPrependUniqueID
            // selects.
            logger.m_Logger.addHandler(s_RootHandlers.get(j));
            logger.m_uniqLogger.addHandler(s_RootHandlers.get(j));
          }
        }
        
        /**
         * Adding all the associated Handlers to it's corresponding loggers  
         */
        Iterator iter= s_HandlerToLoggerMap.entrySet().iterator();
        Map.Entry entry = null;
        Handler handler = null; 
        List loggers = null;
        String logKey ="";
        // Associated loggers keep their parent handlers, so "mellano.db" also reaches the handlers
        // of root "mellano", and its twin reaches those of the prefixed "mellano" twin.
        while (iter.hasNext()){
          entry = (Map.Entry) iter.next();
          handler = (Handler) entry.getKey();
          loggers = (List) entry.getValue();
          Iterator iter1= loggers.iterator();
          while (iter1.hasNext()){
            logKey = (String) iter1.next();
            // getLogger creates the logger when the name is new, so associated loggers need not be
            // declared elsewhere.
            getLogger(logKey).m_Logger.addHandler(handler);
            getLogger(logKey).m_uniqLogger.addHandler(handler);
          }
        }        
       // Runs after the root defaults so each "<name>.level" entry overrides them; "mellano.level"
       // also matches and sets logger "mellano".
       setLoggerLevels(prop);
        LOGGER.log(LogLevel.INFO, LStr.make("LOGGER_INIT_PROP"));
        s_IsInitialized = true;
      }
      catch (ConfigurationException ce) {
        // ConfigurationException is thrown without being declared, so it is unchecked; it passes
        // through unwrapped while other failures are wrapped.
        throw ce;
      }
      catch (Exception e) {
        throw new ConfigurationException(e.getMessage(), e);
      }
      finally {
        // s_IsInitialized is set only as the last step, so any exception above leads here and fini
        // undoes the partial wiring.
        if (!s_IsInitialized) {
          fini();
        } // end if
      } // end finally
    } // end synchronzied
  } // end initialize


  public synchronized static void initialize(File file)
    throws AlreadyInitializedException {
    FileInputStream fis = null;
    BufferedInputStream bis = null;
    try {
      // Only opening errors are wrapped here; errors from initialize propagate after the stream is
      // closed.
      fis = new FileInputStream(file);
      bis = new BufferedInputStream(fis);
    }
    catch (Exception e) {
      throw new ConfigurationException(e.getMessage(), e);
    }
    try {
      initialize(bis);
    }
    finally {
      try {
        // Closing the buffered stream also closes the underlying FileInputStream.
        bis.close();
      }
      catch (Exception e) {
        // ignore close errors
      }
    }
  } // end initialize


  public synchronized static void initialize(InputStream istream)
    throws AlreadyInitializedException {
    Properties prop = new Properties();
    try {
      // The stream is left open; closing it is up to the caller.
      prop.load(istream);
    }
    catch (Exception e) {
      throw new ConfigurationException(e.getMessage(), e);
    }
    initialize(prop);
  } // end initialize


  private static void createRootLoggers(String names[]) {
    String lname = "";
    // Re-adds "mellano" and "com.mellano", since fini may have cleared the list. Blank entries from
    // the split, e.g. "a,,b", are skipped.
    createMellanoRootLoggers();

    for (int i = 0; i < names.length; i++) {
      lname = names[i].trim();
      if (lname.length() > 0) {
        // addRootLogger_ ignores a name already in s_RootLoggers, so duplicates in the list are
        // harmless.
        addRootLogger_(lname);
      } // end if
    } // end for
  } // end createLoggers


  private static void createMellanoRootLoggers() {
    addRootLogger_("mellano");
    addRootLogger_("com.mellano");
  } // end createMellanoRootLoggers


  /**
   * @throws Exception
   */
  private static void createRootHandlers(Properties prop) throws Exception {
    // Each entry is a handler class name, which also serves as the key prefix for that handler's
    // own settings.
    String hnames[] = prop.getProperty("mellano.handlers", "").split(",");
    String hname = "";
    Handler handler = null;
    for (int i = 0; i < hnames.length; i++) {
      hname = hnames[i].trim();
      if (hname.length() != 0) {
        handler = createHandler(hname, getHandlerProp(hname, prop));
      } // end if
    } // end for
  } // end createRootHandlers


  /**
   * @param name
   *                handler name used as property key prefix
   * @param prop
   *                all properties
   * @return the properties of the handler with the prefix removed
   */
  private static Properties getHandlerProp(String name, Properties prop) {
    Enumeration keys = prop.keys();
    String pname = "";
    Properties hProp = new Properties();
    while (keys.hasMoreElements()) {
      pname = (String) keys.nextElement();
      // The extra character skipped is the separator after the prefix; with prefix
      // "java.util.logging.ConsoleHandler", key "java.util.logging.ConsoleHandler.level" yields
      // "level". The key must be more than two characters longer than the prefix.
      if (pname.startsWith(name) && pname.length() > name.length() + 2) {
        hProp.put(pname.substring(name.length() + 1), prop
          .getProperty(pname, "").trim());
      } // end if
    } // end while
    return hProp;
  } // end getHandlerProp


  private static void setLoggerLevels(Properties prop) {
    Enumeration keys = prop.keys();
    String name = "";
    String lname = "";
    while (keys.hasMoreElements()) {
      name = (String) keys.nextElement();
      // "mellano.db.level" is 16 characters, minus 6 gives "mellano.db"; a bare ".level" gives 0
      // and is skipped. Any key with this ending counts, so a handler's "<class>.level" entry also
      // sets the level of a logger named after that class.
      if (name.length() - 6 > 0 && name.endsWith(".level")) {
        lname = name.substring(0, name.length() - 6);
        lname = lname.trim();
        setLoggerLevel(lname, prop.getProperty(name).trim());
      } // end if
    } // end while
  } // end setLoggerLevels


  /**
   * Detaches and closes root handlers first, then associated handlers; levels, the logger cache
   * and disabled parent handlers stay as they are.
   */
  private synchronized static void fini() {
    try {
      int lCount = s_RootLoggers.size();
      int hCount = s_RootHandlers.size();
      Logger logger = null;
      Handler handler = null;
      for (int i = 0; i < lCount; i++) {
        logger = s_RootLoggers.get(i);
        for (int j = 0; j < hCount; j++) {
          handler = s_RootHandlers.get(j);
          logger.m_Logger.removeHandler(handler);
          logger.m_uniqLogger.removeHandler(handler);
        } // end for
      } // end for
      for (int j = 0; j < hCount; j++) {
        s_RootHandlers.get(j).close();
      } // end for

      
      /** Removing Associated loggers to it's corresponding handlers */
      
      Iterator iter= s_HandlerToLoggerMap.entrySet().iterator();
      Map.Entry entry = null;
      while (iter.hasNext()){
        entry = (Map.Entry) iter.next();
        handler = (Handler) entry.getKey();
        List list = (List) entry.getValue();
        int count = list.size();
        for (int i = 0; i < count; i++) {
          getLogger((String)list.get(i)).m_Logger.removeHandler(handler);
          getLogger((String)list.get(i)).m_uniqLogger.removeHandler(handler);
        }
        // Closed after it is removed from all of its associated loggers.
        handler.close();
        
      }
      
    }
    catch (Throwable t) {
      // eat it
      t.printStackTrace();
    } finally {
      // Runs even after an error, so a later initialize starts from empty lists; createRootLoggers
      // re-adds the two built-in roots.
      s_RootLoggers.clear();
      s_RootHandlers.clear();
      s_HandlerToLoggerMap.clear();
    }
  } // end fini


  /**
   * 
   * 
   * @param handler
   *                The root Handler
   */
  public synchronized static void addRootHandler(Handler handler) {
    if (handler == null)
      throw new NullPointerException();
    // If this handler already exists simply return
    if (s_RootHandlers.contains(handler))
      return;
    // Also added to every root logger registered later through addRootLogger.
    s_RootHandlers.add(handler);
    int lCount = s_RootLoggers.size();
    Logger logger = null;
    for (int i = 0; i < lCount; i++) {
      logger = s_RootLoggers.get(i);
      logger.m_Logger.addHandler(handler);
      logger.m_uniqLogger.addHandler(handler);
    } // end for
  } // end addHandler


  /**
   * 
   * 
   * @param handler
   *                The root Handler
   */
  public synchronized static void addHandler(Handler handler) {
    addRootHandler(handler);
  } // end addHandler


  /**
   * 
   * 
   * @param name
   *                name of the root logger which is being requested
   */
  public synchronized static void addRootLogger(String name) {
    Logger logger = Logger.getLogger(name);
    // Identity check works because getLogger always returns the cached wrapper for a name.
    if (s_RootLoggers.contains(logger)) {
      return;
    } // end if
    addRootLogger_(name);
    // Unlike addRootLogger_, this sets the default level and attaches the handlers already
    // registered, so a late root logger matches earlier ones.
    logger.setLevel(m_DefLogLevel);
    int hCount = s_RootHandlers.size();
    for (int i = 0; i < hCount; i++) {
      logger.m_Logger.addHandler(s_RootHandlers.get(i));
      logger.m_uniqLogger.addHandler(s_RootHandlers.get(i));
    } // end for
  } // end addRootLogger
	

  /**
   * 
   * 
   * @param name
   *                name of the root logger which is being requested
   */
  private static void addRootLogger_(String name) {
    // Redundant for callers going through getLogger, but createMellanoRootLoggers and
    // createRootLoggers call here directly with configured names.
    if (name.length() == 0) {
      throw new IllegalArgumentException("Logger name is empty");
    }
    Logger logger = Logger.getLogger(name);
    if (s_RootLoggers.contains(logger)) {
      return;
    } // end if
    s_RootLoggers.add(logger);
    // Records then stop at this logger and skip the handlers of JUL's "" root, so only the
    // handlers attached here publish them.
    logger.m_Logger.setUseParentHandlers(false);
    logger.m_uniqLogger.setUseParentHandlers(false);
  } // end addRootLogger


  private Logger(java.util.logging.Logger logger,
    java.util.logging.Logger uniqLogger) {
    m_Logger = logger;
    m_uniqLogger = uniqLogger;
  } // end Logger


  public static Logger getLogger(String name) {
    if (name == null) {
      throw new NullPointerException("Logger name is null");
    }
    if (name.length() == 0) {
      throw new IllegalArgumentException("Logger name is empty");
    }
    // Check-and-put is two separate calls on the Hashtable; JUL itself returns the same logger
    // objects for the same names.
    Logger logger = s_LoggerMap.get(name);
    if (logger == null) {
      logger =
        new Logger(getJavaLogger(name), getJavaLogger(s_uniqueID + name));
      s_LoggerMap.put(name, logger);
    } // end if
    return logger;
  } // end getLogger


  /**
   * Keeps both twins at the same level because isLoggable checks m_Logger while log_ may publish
   * through the twin; null clears the level so JUL falls back to the parent's.
   */
  public void setLevel(LogLevel newLevel) {
    try {
      if (newLevel != null) {
        m_Logger.setLevel(newLevel.getLevel());
        m_uniqLogger.setLevel(newLevel.getLevel());
      }
      else {
        m_Logger.setLevel(null);
        m_uniqLogger.setLevel(null);
      }
    }
    catch (SecurityException se) {
      // Reported through this class's own logger, which goes through doLog and isLoggable like any
      // other record.
      getLogger(Logger.class.getName()).doLog(LogLevel.SEVERE, null, null,
        null, "setLevel Failed", null, se);
    }
  } // end setLevel


  public boolean isLoggable(LogLevel level) {
    if (s_ConfigRefresher != null) {
      // Runs on every call, which is how changed configuration reaches running code.
      s_ConfigRefresher.checkRefresh();
    } // end if
    // Only m_Logger is asked; setLevel keeps the twin's level equal to it.
    return m_Logger.isLoggable(level.getLevel());
  } // end isLoggable


  public void log(LogLevel level, String msg) {
    doLog(level, null, null, null, msg, null, null);
  } // end log


  public void log(LogLevel level, String msg, Object[] params) {
    doLog(level, null, null, null, msg, params, null);
  } // end log


  public void log(LogLevel level, String msg, Throwable thrown) {
    doLog(level, null, null, null, msg, null, thrown);
  } // end log


  public void log(LogLevel level, LocalizableString localizableString) {
    doLog(level, null, null, localizableString, null, null, null);
  } // end log


  public void log(LogLevel level, LocalizableString localizableString,
    Throwable thrown) {
    doLog(level, null, null, localizableString, null, null, thrown);
  } // end log


  public void logp(LogLevel level, String sourceClass, String sourceMethod,
    String msg) {
    doLog(level, sourceClass, sourceMethod, null, msg, null, null);
  } // end logp


  public void logp(LogLevel level, String sourceClass, String sourceMethod,
    String msg, Object[] params) {
    doLog(level, sourceClass, sourceMethod, null, msg, params, null);
  } // end logp


  public void logp(LogLevel level, String sourceClass, String sourceMethod,
    String msg, Throwable thrown) {
    doLog(level, sourceClass, sourceMethod, null, msg, null, thrown);
  } // end logp


  public void logp(LogLevel level, String sourceClass, String sourceMethod,
    LocalizableString localizableString) {
    doLog(level, sourceClass, sourceMethod, localizableString, null, null,
      null);
  } // end logp


  public void logp(LogLevel level, String sourceClass, String sourceMethod,
    LocalizableString localizableString, Throwable thrown) {
    doLog(level, sourceClass, sourceMethod, localizableString, null, null,
      thrown);
  } // end logp


  private void doLog(LogLevel level, String sourceClass, String sourceMethod,
    LocalizableString localizableString, String msg, Object[] params,
    Throwable thrown) {
    if (isLoggable(level)) {
      // The overloads pass msg as null whenever a LocalizableString is given, and the message is
      // then taken from its toString below.
      LogRecord lr = new LogRecord(level, msg);
      lr.setParameters(params);
      lr.setThrown(thrown);
      lr.setLocalizedString(localizableString);
      if (localizableString != null) {
        lr.setMessage(localizableString.toString());
      } // end if
      // The plain name is recorded even when the prefixed twin publishes the record.
      lr.setLoggerName(getName());
      // Empty source names are skipped, leaving whatever the record would otherwise report.
      if (sourceClass != null && sourceClass.length() > 0) {
        lr.setSourceClassName(sourceClass);
      } // end if

      if (sourceMethod != null && sourceMethod.length() > 0) {
        lr.setSourceMethodName(sourceMethod);
      } // end if
      
      log_(lr);
    } // end if
  } // end doLog


  /**
   * Public and skips isLoggable and the refresh check; JUL's own log(LogRecord) still checks the
   * target logger's level and filter.
   */
  public void log_(LogRecord lr) {
    if (m_bPrependUniqueID) {
      m_uniqLogger.log(lr);
    } // end if
    else {
      m_Logger.log(lr);
    }
  } // end log


  public static boolean isInitialized() {
    // Local copy read under s_lock so the value set inside an initialize block is seen by this
    // thread.
    boolean s_IsInitialized;
    synchronized (s_lock) {
      s_IsInitialized = Logger.s_IsInitialized;
    } // end synchronized
    return s_IsInitialized;
  } // end isInitialized


  public static void initialize(CNodeAccessor nodeAccessor, long checkInterval)
    throws AlreadyInitializedException {
    String path = nodeAccessor.getNode().getPath();
    synchronized (s_lock) {
      if (s_IsInitialized) {
        if (s_ConfigRefresher != null) {
          String myPath =
            s_ConfigRefresher.getCNodeAccessor().getNode().getPath();
          // Same path and the same accessor counts as a repeat call and returns quietly; any other
          // case while initialized is an error.
          if (myPath.equals(path)) {
            if (!nodeAccessor.equals(s_ConfigRefresher.getCNodeAccessor())) {
              throw new AlreadyInitializedException();
            } // end if
            return;
          } // end if
        } // end if
        throw new AlreadyInitializedException();
      } // end if
      try {
        ConfigRefresher refresher = null;
        // A negative interval selects the ConfigRefresher constructor without one, which the
        // single-argument initialize relies on by passing -1.
        if (checkInterval >= 0) {
          refresher =
            new ConfigRefresher(nodeAccessor, getLogger("mellano.core.logging.Logger"), checkInterval);
        } // end if
        else {
          refresher =
            new ConfigRefresher(nodeAccessor, getLogger("mellano.core.logging.Logger"));
        } // end else
        s_ConfigRefresher = refresher;
        String loc =
          Logger.class.getProtectionDomain().getCodeSource().getLocation()
            .toString();
        LOGGER.log(LogLevel.INFO, LStr.make("LOGGER_INIT_ASC", loc, path));
        s_IsInitialized = true;
      }
      catch (ConfigurationException ce) {
        throw ce;
      }
      catch (Exception e) {
        throw new ConfigurationException(e.getMessage(), e);
      }
      finally {
        // As in the Properties overload, any throw before the flag is set tears down partial
        // wiring.
        if (!s_IsInitialized) {
          fini();
        } // end if
      } // end finally
    } // end synchronized
  } // end initialize


  public static void initialize(CNodeAccessor nodeAccessor)
    throws AlreadyInitializedException {
    initialize(nodeAccessor, -1);
  } // end initialize


  @Override
  public synchronized void read(CNode node) {
    try {
      String strDefLvl = node.getString("Level", "").trim();
      // Re-read on every call, so a refresh can change the default level without rebuilding
      // handlers.
      m_DefLogLevel = LogLevel.parse(strDefLvl, LogLevel.SEVERE);

      // Handlers and root loggers are built only on the first read; later reads never add or
      // remove handlers.
      if (!s_IsInitialized) {
        m_bPrependUniqueID =
          node.getBoolean("uniqueLoggersPerClassloader", true);
        createHandlers(node);
        String rootLoggers = node.getString("RootLoggers", "").trim();
        createRootLoggers(rootLoggers.split(","));
        int lCount = s_RootLoggers.size();
        int hCount = s_RootHandlers.size();
        Logger logger = null;
        /**
         * Adding all the root handlers to the root loggers
         */
        for (int i = 0; i < lCount; i++) {
          logger = s_RootLoggers.get(i);
          logger.setLevel(m_DefLogLevel);
          for (int j = 0; j < hCount; j++) {
              logger.m_Logger.addHandler(s_RootHandlers.get(j));
              logger.m_uniqLogger.addHandler(s_RootHandlers.get(j));
          } // end for
        } // end for
        
        /** Adding all the associated Handlers to it's corresponding loggers */
        
        Iterator iter= s_HandlerToLoggerMap.entrySet().iterator();
        Map.Entry entry = null;
        Handler handler = null; 
        List loggers = null;
        String logKey ="";
        while (iter.hasNext()){
          entry = (Map.Entry) iter.next();
          handler = (Handler) entry.getKey();
          loggers = (List) entry.getValue();
          Iterator iter1= loggers.iterator();
          while (iter1.hasNext()){
            logKey = (String) iter1.next();
            getLogger(logKey).m_Logger.addHandler(handler);
            getLogger(logKey).m_uniqLogger.addHandler(handler);
          }
        }        
      } // end if
      else {
        int lCount = s_RootLoggers.size();
        Logger logger = null;
        /**
         * Resetting the default level of the root loggers
         */
        for (int i = 0; i < lCount; i++) {
          logger = s_RootLoggers.get(i);
          logger.setLevel(m_DefLogLevel);
        } // end for
      } // end else
      // Entries whose Name or Level is blank are skipped.
      initLoggerLevels(node);
    }
    catch (ConfigurationException ce) {
      // Don't change state. This config is invalid.
      throw ce;
    }
    catch (Exception e) {
      // After initialization a bad refresh is only printed, leaving the current configuration
      // running.
      e.printStackTrace();
      if (!s_IsInitialized) {
        throw new ConfigurationException(e.getMessage(), e);
      }
    }
  } // end read


  private static void initLoggerLevels(CNode node) throws Exception {
    List keys = node.getNodes("LogKeys");
    int count = keys.size();
    CNode keyNode = null;
    String lvl = null;
    for (int i = 0; i < count; i++) {
      keyNode = (CNode) keys.get(i);
      String key = keyNode.getString("Name", "").trim();
      lvl = keyNode.getString("Level", "").trim();
      if (key.length() > 0 && lvl.length() > 0) {
        setLoggerLevel(key, lvl);
      } // end if
    } // end for
  } // end initSetLoggerLevels


  private static void createHandlers(CNode node) throws Exception {
    List handlers = node.getNodes("Handlers");
    int count = handlers.size();
    for (int i = 0; i < count; i++) {
      createHandler((CNode) handlers.get(i));
    }
    // Counts root handlers only; handlers with associated loggers are not included.
    if (s_RootHandlers.size() <= 0) {
      System.out
        .print("!!!There is no handler installed for logging...");
    }
  } // end createHandlers


  private static void createHandler(CNode node) throws Exception {
    // A handler node without an Enabled value is treated as enabled.
    boolean isEnabled = node.getBoolean("Enabled", true);
    if (!isEnabled) {
      return;
    }
    String handlerClsName = node.getString("ClassName", "").trim();
    createHandler(handlerClsName, getHandlerProp(node));
  } // end createHandler


  private static Handler createHandler(String handlerClsName, Properties prop)
    throws Exception {
    // An empty class name creates and registers nothing.
    if (handlerClsName.length() <= 0) {
      return null;
    }

    Handler handler = null;

    Class cls = null;
    cls = Class.forName(handlerClsName);
    Method method = null;
    Object h = null;

    try {
      // getDeclaredMethod finds only a method declared in this class itself; invoke with a null
      // target requires it to be static.
      method = cls.getDeclaredMethod("getInstance", Properties.class);

      h = method.invoke(null, prop);

    }
    catch (NoSuchMethodException nsme) {
      // Fallback when no such factory exists; the class then needs a no-argument constructor.
      h = cls.newInstance();
    }

    if (h != null) {
      if (!Handler.class.isAssignableFrom(h.getClass())) {
        throw new ConfigurationException(handlerClsName
          + " is not a valid Handler.");
      } // end if
      handler = (Handler) h;
    } // end if

    String formatterClsName = prop.getProperty("formatter", "").trim();
    java.util.logging.Formatter formatter =
      createFormatter(formatterClsName);
    if (formatter != null) {
      handler.setFormatter(formatter);
    } // end if

    // A null fallback means a blank or unparsed level leaves the handler's own level untouched.
    LogLevel lvl =
      LogLevel.parse(prop.getProperty("level", "").trim(), null);
    if (lvl != null) {
      handler.setLevel(lvl.getLevel());
    } // end if

    String assocLoggers = prop.getProperty("assocLoggers", "").trim();
    if (assocLoggers.length() > 0) {
      // "a, ,b" becomes ["a","b"]; blank names are dropped after trimming.
      String[] assocLoggersArr = assocLoggers.split(",");
      List<String> list = new ArrayList<String>(assocLoggersArr.length);
      String name = "";
      for (int i = 0; i < assocLoggersArr.length; i++) {
        name = assocLoggersArr[i].trim();
        if (name.length() > 0) {
          list.add(name);
        } // end if
      }
      s_HandlerToLoggerMap.put(handler,list);
    }
    else
      s_RootHandlers.add(handler);

    return handler;
  } // end createHandler


  /**
   * The class must extend java.util.logging.Formatter and have a no-argument constructor.
   */
  private static java.util.logging.Formatter createFormatter(
    String formatterClsName) throws Exception {
    if (formatterClsName.length() <= 0) {
      return null;
    } // end if

    java.util.logging.Formatter formatter = null;

    Class cls = Class.forName(formatterClsName);
    Object obj = cls.newInstance();
    if (java.util.logging.Formatter.class
      .isAssignableFrom(obj.getClass())) {
      formatter = (java.util.logging.Formatter) obj;
    } // end if
    else {
      throw new ConfigurationException(formatterClsName
        + "is not a valid formatter");
    }

    return formatter;
  } // end createFormatter


  private static Properties getHandlerProp(CNode node) throws Exception {
    List params = node.getNodes("Params");
    Properties prop = new Properties();
    int count = params.size();
    String val = null;
    for (int i = 0; i < count; i++) {
      String name = ((CNode) params.get(i)).getString("Name", "").trim();
      val = ((CNode) params.get(i)).getString("Value", "").trim();
      if (name.length() > 0) {
        prop.put(name, val);
      } // end if
    } // end for
    // Written after the Params, so a Param named formatter, level or assocLoggers is overwritten
    // by these element values.
    prop.put("formatter", node.getString("Formatter", "").trim());

    prop.put("level", node.getString("Level", "").trim());

    prop.put("assocLoggers", node.getString("AssocLogKeys", "").trim());
    return prop;
  } // end getHandlerProp


  /**
   * A null fallback passed to setLevel clears the logger's level, making it inherit from its
   * parent.
   */
  private static void setLoggerLevel(String name, String lvl) {
    Logger.getLogger(name).setLevel(LogLevel.parse(lvl, null));
  } // end setLoggerLevel


  /**
   * The plain name, without the classloader prefix.
   */
  public String getName() {
    return m_Logger.getName();
  }
  
  /**
   * Prefix of the m_uniqLogger names, or empty when unique loggers are off; e.g. "12345." +
   * "mellano" is the JUL name that actually publishes.
   */
  public static String getLoggerNameRootText() {
    if (m_bPrependUniqueID) {
      return s_uniqueID;
    }
    else {
      return "";
    }
  }
} // end class Logger
