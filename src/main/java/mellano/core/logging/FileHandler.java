package mellano.core.logging;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes to a file pattern built from a configured path, the locale and the creation date,
 * rotating over up to 1000 generations.
 */
public final class FileHandler extends java.util.logging.FileHandler
{
	
    /**Locale instance to hold custom or default locale
     * for this instance.
     */
    private Locale m_Locale = Locale.getDefault();
	
    /**
     * Default constructor.
     */
    public FileHandler() throws IOException, SecurityException {
	// The locale is read twice: once to build the file name and once for formatting. The default
	// limit of 0 means no size limit, whereas getInstance defaults to 10 MB.
	this(getFileName(LoggerUtils.getStringProp(NAME + ".filename", ""),
			 LoggerUtils.getLocaleProp(NAME + ".locale", Locale.getDefault())),
	     LoggerUtils.getLocaleProp(NAME + ".locale", Locale.getDefault()),
	     LoggerUtils.getIntProp(NAME + ".limit", 0),
	     LoggerUtils.getBooleanProp(NAME + ".append", false));
	
	// Runs after the private constructor, overriding the SEVERE level and UTF-8 encoding it sets.
	// A null encoding keeps UTF-8.
	setLevel(LoggerUtils.getLevelProp(NAME + ".level", LogLevel.SEVERE).getLevel());
	setEncoding_(LoggerUtils.getStringProp(NAME + ".encoding", null));		
    }
	
    /** 
     * Constructs a FileHandler that writes to
     * a set of files associated with the specified filename
     * pattern.
     *
     * @see java.util.logging.FileHandler#FileHandler(String,int,int,boolean)
     */
    private FileHandler(String pattern, Locale locale, int bytes, boolean append)
	throws IOException, SecurityException {
	
	// The limit is given in megabytes: 10 becomes 10*1024*1024 = 10485760 bytes. Values must stay
	// below 2048 for the product to fit in an int.
	super(pattern, bytes*1024*1024, 1000, append);
	setLocale(locale);
	setFormatter(new Formatter(locale));
	setEncoding_(DEF_ENCODING);
	setLevel(LogLevel.SEVERE.getLevel());
    }
	
    /** Sets the given Locale as this class's Locale and updates the 
     * Locale for formatters, if the formatter instance is of type 
     * BaseFormatter.
     *     
     * @param locale
     *     forceful locale to be set
     */
    private void setLocale(Locale locale) {
	if (locale != null) {
	    m_Locale = locale;
	    setFormatter(getFormatter());
	}
    }

    public void setFormatter(java.util.logging.Formatter formatter){
	super.setFormatter(formatter);
	if (formatter instanceof BaseFormatter) {
	    ((BaseFormatter) formatter).setLocale(m_Locale);
	}
    }

	
	
    private final static String DEF_LOG_FILE="Mellano";
    private final static String DEF_LOG_EXT="log";
    private final static String DEF_ENCODING="UTF-8";
    private final static int DEF_MAX_FILE_SIZE=10;
	
    /**
     * Creates pattern for file based on path, name, locale, date and file extension
     */
    private static String getFileName(String path, String name, String ext,
				      Locale loc) {
	// An empty name or extension falls back to "Mellano" and "log".
	if (name.length() == 0) {
	    name = DEF_LOG_FILE;
	}
	if (ext.length() == 0) {
	    ext = DEF_LOG_EXT;
	}
	// The date is taken once, when the handler is built, so the file name does not change while it
	// runs.
	Object[] args = {path, name, loc.toString(), Calendar.getInstance().getTime(), ext}; 
	// Example: path "logs/", name "app", locale en_US, ext "log" gives
	// "logs/app_en_US_Mar05_%g.log". java.util.logging.FileHandler replaces %g with the generation
	// number.
	MessageFormat mf = new MessageFormat("{0}{1}_{2}_{3,date,MMMdd}_%g.{4}", loc);
	StringBuffer strBuffer = new StringBuffer();
	mf.format(args, strBuffer, null);
	File file = new File(strBuffer.toString());			
	// A relative pattern is resolved against the current working directory.
	return file.getAbsolutePath();
    }
	
    /**
     * Returns the log file pattern built from the configured file name.
     */
    private static String getFileName(String fileName, Locale locale) {
	if (fileName == null || fileName.length() == 0) {
	    return getFileName("", DEF_LOG_FILE, DEF_LOG_EXT, locale);
	}
	// split the filename into name, path and extension for easy manipulation
	String name = fileName.replace('\\', '/');
	// The greedy first group splits at the last slash: "logs/a.b.log" gives "logs/", "a.b" and
	// "log".
	Pattern p = Pattern.compile("(.*)/(.+)\\.(.+)");
	Matcher m = p.matcher(name);
	if (m.matches()) {
	    return getFileName(m.group(1)+"/", m.group(2), m.group(3), locale);
	}
		
	// A name with no directory, such as "app.log", gives name "app" and ext "log" in the working
	// directory.
	p = Pattern.compile("(.+)\\.(.+)");
	m = p.matcher(name);
	if (m.matches()) {
	    return getFileName("", m.group(1), m.group(2), locale);
	}
		
	// This matches any string, with group 1 taking all of it. A name without an extension is
	// therefore treated as a directory for the default file: "logs" gives "logs/Mellano_...".
	p = Pattern.compile("(.*)(/|.*)");
	m = p.matcher(name);
	if (m.matches()) {
	    return getFileName(m.group(1)+"/", DEF_LOG_FILE, DEF_LOG_EXT, locale);
	}
	return getFileName("", DEF_LOG_FILE, DEF_LOG_EXT, locale);
    }
	
    /**
     * @return
     *     file handler for this logger instance
     */		
    public static FileHandler getInstance(Properties prop) {
	// Declared outside the try so the error message can name the file. It stays empty if the
	// failure happens before the name is built.
	String fname = "";
	try {
	    String name = LoggerUtils.getString(prop, "filename", "Mellano.log");
	    Locale locale = LoggerUtils.getLocale(prop, "locale", Locale.getDefault());
	    fname = getFileName(name, locale);
	    boolean append = LoggerUtils.getBoolean(prop, "append", false);
	    // Here the limit defaults to 10 MB, unlike the 0 used by the no-arg constructor.
	    int size = LoggerUtils.getInt(prop, "limit", DEF_MAX_FILE_SIZE);
	    FileHandler fh = new FileHandler(fname, locale, size, append);
	    fh.setEncoding_(LoggerUtils.getString(prop, "encoding", DEF_ENCODING));
	    fh.setLevel(LoggerUtils.getLevel(prop, "level", LogLevel.SEVERE).getLevel());
	    return fh;
	}
	catch (Exception e) {
	    e.printStackTrace();
	    String msg = MessageFormat.format("The log file {0} is not valid.", fname);
	    throw new RuntimeException(msg, e);
	}
    }

    // Sets the ecoding for this handler
    private void setEncoding_(String enc) {
	// Null or empty keeps the current encoding. An unsupported name is reported and the previous
	// encoding kept.
	try { 
	    if(enc != null && enc.length() > 0) {
		setEncoding(enc);
	    }
	}
	catch (UnsupportedEncodingException usee) {
	    System.err.println(usee.getMessage());
	    System.out.println("Using encoding : "+getEncoding());
	}
    }

    private static final String NAME = FileHandler.class.getName();
}
