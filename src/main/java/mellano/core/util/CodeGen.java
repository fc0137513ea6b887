package mellano.core.util;

import mellano.core.CoreRuntimeException;
import mellano.core.strings.CoreLocalizableString;

import com.sun.tools.javac.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * The Base Class for code generators. It handles the common
 * and tedious stuff like building the Velocity context, writing the
 * source code file, running the compiler, creating Jar files, etc.
 * <p>
 * The code generator should extend this class and implement / call
 * the protected methods in this class as needed by the type of source
 * code that it is trying to generate. For example, setting the timestamp
 * for e.g. DateTime properties, the "packageName" property, etc.
 * Further documentation on the available methods with examples
 * of how to use are in the respective method documentation.
 */

public class CodeGen {

  /** Hashtable of the templates; the key to the hashtable is the
   * name of the template, the value the object representing the
   * Velocity template.
   */
  private Hashtable m_Templates;

  /** List of files generated; the elements will
   * be the absolute paths to the generated files. It is use to
   * track all files generated so far, so that a subsequent compile
   * can be done easily. For the same reason exactly, the original
   * file extension is retained as can be seen in
   * <code>createTextFile
   * </code>
   */
  private ArrayList m_arrSrcFiles;

  /** The application name; This should contain the name of the
   * concrete implementation of the code generator class; that is
   * the extending class.
   */
  private String m_strAppName;

  /** The current directory at which the application was run. This is
   * usually the present working directory. The directory at which
   * output files will be created, if not specified otherwise.
  */
  private String m_strCurDir;

  /** The date time format that will be used in the generated code.
   * Verbose.
   */
  private final String m_strDTVerboseFormat = "EEE, dd MMM yyyy HH:mm:ss z";

  /** The date time format that will be used in naming of files.
   * Terse.
   */
  private final String m_strDTTerseFormat = "MMdd_HHmmss";

  /** The velocity context to be used in the code generation.
   * All the substitution that needs to done in the Velocity
   * templates via the $">variable name>" tags form part of this
   * context.
   */
  private VelocityContext m_vContext;

  /** The start time, specified as a long, as returned by
   * <code>System.currentTimeMillis()</code>.
   */
  protected long m_nStartTimeMSec = 0;

  /** The start time, specified in a human-friendly format. Verbose.
   * Formatted in the format specified as <code>m_strDTVerboseFormat
   * </code>.
   */
  protected String m_strStartTimeVerbose;

  /** The start time, specified in a human-friendly format. Terse.
   * Formatted in the format specified as <code>m_strDTTerseFormat
   * </code>.
   */
  protected String m_strStartTimeTerse;

  /** The boolean status flag that is <code>true</code> if the Velocity
   * engine has been initialized successfully. The initialization/startup
   * is done by calling <code>init</code>.
   *
   * @see #init
   */
  protected static boolean m_bVelInitDone = false;

  //====================================================================
  //                      Static Constants
  //====================================================================

  /**
   * Constant. Resource bundle containing i18n labels.
   */
  private static final String CGRES_BNDL = "mellano.core.util.Strings";


  /**
   * Constructor for the class; sets up the internal variables as needed.
   *
   * @param strAppName               The application name
   * @param nStartTimeMSec           The start time in millsecond
   *
   */

  protected CodeGen(String strAppName, long nStartTimeMSec) {
    // Set up the application name and date fields

    if (strAppName != null && strAppName.length() >= 1) {
      // Becomes part of the compiler log file name.
      m_strAppName = strAppName;
    } else {
      // A null or empty name falls back to this value.
      m_strAppName = "CodeGen";
    }

    // Zero or a negative value means "now". The value is fixed once, so every file generated and
    // every log written by this instance shares one timestamp.
    if (nStartTimeMSec < 1L) {
      m_nStartTimeMSec = System.currentTimeMillis();
    } else {
      m_nStartTimeMSec = nStartTimeMSec;
    }

    // Initialization date/time

    Date startDate = new Date(m_nStartTimeMSec);

    // SimpleDateFormat uses the JVM default locale and time zone here.
    SimpleDateFormat sdf1 = new SimpleDateFormat(m_strDTVerboseFormat);
    m_strStartTimeVerbose = sdf1.format(startDate);

    // A start of 7 March 14:05:09 gives "0307_140509". The year is absent, so log names can repeat
    // across years.
    SimpleDateFormat sdf2 = new SimpleDateFormat(m_strDTTerseFormat);
    m_strStartTimeTerse = sdf2.format(startDate);

    // Init internal collections

    m_arrSrcFiles = new ArrayList(100);
    // Templates are cached by name for the life of this instance. A template edited after its
    // first use is not re-read through this cache.
    m_Templates   = new Hashtable();

    // Initialize the Velocity context

    m_vContext = new VelocityContext();

    // Get the present working directory

    m_strCurDir = System.getProperty("user.dir");
  } // CodeGen ctor



  /**
   * Load properties for use by this code generator.
   *
   * @param propFileName The name of the properties file
   *
   * @return the loaded properties, or null if the resource was not found
   *
   * @exception IOException If the properties couln't be loaded
   */

  protected Properties loadProperties(String propFileName)
  throws IOException {
    // Resolved through the loader of the concrete subclass, so the name is a classpath resource
    // name, not a file path.
    InputStream propFile =
      getClass().getClassLoader().getResourceAsStream(propFileName);

    Properties props = null;

    if (propFile != null) {
      props = new Properties();
      try {
        props.load(propFile);
      } finally {
        propFile.close();
      }
    }
    // Returns null rather than throwing when the resource is absent.
    return props;
  } // loadProperties



  /**
   * Initialize the internals of the Velocity engine.
   * <b> THIS MUST BE THE FIRST CALL THAT IS MADE TO THIS CG LIBRARY </b>
   * Failing which all subsequent calls to the library will fail.
   *
   * @param velocityProps The properties that are to be passed to the
   *          Velocity engine.
   *
   * @return <code>boolean</code> The boolean status of
   *         whether the initialization was successful or not
   *
   * @exception Exception If the Velocity engine could not be initialized
   *                      successfully.
   */

  protected boolean init(Properties velocityProps)
  throws Exception {
    // Velocity is initialised with its own loader as the thread's context loader, so classes it
    // looks up through the context loader are found. The caller's loader is restored in finally
    // even if init throws.
    ClassLoader vLoader = org.apache.velocity.app.Velocity.class.getClassLoader();
    Thread      thread = Thread.currentThread();
    ClassLoader threadLoader = thread.getContextClassLoader();
    thread.setContextClassLoader(vLoader);
    try {
      org.apache.velocity.app.Velocity.init(velocityProps);
    } finally {
       thread.setContextClassLoader(threadLoader);
    }

    // Static because the Velocity singleton is process-wide. It is only reached when init did not
    // throw.
    m_bVelInitDone = true;

    return m_bVelInitDone;
  } // init


  /**
   * Get the keys of all the context variables in the VelocityContext,
   * then loop through and remove them from the context.
   */
  protected void cleanupContext() {
    // Also removes "DateTime", so the next createTextFile puts the start time back as the default.
    Object [] keys = m_vContext.internalGetKeys();
    for (int i = 0; i < keys.length; i++) {
      m_vContext.internalRemove(keys[i]);
    }
  } // cleanupContext


  /**
   * Add the key-value contextual information to the Velocity context.
   * This key can then be used in the template file where it is needed.
   * The key : "DateTime" is reserved, and used as the value for the
   * key with the value <code>m_strStartTimeVerbose</code> if not
   * explicitly set to a value by using this method.
   *
   * @param key The key to be added to the context
   * @param value The value to be associated with the key
   */

  protected void addToContext(String key, Object value) {
    // Setting "DateTime" here overrides the start-time default used by createTextFile.
    m_vContext.internalPut(key, value);
  } // addToContext

  /** Return the Velocity context
   *
   * @return VelocityContext
   *
   */

  protected VelocityContext getContext() {
    return m_vContext;
  } // getContext



  /**
   * Create the Java source code file, using the template asked for.
   *
   * @param strClassName The class name for which the source file needs to
   *        be generated. If the class name is specified as a fully qualified
   *        class name, then the package name specified is used to extend
   *        the destination directory. The class name will be the name of
   *        the file to be generated, with the extension ".java"
   *
   * @param strDestDir The destination directory where to save the generated
   *        file. If a non-relative path is specified, this is taken as is.
   *        If a relative path is specified, then it is taken relative to the
   *        present working directory. If the method is able to create
   *        the specified directory, if it does not exist.
   *
   * @param strTemplate The template to be used in the generation of java source.
   *
   * @return the fully qualified path to the generated file.
   *
   * @see #createTextFile
   */

  protected String createJavaFile(String strClassName,
                                  String strDestDir,
                                  String strTemplate) {
    if (!CodeGenUtil.isLegalJavaClassName(strClassName)) {
      throw new CodeGenException(
        new CoreLocalizableString(CGRES_BNDL, "expInvalidJavaClassName", strClassName));
    }

    String strPkg = CodeGenUtil.getPackageName(strClassName);
    if (strPkg != null && strPkg.length() > 0) {
      // For "a.b.Foo" and "out", the file becomes out/a/b/Foo.java.
      strDestDir += (File.separator + strPkg.replace('.', File.separatorChar));
    }

    return createTextFile(CodeGenUtil.getClassName(strClassName) + ".java", strDestDir,
                          strTemplate);
  } // createJavaFile

  /**
   * Generate a file using the template that was passed in.
   *
   * @param strFileName The name of the file to be generated;
   * @param strDestDir The destination directory where to save the generated
   *        file. If a non-relative path is specified, this is taken as is.
   *        If a relative path is specified, then it is taken relative to the
   *        present working directory. If the method is able to create
   *        the specified directory, if it does not exist.
   * @param strTemplate The template to be used in the generation of java source.
   *
   * @throws CodeGenException An exception of this class is thrown by the methods
   *         of this class on encountering error conditions, usually I/O, absense
   *         of resource, etc.
   *
   * @return String The fully qualified path to the generated file.
   *
   * @see #createJavaFile
   */

  protected String createTextFile(String strFileName,
                                  String strDestDir,
                                  String strTemplate)  {
    // Generate the Java source

    Template template = getTemplate(strTemplate);

    // Set the "DateTime" key only if it has not already been
    // explictly set in the velocity context

    if (!m_vContext.containsKey("DateTime")) {
      // The value stays in the context afterwards, so later files reuse it until cleanupContext
      // runs.
      m_vContext.internalPut("DateTime", m_strStartTimeVerbose);
    }


    // Merge the context into an in-memory writer

    StringWriter wOut = new StringWriter();

    try {
      // The template is merged into memory first, so a merge error throws before any directory or
      // file is touched. An existing output file is then left unchanged.
      template.merge(m_vContext, wOut);
    }
    catch (Exception e) {
      CoreLocalizableString msg;
      if (e instanceof ResourceNotFoundException) {
        msg = new CoreLocalizableString(CGRES_BNDL,
            "expVTemplNotFound", strTemplate);
      } else if (e instanceof ParseErrorException) {
        msg = new CoreLocalizableString(CGRES_BNDL,
            "expVTemplParseError", strTemplate, e.getMessage());
      } else if (e instanceof MethodInvocationException) {
        MethodInvocationException mie = (MethodInvocationException) e;
        msg = new CoreLocalizableString(CGRES_BNDL,
            "expVMethInvokeError", mie.getMessage(), mie.getReferenceName(),
             mie.getWrappedThrowable().getMessage());
      } else {
        msg = new CoreLocalizableString(CGRES_BNDL,
            "expVMergeError", e.getMessage());
      }
      throw new CodeGenException(msg, e);
    }


    // Create the destination directory; a plain file of the same
    // name is deleted first

    try {
      File fOutDir = new File(strDestDir);
      if (fOutDir.exists() && !fOutDir.isDirectory()) {
        if (!fOutDir.delete()) {
          throw new CoreRuntimeException(
            new CoreLocalizableString(CGRES_BNDL,
              "expFileDelErr", strDestDir));
        }
      }
    fOutDir.mkdirs();
    }
    catch (Exception e) {
      // An expFileDelErr thrown above is also caught here and becomes the cause of this
      // expDirCreateErr.
      CoreLocalizableString msg =
        new CoreLocalizableString(CGRES_BNDL,
          "expDirCreateErr", strDestDir);
      throw new CodeGenException(msg, e);
    }


    // Dump source to file

    String strFileAbsPath = strDestDir + File.separator + strFileName;

    try {
      File fSrcFile = new File(strFileAbsPath);
      // Made absolute so the returned path and the compile list don't depend on the working
      // directory.
      strFileAbsPath = fSrcFile.getAbsolutePath();

      // An existing file is replaced, not appended to.
      if (fSrcFile.exists() && !fSrcFile.delete()) {
        throw new CoreRuntimeException(
          new CoreLocalizableString(CGRES_BNDL,
            "expOldFileDelErr", strFileAbsPath)
        );
      }
      // If createNewFile returns false, nothing is written and the path is not queued for
      // compilation, but it is still returned.
      boolean bCreated = fSrcFile.createNewFile();
      if (bCreated) {
        // FileWriter writes with the platform default encoding.
        FileWriter fOutFile = new FileWriter(fSrcFile);
        try {
          fOutFile.write(wOut.toString());
          fOutFile.flush();
        } finally {
          fOutFile.close();
        }

        // Only files actually written are queued. The extension is kept so compileJavaSource can
        // select ".java" files.
        m_arrSrcFiles.add(strFileAbsPath);
        org.apache.velocity.app.Velocity.info(strFileAbsPath + " created");
      } else {
        org.apache.velocity.app.Velocity.error("Creation of file " + strFileAbsPath + " failed");
      }
    }
    catch (Exception e) {
      CoreLocalizableString msg =
        new CoreLocalizableString(CGRES_BNDL,
          "expFileCreateErr", strFileAbsPath);
      throw new CodeGenException(msg, e);
    }

    // The fully qualified path to the generated file.

    return strFileAbsPath;
  } // createTextFile


  /**
   * Fetch a template from the template cache, or from velocity.
   */
  private Template getTemplate(String strTemplate) {
    Template retTemplate = (Template) m_Templates.get(strTemplate);

    if (retTemplate == null) {
      try {
        retTemplate = org.apache.velocity.app.Velocity.getTemplate(strTemplate);
        // Only successful loads are cached, so a failed template is tried again on the next call.
        m_Templates.put(strTemplate, retTemplate);
      }
      catch (Exception e) {
        CoreLocalizableString msg;
        if (e instanceof ResourceNotFoundException) {
          msg = new CoreLocalizableString(CGRES_BNDL,
              "expVTemplNotFound", strTemplate);
        } else if (e instanceof ParseErrorException) {
          msg = new CoreLocalizableString(CGRES_BNDL,
              "expVTemplParseError", strTemplate, e.getMessage());
        } else {
          msg = new CoreLocalizableString(CGRES_BNDL,
              "expVTemplInitError", strTemplate);
        }
        throw new CodeGenException(msg, e);
      }
    }

    return retTemplate;
  } // getTemplate


  /**
   * Compile all the source code files.
   *
   * The batch size is limited to at most 200 files at a time.
   *
   * @param strOutputDir The output directory, which will be used
   *        by the compiler as the target location of the class files.
   *        If not specified 'null', then the current directory is
   *        used as the default target directory.
   *
   * @param strClassPath The classpath to be used for compilation.
   *        To use multiple classpath oats, use the system dependent
   *        path separator, or use multiple paths.
   *
   * @param strSrcPath The source path to be used for compilation.
   *        To use multiple source oats, use the system dependent
   *        path separator, or use multiple paths.
   *
   * @param nBatchSize The batch size that needs to be passed to the Java
   *        compiler. The number of files to be passed would depend on the
   *        system resources. On some systems, specifying a batch size
   *        greater than 1(one) might very well cause the JVM to run
   *        out of memory. As a rule of thumb, initially try with 1(one).
   *
   * @return boolean
   *         If compilations succeeds, boolean 'true' is returned.
   *         Any error conditions if the compilation fails, then boolean
   *         'false' is returned. Any error messages that where reported
   *         will be saved in a file, whose name will be logged.
   */

  protected boolean compileJavaSource(String strOutputDir,
                                      String strClassPath,
                                      String strSrcPath,
                                      int    nBatchSize) {
    // Construct a list of *.java file names

    ArrayList arrJavaFiles = new ArrayList();

    // The list is never cleared, so each call recompiles every .java file generated so far. Other
    // generated files are skipped.
    for (int i = 0; i < m_arrSrcFiles.size(); i++) {
      String strFileName = (String)m_arrSrcFiles.get(i);
      if (strFileName.endsWith(".java")) {
        arrJavaFiles.add(strFileName);
      }
    }

    // If there are no files to compile, then return doing nothing.

    if (arrJavaFiles.isEmpty()) {
      // With nothing to compile, no log file is created and the result is success.
      return true;
    }


    // Specify a batch size between 1-200

    if (nBatchSize < 1) { nBatchSize = 1; }
    else if (nBatchSize > 200) { nBatchSize = 200; }

    // For app "Gen" started 0307_140509, this gives <cwd>/CompilerMsg_Gen_0307_140509.log. A
    // second compile in the same run overwrites it.
    String strLogFileName = m_strCurDir + File.separator +
                            "CompilerMsg_" + m_strAppName +
                            "_" + m_strStartTimeTerse + ".log";

    org.apache.velocity.app.Velocity.info("Starting compilation...");

    boolean bRet = true;

    PrintStream curStdErr = null;
    PrintStream printErr = null;

    try {
      // Redirect output to a new file

      File fStdErr = new File(strLogFileName);
      FileOutputStream fStrErr = new FileOutputStream(fStdErr);
      printErr = new PrintStream(fStrErr);

      // Save orig stderr, and replace with new strLogFileName

      curStdErr = System.err;
      // javac reports through System.err, so the process-wide stream is swapped to capture its
      // messages. Output from every thread goes to the log until the finally block restores it.
      System.setErr(printErr);

      // Construct the basic javac args

      org.apache.velocity.app.Velocity.info("Compiler messages will be saved to file " + strLogFileName);

      // Six slots: at most three option/value pairs.
      String[] varArgs = new String[6];
      int      nVarArgCount = 0;

      if (strSrcPath != null && strSrcPath.trim().length() > 0) {
        varArgs[nVarArgCount++] = "-sourcepath";
        varArgs[nVarArgCount++] = strSrcPath.trim();
      }

      if (strClassPath != null && strClassPath.trim().length() > 0) {
        varArgs[nVarArgCount++] = "-classpath";
        varArgs[nVarArgCount++] = strClassPath.trim();
      }

      varArgs[nVarArgCount++] = "-d";
      if (strOutputDir != null && strOutputDir.trim().length() > 0) {
        varArgs[nVarArgCount++] = strOutputDir.trim().replace('\\', '/');
      } else {
        varArgs[nVarArgCount++] = m_strCurDir.replace('\\', '/');
      }

      // com.sun.tools.javac.Main is available only when running on a JDK with the compiler classes
      // on the classpath. Its compile() returns 0 on success.
      Main javaCompiler = new Main();
      String[] jcArgs = null;
      int nStatus  = 0;
      int nErrStat = 0;

      // Compile until all files have been done in batches

      int nFilesPerIter = 0;
      // The batch size was clamped above to 1..200.
      for (int i = 0; i < arrJavaFiles.size(); i += nBatchSize) {
        // With 450 files and a batch of 200, the batches are 200, 200 and 50.
        nFilesPerIter = (arrJavaFiles.size() - i > nBatchSize) ? nBatchSize : (arrJavaFiles.size() - i);
        jcArgs = new String[nVarArgCount + nFilesPerIter];

        // Copy the basic args

        for (int j = 0; j < nVarArgCount; j++) {
          jcArgs[j] = varArgs[j];
        }

        // Copy the java source file list

        for (int k = 0; k < nFilesPerIter; k++) {
          jcArgs[nVarArgCount + k] = (String)arrJavaFiles.get(i + k);
        }

        try {
          // A Throwable such as OutOfMemoryError counts as status 1. Remaining batches are still
          // compiled after a failed one.
          nStatus = javaCompiler.compile(jcArgs);
        } catch (Throwable t) {
          nStatus = 1;
          bRet = false;
        } finally {
          // Non-zero if any batch failed.
          nErrStat += nStatus;
          if (nStatus != 0) { bRet = false; }
        }
      } //for

      if (nErrStat == 0) {
        org.apache.velocity.app.Velocity.info(
          "Compilation succeeded for generator class " + m_strAppName);
      } else {
        org.apache.velocity.app.Velocity.error(
          "Compilation failed for generator class " + m_strAppName +
          ". Check compilation output in file " + strLogFileName);
        // Appended to the log after the compiler's own output.
        printErr.println("If the messages above are java.lang.OutOfMemoryError messages, run the tool with the -Xmx option. For eg, -Xmx256M.");
      }
    }
    catch (IOException ioe) {
      // Only opening the log file throws IOException. In that case nothing is compiled and stderr
      // was never swapped.
      bRet = false;
    } finally {
      if (curStdErr != null) {
        System.setErr(curStdErr);
      }
      if (printErr != null) {
        printErr.close();
      }
    }
    return (bRet);
  } // compileJavaSource

  /**
   * Create a Jar file containing all the files in the list of
   * package directories (<code>arrDirsList</code>), optionally
   * naming a Main class in the manifest.
   *
   * @param strJarDir The directory in which the Jar file needs to be created.
   * @param strJarName The name of the Jar file that is to be generated.
   * @param arrDirsList Entries of the form base directory, path separator,
   *        package name. The base directory needs to be the one just above
   *        the root of the package directory structure.
   * @param strMFMainClass The java Main class, if any.
   *
   * @return <code>boolean</code> if the Jar file creation was successful
   *         returns <code>true</code>. Else, returns <code>false</code>.
   */

  protected boolean createJarFile(String strJarDir,
                                  String strJarName,
                                  Set    arrDirsList,
                                  String strMFMainClass) {

    JarOutputStream jarStream = null;
    boolean         bRet = true;

    try {
      // The manifest is written only when a main class is given.
      if (strMFMainClass != null && strMFMainClass.trim().length() > 0) {
        // Create a new Jar specifying a main class in the manifest file

        Manifest manifest = new Manifest();
        Attributes attr = manifest.getMainAttributes();
        // Manifest writes no main attributes unless Manifest-Version is set.
        attr.putValue("Manifest-Version", "1.0");
        attr.putValue("Main-Class", strMFMainClass.trim());
        attr.putValue("Created-By", "Example Vendor");
        jarStream = new JarOutputStream(new FileOutputStream(
                          strJarDir + File.separator + strJarName), manifest);
      } else { // No Main class File
        jarStream = new JarOutputStream(new FileOutputStream(
                                           strJarDir + File.separator + strJarName));
      }

      // Process every destination directory in the arrDirsList

      Object obj;
      String strBaseDir, strPkgDir;
      File   fBaseDir, fPkgDir;

      Iterator iter = arrDirsList.iterator();
      while (iter.hasNext()) {
        obj = iter.next();
        // Non-String entries are ignored.
        if (!(obj instanceof java.lang.String)) {
          continue;
        }

        // Get the Base directory and the package directory from the entry

        strBaseDir = (String)obj;
	// Each entry is base dir, File.pathSeparator, then package. With ':' as separator, "build:a.b"
	// gives base "build" and package dir "a/b". An entry without the separator makes substring(0,
	// -1) throw StringIndexOutOfBoundsException out of this method.
	strPkgDir = strBaseDir.substring(strBaseDir.indexOf(java.io.File.pathSeparator)+1);
	strPkgDir = strPkgDir.replace('.',File.separatorChar);
	strBaseDir = strBaseDir.substring(0,strBaseDir.indexOf(java.io.File.pathSeparator));

        if (strBaseDir != null && strBaseDir.length() > 0 &&
            strPkgDir  != null && strPkgDir.length()  > 0) {
          fBaseDir = new File(strBaseDir);
          fPkgDir  = new File(strBaseDir + File.separator + strPkgDir);

          // Missing directories are skipped without marking the result as failed.
          if (fBaseDir.exists() && fBaseDir.isDirectory() &&
              fPkgDir.exists()  && fPkgDir.isDirectory()) {
            // its ok, we can add relative package name

            bRet = bRet & addFileToJar(jarStream, fBaseDir, fPkgDir);
          } // if (exists)
        } // if (> 0 length)
      } // while

      jarStream.close();
    } catch (IOException ioe) {
      // Any I/O failure while writing, including a duplicate entry name, makes the result false.
      bRet = false;
    } finally {
      if (jarStream != null) {
        try {
          jarStream.close();
        } catch (IOException ioe) {
          bRet = false;
        }
      }
    }

    if (bRet) {
      org.apache.velocity.app.Velocity.info("Jar file " +
        strJarName + " was created successfully.");
    } else {
      org.apache.velocity.app.Velocity.error("There was an error in creating the " +
        strJarName + " file.");
    }
    return (bRet);
  } // createJarFile

  /**
   * Add the files directly inside the specified directory to the Jar
   * stream, with paths relative to the base directory. Sub directories
   * are not traversed.
   */

  private boolean addFileToJar(JarOutputStream jStream,
                               File fBaseDir, File thisDir)
  throws IOException {
    // Only files directly inside the directory are added. Subpackages need their own entries in
    // the directory list.
    File arrFiles[] = thisDir.listFiles();
    FileInputStream fis;
    JarEntry jEntry;
    int nBytesRead = -1;
    byte byteBuffer[] = new byte[1024];

    String strRelPath = "";

    for (int i = 0; i < arrFiles.length; i++) {
      // With base "build", the file build/a/b/X.class gets the entry name "a/b/X.class". This
      // relies on thisDir being built from fBaseDir's path.
      if (arrFiles[i].isFile()) {
        // Get the relative path of the file that we want in the Jar

        strRelPath = arrFiles[i].getPath().substring(
                       fBaseDir.getPath().length() + 1);

        // JarEntry takes only the file in the form that uses '/'
        // as the directory separator character.

        if (File.separatorChar != '/') {
          strRelPath = strRelPath.replace(File.separatorChar, '/');
        }

        jEntry = new JarEntry(strRelPath);
        // JarOutputStream rejects a name already added, so listing the same package twice ends in
        // an IOException.
        jStream.putNextEntry(jEntry);
        fis = new FileInputStream(arrFiles[i]);
        try {
          while ((nBytesRead = fis.read(byteBuffer)) != -1) {
            jStream.write(byteBuffer, 0, nBytesRead);
          }
          jStream.closeEntry();
        } finally {
          fis.close();
        }
      } // if a file
    } // for

    return true;
  } // addFileToJar
} // class CodeGen
