/*
 * Collects trace lines for expression evaluation in a per-instance buffer and writes trace text,
 * throwables and context maps to the expression logger at INFO level. Tracing stays inactive until
 * readConfig has been given a non-null session; until then saveTrace and log do nothing and
 * isTraceOptionEnabled returns false. The first readConfig call with a session reads the static
 * option bits and timer flags from the external configuration handler. Once those bits are set,
 * later calls from any instance skip the read. saveTrace formats ENTRY, EXIT, INPUT, OUTPUT, ERROR
 * and RESULT lines indented by the current nesting depth, and log() later emits the whole buffer
 * as one message.
 */
package mellano.core.expr;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import org.jdom.Element;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Each instance holds its own buffer, depth and session, while the option bits and timer flags are
 * static and so shared by every instance.
 */
public class ExprTrace {
    private static final String CLASS_NAME = "ExprTrace";
    static final String LOGGER_NAME = "mellano.core.expr";
    private static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);
    public static final int EXPR_TRACE_NONE = 0;
    /**
     * Flag values are 2, 4, 8 and 16, so EXPR_TRACE_ALL combines them to 30.
     */
    public static final int EXPR_TRACE_ERROR = (1 << 0x01);
    public static final int EXPR_TRACE_ENTRY = (1 << 0x02);
    public static final int EXPR_TRACE_INPUT = (1 << 0x03);
    public static final int EXPR_TRACE_OUTPUT = (1 << 0x04);
    public static final int EXPR_TRACE_ALL = ( EXPR_TRACE_ERROR | EXPR_TRACE_ENTRY |
            EXPR_TRACE_INPUT | EXPR_TRACE_OUTPUT );

    // Log aligning strings
    protected static final String SEP_BAR = "***************************";
    // Trace option strings
    protected static final String TRACE_OPTION_ENTRY = "ExprTraceOptions";
    /**
     * These option names are matched against the trimmed tokens of the comma-separated
     * ExprTraceOptions entry, ignoring case, and each one maps to the flag of the same name below.
     */
    protected static final String TRACE_OPTION_STRING_DATAPATH_ERROR = "DataPathError";
    protected static final String TRACE_OPTION_STRING_PRINT_CONTEXTMAP_ON_ERROR = "PrintMapOnError";
    protected static final String TRACE_OPTION_STRING_EVAL = "Eval";
    protected static final String TRACE_OPTION_STRING_PREPARE = "Prepare";
    /**
     * Each banner is a newline, the bar, the title line and the bar again, each of them ending in
     * a newline.
     */
    protected static final String TRACE_TITLE_EVAL = "\n" + SEP_BAR + "\nTrace - Expr.evalExp\n" + SEP_BAR + "\n";
    protected static final String TRACE_TITLE_PREPARE = "\n" + SEP_BAR + "\nTrace - Expr.prepare\n" + SEP_BAR + "\n";
    protected static final String TRACE_TITLE_DATAPATH_ERROR = "\n" + SEP_BAR + "\nTrace - DataPathError\n" + SEP_BAR + "\n";

    // TraceOption status object
    public static final int TRACE_OPTION_DATAPATH_UNINIT = -1;
    public static final int TRACE_OPTION_NONE = 0;
    /**
     * The distinct bits 1, 2, 4 and 8 let several options be ORed into one value and tested
     * together by isTraceOptionEnabled; the UNINIT value of -1 marks configuration not yet read.
     */
    public static final int TRACE_OPTION_DATAPATH_ERROR = 0X1;
    public static final int TRACE_OPTION_PRINT_CONTEXTMAP_ON_ERROR = (0X1 << 1);
    public static final int TRACE_OPTION_EVAL = (0X1 << 2);
    public static final int TRACE_OPTION_PREPARE = (0X1 << 3);


    /**
     * These are plain selector values for the switch in saveTrace, not bit flags.
     */
    public static final int TRACE_OTHER = 0;
    public static final int TRACE_ENTER = 1;
    public static final int TRACE_EXIT = 2;
    public static final int TRACE_INPUT = 4;
    public static final int TRACE_OUTPUT = 5;
    public static final int TRACE_ERROR = 6;
    public static final int TRACE_RESULT = 7;

    // Printing header strings
    private static final String TRACE_ENTRY_HEADER_STRING = "ENTRY ";
    /**
     * The header words share a width of six characters, so ENTRY and EXIT numbers and the INPUT,
     * OUTPUT and RESULT colons line up.
     */
    private static final String TRACE_EXIT_HEADER_STRING = "EXIT  ";
    private static final String TRACE_INPUT_HEADER_STRING = "INPUT ";
    private static final String TRACE_OUTPUT_HEADER_STRING = "OUTPUT";
    private static final String TRACE_RESULT_HEADER_STRING = "RESULT";
    private static final String TRACE_ERROR_HEADER_STRING = "---- ERROR ---";
    private static final String INDENT_SPACE_STRING = "  ";

    // Current option of the Trace status
    private static volatile int m_TraceOption = TRACE_OPTION_DATAPATH_UNINIT;

    /**
     * The nesting depth is raised by TRACE_ENTER before its line is written and lowered by
     * TRACE_EXIT after it, and it also counts the two-space indents put before every saveTrace
     * line.
     */
    private int m_TraceIndentLevel = 0;
    /**
     * Holds formatted trace lines until log() sends them; this class never clears it.
     */
    private StringBuffer m_TraceBuffer = new StringBuffer();
    // Session used for reading the configuration; tracing is inactive while null
    private CoreSession m_Session = null;

    // For timer
    protected static boolean m_showTimer=false;
    /**
     * Both flags are set by getTraceOptions from the PLabExprTimer entry.
     */
    protected static boolean m_showExprString=false;

    /**
     * Reads the trace configuration on first use and stores the session.
     * A null session is ignored.
     * @param cboSession CoreSession object of the caller
     */
    protected void readConfig(CoreSession cboSession)
    {
        // Only the first non-null session is kept; later sessions neither replace it nor trigger
        // another configuration read.
        if( cboSession != null )
        {
            // This unsynchronized check avoids taking the lock on every call, and getTraceOptions
            // repeats it under its lock, so concurrent first calls still read the configuration
            // once.
            if( m_TraceOption == TRACE_OPTION_DATAPATH_UNINIT ){
            getTraceOptions( cboSession );
                    // The session is stored only after the options are read, so this instance
                    // cannot report options as enabled before the bits are set.
                    m_Session = cboSession;
            } else if( m_Session == null )
            m_Session = cboSession;
        }
    }

    /**
     * Adds the text verbatim, with no indentation and no newline, unlike saveTrace.
     */
    protected void append( String text )
    {
        m_TraceBuffer.append( text );
    }

    protected void resetIndentLevel()
    {
        // Only the depth is reset; lines already in the buffer keep their indentation.
        m_TraceIndentLevel = 0;
    }

    /**
     * Builds "<class name> = value": an Integer 5 gives "<java.lang.Integer> = 5", and null gives
     * "<null> = null". A Calendar keeps its own class name but shows the Date from getTime,
     * because Calendar's toString lists its internal fields rather than a readable date.
     */
    protected static String formatOutput( Object retObj )
    {
    	Object traceValue = retObj;
    	if (retObj instanceof Calendar ) {
    		traceValue = ((Calendar)retObj).getTime();
    	}
        return "<" + ( retObj == null ? "null" : retObj.getClass().getName() )  + "> = " + traceValue;
    }

    /**
     * Use this method to create a simple message.
     * @param mode - Mode of trace - uses the static final int values defined above.
     * @param object - Payload object that will be printed to log.
     */
    public void saveTrace( int mode, Object object)
    {
        // A null payload is written as the text "null"; no name/value pairs are passed, so only
        // the header line is written.
        if( object == null )
                saveTrace(mode, "null", null, null, null );
        else
                saveTrace(mode, object.toString(), null, null, null );
    }

    /**
     * Writes one formatted line, then any name/value lines, each prefixed by two spaces per
     * nesting level. Example from depth 0: TRACE_ENTER "f" raises the depth to 1 and writes "
     * <ENTRY  1> f"; TRACE_INPUT "x" writes "    INPUT : x"; TRACE_EXIT "f" writes "  <EXIT   1>
     * f" and returns the depth to 0.
     */
    protected void saveTrace( int mode, String string1, String string2, String[] objectNameArray, Object[] objectValueArray )
    {
        String content = "";
        String indentString = "";

        if( m_Session == null ){
                return;
            }

        // A mode outside these cases leaves content empty, which gives a line holding only the
        // indentation.
        switch(mode)
        {
            case TRACE_OTHER:
                content = string1;
                break;

            case TRACE_ENTER:
                // The depth is raised before formatting, so the number shown is the depth of the
                // level being entered, one step deeper than its caller.
                m_TraceIndentLevel++;
                content = "<" + TRACE_ENTRY_HEADER_STRING + " " + m_TraceIndentLevel + "> " + string1;
                break;

            case TRACE_EXIT:
                // The exit line uses the depth unchanged, so it shows the same number and indent
                // as its matching entry line.
                content = "<" + TRACE_EXIT_HEADER_STRING + " " + m_TraceIndentLevel + "> " + string1;
                break;

            case TRACE_INPUT:
                content = "  " + TRACE_INPUT_HEADER_STRING + ": " + string1;
                break;

            case TRACE_OUTPUT:
                content = "  " + TRACE_OUTPUT_HEADER_STRING + ": " + string1;
                break;

            case TRACE_ERROR:
                content = "  " + TRACE_ERROR_HEADER_STRING + ": " + string1;
                break;

            case TRACE_RESULT:
                content = "  " + TRACE_RESULT_HEADER_STRING + ": " + string1;
                break;
        }

        // A zero or negative depth gives no indent.
        for( int i=0; i<m_TraceIndentLevel; i++ )
        {
                indentString += INDENT_SPACE_STRING;
        }

        m_TraceBuffer.append( indentString + content + "\n" );

        // Pairs are written only when both arrays are given, and objectValueArray must have at
        // least as many elements as objectNameArray because both are indexed by the same k.
        if( objectNameArray != null && objectValueArray != null )
        {
            for( int k=0; k<objectNameArray.length; k++ )
            {
                // An entry with a null name is skipped entirely, while a null value prints as
                // "null".
                if (objectNameArray[k] != null)
                {
                    m_TraceBuffer.append( indentString + INDENT_SPACE_STRING + "Name = " +
                        objectNameArray[k] + "\t:  ");
                    if( objectValueArray[k] == null )
                    {
                            m_TraceBuffer.append( "null\n" );
                    }
                    else
                    {
                        m_TraceBuffer.append( objectValueArray[k].toString() + "\n" );
                    }
                }
            }
        }

        // The depth is lowered only after the pair lines, so those lines keep the indent of the
        // level being exited.
        if( mode == TRACE_EXIT )
                m_TraceIndentLevel--;

    }

    /**
     * Returns true only when every bit of option is set. With options 6 (PrintMapOnError and
     * Eval), asking for 4 gives true, but asking for 5 gives 5 & 6 = 4, which is not 5, so false.
     * Asking for 0 is true whenever a session is set.
     */
    public boolean isTraceOptionEnabled( int option )
    {
        if( m_Session == null ){
                return false;
            } else
            {
            return ( (option & m_TraceOption) == option );
            }
    }


    protected void log(){
        // The buffer is none of the special types, so the general branch logs its toString as one
        // INFO message.
        log(m_TraceBuffer, null, null, null, null);
    }

    /**
     * These overloads differ only in the compile-time type of the argument, and each one passes no
     * labels or pairs.
     */
    protected void log(Object object){
        log(object, null, null, null, null);
    }

    protected void log(String stringMsg){
        log(stringMsg, null, null, null, null);
    }

    protected void log(HashMap contextMap){
        log(contextMap, null, null, null, null);
    }

    /**
     * @param LogObj - A string is displayed as is, a HashMap is printed entry by entry.
     *                 In case a throwable is provided and no names are given, the stack trace will be printed.
     * @param nameLabel - Indicate what information is printed, will be added to each name item.
     * @param valueLabel - Indicate what information is printed, will be added to each value item.
     * @param name - A object to be printed as name in given label.
     * @param value - A object to be printed as value in given label. In case a CoreRuntimeException is provided, the stack trace will be printed too.
     */
    protected void log(Object LogObj, String nameLabel, String valueLabel, Object[] name, Object[] value)
    {
        // Without a session nothing is logged, neither the object nor the name/value pairs.
        if( m_Session == null ){
            return;
        }

        String logObjString = null;
        // Printing the contextMap, if exists
        String contextMapInString = "\n";
        try
        {
            if (LogObj != null)
            {
                // A throwable logs its stack frames, one per line and without its message, and
                // only when no names are given; otherwise only the pairs below are logged.
                if (LogObj instanceof Throwable || LogObj instanceof CoreRuntimeException)
                {
                    if (name == null)
                    {
                        String traceStackString = "";
                        StackTraceElement[] stackElements = ((Throwable)LogObj).getStackTrace();
                        for( int k=0; k<stackElements.length; k++ )
                            {
                                traceStackString += stackElements[k].toString() + "\n";
                            }

                        logObjString = traceStackString;
                    }

                } else if(LogObj instanceof String)
                {
                    logObjString = LogObj.toString();
                } else if(LogObj instanceof HashMap)
                {
                    // A map is logged as its own series of INFO messages: a BEGIN banner, then
                    // either one message with all entries or "ContextMap is Empty", then an END
                    // banner.
                    HashMap contextMap = (HashMap)LogObj;
                    LOGGER.log(LogLevel.INFO, "\n*********************\nContextMap (BEGIN)\n*********************\n");
                    if (contextMap.keySet().size() > 0)
                    {
                        for( Iterator it = contextMap.keySet().iterator(); it.hasNext(); )
                        {
                            // Keys are cast to String, so a map with keys of another type fails
                            // here and ends in the catch below.
                            String key = (String)it.next();
                            String typeString = "";
                            Object contextValue = contextMap.get(key);
                            // Each entry becomes "************ Key = k,  Type = class" followed by
                            // its value text and a blank line; for example, key "n" holding
                            // Integer 3 gives the type java.lang.Integer and the value 3.
                            contextMapInString += "************ Key = " + key + ",  Type = ";

                            if( contextValue == null )
                            {
                                typeString = "null";
                                logObjString = "null";
                            }
                            else
                            {
                                typeString = contextValue.getClass().getName();
                                if( contextValue instanceof Element )
                                    logObjString = ((Element)contextValue).toString();
                                else if( contextValue instanceof HashMap )
                                    logObjString = ((HashMap)contextValue).toString();
                                else if( contextValue instanceof Hashtable )
                                    logObjString = ((Hashtable)contextValue).toString();
                                else if(contextValue instanceof Calendar )
                                	logObjString = ((Calendar)contextValue).getTime().toString();
                                else
                                    logObjString = contextValue.toString();
                            }
                            contextMapInString += typeString + "\n" + logObjString + "\n\n";
                        }
                        LOGGER.log(LogLevel.INFO, contextMapInString);
                    }else {
                        LOGGER.log(LogLevel.INFO, "ContextMap is Empty");

                    }
                    // Cleared so the value of the last entry, still held in logObjString, is not
                    // logged again as a separate message below.
                    logObjString = null;
                    LOGGER.log(LogLevel.INFO, "\n*********************\nContextMap (END)\n*********************\n");
                } else {
                    logObjString = LogObj.toString();
                }
            }
        }
        catch( Throwable er )
        {
            // A failure while formatting LogObj is caught here, and its message is appended to the
            // text that is logged next.
            logObjString += "\nError printing contextMap " + er.getMessage();
        }
        if  (logObjString != null)
        {
            LOGGER.log(LogLevel.INFO, logObjString);
        }

        // Pairs are logged even when LogObj is null or is a throwable.
        if( name != null )
        {
            String valStr = "";
            String nameString = "";
            String valueString = "";
            String outString = "";
            for( int k=0; k<name.length; k++ )
                {
                nameString = "";
                valueString = "";

                // The value array must have at least as many elements as name; a
                // CoreRuntimeException value is shown as its message followed by its stack frames.
                if( value[k] == null ) {
                valStr = "null";
                } else if( value[k] instanceof CoreRuntimeException )
                {
                    CoreRuntimeException er = (CoreRuntimeException)value[k];
                    valStr = er.getMessage() + "\n";
                    String traceStackString = "";
                    StackTraceElement[] stackElements = er.getStackTrace();
                    for( int m=0; m<stackElements.length; m++ )
                    {
                        traceStackString += stackElements[m].toString() + "\n";
                    }
                    valStr += traceStackString;
                }
                else {
                valStr = value[k].toString();
                }

                // Example: labels "var" and "val" with name x and value 3 log "---> var = x, val =
                // 3"; with both labels null the same pair logs "---> x, 3".
                if( nameLabel == null )
                        nameString = "";
                else
                        nameString = nameLabel + " = ";

                if( valueLabel == null )
                        valueString = "";
                else
                        valueString = valueLabel + " = ";

                outString = "---> " + nameString + name[k] + ", " + valueString + valStr;
					LOGGER.log(LogLevel.INFO, outString);
                }
        }
    }

    /**
     * Being static and synchronized, concurrent first calls from any instance run one at a time,
     * and the re-check below lets only the first of them read the configuration.
     */
    private static synchronized void getTraceOptions( CoreSession cboSession )
    {
        if( m_TraceOption != TRACE_OPTION_DATAPATH_UNINIT ){
                return;
            }
        // "<EMPTY>" is passed to getEnvConfigItem as the default and compared afterwards, so it
        // covers both a missing entry and an absent handler.
        String stringPLabExprTimer="<EMPTY>";
            if (CoreExpr.g_ExternHandler!=null) {
                stringPLabExprTimer=CoreExpr.g_ExternHandler.getEnvConfigItem(cboSession, "PLabExprTimer", "<EMPTY>");
            }
        if (!stringPLabExprTimer.equals("<EMPTY>")) {
            // Compared ignoring case: "all" sets both flags, "y" sets only the timer, and any
            // other text leaves both false.
            if (stringPLabExprTimer.toLowerCase().equals("all")) {
                m_showTimer=true;
                m_showExprString=true;
            } else if (stringPLabExprTimer.toLowerCase().equals("y")){
                m_showTimer=true;
            }
        }

        // The option value is built locally and stored in the shared static option only when
        // complete. Every return after this point leaves it at NONE or higher, so the read
        // happens at most once.
        int traceOption = TRACE_OPTION_NONE;

        String optionString = "<EMPTY>";
            if (CoreExpr.g_ExternHandler!=null) {
                optionString = CoreExpr.g_ExternHandler.getEnvConfigItem(cboSession, TRACE_OPTION_ENTRY, "<EMPTY>");
            }
        // With no option entry or no handler, NONE is stored, which still marks the configuration
        // as read.
        if( optionString.equals("<EMPTY>") ) {
                m_TraceOption = traceOption;
                return;
        }
        // Example: " eval ,PrintMapOnError,,foo" splits into four tokens; after trimming, "eval"
        // adds 4 and "PrintMapOnError" adds 2, while the empty token and "foo" are ignored, giving
        // 6.
        String[] options = optionString.split(",");
        for( int k=0; k<options.length; k++ )
        {
            String trimOption = options[k].trim();
            if( trimOption.length() > 0 )
            {
                // The tests are independent, so a repeated token just ORs the same bit again.
                if( trimOption.toLowerCase().equals(TRACE_OPTION_STRING_DATAPATH_ERROR.toLowerCase()) )
                {
                    traceOption |= TRACE_OPTION_DATAPATH_ERROR;
                }

                if( trimOption.toLowerCase().equals(TRACE_OPTION_STRING_PRINT_CONTEXTMAP_ON_ERROR.toLowerCase()) )
                {
                    traceOption |= TRACE_OPTION_PRINT_CONTEXTMAP_ON_ERROR;
                }

                if( trimOption.toLowerCase().equals(TRACE_OPTION_STRING_EVAL.toLowerCase()) )
                {
                    traceOption |= TRACE_OPTION_EVAL;
                }

                if( trimOption.toLowerCase().equals(TRACE_OPTION_STRING_PREPARE.toLowerCase()) )
                {
                    traceOption |= TRACE_OPTION_PREPARE;
                }
            }
        }
        m_TraceOption = traceOption;
    }


	public static void setTraceJJT(boolean toTrace){
	}

}
