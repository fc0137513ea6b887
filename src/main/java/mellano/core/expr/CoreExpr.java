/*
 * Parses infix expression strings into an internal JDOM tree, evaluates that tree against data
 * paths, and turns external XML back into expression text. The usual order is prepare (or
 * validate), which builds m_XmlExpression and the path-name cache, then evaluate. Evaluate reads
 * the cached paths through CoreDataPath in one batch when allowed and walks the tree recursively
 * in evalExp, passing a RefBool that marks results as unknown. A static IExprHandler, shared by
 * all instances, supplies cached parse trees, named expressions, handler collection and focus
 * objects, and string-to-number or date conversions; without it some functions throw and others
 * fall back to BigDecimal and ExprType. When notification states are set, each evaluated node is
 * stamped with a traverse key and its result recorded, and genNotificationsFromEvalTree then walks
 * the same tree to collect the nodes that explain the outcome.
 */
package mellano.core.expr;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.datapath.CoreDataPath;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import mellano.core.util.ConvertType;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 *
 * <p> <code>CoreExpr</code> is used for evaluation of expressions.
 * It accepts an expression string in infix notation, parses it into an internal
 * XML tree and evaluates it against data paths read through <code>CoreDataPath</code>.
 *
 * <p>
 * Expressions can contain sub-expressions and named expressions.
 * Named expressions, cached parse trees and Clarify objects are handled through
 * an installed <code>IExprHandler</code>.
 */

public class CoreExpr implements ExpressionParserTreeConstants, ExpressionParserConstants {
    /**
     * Used only as the class label in the timer lines printed to standard output.
     */
    private static final String CLASS_NAME = "Expr";

    public static final String DOCUMENT_ROOT = "Expr";

    /**
     * fromXml looks up a root name here with Arrays.binarySearch, so the entries must stay in
     * sorted order; these are the root names besides the Expr wrapper that fromXml will translate.
     */
    public static final String[] ROOT_ALIASES = new String[]{
            "CdoColInfo",
            "CdoInfo",
            "GlbInfo",
            "Value"
    };

    /**
     * Root of every tree built by prepare and validate. evaluate rejects any other root name and
     * evaluates only the root's first child.
     */
    protected static final String INTERNAL_TAG = "ExpandedExpression";

    /**
     * Root produced by the static toXml and recognised by fromXml as a wrapper that may be
     * skipped.
     */
    protected static final String EXTERNAL_TAG = "Expr";

    /**
     * Holds the parser node id (one of the JJT constants), read as an int to pick the case in
     * evalExp, makeNotification and genNotificationsFromEvalTree.
     */
    protected static final String ID_ATTR = "id";

    /**
     * Written by evalExp on each node it evaluates while result saving is on; the value keys
     * evalNodalResult, evalAnyEveryValues and evalIfBranchInfo.
     */
    protected static final String NODE_TRAVERSE_ATTR = "traverse";

    protected static final String ANNOTATION_EXPR_ATTR = "annotationExpr";

    /**
     * Type codes are distinct bits so they can be ORed together. evalExp reads them from a
     * constant node's type attribute, and the named-expression parameter case type-checks every
     * code of 8 and above.
     */
    protected static final int STRING_TYPE = 1;

    protected static final int NUMBER_TYPE = 2;

    protected static final int DATE_TYPE = 4;

    protected static final int BOOL_TYPE = 8;

    protected static final int JAVADATE_TYPE = 16;

    /**
     * 1 | 2 | 4 | 16 gives 23, so every type except BOOL_TYPE.
     */
    protected static final int ARITH_TYPE = STRING_TYPE | NUMBER_TYPE | DATE_TYPE | JAVADATE_TYPE;

    protected static final int OBJECT_TYPE = -1;

    /**
     * Has the same value, -1, as OBJECT_TYPE. A constant node whose type attribute is -1 evaluates
     * to null, and equalToNullConstant treats it as a null literal.
     */
    protected static final int NULL_TYPE = -1;

    // Element Attribute
    public static final String TYPE_ATTR = "type";

    /**
     * On a constant element this holds the literal text exactly as written; fromXmlExpression
     * outputs it unchanged instead of re-quoting the element text.
     */
    public static final String STRING_ATTR = "string";

    public static final String DOMAIN_ATTR = "domain";

    /**
     * On a compact Expr element this names the comparison by its TAGNAME entry (for example "Eq");
     * on operator nodes of the internal tree evalExp reads it as an int token kind.
     */
    public static final String OP_ATTR = "op";

    public static final String NAME_ATTR = "name";

    public static final String FIELD_ATTR = "field";

    public static final String FUNCTION_ATTR = "function";

    public static final String CDO_ATTR = "cdo";

    public static final String CDOCOL_ATTR = "cdocol";

    /**
     * Has the same attribute name as ID_ATTR. fromXml and fromXmlAnyRoot treat an element whose
     * only attribute is this one as a wrapper and translate its first child instead.
     */
    public static final String SIGNED_ATTR = "id";

    /**
     * Marks path nodes that read from the local context set up by any, every and countwhere. Such
     * paths skip m_PathCache and use m_ArrayItemCache.
     */
    protected static final String TEMP_ATTR = "temp";

    protected static final String TYPECAST_ATTR = "typecast";

    protected static final String REALPATH_ATTR = "realpath";

    /**
     * Key under which the values read by a temp path are grouped in m_ArrayItemCache.
     */
    protected static final String NODE_ARRAY_NAME = "nodearrayname";

    /**
     * Boolean attribute on comparison nodes; when true, evalExp inverts the Boolean that
     * compareObjects returns.
     */
    protected static final String HAS_OP_MODIFIER_ATTR = "HasOpMod";

    // Indexes into TAGNAME and SYMBOL
    public static final int PLUS_TAG = 0;

    /**
     * Each *_TAG value must equal the position of its name in TAGNAME and of its text in SYMBOL,
     * because fromXmlExpression uses the binary-search position directly as a case label and as a
     * SYMBOL index.
     */
    public static final int AND_TAG = 1;

    public static final int CDOCOLINFO_TAG = 2;

    public static final int CDOINFO_TAG = 3;

    public static final int CONTAINS_TAG = 4;

    public static final int DIVIDE_TAG = 5;

    public static final int ENDS_TAG = 6;

    public static final int EQ_TAG = 7;

    public static final int EXPR_TAG = 8;

    public static final int FUNCTION_TAG = 9;

    public static final int GE_TAG = 10;

    public static final int GLBINFO_TAG = 11;

    public static final int GT_TAG = 12;

    public static final int IF_TAG = 13;

    public static final int IS_TAG = 14;

    public static final int ISNOT_TAG = 15;

    public static final int LE_TAG = 16;

    public static final int LIKE_TAG = 17;

    public static final int LT_TAG = 18;

    public static final int MODULO_TAG = 19;

    public static final int MULTIPLY_TAG = 20;

    public static final int NE_TAG = 21;

    public static final int NOT_TAG = 22;

    public static final int OR_TAG = 23;

    public static final int PARAM_ASSIGN_TAG = 24;

    public static final int PATHNAME_TAG = 25;

    public static final int STARTS_TAG = 26;

    public static final int MINUS_TAG = 27;

    public static final int SUBEXPR_TAG = 28;

    public static final int CONSTANT_TAG = 29;

    /**
     * Format handed to the handler's toDateString when compareObjects compares a string with a
     * date, so that both sides are compared as text in one layout.
     */
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public final DateFormat isoDateFormatter = new SimpleDateFormat(CoreExpr.ISO_DATE_FORMAT);

    /**
     * Counter that gives each evaluated node a unique key of the form node name plus number,
     * numbered in evaluation order; initCaptureNodalResultEngine sets it back to 0 before each
     * expression.
     */
    private int evalTraverseIndex = 0;
    private HashMap evalNodalResult = new HashMap(); // Stores node results by that node's traverse index
    /**
     * Unknown flag of each node, stored by saveNodalResult under the same key as its result.
     */
    private HashMap evalNodalUnknownResult = new HashMap();
    /**
     * For each any/every node key, the list of elements that decided the result; it becomes the
     * collection elements of that node's notification.
     */
    private HashMap evalAnyEveryValues = new HashMap();
    /**
     * Branch taken by each if node key: 1 for then and 2 for else. genNotificationsFromEvalTree
     * uses it directly as the child index to follow.
     */
    private HashMap evalIfBranchInfo = new HashMap();

    // Enabled by the eval notification settings only
    private boolean enableSaveResult = false;

    /**
     * When true, both evaluate methods call genNotificationsFromEvalTree after evaluation. While
     * any notification state is set it also stops and/or from returning early, so that every child
     * gets a recorded result.
     */
    private boolean enableNotifications = false;

    /**
     * One-shot flag for EVAL_NOTIFY_FIRST in isSkipGenerateNotify. It is set by the first
     * notification allowed through, and nothing in this class sets it back to false.
     */
    private boolean firstSubExprNotificationFired = false;

    /**
     * One-shot flag for EVAL_NOTIFY_FIRST_NAMEDEXPRESSIONS_ONLY, handled like
     * firstSubExprNotificationFired.
     */
    private boolean firstNamedExprNotificationFired = false;

    // Sorted, since it is searched with Arrays.binarySearch()
    public static final String[] TAGNAME = new String[]{
            "Add", // 0
            "And", // 1
            "CdoColInfo", // 2
            "CdoInfo", // 3
            "Contains", // 4
            "Div", // 5
            "EndsWith", // 6
            "Eq", // 7
            "Expr", // 8
            "Function", // 9
            "Ge", // 10
            "GlbInfo", // 11
            "Gt", // 12
            "If", // 13
            "Is", // 14
            "Is Not", // 15
            "Le", // 16
            "Like", // 17
            "Lt", // 18
            "Mod", // 19
            "Mul", // 20
            "Ne", // 21
            "Not", // 22
            "Or", // 23
            "Param", // 24
            "Path", // 25
            "StartsWith", // 26
            "Sub", // 27
            "SubExpr", // 28
            "Value", // 29
    };

    /**
     * Text written for each tag index. Binary and unary operators place it between or before their
     * operands, and the compact Expr form maps its op attribute (for example "Eq") to "=" through
     * the same index. Entries such as "PATH" or "CONSTANT" are never written, because those tags
     * build their text in other ways.
     */
    public static final String[] SYMBOL = new String[]{
            "+", // 0
            "and", // 1
            "PATH", // 2
            "PATH", // 3
            "contains", // 4
            "/", // 5
            "ends with", // 6
            "=", // 7
            "EXPRESSION", // 8
            "FUNCTION", // 9
            ">=", // 10
            "PATH", // 11
            ">", // 12
            "IF-THEN-ELSE", // 13
            "is null", // 14
            "is not null", // 15
            "<=", // 16
            "like", // 17
            "<", // 18
            "%", // 19
            "*", // 20
            "!=", // 21
            "not", // 22
            "or", // 23
            ":=", // 24
            "PATH", // 25
            "starts with", // 26
            "-", // 27
            "SUBEXPR", // 28
            "CONSTANT" // 29
    };

    // dateadd and datediff arguments:
    // 	The first argument is an optional one char string:
    //		y:	Year
    //		m:  Month
    //		d:  Day
    //		h:  Hour
    //		n:	Minute
    // 		s:	Second      (default)
    protected static final String DATE_UNITS = "ymdhns";
    // The calendar fields matching DATE_UNITS
    protected static final int[] CAL_FIELDS =
            new int[]{
                    Calendar.YEAR,
                    Calendar.MONTH,
                    Calendar.DATE,
                    Calendar.HOUR_OF_DAY,
                    Calendar.MINUTE,
                    Calendar.SECOND
            };

    /**
     * Number of digits after the point kept by divisions, rounded half up; for example 2 / 3 gives
     * 0.6666666666666667 and 1 / 4 gives 0.2500000000000000.
     */
    private static final int DECIMAL_SCALE = 16;

    /**
     * A new instance stays NEW until prepare or validate succeeds; evaluate and toXml() throw
     * while NEW, and booleanValue returns false until an evaluate has completed.
     */
    private static final int STATUS_NEW = 0;
    private static final int STATUS_PREPARED = 1;
    private static final int STATUS_EVALUATED = 2;

    /**
     * GregorianCalendar months are zero-based, so month 0 is January and month 11 is December.
     * booleanValue counts a calendar as true only when it is after MIN_DATE, and
     * ISMINDATE/ISMAXDATE compare the date part against these two values.
     */
    private static final GregorianCalendar MIN_DATE = new GregorianCalendar(1753, 0, 1);
    private static final GregorianCalendar MAX_DATE = new GregorianCalendar(4712, 11, 31);

    /**
     * Modes passed to the handler's getNamedExprObj: by domain and name, or by domain alone.
     */
    public static final int GET_BY_DOMAIN_NAME = 1;
    public static final int GET_BY_DOMAIN_ONLY = 2;
    public static final int GET_BY_CATEGORY = 3;

    /**
     * searchNextSeparator tries these characters in this order, so the order decides which
     * separator wins when several occur.
     */
    private static final CharSequence SEP_CHAR_SEQUENCE = ":-@!";

    private static final int OBJID_ONLY = 1;
    private static final int TYPENAME_ONLY = 2;

    // Flags for checkOperandValue()
    private static final int CHECK_NULL = 1;
    /**
     * CHECK_* values are bit flags to be ORed together. checkOperandValue tests unknown first,
     * then null, then empty, and reports the first one that fails.
     */
    private static final int CHECK_EMPTY = 2;
    private static final int CHECK_UNKNOWN = 4;

    /**
     * The prepared (internal) xml expression.
     */
    private Element m_XmlExpression = null;
    /**
     * The string expression.
     */
    private String m_StringExpression = null;
    /**
     * The default context name.
     */
    private String m_DefaultContextName;
    /**
     * Whether the result value is unknown.
     */
    private boolean m_IsUnknown = true;
    /**
     * The result value.
     */
    private Object m_Value = null;
    /**
     * The status.
     */
    private int m_Status = STATUS_NEW;
    /**
     * The path values cache.
     */
    private HashMap m_PathCache = null;
    /**
     * Whether all paths can be read before evaluation.
     */
    private boolean m_PreEvaluatePaths;

    private CoreNamedExpr m_NamedExpr = null;

    /**
     * Maps a local context name to the element currently being visited by any, every or
     * countwhere. Temp paths are read against this map instead of the caller's context map. The
     * loop puts back the previous binding when it finishes, so nested loops that reuse a name
     * restore the outer element.
     */
    private HashMap m_LocalContextMap = new HashMap();

    private Object m_SaveParamValueObj = null;

    /**
     * Reconfigured from the session on each prepare and on the multi-expression evaluate. Its
     * options decide whether evalExp and the path readers write trace entries.
     */
    private ExprTrace m_TraceObj = new ExprTrace();

    /**
     * Set to null on entry to every evalExp call, and set by a path node whose value the handler
     * reports as a focus object. countflex hands it to the handler.
     */
    private Object m_lastObj = null;

    /**
     * Three-level cache for temp paths: array node name, then column name, then element index,
     * then value. Both evaluate methods clear it so that values from a previous context are not
     * reused.
     */
    private HashMap m_ArrayItemCache = new HashMap();

    /**
     * Maps a local context name to the index of the element currently being visited; temp paths
     * use it as the innermost key into m_ArrayItemCache.
     */
    private HashMap m_LocalContextMapIndex = new HashMap();
    /**
     * The external expression handler
     */
    protected static IExprHandler g_ExternHandler = null;
    /**
     * <p> Indicates expression evaluation should not give out any notifications
     */
    public static final int EVAL_NOTIFY_NONE = 0;
    /**
     * <p> Indicates expression evaluation should give out only the first notification
     */
    public static final int EVAL_NOTIFY_FIRST = 1;
    /**
     * <p> Indicates expression evaluation should give out all notifications
     */
    public static final int EVAL_NOTIFY_ALL = 2;
    /**
     * <p> Indicates expression evaluation should give out only the first notification inside named expressions
     */
    public static final int EVAL_NOTIFY_FIRST_NAMEDEXPRESSIONS_ONLY = 3;
    /**
     * <p> Indicates expression evaluation should give out all notifications inside named expressions
     */
    public static final int EVAL_NOTIFY_ALL_NAMEDEXPRESSIONS_ONLY = 4;
    /**
     * <p> Handle to expression notifications
     * <p> Accessible only after an expression is evaluated.
     */
    private ExprEvalNotification[] m_Notifications = null;
    /**
     * <p> Flag indicates the eval notification state for expression
     */
    private int m_evalExprNotificationState = EVAL_NOTIFY_NONE;
    /**
     * <p> Flag indicates the eval notification state for collection elements
     */
    private int m_evalCollectionElmNotificationState = EVAL_NOTIFY_NONE;
    /**
     * <p> Flag indicates the eval Named Expression Notification state for expression
     */
    private int m_evalNamedExpressionNotificaitonState = EVAL_NOTIFY_NONE;

    public static void addExprHandler(IExprHandler hdl) {
        // The handler is static, so installing one replaces it for every instance, including
        // evaluations already in progress. Passing null turns off caching, named expressions and
        // handler conversions.
        g_ExternHandler = hdl;
    }

    public boolean isUnknown() {
        // True for a new instance, after an evaluation whose top node reported unknown, and after
        // every multi-expression evaluate, which always sets it back to true.
        return m_IsUnknown;
    }

    public Element getXmlExpression() {
        return m_XmlExpression;
    }

    /**
     * <p>Exposes interface to get notifications collected
     * <p> when evaluation was performed
     *
     * @return the notifications
     */
    public ExprEvalNotification[] getEvalNotifications() {
        // Null until an evaluation has run with notifications enabled; each such evaluation
        // replaces the array, and clearEvalNotifications sets it back to null.
        return m_Notifications;
    }

    /**
     * <p>Removes collected notifications
     *
     */
    public void clearEvalNotifications() {
        m_Notifications = null;
    }

    /**
     * <p>Indicates that notifications need to be captured
     * for expression evaluation
     *
     *
     * @param nState - One of the EVAL_NOTIFY_* ... values
     */
    public void setEvalExprNotification(int nState) {
        // Values above EVAL_NOTIFY_ALL_NAMEDEXPRESSIONS_ONLY are ignored, so the previous state
        // stays in force.
        if (nState <= EVAL_NOTIFY_ALL_NAMEDEXPRESSIONS_ONLY) {
            m_evalExprNotificationState = nState;
        }
    }

    /**
     * <p>Indicates that notifications need to be captured
     * for collection (Any/Every) functions.
     *
     * @param nState - One of the EVAL_NOTIFY_* ... values
     */
    public void setEvalCollectionElmNotification(int nState) {
        // Only states up to EVAL_NOTIFY_ALL are accepted here; the two named-expression-only
        // states are ignored and leave the previous state unchanged.
        if (nState <= EVAL_NOTIFY_ALL) {
            m_evalCollectionElmNotificationState = nState;
        }
    }

    /**
     *
     * <p><code>prepare(CoreSession pSession, String pDefaultContextName, String pStringExpression)</code>
     *
     * Prepare the expression to be evaluated later.
     * During this phase the parsing is done.
     * @param pSession
     * @param pDefaultContextName
     * @param pStringExpression
     * @throws CoreRuntimeException
     */
    public void prepare(CoreSession pSession,
            String pDefaultContextName,
            String pStringExpression)
            throws CoreRuntimeException {
        // startTime is only set when the timer is on; endTime is never read.
        long startTime = 0;
        long endTime = 0;
        try {
            if (ExprTrace.m_showTimer) {
                startTime = System.currentTimeMillis();
            }
            // Reading the configuration on every prepare lets the trace options follow the session
            // that is passed in.
            m_TraceObj.readConfig(pSession);
            if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_PREPARE)) {
                m_TraceObj.append(ExprTrace.TRACE_TITLE_PREPARE);
                m_TraceObj.saveTrace(ExprTrace.TRACE_OTHER, "Parsed string = " + pStringExpression);
            }

            // Try the handler's cache of prepared expressions first
            PreparedExprObject prepExprObj = null;
            // Asks the handler for an already parsed tree for this exact expression string, so a
            // repeated expression is not parsed again.
            if (g_ExternHandler != null) {
                prepExprObj = g_ExternHandler.getPreparedExpression(pSession, pStringExpression);
            }
            if (prepExprObj != null) {
                // The cached tree is cloned, and JDOM clones are deep. evalExp writes traverse
                // attributes onto the nodes it evaluates, so without the copy the shared cached
                // tree would carry marks from this evaluation.
                m_XmlExpression = (Element) prepExprObj.getPrepExprObj().getElement().clone();
                m_StringExpression = pStringExpression;
                m_DefaultContextName = pDefaultContextName;
                m_Status = STATUS_PREPARED;
                m_PreEvaluatePaths = prepExprObj.canPreEvaluatePaths();
                // The path map is cloned as well, because evaluate overwrites its values with data
                // read for one context.
                m_PathCache = (HashMap) prepExprObj.getPathNames().clone();
            } else {
                // Cache miss: parse the string, let the parser look up strings through the
                // handler, and convert the parse tree into the internal element.
                ExpressionParser exprParser = new ExpressionParser(new StringReader(pStringExpression));
                exprParser.setSession(pSession);
                exprParser.setStringLookup(g_ExternHandler);
                exprParser.setPrepare();

                NodeStart rootNode = exprParser.Start(null, null, 0, true);
                m_XmlExpression = new Element(INTERNAL_TAG);
                // Save parse results for later
                PreparedExprPassback exprPassback = new PreparedExprPassback(m_XmlExpression);
                rootNode.makeElement(m_XmlExpression, true); // Internal XML

                m_StringExpression = pStringExpression;
                m_DefaultContextName = pDefaultContextName;
                m_Status = STATUS_PREPARED;
                // The parser decides whether every path can be read in one batch before
                // evaluation; evaluate uses this to choose between a batch read and reading each
                // path when it is reached.
                m_PreEvaluatePaths = exprParser.canPreEvaluatePaths();
                m_PathCache = exprParser.getPathNames();
                if (g_ExternHandler != null) {
                    // Stores the parse results so that a later getPreparedExpression call for the
                    // same string returns them.
                    g_ExternHandler.putPreparedExpression(pSession, pStringExpression, prepExprObj, m_PreEvaluatePaths, exprParser.hasNamedExpr(), exprPassback, m_PathCache,
                            exprParser.getSubExprMap(), exprParser.getDefaultPramMap());
                } // end if
            } // end-else
        } catch (ParseException e) {
            // Parse and token errors are both turned into a CoreRuntimeException that carries the
            // expression text. The fields set in the try block before the error keep their new
            // values, but m_Status is only set to PREPARED once the tree is complete.
            throw new CoreRuntimeException(LStr.make("EXPR_PREPARED_FAILED", pStringExpression), e);
        } catch (TokenMgrError e) {
            throw new CoreRuntimeException(LStr.make("EXPR_PREPARED_FAILED", pStringExpression), e);
        }

        // The timer line is printed only when prepare succeeds; an exception leaves the method
        // before this point.
        if (ExprTrace.m_showTimer) {
            System.out.println("   " + CLASS_NAME + ".prepare(" + hashCode() + ")" + "\t\t" + (System.currentTimeMillis() - startTime));
            if (ExprTrace.m_showExprString) {
                System.out.println("         Prepare Expression: " + m_StringExpression);
            }
        } // end if
    } // end prepare

    /**
     *
     * <p><code>prepare(CoreSession pSession, String pDefaultContextName, String[] pStringExpressions, ...)</code>
     *
     * Prepare the array of expressions to be evaluated later.
     * @param pSession
     * @param pDefaultContextName
     * @param pStringExpressions
     * @param pStatus - the parse error of each expression, or null
     * @param pXmlExpressions - receives the prepared xml of each expression
     */
    private void prepare(CoreSession pSession,
            String pDefaultContextName,
            String[] pStringExpressions,
            CoreRuntimeException[] pStatus,
            Element[] pXmlExpressions) {
        // Parses each string into pXmlExpressions at the same index and stores any parse error in
        // pStatus, so one bad expression does not stop the rest. Both arrays must be at least as
        // long as pStringExpressions.
        long startTime = 0;
        StringBuffer PLabStringBuffer = null;
        if (ExprTrace.m_showTimer) {
            PLabStringBuffer = new StringBuffer();
            startTime = System.currentTimeMillis();
        }
        ExpressionParser exprParser = null;
        PreparedExprObject prepExprObj = null;
        // Collects the path names of all expression trees
        HashMap tempPathCache = new HashMap();

        // Each index ends with either a tree in pXmlExpressions and null in pStatus, or an
        // exception in pStatus.
        for (int exprIndex = 0; exprIndex < pStringExpressions.length; exprIndex++) /* try to parse each expression and catch errors */ {
            try {
                if (ExprTrace.m_showTimer && ExprTrace.m_showExprString) {
                    PLabStringBuffer.append("        Prepare Expression[" + exprIndex + "]: " + pStringExpressions[exprIndex] + "\n");
                }

                if (g_ExternHandler != null) {
                    // prepExprObj is only reassigned when a handler is installed, so without one
                    // it stays null and every string is parsed.
                    prepExprObj = g_ExternHandler.getPreparedExpression(pSession, pStringExpressions[exprIndex]);
                }
                if (prepExprObj != null) {
                    pXmlExpressions[exprIndex] = (Element) prepExprObj.getPrepExprObj().getElement().clone();
                    pStatus[exprIndex] = null;
                    tempPathCache.putAll((HashMap) prepExprObj.getPathNames().clone());
                } else {

                    // A single parser instance is created for the first string that needs parsing
                    // and is re-initialised with ReInit for each later one, so its path names
                    // build up across expressions unless they are reset below.
                    if (exprParser == null) {
                        exprParser = new ExpressionParser(new StringReader(pStringExpressions[exprIndex]));

                        exprParser.setSession(pSession);
                        exprParser.setStringLookup(g_ExternHandler);
                        exprParser.setPrepare();
                    } else {
                        exprParser.ReInit(new StringReader(pStringExpressions[exprIndex]));
                    } // end-else

                    NodeStart rootNode = exprParser.Start(null, null, 0, true);

                    pXmlExpressions[exprIndex] = new Element(INTERNAL_TAG);

                    rootNode.makeElement(pXmlExpressions[exprIndex], true);
                    pStatus[exprIndex] = null;
                    // Cache the parse tree only if the handler's expression cache is enabled

                    if (g_ExternHandler != null && g_ExternHandler.isExprCacheEnabled() && pSession != null) {
                        // When the parse tree is cached, the parser's path names are merged into
                        // tempPathCache and then cleared, together with the sub-expression and
                        // default-parameter maps, so that the next expression starts with empty
                        // maps.
                        PreparedExprPassback exprPassback = new PreparedExprPassback(pXmlExpressions[exprIndex]);
                        g_ExternHandler.putPreparedExpression(pSession, pStringExpressions[exprIndex], prepExprObj, exprParser.canPreEvaluatePaths(), exprParser.hasNamedExpr(), exprPassback, exprParser.getPathNames(),
                                exprParser.getSubExprMap(), exprParser.getDefaultPramMap());

                        exprParser.resetSubExprAndDefaultPramMap();
                        tempPathCache.putAll(exprParser.getPathNames());
                        exprParser.resetPathNames();
                    } // end if
                } // end-else
            } catch (ParseException e) {

                // The error is recorded and the loop moves on to the next expression. The timer
                // line for a ParseException includes the expressions read so far.
                pStatus[exprIndex] = new CoreRuntimeException(LStr.make("EXPR_PREPARED_FAILED", pStringExpressions[exprIndex]), e);
                if (ExprTrace.m_showTimer) {
                    System.out.println("   " + CLASS_NAME + ".prepare(" + hashCode() + ")#" + pStringExpressions.length + "" + "\t\t" + (System.currentTimeMillis() - startTime) + " ms" + "   (error!)");
                    if (ExprTrace.m_showExprString) {
                        System.out.print(PLabStringBuffer);
                    }
                } // end if
            } catch (TokenMgrError e) {
                // Token errors are recorded like parse errors but print no timer line.
                pStatus[exprIndex] = new CoreRuntimeException(LStr.make("EXPR_PREPARED_FAILED", pStringExpressions[exprIndex]), e);
            } // end-catch
        } // end for
        // Status becomes PREPARED even when some expressions failed; their pStatus entries tell
        // the caller which ones.
        m_DefaultContextName = pDefaultContextName;
        m_Status = STATUS_PREPARED;

        // Paths of multiple expressions are always read in one shot
        m_PreEvaluatePaths = true;
        // With the handler's cache enabled the merged per-expression path names are used;
        // otherwise the parser's own accumulated names are used, since they were never reset.
        if (g_ExternHandler != null && g_ExternHandler.isExprCacheEnabled()) {
            m_PathCache = tempPathCache;
        } else {
            m_PathCache = exprParser.getPathNames();
        }

        if (ExprTrace.m_showTimer) {
            System.out.println("   " + CLASS_NAME + ".prepare(" + hashCode() + ")#" + pStringExpressions.length + "" + "\t\t" + (System.currentTimeMillis() - startTime));
            if (ExprTrace.m_showExprString) {
                System.out.print(PLabStringBuffer);
            }
        } // end if
    } // end prepare

    /**
     *
     * <p><code>validate(CoreSession pSession, Map contextMap, String pDefaultContextName, String pStringExpression)</code>
     *
     * Parse and validate the expression to be evaluated later. If there is any error it will
     * be reported and no further evaluation can be done.
     *
     * @param pSession
     * @param contextMap
     * @param pDefaultContextName
     * @param pStringExpression
     * @throws CoreRuntimeException
     */
    public void validate(CoreSession pSession,
            Map contextMap,
            String pDefaultContextName,
            String pStringExpression)
            throws CoreRuntimeException {
        // Same steps as prepare, but the parser runs in validation mode against the given context
        // map, and the handler's cache is neither read nor written.
        try {
            ExpressionParser exprParser = new ExpressionParser(new StringReader(pStringExpression));
            exprParser.setSession(pSession);
            exprParser.setStringLookup(g_ExternHandler);
            // Validation mode receives the context map and default context name, so errors found
            // against that context come out as ParseException below.
            exprParser.setValidation(contextMap, pDefaultContextName);

            NodeStart rootNode = exprParser.Start(null, null, 0, true);
            m_XmlExpression = new Element(INTERNAL_TAG);
            rootNode.makeElement(m_XmlExpression, true); // Internal XML

            m_StringExpression = pStringExpression;
            m_DefaultContextName = pDefaultContextName;
            m_Status = STATUS_PREPARED;
            m_PreEvaluatePaths = exprParser.canPreEvaluatePaths();
            m_PathCache = exprParser.getPathNames();
        } catch (ParseException e) {
            // Only ParseException is caught here, unlike in prepare.
            throw new CoreRuntimeException(LStr.make("EXPR_VALIDATE_FAILED", pStringExpression), e);
        } // end-catch
    } // end validate

    /**
     *
     * <p><code>toXml(CoreSession pSession)</code>
     *
     * Call this method after the expression has been prepared in order to get
     * the external xml.
     *
     * @param pSession
     * @throws CoreRuntimeException
     */

    public Element toXml(CoreSession pSession)
            throws CoreRuntimeException {
        String methodName = "toXml(session)";
        // Needs a prepared instance only to have a stored string; the string is parsed again
        // rather than converting m_XmlExpression.
        if (m_Status == STATUS_NEW) {
            throw new CoreRuntimeException(LStr.make("EXPR_TOXML_FAILED", ""));
        } // end if

        return toXml(pSession, m_StringExpression);
    } // end toXml

    /**
     *
     * <p><code>toXml(CoreSession pSession, String pStringExpression)</code>
     *
     * Can be called without preparing the object to parse the string and return
     * XML element with the external tags.
     *
     *
     * @param pSession
     * @param pStringExpression
     * @throws CoreRuntimeException
     */
    public static Element toXml(CoreSession pSession,
            String pStringExpression)
            throws CoreRuntimeException {
        // Static, so it can run without prepare and leaves every instance unchanged. makeElement
        // with false produces the external tag names that fromXml reads.
        Element xmlExpression = null;
        try {
            ExpressionParser exprParser = new ExpressionParser(new StringReader(pStringExpression));

            exprParser.setSession(pSession);
            exprParser.setStringLookup(g_ExternHandler);
            NodeStart rootNode = exprParser.Start(null, null, 0, true);
            xmlExpression = new Element(EXTERNAL_TAG);
            rootNode.makeElement(xmlExpression, false); // External XML
            return xmlExpression;
        } catch (ParseException e) {
            throw new CoreRuntimeException(LStr.make("EXPR_TOXML_FAILED", pStringExpression), e);
        } // end catch

    } // end toXml

    //
    // Translate back from xml
    //
    /**
     * <p>
     * <code>fromXml(Element xmlExpression)</code>
     *
     * <p>
     * Will translate from the external XML format back to the expression string. This function
     * reverses the operation of toXml().
     *
     * E.g.
     * &lt;Expr id="8"&gt; &lt;Eq id="7"&gt; &lt;CdoInfo name="seller" field="last_name"/&gt;
     * &lt;Function function="UPPER" type="8" cdo="buyer" field="last_name"/&gt; &lt;/Eq&gt;
     * &lt;/Expr&gt;
     *
     * @param xmlExpression
     * @return the Expression in string language, or null if the root is not supported
     * @exception JDOMException
     */

    public static String fromXml(Element xmlExpression)
            throws JDOMException {
        // An Expr element with no attributes, or with only the id, is just a wrapper and its first
        // child is translated. Any other Expr element is a compact expression and is translated
        // itself through the EXPR_TAG case.
        if (xmlExpression.getName().equals(EXTERNAL_TAG)) {
            java.util.List attributes = xmlExpression.getAttributes();
            if (attributes.size() == 0
                    || (attributes.size() == 1 && (((Attribute) attributes.get(0)).getName()).equals(SIGNED_ATTR))) {
                // Skip the outermost Expr tag
                return fromXmlExpression((Element) xmlExpression.getChildren().get(0));
            } else {
                return fromXmlExpression(xmlExpression);
            } // end else
        } else if (Arrays.binarySearch(ROOT_ALIASES, xmlExpression.getName()) >= 0) {
            // match on top level nodes
            return fromXmlExpression(xmlExpression);
        } // end if
        // Returns null for any other root name, and also when fromXmlExpression cannot translate
        // the tree.
        return null; // fail
    } // end fromXml

    /**
     * Returns the named expression name ("domain.name") followed by its parameter strings.
     */
    private static String[] getNamedExprStrings(Element xmlExpression)
            throws JDOMException {
        // The array has one slot per child: slot 0 holds "domain.name", taken from the domain
        // attribute and the element text, and slots 1 to nChild-1 hold the parameter expressions.
        // The last child, the body, is not translated; for example two parameters plus a body give
        // ["domain.name", p1, p2].
        int nChild = xmlExpression.getChildren().size();
        String[] retString = new String[nChild];
        String domain = xmlExpression.getAttribute(DOMAIN_ATTR).getValue();
        String name = xmlExpression.getText();
        retString[0] = domain + "." + name;
        try {
            for (int i = 0; i < nChild - 1; i++) {
                retString[i + 1] = fromXmlAnyRoot((Element) xmlExpression.getChildren().get(i));
            }
        } catch (JDOMException e) {
            // JDOM errors in a parameter become a CoreRuntimeException, so callers only see
            // runtime exceptions.
            throw new CoreRuntimeException(LStr.make("EXPR_NOTIFICATION_JDOM_ERROR", e.getMessage()));
        }
        return retString;

    }

    /**
     * Translates an element of any root name back to the expression string.
     *
     * @param xmlExpression
     * @return the Expression in string language
     * @exception JDOMException
     */

    private static String fromXmlAnyRoot(Element xmlExpression)
            throws JDOMException {
        // Applies the same wrapper rule as fromXml but accepts any element name, which lets
        // named-expression parameters come in under any tag.
        java.util.List attributes = xmlExpression.getAttributes();
        if (attributes.size() == 0
                || (attributes.size() == 1 && (((Attribute) attributes.get(0)).getName()).equals(SIGNED_ATTR))) {
            // Skip the outermost tag
            return fromXmlExpression((Element) xmlExpression.getChildren().get(0));
        } else {
            return fromXmlExpression(xmlExpression);
        } // end else
    } // end fromXmlAnyRoot

    // --------------------------
    //  Translate Expr to string
    // --------------------------
    private static String fromXmlExpression(Element xmlExpression)
            throws JDOMException {
        StringBuffer outExpression = new StringBuffer("");
        String tagName = xmlExpression.getName();
        // The position found by binary search in TAGNAME doubles as the tag code; a name that is
        // not present gives a negative value and ends in the default case, which returns null.
        int tagCode = Arrays.binarySearch(TAGNAME, tagName); // must be defined in sorted order
        switch (tagCode) {
            case LT_TAG:
            case LE_TAG:
            case GE_TAG:
            case GT_TAG:
            case EQ_TAG:
            case NE_TAG:
            case MINUS_TAG:
            case PLUS_TAG:
            case LIKE_TAG:
            case CONTAINS_TAG:
            case ENDS_TAG:
            case STARTS_TAG:

            case MULTIPLY_TAG:
            case DIVIDE_TAG:
            case MODULO_TAG:
            case AND_TAG:
            case OR_TAG:
            case NOT_TAG:
                // operands
                if (xmlExpression.getChildren().size() == 1) {
                    // Unary operator
                    outExpression.append("(");
                    outExpression.append(SYMBOL[tagCode]);
                    outExpression.append(" ");
                    outExpression.append(fromXmlExpression((Element) xmlExpression.getChildren().get(0)));
                    outExpression.append(")");
                } else {

                    outExpression.append("(");
                    outExpression.append(fromXmlExpression((Element) xmlExpression.getChildren().get(0)));
                    for (int numExp = 1; numExp < xmlExpression.getChildren().size(); numExp++) {
                        outExpression.append(" ");
                        outExpression.append(SYMBOL[tagCode]);
                        outExpression.append(" ");
                        outExpression.append(fromXmlExpression((Element) xmlExpression.getChildren().get(numExp)));
                    } // end for
                    outExpression.append(")");
                } // end else
                break;
            // Both collection and single-object information become "$Cdo:name:field"; the two tags
            // cannot be told apart in the output text.
            case CDOCOLINFO_TAG:
            case CDOINFO_TAG:
                outExpression.append("$Cdo:");
                outExpression.append(xmlExpression.getAttributeValue(NAME_ATTR));
                outExpression.append(":");
                outExpression.append(xmlExpression.getAttributeValue(FIELD_ATTR));
                break;
            // Global information is written as "$Glb:name:field".
            case GLBINFO_TAG:
                outExpression.append("$Glb:");
                outExpression.append(xmlExpression.getAttributeValue(NAME_ATTR));
                outExpression.append(":");
                outExpression.append(xmlExpression.getAttributeValue(FIELD_ATTR));
                break;
            // Writes the name attribute followed by the child expressions separated by commas with
            // no spaces, for example "f(a,b)".
            case FUNCTION_TAG:
                outExpression.append(xmlExpression.getAttributeValue(NAME_ATTR));
                outExpression.append("(");
                for (int numExp = 0; numExp < xmlExpression.getChildren().size(); numExp++) {
                    if (numExp > 0) {
                        outExpression.append(",");
                    }
                    outExpression.append(fromXmlExpression((Element) xmlExpression.getChildren().get(numExp)));
                } // end-for
                outExpression.append(")");
                break;
            case EXPR_TAG:
                // The compact form with an op attribute writes an optional function around the
                // object path, then the operator symbol and the element text as a constant, for
                // example "$Cdo:o:f = 5".
                if (xmlExpression.getAttribute(OP_ATTR) != null) {
                    if (xmlExpression.getAttribute(FUNCTION_ATTR) != null) {
                        outExpression.append(xmlExpression.getAttributeValue(FUNCTION_ATTR));
                        outExpression.append("(");
                    }
                    fromXmlCdo(outExpression, xmlExpression);
                    if (xmlExpression.getAttribute(FUNCTION_ATTR) != null) {
                        outExpression.append(")");
                    }
                    // The op attribute holds a TAGNAME entry such as "Eq", which is mapped to its
                    // SYMBOL text "=" through the same index.
                    int opCode = Arrays.binarySearch(TAGNAME, xmlExpression.getAttributeValue(OP_ATTR));
                    outExpression.append(" ");
                    outExpression.append(SYMBOL[opCode]);
                    outExpression.append(" ");
                    fromXmlConstant(outExpression, xmlExpression);
                } else if (xmlExpression.getAttribute(FUNCTION_ATTR) != null) {
                    outExpression.append(xmlExpression.getAttributeValue(FUNCTION_ATTR));
                    outExpression.append("(");
                    if (xmlExpression.getAttribute(CDO_ATTR) != null
                            || xmlExpression.getAttribute(CDOCOL_ATTR) != null) {
                        fromXmlCdo(outExpression, xmlExpression);
                    }
                    if (xmlExpression.getText().length() > 0) {
                        outExpression.append(",");
                        // string based value in second parameter
                        fromXmlConstant(outExpression, xmlExpression);
                    } // end if
                    outExpression.append(")");
                } else {
                    // With neither op nor function the element is just a path reference.
                    fromXmlCdo(outExpression, xmlExpression);
                }
                break;
            case SUBEXPR_TAG:
                // A named expression is written as "?domain.name" followed, when it has children,
                // by "(p1:=v1,p2:=v2)". Parameters lacking a name or a value are dropped, so even
                // when every child is dropped the result still ends in "()".
                outExpression.append("?");
                outExpression.append(xmlExpression.getAttributeValue(DOMAIN_ATTR));
                outExpression.append(".");
                outExpression.append(xmlExpression.getText());

                List child = xmlExpression.getChildren();
                if (child != null && child.size() > 0) {
                    outExpression.append("(");
                    Iterator iterChild = child.iterator();
                    boolean firstParam = true;
                    while (iterChild.hasNext()) {
                        Element item = (Element) iterChild.next();
                        String attrVal = item.getAttributeValue(NAME_ATTR);
                        // Skip parameters without a name or a value
                        if (attrVal == null || item.getText().length() == 0) {
                            continue;
                        }

                        // The comma is written before every kept parameter except the first, so
                        // skipped parameters never leave stray commas.
                        if (!firstParam && attrVal != null) {
                            outExpression.append(",");
                        } else {
                            firstParam = false;
                        }
                        if (attrVal != null) {
                            outExpression.append(attrVal);
                            outExpression.append(":=");
                            outExpression.append(item.getText());
                        }
                    } // end while
                    outExpression.append(")");
                } // end if
                break;
            case PATHNAME_TAG:
                outExpression.append(xmlExpression.getText());
                break;
            case IF_TAG:
                // An if element without exactly three children (condition, then, else) cannot be
                // written and gives null.
                if (xmlExpression.getChildren().size() != 3) {
                    return null; // Not valid
                } // end if

                // The token images of IF, THEN and ELSE are the quoted keywords
                outExpression.append(tokenImage[IF].substring(1, tokenImage[IF].length() - 1));
                outExpression.append(" ");
                outExpression.append(fromXmlExpression((Element) xmlExpression.getChildren().get(0)));
                outExpression.append(" ");
                outExpression.append(tokenImage[THEN].substring(1, tokenImage[THEN].length() - 1));
                outExpression.append(" ");
                outExpression.append(fromXmlExpression((Element) xmlExpression.getChildren().get(1)));
                outExpression.append(" ");
                outExpression.append(tokenImage[ELSE].substring(1, tokenImage[ELSE].length() - 1));
                outExpression.append(" ");
                outExpression.append(fromXmlExpression((Element) xmlExpression.getChildren().get(2)));
                break;
            case PARAM_ASSIGN_TAG:
                // A parameter assignment is written as "name:=value" with the text as it is,
                // unquoted.
                outExpression.append(xmlExpression.getAttributeValue(NAME_ATTR));
                outExpression.append(":=");
                outExpression.append(xmlExpression.getText());
                break;
            case CONSTANT_TAG:
                // When the string attribute is present it holds the literal as originally written
                // and is used in place of re-quoting the text.
                if (xmlExpression.getAttribute(STRING_ATTR) == null) {
                    fromXmlConstant(outExpression, xmlExpression);
                } else {
                    outExpression.append(xmlExpression.getAttributeValue(STRING_ATTR));
                } // end else
                break;
            default:
                return null; // Not supported

        } // end switch
        return outExpression.toString();
    } // end fromXmlExpression

    /**
     * Decides from the text whether a constant needs quotes. With type "string" the text is always
     * quoted: "abc" becomes 'abc'. Otherwise true, false and null are left bare, text that already
     * starts with a quote is left unchanged, numbers such as "12" or "1e3" are left bare, and
     * anything else, such as "abc", is quoted.
     */
    private static void fromXmlConstant(StringBuffer outExpression, Element xmlExpression)
            throws JDOMException {
        String value = xmlExpression.getText();
        String valueType = xmlExpression.getAttributeValue(TYPE_ATTR);
        if (valueType != null && valueType.compareToIgnoreCase("string") == 0) {
            // Have type attribute and string type = must be string
            outExpression.append("'");
            outExpression.append(value);
            outExpression.append("'");
        } else {
            String trimValue = value.trim();
            // The keyword test is case-sensitive, so "TRUE" is not a keyword and ends up quoted.
            if ("true".equals(trimValue) || "false".equals(trimValue) || "null".equals(trimValue)) {
                outExpression.append(value);
            } else if (!(trimValue.length() < 2 || !trimValue.substring(0, 1).equals("'"))) {
                // Already quoted
                outExpression.append(value);
            } else {
                try {
                    // Numbers are written without quotes
                    Double.parseDouble(trimValue);
                    outExpression.append(value);
                } catch (NumberFormatException e) {
                    // Must be string type not number
                    outExpression.append("'");
                    outExpression.append(value);
                    outExpression.append("'");
                } // end NumberFormatException
            } // end else
        } // end else
    } // end fromXmlConstant

    /**
     * Writes the " symbol constant" tail of a compact comparison, as in the EXPR_TAG case.
     */
    private static void fromXmlOpConstant(StringBuffer outExpression, Element xmlExpression)
            throws JDOMException {
        int opCode = Arrays.binarySearch(TAGNAME, xmlExpression.getAttributeValue(OP_ATTR));
        outExpression.append(" ");
        outExpression.append(SYMBOL[opCode]);
        outExpression.append(" ");
        fromXmlConstant(outExpression, xmlExpression);
    }

    private static void fromXmlCdo(StringBuffer outExpression, Element xmlExpression)
            throws JDOMException {
        // A single object (cdo) takes precedence over a collection (cdocol) when both attributes
        // exist; ":field" is added only when a field attribute is present.
        outExpression.append("$Cdo:");
        if (xmlExpression.getAttribute(CDO_ATTR) != null) {
            // single children
            outExpression.append(xmlExpression.getAttributeValue(CDO_ATTR));
        } else {
            // set of children
            outExpression.append(xmlExpression.getAttributeValue(CDOCOL_ATTR));
        } // end else
        if (xmlExpression.getAttribute(FIELD_ATTR) != null) {
            outExpression.append(":");
            outExpression.append(xmlExpression.getAttributeValue(FIELD_ATTR));
        } // end if
    } // end fromXmlCdo

    /**
     * <p><code>booleanValue()</code>
     *
     * Convert the result value to boolean.
     *
     * @return true if the last evaluation produced a known value that converts to true,
     * false otherwise.
     */
    public boolean booleanValue() {
        // Before any completed evaluate, or after the multi-expression evaluate (which leaves
        // m_Value null), the answer is always false.
        if (m_Status != STATUS_EVALUATED) {
            return false;
        }
        if (m_Value == null || m_IsUnknown) {
            return false;
        }
        if (m_Value instanceof Boolean) {
            return ((Boolean) m_Value).booleanValue();
        } else if (m_Value instanceof String) {
            return (((String) m_Value).length() > 0);
        } else if (m_Value instanceof BigDecimal) {
            // compareTo ignores scale, so 0.00 counts as false just like 0.
            return (((BigDecimal) m_Value).compareTo(BigDecimal.valueOf(0L)) != 0);
        } else if (m_Value instanceof Integer) {
            return (((Integer) m_Value).intValue() != 0);
        } else if (m_Value instanceof GregorianCalendar) {
            // A calendar equal to MIN_DATE counts as false, because after is strict.
            return ((GregorianCalendar) m_Value).after(MIN_DATE);
        } else if (m_Value instanceof Object[]) {
            return (((Object[]) m_Value).length > 0);
        } else if (g_ExternHandler != null
                && g_ExternHandler.isClarifyObject(m_Value, ExprType.TypeCdoCol)) {
            return (g_ExternHandler.getCdoCount(m_Value, m_TraceObj) > 0);
        } else {
            // what ever else
            return true;
        } // end  else
    } // end booleanValue

    /** Combines prepare() and evaluate() in one method - convenience */
    public Object evaluate(CoreSession pSession, Map pContextMap,
            String pDefaultContextName,
            String pStringExpression)
            throws CoreRuntimeException {
        // If prepare throws, the exception propagates and nothing is evaluated.
        prepare(pSession, pDefaultContextName, pStringExpression);
        return evaluate(pSession, pContextMap);
    } // end evaluate

    /**
     * Prepares and evaluates several expressions at once. The values and errors of each
     * expression are stored in pValues and pStatus.
     *
     * @return true if all expressions were evaluated without error
     */
    public boolean evaluate(CoreSession pSession, Map pContextMap,
            String pDefaultContextName, String[] pStringExpressions,
            CoreRuntimeException[] pStatus, Object[] pValues)
            throws CoreRuntimeException {
        // Read config obj;
        m_TraceObj.readConfig(pSession);
        // pStatus and pValues must be at least as long as pStringExpressions; entries of
        // expressions that failed to parse are left as prepare stored them.
        Element[] xmlExpressions = new Element[pStringExpressions.length];
        prepare(pSession, pDefaultContextName,
                pStringExpressions, pStatus, xmlExpressions);
        // Element values cached by any/every/countWhere belong to the previous context.
        m_ArrayItemCache.clear();
        // The timer measures only the reading and evaluation steps, not preparation.
        long startTime = 0;
        if (ExprTrace.m_showTimer) {
            startTime = System.currentTimeMillis();
        }
        // Read all paths of all expressions in one call; failed paths are cached as null
        if (m_PathCache.size() > 0) {
            // Paths are always read in one batch here, whatever the parser decided about
            // pre-evaluation. With a non-empty set, toArray returns an array of exactly the set's
            // size.
            String[] paths = (String[]) m_PathCache.keySet().toArray(new String[1]);
            // The reader gets quote-stripped copies, while the cache stays keyed by the paths as
            // written, which is what the path nodes look up.
            String[] DataPathValidPaths = MakeFinalPaths(paths);
            CoreRuntimeException[] pathStatus = new CoreRuntimeException[paths.length];
            Object[] pathValues = new Object[paths.length];

            pathValues = CoreDataPath.readItems(pSession, pContextMap, m_DefaultContextName, DataPathValidPaths, null, pathStatus);
            boolean AlreadyPrintCboError = false;
            for (int n = 0; n < paths.length; n++) {
                // A path that failed is cached as null, so its path node sees null and marks the
                // result unknown instead of throwing.
                m_PathCache.put(paths[n], pathStatus[n] == null ? pathValues[n] : null);
                // Trace only the first failed path
                if (!AlreadyPrintCboError && pathStatus[n] != null) {
                    AlreadyPrintCboError = true;

                    if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_DATAPATH_ERROR)) {
                        m_TraceObj.append(ExprTrace.TRACE_TITLE_DATAPATH_ERROR);
                        m_TraceObj.log();
                        m_TraceObj.log(pathStatus[n], "Path", "Path Status", paths, pathStatus);

                        if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_PRINT_CONTEXTMAP_ON_ERROR)) {
                            m_TraceObj.log(pContextMap);
                        }
                    } // end if
                } // end if
            } // end for
        } // end if

        boolean allExpressionsOK = true;
        RefBool unknown = new RefBool();
        if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
            m_TraceObj.append(ExprTrace.TRACE_TITLE_EVAL);
        }
        for (int exprIndex = 0; exprIndex < pStringExpressions.length; exprIndex++) {
            // Expressions that failed to parse are skipped and count as failures in the return
            // value.
            if (pStatus[exprIndex] == null) {
                try {
                    if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                        m_TraceObj.append("Expression: " + pStringExpressions[exprIndex] + "\n\n");
                        m_TraceObj.resetIndentLevel();
                    }

                    // unknown is cleared and the capture engine reset for each expression, so node
                    // keys and flags never carry over from the previous one.
                    unknown.setValue(false);
                    initCaptureNodalResultEngine();
                    // Each prepared tree's root is the internal wrapper, so its first child is the
                    // expression itself.
                    pValues[exprIndex] = evalExp((Element) xmlExpressions[exprIndex].getChildren().get(0),
                            pSession, pContextMap, unknown, null);
                    if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                        m_TraceObj.saveTrace(ExprTrace.TRACE_RESULT, ExprTrace.formatOutput(pValues[exprIndex]));
                    }
                    pStatus[exprIndex] = null;
                    // m_Notifications is replaced for each expression, so after the loop it holds
                    // what the last expression produced, or null.
                    if (enableNotifications) {
                        ArrayList tempNotifications = genNotificationsFromEvalTree((Element) xmlExpressions[exprIndex].getChildren().get(0),
                                null, false);
                        if (null == tempNotifications) {
                            m_Notifications = null;
                        } else {
                            m_Notifications =
                                    (ExprEvalNotification[]) tempNotifications.toArray(new ExprEvalNotification[0]);
                        }
                    }

                } catch (CoreRuntimeException err) {
                    // An evaluation error is stored in that expression's slot and the loop
                    // continues with the next expression.
                    pValues[exprIndex] = null;
                    pStatus[exprIndex] = err;
                    allExpressionsOK = false;
                } // end catch
            } else {
                allExpressionsOK = false;
            } // end else

        } // end for
        if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
            m_TraceObj.log();
        }

        m_Status = STATUS_EVALUATED;

        // The single result value is not used for multiple expressions
        m_IsUnknown = true;
        // Results are only in pValues and pStatus; the single-value accessors see an unknown null
        // result.
        m_Value = null;

        if (ExprTrace.m_showTimer) {
            System.out.println("   CoreExpr.evaluate(" + hashCode() + ")#" + pStringExpressions.length + ""
                    + "\t\t" + (System.currentTimeMillis() - startTime));
        } // end if
        return allExpressionsOK;
    } // end evaluate

    /**
     * Wraps a single path in a one-element array to reuse the quote-stripping rules of
     * MakeFinalPaths.
     */
    private String MakeFinalPath(String origPath) {
        String[] origPaths = new String[1];
        origPaths[0] = origPath;
        String[] finalPaths = MakeFinalPaths(origPaths);
        return finalPaths[0];
    }

    // Removes the quote markers from quoted paths
    private String[] MakeFinalPaths(String[] origPaths) {
        // Removes quote marks from quoted paths. A path with a colon after position 0 that both
        // starts and ends with a double quote loses its outer quotes; a path whose text after the
        // first colon is quoted, such as x:"a b", becomes x:a b. Paths that do not end in a double
        // quote are kept as they are.
        String[] newPaths = new String[origPaths.length];
        boolean bPathChanged = false;
        for (int i = 0; i < origPaths.length; i++) {
            String origPath = origPaths[i];

            int index = origPath.indexOf(":");
            if (origPath.endsWith("\"")) {

                // The colon test requires a colon somewhere after the first character, so a quoted
                // path without a colon is handled by the next branch.
                if (index > 0 && origPath.charAt(0) == '\"') //then we have a starting marker at the front and ending at the end so splice it out
                {
                    bPathChanged = true;
                    newPaths[i] = origPath.substring(1, origPath.length() - 1);
                } else if (index >= 0 && origPath.charAt(index + 1) == '\"') {
                    // the part after the first colon is quoted
                    bPathChanged = true;
                    newPaths[i] = origPath.substring(0, index + 1)
                            + origPath.substring(index + 2, origPath.length() - 1);
                } else {
                    newPaths[i] = origPath;
                }

            } else {
                newPaths[i] = origPaths[i];
            }
        }
        // When nothing changed the caller gets its own array back rather than a copy.
        if (bPathChanged) {
            return newPaths;
        } else {
            return origPaths;
        }
    }

    void saveAnyEveryValues(String evalTraversalIndexString, Object value) {
        // Does nothing unless result saving is on; each any/every node key collects, in loop
        // order, the elements that decided its result.
        if (!enableSaveResult) {
            return;
        }
        ArrayList list = null;
        if ((list = (ArrayList) evalAnyEveryValues.get(evalTraversalIndexString)) == null) {
            evalAnyEveryValues.put(evalTraversalIndexString, list = new ArrayList());
        }
        list.add(value);
    }

    void saveIfBranchInfo(String evalTraversalIndexString, int branchInfo) {
        // Records which branch an if node took, but only while result saving is on.
        if (!enableSaveResult) {
            return;
        }
        evalIfBranchInfo.put(evalTraversalIndexString, new Integer(branchInfo));
    }

    int getIfBranchInfo(String evalTraversalIndexString) {
        // The default of 0 points genNotificationsFromEvalTree at child 0, the condition.
        Integer branch = (Integer) evalIfBranchInfo.get(evalTraversalIndexString);
        return branch == null ? 0 : branch.intValue();        // 0 when no branch was taken
    }

    Object[] getAnyEveryValues(String evalTraversalIndexString) {
        ArrayList list = null;
        // Returns a new array copied from the list, or null when the node saved no elements.
        if ((list = (ArrayList) evalAnyEveryValues.get(evalTraversalIndexString)) != null) {
            return list.toArray();
        }
        return null;
    }

    /**
     * Returns the result unchanged, so every evalExp case can record and return in one expression.
     * While saving is on, the result and the current unknown flag are stored under the node key.
     */
    Object saveNodalResult(String evalTraversalIndexString, Object result, RefBool unknown) {
        if (enableSaveResult) {
            evalNodalResult.put(evalTraversalIndexString, result);
            evalNodalUnknownResult.put(evalTraversalIndexString, unknown.getValue());
            if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                m_TraceObj.saveTrace(ExprTrace.TRACE_OUTPUT, evalTraversalIndexString + "-->" +
                        result + (unknown.getValue() ? " (unknown=true)" : ""));
            } // end if
        }
        return result;
    }

    /**
     * Must run before each top-level evaluation so that traverse keys start again from 0 and no
     * results from an earlier expression remain. It only turns saving and notifications on; if
     * both states are EVAL_NOTIFY_NONE it leaves the flags as they already are.
     */
    void initCaptureNodalResultEngine() {
        evalTraverseIndex = 0;
        evalNodalResult.clear();
        evalNodalUnknownResult.clear();
        evalAnyEveryValues.clear();
        if (m_evalExprNotificationState != EVAL_NOTIFY_NONE
                || m_evalCollectionElmNotificationState != EVAL_NOTIFY_NONE) {
            enableSaveResult = true;
            enableNotifications = true;
        }
    }

    public Object evaluate(CoreSession pSession, Map pContextMap)
            throws CoreRuntimeException {

        long startTime = 0;
        CoreRuntimeException firstError = null;
        if (ExprTrace.m_showTimer) {
            startTime = System.currentTimeMillis();
        }
        // evaluate requires a successful prepare or validate first.
        if (m_Status == STATUS_NEW) {
            throw new CoreRuntimeException(LStr.make("EXPR_NOT_PREPARED"));
        } // end if
        // Element values cached by any/every/countWhere belong to the previous context.
        m_ArrayItemCache.clear();
        // Only the internal tree can be evaluated, since its nodes carry the id and type
        // attributes that evalExp reads.
        if (!m_XmlExpression.getName().equals(INTERNAL_TAG)) {
            throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
        }
        // An empty tree yields null and leaves status, value and unknown flag as they were.
        if (m_XmlExpression.getChildren().isEmpty()) {
            return null;
        }
        if (m_PreEvaluatePaths) {
            if (m_PathCache.size() > 0) {
                // Read all paths in one call; failed paths are cached as null
                String[] paths = (String[]) m_PathCache.keySet().toArray(new String[1]);
                // The reader gets quote-stripped copies, while the cache stays keyed by the paths
                // as written, which is what the path nodes look up.
                String[] DataPathValidPaths = MakeFinalPaths(paths);
                CoreRuntimeException[] status = new CoreRuntimeException[paths.length];
                Object[] values = new Object[paths.length];

                values = CoreDataPath.readItems(pSession, pContextMap, m_DefaultContextName, DataPathValidPaths, null, status);
                for (int n = 0; n < paths.length; n++) {
                    m_PathCache.put(paths[n], status[n] == null ? values[n] : null);
                    // Remember and trace the first error only
                    if (firstError == null && status[n] != null) {
                        firstError = status[n];

                        if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_DATAPATH_ERROR)) {
                            m_TraceObj.append(ExprTrace.TRACE_TITLE_DATAPATH_ERROR);
                            m_TraceObj.log();
                            m_TraceObj.log(status[n], "Path", "Path Status", paths, status);

                            if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_PRINT_CONTEXTMAP_ON_ERROR)) {
                                m_TraceObj.log(pContextMap);
                            }
                        } // end if
                    } // end if
                } // end for
            } // end if
        } else {
            // Paths are read during evaluation
            if (m_PathCache.size() > 0) {
                // When paths cannot be read ahead, the parser's map is replaced by an empty one,
                // so each path node reads its value the first time it is reached and fills this
                // map as it goes.
                m_PathCache = new HashMap();
            }
        } // end else

        RefBool unknown = new RefBool();
        if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
            m_TraceObj.resetIndentLevel();
            m_TraceObj.append(ExprTrace.TRACE_TITLE_EVAL);
            m_TraceObj.append("Expression: " + m_StringExpression + "\n\n");
        } // end if

        // Resetting the capture engine here keeps traverse keys and saved results limited to this
        // evaluation.
        initCaptureNodalResultEngine();
        m_Value = evalExp((Element) m_XmlExpression.getChildren().get(0), pSession, pContextMap,
                unknown, null);

        if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
            m_TraceObj.saveTrace(ExprTrace.TRACE_RESULT, ExprTrace.formatOutput(m_Value));
            m_TraceObj.log();
        } // end if

        m_Status = STATUS_EVALUATED;
        // The unknown flag of the top node becomes the expression's unknown state.
        m_IsUnknown = unknown.getValue();

        if (ExprTrace.m_showTimer) {
            System.out.println("   CoreExpr.evaluate(" + hashCode() + ")" + "\t\t"
                    + (System.currentTimeMillis() - startTime));
            if (ExprTrace.m_showExprString) {
                System.out.println("        Evaluate Expression: " + m_StringExpression);
            } // end-if
        } // end-if

        if (enableNotifications) {
            ArrayList tempNotifications = genNotificationsFromEvalTree((Element) m_XmlExpression.getChildren().get(0), null, false);
            if (null == tempNotifications) {
                m_Notifications = null;
            } else {
                m_Notifications = (ExprEvalNotification[]) tempNotifications.toArray(new ExprEvalNotification[0]);
            }
        }

        if (firstError != null) {
            // The stored value can still be read through the accessors after this throw, because
            // the fields were set first.
            throw firstError;
        } // end if

        return m_Value;
    } // end evaluate

    // Creates a simple notification for a node whose result matches the expected value
    private ArrayList makeNotification(Element xmlExpression, boolean expectedBool, String namedExpr) {
        // Handles leaf-like nodes only: when the node's saved result is a Boolean equal to
        // expectedBool it returns a one-item list holding a plain notification, otherwise null.
        String resultNodeString = "";
        ArrayList notifications = null;
        Object nodalResult = null;

        String annotationExpr = "";
        // Inside a named expression the notification carries that expression's name; elsewhere the
        // name is null.
        boolean isNamedExpr = (namedExpr != null && namedExpr.length() > 0);
        try {
            int idAttr = xmlExpression.getAttribute(ID_ATTR).getIntValue();
            // Only comparisons, binary arithmetic, constants and paths report here. Every other
            // node gives null.
            switch (idAttr) {
                case JJTRELOP:
                case JJTADDOP:
                case JJTMULOP:
                case JJTCONSTANT:
                case JJTPATHNAME:
                    resultNodeString
                            = xmlExpression.getAttribute(NODE_TRAVERSE_ATTR).getValue();
                    nodalResult = evalNodalResult.get(resultNodeString);

                    // Non-Boolean results, such as numbers from arithmetic or a path's raw value,
                    // never produce a notification here.
                    if (nodalResult instanceof Boolean
                            && ((Boolean) nodalResult).booleanValue() == expectedBool) {
                        String name = isNamedExpr ? namedExpr : null;
                        boolean value = ((Boolean) nodalResult).booleanValue();

                        ExprEvalNotification notification = new ExprEvalNotification(
                                ExprEvalNotification.EXPR_FLAG, name, value, null, null, false, null);

                        notifications = new ArrayList();
                        notifications.add(notification);
                    }
                    break;

                default:
                    return null;
            }
            return notifications;
        } catch (JDOMException e) {
            throw new CoreRuntimeException(LStr.make("EXPR_NOTIFICATION_JDOM_ERROR",
                    e.getMessage()));
        }
    }

    /**
     * Decides whether a notification may be generated under the current expression state. The
     * FIRST states have a side effect: the first call that is let through sets the one-shot flag,
     * so every later call returns true.
     */
    private boolean isSkipGenerateNotify(boolean isInsideNamedExpr) {
        boolean skip = false;
        if (m_evalExprNotificationState != EVAL_NOTIFY_NONE) {
            switch (m_evalExprNotificationState) {
                // Outside a named expression the ALL_NAMEDEXPRESSIONS_ONLY state skips; inside
                // one, the missing break lets the case fall into EVAL_NOTIFY_ALL and nothing is
                // skipped.
                case EVAL_NOTIFY_ALL_NAMEDEXPRESSIONS_ONLY:
                    if (!isInsideNamedExpr) {
                        skip = true;
                    } // otherwise fall-through
                case EVAL_NOTIFY_ALL:
                    break;
                case EVAL_NOTIFY_NONE:
                    skip = true;
                    break;
                // The first call under EVAL_NOTIFY_FIRST is let through and sets the flag; every
                // later call skips.
                case EVAL_NOTIFY_FIRST:
                    if (firstSubExprNotificationFired) {
                        skip = true;
                        break;
                    } else {
                        firstSubExprNotificationFired = true;
                    }
                    break;
                // Let through only inside a named expression and only once; for example, calls
                // outside, inside, then inside again give skip, generate, skip.
                case EVAL_NOTIFY_FIRST_NAMEDEXPRESSIONS_ONLY:
                    if (!(isInsideNamedExpr && !firstNamedExprNotificationFired)) {
                        skip = true;
                        break;
                    } else {
                        firstNamedExprNotificationFired = true;
                    }
                    break;
                default:
                    break;
            }
        }

        return skip;
    }

    /**
     * Walks the evaluated tree and collects the notifications of the nodes that caused
     * the expected result.
     *
     * @param xmlExpression
     * @param namedExprStrings Non-null if this traversal is inside a named expression: its name followed by its parameters
     * @param expectedBool the result expected from this node
     * @return the notifications, or null
     */
    private ArrayList genNotificationsFromEvalTree(Element xmlExpression, String[] namedExprStrings, boolean expectedBool) {
        // Recursively walks an evaluated tree, following only the children whose saved results
        // explain why a node came out as expectedBool, and gathers notifications from them. It
        // depends on evalExp having stamped traverse keys and saved results, so it can only be
        // used after an evaluation with saving on; the list is null when nothing explains the
        // result.
        String opName = "";
        ArrayList notifications = null;
        ArrayList tempNotifications = null;
        int functionId = 0;
        String functionName = "";
        // Slot 0 of the named-expression strings is "domain.name"; an empty name means the walk is
        // not inside a named expression.
        String namedExpr = null == namedExprStrings ? "" : namedExprStrings[0];
        boolean isInsideNamedExpr = (namedExpr != null && namedExpr.length() > 0);
        boolean skipGenNamedExpr = false;
        try {
            Object nodalResult = null;
            String resultNodeString = "";

            // The node id selects the case and also names the node in the trace exit entry written
            // in the finally block.
            int idAttr = xmlExpression.getAttribute(ID_ATTR).getIntValue();
            opName = jjtNodeName[idAttr];
            switch (idAttr) {
                case JJTIF: {
                    // if: follow the branch that was taken
                    resultNodeString = xmlExpression.getAttribute(NODE_TRAVERSE_ATTR).getValue();
                    // An if node itself is explained by the branch it took; the saved branch
                    // number (1 or 2) is used as the child index.
                    int theBranch = getIfBranchInfo(resultNodeString);
                    resultNodeString = ((Element) xmlExpression.getChildren().get(theBranch)).getAttribute(NODE_TRAVERSE_ATTR).getValue();
                    nodalResult = evalNodalResult.get(resultNodeString);
                    // The walk descends only when the branch result matches the expected value,
                    // and the if node then gives exactly that branch's notifications.
                    if (nodalResult != null && nodalResult instanceof Boolean && ((Boolean) nodalResult).booleanValue() == expectedBool) {
                        notifications = genNotificationsFromEvalTree((Element) xmlExpression.getChildren().get(theBranch), namedExprStrings, expectedBool);
                    }

                    break;
                }

                // A true or is explained by every true child, since each one alone makes it true;
                // a false or is explained only when every child is false, and then all children
                // are followed.
                case JJTOR: {
                    // or
                    if (expectedBool) {
                        // Follow every true kid
                        for (int n = 0; n < xmlExpression.getChildren().size(); n++) {
                            resultNodeString = ((Element) xmlExpression.getChildren().get(n)).getAttribute(NODE_TRAVERSE_ATTR).getValue();

                            nodalResult = evalNodalResult.get(resultNodeString);
                            if (nodalResult != null && nodalResult instanceof Boolean && ((Boolean) nodalResult).booleanValue() == true) {
                                tempNotifications = genNotificationsFromEvalTree((Element) xmlExpression.getChildren().get(n),
                                        namedExprStrings, true);
                                // The first non-null child list is adopted and later ones are
                                // appended to it; this merge is repeated after each recursive
                                // call.
                                if (!(tempNotifications == null || notifications != null)) {
                                    notifications = tempNotifications;
                                } else if (tempNotifications != null) {
                                    notifications.addAll(tempNotifications);
                                }
                            }
                        }
                    } else {
                        // I expect FALSE, so all kids must be false
                        boolean allFalse = true;
                        // One child that is not a saved Boolean false (missing, non-Boolean or
                        // true) means the or cannot be explained as false, and nothing is
                        // followed.
                        for (int n = 0; n < xmlExpression.getChildren().size(); n++) {
                            resultNodeString = ((Element) xmlExpression.getChildren().get(n)).getAttribute(NODE_TRAVERSE_ATTR).getValue();

                            nodalResult = evalNodalResult.get(resultNodeString);
                            if (nodalResult == null || !(nodalResult instanceof Boolean)
                                    || ((Boolean) nodalResult).booleanValue() != false) {
                                allFalse = false;
                                break;
                            }
                        }

                        if (allFalse) {
                            for (int n = 0; n < xmlExpression.getChildren().size(); n++) {
                                tempNotifications = genNotificationsFromEvalTree((Element) xmlExpression.getChildren().get(n),
                                        namedExprStrings, false);
                                if (!(tempNotifications == null || notifications != null)) {
                                    notifications = tempNotifications;
                                } else if (tempNotifications != null) {
                                    notifications.addAll(tempNotifications);
                                }
                            }
                        }
                    }

                    break;
                }

                // Mirrors or: a false and is explained by each false child, while a true and is
                // explained only when all children are true.
                case JJTAND: {
                    // and
                    if (!expectedBool) {
                        // If I expect FALSE, follow the false kids that made me false
                        for (int n = 0; n < xmlExpression.getChildren().size(); n++) {
                            resultNodeString = ((Element) xmlExpression.getChildren().get(n)).getAttribute(NODE_TRAVERSE_ATTR).getValue();

                            nodalResult = evalNodalResult.get(resultNodeString);
                            if (nodalResult != null && nodalResult instanceof Boolean && ((Boolean) nodalResult).booleanValue() == false) {
                                tempNotifications = genNotificationsFromEvalTree((Element) xmlExpression.getChildren().get(n),
                                        namedExprStrings, false);
                                if (!(tempNotifications == null || notifications != null)) {
                                    notifications = tempNotifications;
                                } else if (tempNotifications != null) {
                                    notifications.addAll(tempNotifications);
                                }
                            }
                        }
                    } else {
                        // If I expect TRUE, all kids must be true

                        boolean allTrue = true;

                        // A child with a missing or non-Boolean result blocks the all-true
                        // explanation.
                        for (int n = 0; n < xmlExpression.getChildren().size(); n++) {
                            resultNodeString = ((Element) xmlExpression.getChildren().get(n)).getAttribute(NODE_TRAVERSE_ATTR).getValue();

                            nodalResult = evalNodalResult.get(resultNodeString);
                            if (nodalResult == null || !(nodalResult instanceof Boolean)
                                    || ((Boolean) nodalResult).booleanValue() != true) {
                                allTrue = false;
                                break;
                            }
                        }

                        if (allTrue) {
                            for (int n = 0; n < xmlExpression.getChildren().size(); n++) {
                                tempNotifications = genNotificationsFromEvalTree((Element) xmlExpression.getChildren().get(n),
                                        namedExprStrings, true);
                                if (!(tempNotifications == null || notifications != null)) {
                                    notifications = tempNotifications;
                                } else if (tempNotifications != null) {
                                    notifications.addAll(tempNotifications);
                                }
                            }
                        }
                    }
                    break;
                }

                // A not node expecting true follows its child expecting false, and the other way
                // round.
                case JJTNOT:
                    // not: the kid must have the inverted result
                    resultNodeString = ((Element) xmlExpression.getChildren().get(0)).getAttribute(NODE_TRAVERSE_ATTR).getValue();
                    nodalResult = evalNodalResult.get(resultNodeString);
                    if (nodalResult instanceof Boolean && ((Boolean) nodalResult).booleanValue() == !expectedBool) {
                        notifications = genNotificationsFromEvalTree((Element) xmlExpression.getChildren().get(0),
                                namedExprStrings, !expectedBool);
                    }
                    break;

                // A function node whose Boolean result matches reports itself: as a
                // named-expression notification when inside one, as any/every when it is one of
                // those, otherwise as a plain flag.
                case JJTFUNCTION: {
                    // function
                    resultNodeString = xmlExpression.getAttribute(NODE_TRAVERSE_ATTR).getValue();
                    nodalResult = evalNodalResult.get(resultNodeString);
                    // The function attribute holds the token kind, which is compared with the ANY
                    // and EVERY constants.
                    functionId = xmlExpression.getAttribute(FUNCTION_ATTR).getIntValue();
                    // A result that is not a Boolean gives false here, but such results already
                    // fail the instanceof test below.
                    boolean bValue = nodalResult instanceof Boolean && ((Boolean) nodalResult).booleanValue();

                    // Function nodes report themselves. The named-expression parameters are the
                    // strings after the name.
                    if (nodalResult instanceof Boolean && bValue == expectedBool
                            && !isSkipGenerateNotify(isInsideNamedExpr)) {
                        ArrayList list = null;
                        ExprEvalNotification exprNotify = null;
                        int state = ExprEvalNotification.EXPR_FLAG;
                        String name = null;
                        Object[] collectionElms = null;
                        String rule = null;
                        String[] namedExprParams = null;
                        // Inside a named expression the parameters are slots 1 and after of
                        // namedExprStrings; for example ["d.n", "5"] gives the parameter array
                        // ["5"].
                        if (isInsideNamedExpr) {
                            name = namedExpr;
                            if (namedExprStrings.length > 1) {
                                int nParams = namedExprStrings.length - 1;
                                namedExprParams = new String[nParams];
                                for (int i = 0; i < nParams; i++) {
                                    namedExprParams[i] = namedExprStrings[i + 1];
                                }
                            } // end if
                            state = ExprEvalNotification.NAMED_EXPR_FLAG;
                        } else if (functionId == ANY || functionId == EVERY) {
                            // Outside a named expression, any and every get their own flags; every
                            // other function keeps EXPR_FLAG.
                            state = functionId == ANY ? ExprEvalNotification.ANY_EXPR_FLAG : ExprEvalNotification.EVERY_EXPR_FLAG;
                        } // end else if

                        // The rule of any/every
                        if (functionId == ANY || functionId == EVERY) {
                            // Child 2 of any/every is its body, translated back to text as the
                            // rule shown in the notification.
                            rule = fromXmlExpression((Element) xmlExpression.getChildren().get(2));
                        } // end Any/Every
                        // The elements that decided the result are attached only when collection
                        // notifications are enabled and some were saved.
                        if ((list = (ArrayList) evalAnyEveryValues.get(resultNodeString)) != null
                                && list.size() > 0 && m_evalCollectionElmNotificationState != EVAL_NOTIFY_NONE) {
                            collectionElms = new Object[list.size()];
                            for (int i = 0; i < list.size(); i++) {
                                collectionElms[i] = list.get(i);
                            } // end for
                        } // end if

                        // The boolean after the rule is true for any and false for every other
                        // function.
                        exprNotify = new ExprEvalNotification(state, name, bValue,
                                namedExprParams, rule,
                                functionId == ANY, collectionElms);
                        // An any/every inside a named expression is marked so that the
                        // sub-expression filter below can keep it as a collection notification.
                        if (state == ExprEvalNotification.NAMED_EXPR_FLAG
                                && (functionId == ANY || functionId == EVERY)) {
                            exprNotify.bIsNamedAnyEvery = true;
                        }
                        notifications = new ArrayList();
                        notifications.add(exprNotify);
                    }
                    break;
                }

                // A sub-expression is explained by its body, the last child; the walk into the
                // body carries the named expression's name and parameters so that inner
                // notifications are labelled with them.
                case JJTSUBEXP: {
                    // sub-expression: the last kid holds the result
                    int nChild = xmlExpression.getChildren().size();
                    resultNodeString = ((Element) xmlExpression.getChildren().get(nChild - 1)).getAttribute(NODE_TRAVERSE_ATTR).getValue();
                    nodalResult = evalNodalResult.get(resultNodeString);
                    if (nodalResult instanceof Boolean && ((Boolean) nodalResult).booleanValue() == expectedBool) {
                        notifications = genNotificationsFromEvalTree((Element) xmlExpression.getChildren().get(nChild - 1),
                                getNamedExprStrings(xmlExpression), expectedBool);
                    }
                    if (notifications != null) {
                        // Keep only named expression and collection notifications of the kids
                        ArrayList holdingNotifications = new ArrayList();
                        for (int i = 0; i < notifications.size(); i++) {
                            ExprEvalNotification childNotification = (ExprEvalNotification) notifications.get(i);
                            // Child notifications are kept if they are plain named-expression
                            // notifications, or if they are collection (any/every or named
                            // any/every) notifications while collection notifications are enabled;
                            // everything else is dropped.
                            if (childNotification.isNamedExpr() && !childNotification.bIsNamedAnyEvery
                                    || (childNotification.bIsNamedAnyEvery || childNotification.isAny()
                                    || childNotification.isEvery()) && m_evalCollectionElmNotificationState != EVAL_NOTIFY_NONE) {
                                holdingNotifications.add(childNotification);
                            }
                        }
                        // The list is replaced only when the filter removed something, so an
                        // unchanged list keeps its original object.
                        if (notifications.size() != holdingNotifications.size()) {
                            notifications = holdingNotifications;
                        }
                        // If any child notification survived, the named expression is considered
                        // explained by them and no notification is added for the named expression
                        // itself.
                        if (holdingNotifications.size() > 0) {
                            skipGenNamedExpr = true;
                        }
                    }
                    // notifications is non-null only when the body's result was a Boolean equal to
                    // expectedBool, so the cast of nodalResult to Boolean below always succeeds.
                    if (notifications != null && !skipGenNamedExpr) {
                        nodalResult = evalNodalResult.get(resultNodeString);
                        String[] namedExprStrs = getNamedExprStrings(xmlExpression);
                        String exprName = namedExprStrs[0];
                        String[] namedExprParams = null;
                        int nParams = null == namedExprStrs ? 0 : namedExprStrs.length - 1;
                        if (nParams > 0) {
                            namedExprParams = new String[nParams];
                            for (int i = 0; i < nParams; i++) {
                                namedExprParams[i] = namedExprStrs[i + 1];
                            }
                        }
                        // Otherwise one notification for the named expression itself is appended.
                        ExprEvalNotification notification = new ExprEvalNotification(ExprEvalNotification.NAMED_EXPR_FLAG, exprName,
                                ((Boolean) nodalResult).booleanValue(), namedExprParams, null, false, null);
                        // The notification for the named expression itself is appended after the
                        // kept child notifications.
                        notifications.add(notification);
                    }
                    break;
                }

                default:
                    break;
            }

        } catch (JDOMException e) {
            throw new CoreRuntimeException(LStr.make("EXPR_NOTIFICATION_JDOM_ERROR",
                    e.getMessage()));
        } finally {
            if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                m_TraceObj.saveTrace(ExprTrace.TRACE_EXIT, opName);
            } // end if
        } // end finally

        // Every visited node asks isSkipGenerateNotify here, so under the FIRST states the
        // one-shot flag is used up by the first node to reach this point, whether or not
        // makeNotification then produces anything.
        if (!isSkipGenerateNotify(isInsideNamedExpr)) {
            // Leaf-like nodes (comparisons, binary arithmetic, constants, paths) add their own
            // notification after whatever their children gave.
            tempNotifications = makeNotification(xmlExpression, expectedBool, namedExpr);
            if (tempNotifications != null) {
                if (notifications == null) {
                    notifications = tempNotifications;
                } else {
                    notifications.addAll(tempNotifications);
                } // end else
            }
        }

        return notifications;
    }

    // Evaluates one node of the internal xml tree
    private Object evalExp(Element xmlExpression, CoreSession pSession, Map pContextMap,
            RefBool unknown, Boolean expectedBool)
            throws CoreRuntimeException {

        // Evaluates one node of the internal tree and, through recursion, its subtree; the value
        // is returned and unknown says whether the value depends on something that could not be
        // read. Every returning case goes through saveNodalResult, so the node's result is
        // recorded when saving is on.
        String opName = "";
        // Cleared on each call, so after evaluation m_lastObj reflects only a focus-object path
        // read since the most recent evalExp call.
        m_lastObj = null;
        try {
            // Second operands are evaluated into unknown2 because each evalExp call first sets its
            // unknown to false, which would otherwise wipe out the first operand's flag.
            RefBool unknown2 = new RefBool();

            // Unit used by dateadd and datediff when no unit argument is given.
            int calendarField = Calendar.SECOND; // Default
            int argPos = 0; // For dateadd & datediff
            // For PathName
            Object pathValue = null;

            // default value
            unknown.setValue(false);
            Object evalContext = null;
            String tempContextName = null;
            int arrayLength = 0;
            String cdoColName = null;
            Object finalCdo = null;
            Object retObj = null;
            Object resultArray = null;

            // A missing or non-integer id attribute leads to a JDOMException, which is reported as
            // EXPR_EVALUATE_FAILED at the end of this method.
            int idAttr = xmlExpression.getAttribute(ID_ATTR).getIntValue();
            opName = jjtNodeName[idAttr];
            String evalTraversalIndexString = "";
            // The key is the node name plus a running counter, stamped on the element so that
            // genNotificationsFromEvalTree can find the node's saved result later.
            if (enableSaveResult) {
                evalTraversalIndexString = opName + evalTraverseIndex++;
                xmlExpression.setAttribute(NODE_TRAVERSE_ATTR, evalTraversalIndexString);
            }

            if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {

                // For tracing only: operator nodes add their token text to the name, and
                // sub-expressions add domain.name.
                switch (idAttr) {
                    case JJTRELOP:
                    case JJTADDOP:
                    case JJTMULOP:
                    case JJTUNARY: {
                        int opAttr = xmlExpression.getAttribute(OP_ATTR).getIntValue();
                        String strOpAttr = ExpressionParserConstants.tokenImage[opAttr];
                        if (strOpAttr.length() > 0) {
                            opName += " (" + strOpAttr + ")";
                        } // end if
                        break;
                    }

                    case JJTSUBEXP: {
                        String domain = xmlExpression.getAttribute(DOMAIN_ATTR).getValue();
                        String name = xmlExpression.getText();
                        opName += "(" + domain + "." + name + ")";
                        break;
                    }

                    default:
                        break;
                } // end switch

                m_TraceObj.saveTrace(ExprTrace.TRACE_ENTER, opName);
            }
            switch (idAttr) {
                case JJTIF: {
                    // if-then-else
                    if (xmlExpression.getChildren().size() != 3) {
                        // An if node must have exactly a condition, a then branch and an else
                        // branch.
                        throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
                    }
                    // The condition, the chosen branch and the node share one unknown flag, so the
                    // branch's flag is what the if node finally reports.
                    Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap,
                            unknown, expectedBool);
                    // Only a Boolean condition picks a branch; for example an unknown path gives
                    // null, and then neither branch is evaluated and the result is null.
                    if (operand instanceof Boolean) {
                        if (((Boolean) operand).booleanValue()) {
                            saveIfBranchInfo(evalTraversalIndexString, 1);
                            return saveNodalResult(evalTraversalIndexString,
                                    evalExp((Element) xmlExpression.getChildren().get(1), pSession, pContextMap,
                                            unknown, expectedBool), unknown);
                        }
                        saveIfBranchInfo(evalTraversalIndexString, 2);
                        return saveNodalResult(evalTraversalIndexString,
                                evalExp((Element) xmlExpression.getChildren().get(2), pSession, pContextMap,
                                        unknown, expectedBool), unknown);
                    }
                    return saveNodalResult(evalTraversalIndexString, null, unknown);
                }

                case JJTOR: {
                    // or
                    if (xmlExpression.getChildren().size() < 2) {
                        // or needs at least two operands.
                        throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
                    } // end if

                    // Children that are not Booleans (such as null) count as false; or never
                    // returns anything but TRUE or FALSE.
                    retObj = Boolean.FALSE;

                    for (int n = 0; n < xmlExpression.getChildren().size(); n++) {
                        Object obj = evalExp((Element) xmlExpression.getChildren().get(n), pSession, pContextMap,
                                unknown, expectedBool);
                        // With notifications off the first true child ends the loop; otherwise
                        // every child is evaluated so each one has a saved result to explain.
                        if (obj instanceof Boolean && ((Boolean) obj).booleanValue()) {
                            // can return directly only if notifications are not
                            // needed to be collected
                            if (m_evalExprNotificationState == EVAL_NOTIFY_NONE) {
                                return saveNodalResult(evalTraversalIndexString, Boolean.TRUE, unknown);
                            } else {
                                retObj = Boolean.TRUE;
                            } // end else
                        } // end if
                    } // end for

                    return saveNodalResult(evalTraversalIndexString, retObj, unknown);
                }

                case JJTAND: {
                    // and
                    if (xmlExpression.getChildren().size() < 2) {
                        throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
                    } // end if

                    // and starts at TRUE and turns FALSE on the first false or non-Boolean child,
                    // for example true and null-path gives FALSE.
                    retObj = Boolean.TRUE;

                    for (int n = 0; n < xmlExpression.getChildren().size(); n++) {
                        Object obj = evalExp((Element) xmlExpression.getChildren().get(n), pSession, pContextMap,
                                unknown, expectedBool);
                        // A Boolean false returns early only when the expression notification
                        // state is NONE, while a non-Boolean child returns early whenever
                        // notifications are disabled; these are two different switches.
                        if (obj instanceof Boolean) {
                            if (!((Boolean) obj).booleanValue()) {
                                if (m_evalExprNotificationState == EVAL_NOTIFY_NONE) {
                                    return saveNodalResult(evalTraversalIndexString, Boolean.FALSE, unknown);
                                }
                                retObj = Boolean.FALSE;
                            }
                        } else {
                            if (!enableNotifications) {
                                return saveNodalResult(evalTraversalIndexString, Boolean.FALSE, unknown);
                            }
                            retObj = Boolean.FALSE;
                        }
                    } // end for

                    return saveNodalResult(evalTraversalIndexString, retObj, unknown);
                }

                case JJTNOT: {
                    // not
                    if (xmlExpression.getChildren().size() != 1) {
                        throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
                    }
                    Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap,
                            unknown, expectedBool);
                    // not inverts a Boolean and maps any other value, null included, to TRUE.
                    if (operand instanceof Boolean) {
                        return saveNodalResult(evalTraversalIndexString,
                                ((Boolean) operand).booleanValue() ? Boolean.FALSE : Boolean.TRUE, unknown);
                    }
                    return saveNodalResult(evalTraversalIndexString, Boolean.TRUE, unknown);
                }

                case JJTRELOP: {
                    // comparison
                    Object operand;
                    Object operand2;
                    if (xmlExpression.getChildren().size() != 2) {
                        throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
                    } // end if
                    // Both operands are always evaluated, and the node is unknown if either side
                    // is.
                    operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap,
                            unknown, expectedBool);
                    operand2 = evalExp((Element) xmlExpression.getChildren().get(1), pSession, pContextMap,
                            unknown2, expectedBool);
                    if (unknown.getValue() || unknown2.getValue()) {
                        unknown.setValue(true);
                    } // end if
                    // null operands are handled by compareToNull, so comparing an unknown path
                    // never throws here, but mismatched non-null types do throw.
                    Boolean retBool = compareObjects(pSession, operand, operand2,
                            xmlExpression.getAttribute(OP_ATTR).getIntValue());
                    // If the operator had the "not" prefix we have to reverse it
                    if (xmlExpression.getAttribute(HAS_OP_MODIFIER_ATTR).getBooleanValue()) {
                        // With the modifier the result is inverted, for example a starts-with test
                        // marked with the not prefix returns true exactly when the plain test is
                        // false.
                        retBool = new Boolean(!retBool.booleanValue());
                    }
                    return saveNodalResult(evalTraversalIndexString, retBool, unknown);
                }

                case JJTCONSTANT:
                    // constant
                    switch (xmlExpression.getAttribute(TYPE_ATTR).getIntValue()) {
                        // The type attribute chooses how the literal text becomes a value; a null
                        // constant also leaves unknown false, so null alone does not make a result
                        // unknown.
                        case NULL_TYPE:
                            return saveNodalResult(evalTraversalIndexString, null, unknown);
                        case STRING_TYPE:
                            return saveNodalResult(evalTraversalIndexString, xmlExpression.getText(), unknown);
                        // Numbers become Integer when the text fits in an int and BigDecimal
                        // otherwise: "42" gives 42, while "3.5" or "3000000000" give BigDecimal.
                        case NUMBER_TYPE:
                            try {
                                int intValue = Integer.parseInt(xmlExpression.getText());
                                return saveNodalResult(evalTraversalIndexString, new Integer(intValue), unknown);
                            } catch (NumberFormatException e) {
                                return saveNodalResult(evalTraversalIndexString,
                                        new BigDecimal(xmlExpression.getText()), unknown);
                            }
                        // Boolean.valueOf is case-insensitive: "TRUE" gives true and any text
                        // other than "true" gives false.
                        case BOOL_TYPE:
                            return saveNodalResult(evalTraversalIndexString,
                                    Boolean.valueOf(xmlExpression.getText()), unknown);
                        default:
                            throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
                    }

                case JJTADDOP:
                case JJTMULOP: {
                    // binary arithmetic
                    Object operand;
                    Object operand2;
                    if (xmlExpression.getChildren().size() < 2) {
                        throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
                    }
                    // Both operands are evaluated before any type checks; the node is unknown if
                    // either operand is.
                    operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap,
                            unknown, expectedBool);

                    operand2 = evalExp((Element) xmlExpression.getChildren().get(1), pSession, pContextMap,
                            unknown2, expectedBool);

                    if (unknown.getValue() || unknown2.getValue()) {
                        unknown.setValue(true);
                    } // end if

                    // With a null left operand, + and - return the right operand as it is, while
                    // *, / and % return null.
                    if (operand == null) {
                        switch (xmlExpression.getAttribute(OP_ATTR).getIntValue()) {
                            case PLUS:
                            case MINUS:
                                return saveNodalResult(evalTraversalIndexString, operand2, unknown);
                            case MULTIPLY:
                            case DIVIDE:
                            case MODULO:
                                return saveNodalResult(evalTraversalIndexString, null, unknown);
                            default:
                                break;
                        } // end switch
                    } // end if

                    // With a null right operand, +, -, / and % return the left operand and *
                    // returns null; with both null, the left-null rule above already returned.
                    if (operand2 == null) {
                        switch (xmlExpression.getAttribute(OP_ATTR).getIntValue()) {
                            case PLUS:
                            case MINUS:
                            case DIVIDE:
                            case MODULO:
                                return saveNodalResult(evalTraversalIndexString, operand, unknown);
                            case MULTIPLY:
                                return saveNodalResult(evalTraversalIndexString, null, unknown);
                            default:
                                break;
                        } // end switch
                    } // end if

                    // A handler focus object is turned into its string form only when the
                    // other side is a string, so that concatenation works. Otherwise it keeps its
                    // own type for the checks below.
                    if (g_ExternHandler != null
                            && g_ExternHandler.isClarifyObject(operand, ExprType.TypeFocusObject)) {
                        // Only when the right side is a string is a focus object turned into text,
                        // so "id:" + obj concatenates; otherwise the object reaches the type
                        // checks below and is rejected.
                        if (operand2 instanceof String) {
                            operand = g_ExternHandler.convertClarifyObjectToString(operand, ExprType.TypeFocusObject);
                        } // end if
                    } // end if

                    //
                    // Actual calculation is done depending on the types of the operands
                    //
                    if (operand instanceof String) {
                        // The only supported operation is concatenation
                        if (xmlExpression.getAttribute(OP_ATTR).getIntValue() != PLUS) {
                            // Strings support only +. Any other operator with a string on the
                            // left throws EXPR_INVALID_EXPR.
                            throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
                        } // end if

                        // Any right operand is appended through toString, so "ab" + 3 gives "ab3".
                        StringBuffer strResult = new StringBuffer((String) operand);
                        if (operand2 instanceof String) {
                            strResult.append((String) operand2);
                        } else {
                            strResult.append(operand2.toString());
                        } // end
                        return saveNodalResult(evalTraversalIndexString, strResult.toString(), unknown);
                    } else if (operand instanceof BigDecimal) {
                        // A BigDecimal left side accepts a BigDecimal or Integer on the right; the
                        // Integer is converted exactly through its string form.
                        BigDecimal decResult = (BigDecimal) operand;
                        BigDecimal decValue;
                        if (operand2 instanceof BigDecimal) {
                            decValue = (BigDecimal) operand2;
                        } // end if
                        else if (operand2 instanceof Integer) {
                            decValue = new BigDecimal(((Integer) operand2).toString());
                        } else {
                            // No other supported types
                            throw new CoreRuntimeException(LStr.make("EXPR_TYPE_MISMATCH"));
                        } // end-else

                        switch (xmlExpression.getAttribute(OP_ATTR).getIntValue()) {
                            case PLUS:
                                decResult = decResult.add(decValue);
                                break;
                            case MINUS:
                                decResult = decResult.subtract(decValue);
                                break;
                            case MULTIPLY:
                                decResult = decResult.multiply(decValue);
                                break;
                            case DIVIDE:
                                decResult = decResult.divide(decValue, DECIMAL_SCALE,
                                        BigDecimal.ROUND_HALF_UP);
                                break;
                            case MODULO:
                                // Remainder with the sign of the left operand: 7.5 % 2 is 7.5 -
                                // 3*2 = 1.5, and -7.5 % 2 is -7.5 - (-3)*2 = -1.5, because the
                                // quotient is truncated toward zero.
                                decResult = decResult.subtract(decResult.divide(decValue, 0, BigDecimal.ROUND_DOWN).multiply(decValue));
                                break;
                            default:
                                break;
                        } // end switch
                        return saveNodalResult(evalTraversalIndexString, decResult, unknown);
                    } // end else if
                    else if (operand instanceof Integer) {
                        // Integer with Integer stays in int arithmetic, so results outside the int
                        // range wrap around, for example 2147483647 + 1 gives -2147483648.
                        if (operand2 instanceof Integer) {
                            int intResult = ((Integer) operand).intValue();
                            int intValue = ((Integer) operand2).intValue();

                            switch (xmlExpression.getAttribute(OP_ATTR).getIntValue()) {
                                case PLUS:
                                    intResult += intValue;
                                    return saveNodalResult(evalTraversalIndexString, new Integer(intResult),
                                            unknown);
                                case MINUS:
                                    intResult -= intValue;
                                    return saveNodalResult(evalTraversalIndexString, new Integer(intResult),
                                            unknown);
                                case MULTIPLY:
                                    intResult *= intValue;
                                    return saveNodalResult(evalTraversalIndexString, new Integer(intResult),
                                            unknown);
                                case DIVIDE:

                                    // Exact divisions stay Integer (6 / 3 gives 2), while inexact
                                    // ones switch to BigDecimal with 16 decimals (7 / 2 gives
                                    // 3.5000000000000000). A zero divisor throws
                                    // ArithmeticException from the % test, and it is not caught
                                    // here.
                                    if (intResult % intValue != 0) {
                                        BigDecimal decResult = new BigDecimal(String.valueOf(intResult));
                                        BigDecimal decValue = new BigDecimal(String.valueOf(intValue));
                                        decResult = decResult.divide(decValue, DECIMAL_SCALE,
                                                BigDecimal.ROUND_HALF_UP);
                                        return saveNodalResult(evalTraversalIndexString, decResult, unknown);
                                    } else {
                                        intResult /= intValue;
                                        return saveNodalResult(evalTraversalIndexString, new Integer(intResult),
                                                unknown);
                                    } //

                                // Java int remainder keeps the sign of the left operand: -7 % 3
                                // gives -1.
                                case MODULO:
                                    intResult %= intValue;
                                    return saveNodalResult(evalTraversalIndexString, new Integer(intResult),
                                            unknown);
                                default:
                                    break;
                            } // end switch
                            // Unknown operator: falls through to the unary handling, which rejects it
                        } else if (operand2 instanceof BigDecimal) {
                            // Integer with BigDecimal widens the left side exactly and follows the
                            // BigDecimal rules, so 7 % 2.5 gives 2.
                            BigDecimal decResult = new BigDecimal(((Integer) operand).intValue());
                            BigDecimal decValue = (BigDecimal) operand2;

                            switch (xmlExpression.getAttribute(OP_ATTR).getIntValue()) {
                                case PLUS:
                                    decResult = decResult.add(decValue);
                                    break;
                                case MINUS:
                                    decResult = decResult.subtract(decValue);
                                    break;
                                case MULTIPLY:
                                    decResult = decResult.multiply(decValue);
                                    break;
                                case DIVIDE:
                                    decResult = decResult.divide(decValue, DECIMAL_SCALE,
                                            BigDecimal.ROUND_HALF_UP);
                                    break;
                                case MODULO:
                                    decResult = decResult.subtract(decResult.divide(decValue, 0, BigDecimal.ROUND_DOWN).multiply(decValue));
                                    break;
                                default:
                                    break;
                            }

                            return saveNodalResult(evalTraversalIndexString, decResult, unknown);

                        } else {
                            // No other supported types
                            throw new CoreRuntimeException(LStr.make("EXPR_TYPE_MISMATCH"));
                        } // end
                    } // end Integer
                    else {
                        // Left operands of other types, for example a Boolean or a date, are
                        // rejected with the name of their class.
                        throw new CoreRuntimeException(LStr.make("EXPR_INVALID_TYPE",
                                new String[]{operand.getClass().getName()}));
                    } // end else
                }

                case JJTUNARY: {
                    // Arithmetic unary expr
                    if (xmlExpression.getChildren().size() != 1) {
                        throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
                    } // end if

                    // Unary plus or minus on a single operand; an unknown operand is passed
                    // through unchanged.
                    Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap,
                            unknown, expectedBool);

                    if (unknown.getValue()) {
                        return saveNodalResult(evalTraversalIndexString, operand, unknown);
                    }
                    if (operand == null) {
                        return saveNodalResult(evalTraversalIndexString, null, unknown);
                    } // end if

                    // Minus negates (5 gives -5) and plus returns the value unchanged, for both
                    // BigDecimal and Integer.
                    if (operand instanceof BigDecimal) {
                        BigDecimal decResult = (BigDecimal) operand;
                        switch (xmlExpression.getAttribute(OP_ATTR).getIntValue()) {
                            case PLUS:
                                return saveNodalResult(evalTraversalIndexString, decResult, unknown);
                            case MINUS:
                                return saveNodalResult(evalTraversalIndexString, decResult.negate(), unknown);
                            default:
                                break;
                        } // end switch
                    } // end if
                    else if (operand instanceof Integer) {
                        int intResult = ((Integer) operand).intValue();
                        switch (xmlExpression.getAttribute(OP_ATTR).getIntValue()) {
                            case PLUS:
                                return saveNodalResult(evalTraversalIndexString, (Integer) operand, unknown);
                            case MINUS:
                                return saveNodalResult(evalTraversalIndexString, new Integer(-intResult), unknown);
                            default:
                                break;
                        } // end switch
                    } // end else
                    else {
                        throw new CoreRuntimeException(LStr.make("EXPR_INVALID_TYPE",
                                new String[]{operand.getClass().getName()}));
                    } // end else
                    // Unknown operator: falls through to the function handling
                }

                case JJTFUNCTION: {
                    // Functions of all kinds
                    int functionId = xmlExpression.getAttribute(FUNCTION_ATTR).getIntValue();
                    // The function attribute is a token kind; its token image is used as the
                    // function name in traces and error messages.
                    String functionName = tokenImage[functionId];
                    if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                        m_TraceObj.saveTrace(ExprTrace.TRACE_INPUT, "Function Name =" + tokenImage[functionId]);
                    } // end if

                    switch (functionId) {
                        // Shared loop for any, every and countwhere: child 0 gives the collection,
                        // child 1 the local context name, child 2 the body that is evaluated once
                        // per element.
                        case ANY:
                        case COUNTWHERE:
                        case EVERY: {
                            // any, count of matching elements, every
                            evalContext = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap,
                                    unknown, expectedBool);
                            // A null or unknown collection makes the node unknown without
                            // evaluating the body. The result is FALSE for any and every and 0 for
                            // the counting form.
                            if (checkOperandValue(pSession, evalContext, unknown,
                                    CHECK_NULL | CHECK_UNKNOWN,
                                    1, false, functionName) == null) {
                                // A null or unknown collection ends the node as unknown, without
                                // throwing and without evaluating the body.
                                unknown.setValue(true);
                                if (functionId == COUNTWHERE) {
                                    return saveNodalResult(evalTraversalIndexString, new Integer(0), unknown);
                                } else {
                                    return saveNodalResult(evalTraversalIndexString, Boolean.FALSE, unknown);
                                } // end-else
                            } // end if

                            // Name of the local context
                            tempContextName = (String) evalExp((Element) xmlExpression.getChildren().get(1),
                                    pSession, pContextMap,
                                    unknown, expectedBool);

                            // The context name must be a known, non-null, non-empty string,
                            // otherwise an exception names argument 2 of the function.
                            checkOperandValue(pSession, tempContextName, unknown,
                                    CHECK_NULL | CHECK_EMPTY | CHECK_UNKNOWN,
                                    2, true, functionName);

                            // Skip the leading marker character
                            tempContextName = tempContextName.substring(1, tempContextName.length());

                            // Per-call loop state is reset here because these locals are shared by
                            // every case of this method.
                            cdoColName = "";
                            finalCdo = null;
                            arrayLength = 0;

                            // Only an Object[] or a handler CdoCol can be iterated.
                            // Anything else throws, reported as argument 1.
                            if (!(evalContext instanceof Object[])
                                    && (g_ExternHandler == null || !g_ExternHandler.isClarifyObject(evalContext, ExprType.TypeCdoCol))) {
                                // Any collection other than an Object[] or a handler collection
                                // throws, naming its class and the two accepted kinds.
                                throw new CoreRuntimeException(LStr.make("EXPR_INVALID_FUNCTION_ARGUMENT_TYPE", new String[]{functionName, "1", evalContext.getClass().getName(), "Object[] or CdoCol"}));
                            }

                            // save the context already in the local context map so that it can be set back after the evaluation is done.
                            Object savedContext = null;
                            // The existing binding for this name is saved so it can be put back
                            // after the loop, which lets nested loops use the same name.
                            if (m_LocalContextMap.containsKey(tempContextName)) {
                                savedContext = m_LocalContextMap.get(tempContextName);
                            }
                            if (g_ExternHandler != null
                                    && g_ExternHandler.isClarifyObject(evalContext, ExprType.TypeCdoCol)) {
                                Object tempCdoManager = g_ExternHandler.getNewCdoManager();
                                // For a handler collection, child 0 must be a path with a colon;
                                // the part after the first colon names the collection used to
                                // create the cdo that holds the current element. Without a colon
                                // the result is FALSE.
                                Element cdoColNameElement = (Element) xmlExpression.getChildren().get(0);
                                cdoColName = cdoColNameElement.getText();
                                // checking that the first child is a cdocol path
                                int firstColon = cdoColName.indexOf(":");
                                if (firstColon == -1) {
                                    return saveNodalResult(evalTraversalIndexString, new Boolean(false), unknown);
                                }

                                cdoColName = cdoColName.substring(firstColon + 1, cdoColName.length());
                                // The handler's count sets the number of passes, and each element
                                // is copied into one reused cdo registered under the context name.
                                arrayLength = g_ExternHandler.getCdoCount(evalContext, m_TraceObj);
                                // Put the new CdoManager in the m_LocalContextMap
                                m_LocalContextMap.put(tempContextName, tempCdoManager);
                                // Create the cdo that holds the current element
                                finalCdo = g_ExternHandler.createCdo(tempCdoManager, cdoColName);
                            } else {
                                arrayLength = ((Object[]) evalContext).length;
                            }

                            int totalCount = 0;
                            if (functionId == ANY) {
                                retObj = Boolean.FALSE;
                            } else if (functionId == EVERY) {
                                retObj = Boolean.TRUE;
                            } //end-if-else

                            // Each pass binds the current element, or copies it into the reused
                            // cdo, records its index for temp-path caching, then evaluates the
                            // body.
                            for (int ivar = 0; ivar < arrayLength; ivar++) {
                                // Set the current element on the local context map
                                if (g_ExternHandler != null
                                        && g_ExternHandler.isClarifyObject(evalContext, ExprType.TypeCdoCol)) {
                                    g_ExternHandler.copyCdoFromCdoCol(finalCdo, evalContext, ivar);
                                } else {
                                    m_LocalContextMap.put(tempContextName, ((Object[]) evalContext)[ivar]);
                                }

                                // Also store the index of the current element
                                m_LocalContextMapIndex.put(tempContextName, new Integer(ivar));
                                resultArray = evalExp((Element) xmlExpression.getChildren().get(2), pSession,
                                        pContextMap,
                                        unknown, expectedBool);
                                // For any and every the unknown flag is cleared after every
                                // element, so the node's unknown state does not come from its
                                // elements.
                                if (functionId == ANY || functionId == EVERY) {
                                    unknown.setValue(false);
                                } // end if
                                if (functionId == ANY) {
                                    if ((resultArray != null) && (resultArray instanceof Boolean)) {
                                        if (((Boolean) resultArray).booleanValue()) {
                                            saveAnyEveryValues(evalTraversalIndexString, m_LocalContextMap.get(tempContextName));
                                            // With collection notifications set to ALL the loop
                                            // continues so that every matching element is saved;
                                            // otherwise it restores the context and returns TRUE
                                            // at the first match.
                                            if (m_evalCollectionElmNotificationState == EVAL_NOTIFY_ALL) {
                                                retObj = Boolean.TRUE;
                                            } else {
                                                m_LocalContextMap.put(tempContextName, savedContext);
                                                return saveNodalResult(evalTraversalIndexString, Boolean.TRUE, unknown);
                                            }

                                        } // end if(((Boolean))
                                    } // end if(resultArray !=null)
                                } // end if any
                                else if (functionId == EVERY) {
                                    // every fails on the first element whose body is null, unknown
                                    // or not true, with the same ALL/first choice as any.
                                    if ((resultArray == null) || (unknown.getValue()) || !(resultArray instanceof Boolean) ||
                                            !((Boolean) resultArray).booleanValue()) {
                                        saveAnyEveryValues(evalTraversalIndexString, m_LocalContextMap.get(tempContextName));
                                        if (m_evalCollectionElmNotificationState == EVAL_NOTIFY_ALL) {
                                            retObj = Boolean.FALSE;
                                        } else {
                                            m_LocalContextMap.put(tempContextName, savedContext);
                                            return saveNodalResult(evalTraversalIndexString, Boolean.FALSE, unknown);
                                        }
                                    } // end if != true
                                } // end else if every
                                else if (functionId == COUNTWHERE) {
                                    // countwhere counts elements whose body is Boolean true; for
                                    // example bodies true, null, true give 2.
                                    if (resultArray instanceof Boolean) {
                                        if (((Boolean) resultArray).booleanValue()) {
                                            totalCount++;
                                        } // end if(((Boolean))
                                    }
                                } // end else if count
                            } // end for loop

                            // Put back the context that was already in the local context map
                            m_LocalContextMap.put(tempContextName, savedContext);
                            // With an empty collection any gives FALSE, every gives TRUE and
                            // countwhere gives 0. If the name had no earlier binding, null is
                            // stored back under it.
                            if (functionId == ANY || functionId == EVERY) {
                                return saveNodalResult(evalTraversalIndexString, retObj, unknown);
                            } else {
                                return saveNodalResult(evalTraversalIndexString, new Integer(totalCount), unknown);
                            } // end-else
                        }

                        case COUNT: {
                            // count
                            Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap,
                                    unknown, expectedBool);
                            // An unknown operand counts as 0 and stays unknown.
                            if (unknown.getValue()) {
                                return saveNodalResult(evalTraversalIndexString, new Integer(0), unknown);
                            }

                            // A handler collection returns the handler's count; a negative count
                            // falls through to the checks below.
                            if (g_ExternHandler != null
                                    && g_ExternHandler.isClarifyObject(operand, ExprType.TypeCdoCol)) {
                                int nCnt = g_ExternHandler.getCdoCount(operand, m_TraceObj);
                                if (nCnt >= 0) {
                                    return saveNodalResult(evalTraversalIndexString, new Integer(nCnt), unknown);
                                } // end if
                            } // end if

                            // An Object[] gives its length, null gives 0 and any other single
                            // value gives 1.
                            if (operand instanceof Object[]) {
                                return saveNodalResult(evalTraversalIndexString, new Integer(((Object[]) operand).length), unknown);
                            } else if (operand == null) {
                                return saveNodalResult(evalTraversalIndexString, new Integer(0), unknown);
                            } else {
                                return saveNodalResult(evalTraversalIndexString, new Integer(1), unknown);
                            } // end-else
                        }

                        case COUNTFLEX: {
                            // countflex, delegated to the handler
                            int nParam = xmlExpression.getChildren().size();
                            // The first argument is required: null or unknown throws. Optional
                            // arguments 2 and 3 must parse as ints from their text, so "5" works
                            // and "5.0" throws a type error naming that argument.
                            Object operand1 = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap,
                                    unknown, expectedBool);
                            checkOperandValue(pSession, operand1,
                                    unknown, CHECK_NULL | CHECK_UNKNOWN, 1,
                                    true, functionName);
                            int eflags = 0;
                            int enumType = 0;
                            if (nParam == 2 || nParam == 3) {
                                Object operand = evalExp((Element) xmlExpression.getChildren().get(1), pSession, pContextMap,
                                        unknown, expectedBool);
                                checkOperandValue(pSession, operand,
                                        unknown, CHECK_NULL | CHECK_UNKNOWN,
                                        2, true, functionName);
                                try {
                                    eflags = Integer.parseInt(operand.toString());
                                } catch (NumberFormatException e) {
                                    throw new CoreRuntimeException(LStr.make("EXPR_INVALID_FUNCTION_ARGUMENT_TYPE",
                                            new String[]{functionName, "2", operand.getClass().getName(), "integer"}), e);
                                } // end NumberFormatException
                                if (nParam == 3) {
                                    operand = evalExp((Element) xmlExpression.getChildren().get(2), pSession, pContextMap,
                                            unknown, expectedBool);
                                    checkOperandValue(pSession, operand,
                                            unknown, CHECK_NULL | CHECK_UNKNOWN,
                                            3, true, functionName);
                                    try {
                                        enumType = Integer.parseInt(operand.toString());
                                    } catch (NumberFormatException er) {
                                        throw new CoreRuntimeException(LStr.make("EXPR_INVALID_FUNCTION_ARGUMENT_TYPE",
                                                new String[]{functionName, "3", operand.getClass().getName(), "integer"}), er);
                                    } // end NumberFormatException
                                } // end if
                            } // end if
                            int nCount = 0;
                            // Counting is left entirely to the handler, which gets the parsed
                            // flags, the argument count and the last focus object read; without a
                            // handler it throws.
                            if (g_ExternHandler != null) {
                                nCount = g_ExternHandler.countFlex(pSession, operand1, m_TraceObj, m_lastObj,
                                        nParam, eflags, enumType, unknown);
                                return saveNodalResult(evalTraversalIndexString, new Integer(nCount), unknown);
                            } else {
                                throw new CoreRuntimeException(LStr.make("EXPR_HANDLER_NOT_INSTALLED",
                                        LStr.make("EXPR_FUNCTION_NOT_SUPPORTED", functionName).toString()));
                            } // end else
                        }

                        // Returns the session's current date, unchanged, with unknown false.
                        case CURRENTDATE:
                            // current date
                            return saveNodalResult(evalTraversalIndexString, pSession.getCurrentDate(), unknown);

                        case ISUNKNOWN:
                            // is unknown
                            evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap, unknown2, expectedBool);
                            // The operand is evaluated with unknown2, so the node itself is never
                            // unknown; its value is whether the operand was.
                            return saveNodalResult(evalTraversalIndexString, new Boolean(unknown2.getValue()), unknown);

                        case DATEADD: {
                            // dateadd
                            calendarField = Calendar.SECOND;
                            // With three children the unit comes first and the date and amount
                            // follow; with two, the date and amount are children 0 and 1 and
                            // seconds are used. Only the unit's first character counts: "d" gives
                            // days, "m" months, "n" minutes, and an unlisted letter keeps seconds.
                            if (xmlExpression.getChildren().size() == 3) {
                                Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession,
                                        pContextMap, unknown, expectedBool);
                                // String type expected
                                if (!unknown.getValue() && operand instanceof String
                                        && ((String) operand).length() > 0) {
                                    int pos = DATE_UNITS.indexOf(((String) operand).charAt(0));
                                    if (pos >= 0) {
                                        calendarField = CAL_FIELDS[pos];
                                    } // end if
                                } // end if
                                argPos = 1;
                            } // end if
                            // An unknown date ends the node and returns the operand unchanged.
                            Object operand = evalExp((Element) xmlExpression.getChildren().get(argPos), pSession, pContextMap, unknown, expectedBool);
                            if (unknown.getValue()) {
                                return saveNodalResult(evalTraversalIndexString, operand, unknown);
                            }
                            if (operand instanceof GregorianCalendar) {
                                // A copy of the calendar produced by the date argument is changed
                                // and returned.
                                GregorianCalendar result = (GregorianCalendar) ((GregorianCalendar) operand).clone();
                                // The amount is added to the copy, so the calendar from the date
                                // argument is not changed.
                                operand = evalExp((Element) xmlExpression.getChildren().get(argPos + 1), pSession, pContextMap, unknown, expectedBool);
                                if (unknown.getValue()) {
                                    return saveNodalResult(evalTraversalIndexString, operand, unknown);
                                }

                                // BigDecimal amounts are truncated to int, so 2.7 days adds 2
                                // days; Calendar.add rolls over larger fields, so adding 1 month
                                // to a date late in the month lands in the next month.
                                if (operand instanceof BigDecimal) {
                                    result.add(calendarField, ((BigDecimal) operand).intValue());
                                    return saveNodalResult(evalTraversalIndexString, result, unknown);
                                } else if (operand instanceof Integer) {
                                    result.add(calendarField, ((Integer) operand).intValue());
                                    return saveNodalResult(evalTraversalIndexString, result, unknown);
                                } else {
                                    throw new CoreRuntimeException(LStr.make("EXPR_INVALID_FUNCTION_ARGUMENT_TYPE", new String[]{functionName, Integer.toString(argPos + 1), operand.getClass().getName(), "BigDecimal or Integer"}));
                                } // end-else
                            }
                            // Set unknown and quit
                            unknown.setValue(true);
                            // A non-calendar date argument makes the result unknown, and that
                            // argument is returned as the value.
                            return saveNodalResult(evalTraversalIndexString, operand, unknown);
                        }

                        case DATEDIFF: {
                            // datediff
                            calendarField = Calendar.SECOND;
                            // The unit argument is handled exactly as in dateadd.
                            if (xmlExpression.getChildren().size() == 3) {
                                Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap, unknown, expectedBool);
                                // String type expected
                                if (!unknown.getValue() && operand instanceof String && ((String) operand).length() > 0) {
                                    int pos = DATE_UNITS.indexOf(((String) operand).charAt(0));
                                    if (pos >= 0) {
                                        calendarField = CAL_FIELDS[pos];
                                    } // end if
                                } // end if
                                argPos = 1;
                            } // end if

                            // An unknown start or end date returns 0 as an unknown BigDecimal.
                            Object operand = evalExp((Element) xmlExpression.getChildren().get(argPos), pSession, pContextMap,
                                    unknown, expectedBool);

                            if (unknown.getValue()) {
                                return saveNodalResult(evalTraversalIndexString, BigDecimal.valueOf(0L), unknown);
                            }
                            if (operand instanceof GregorianCalendar) {
                                GregorianCalendar startDate = (GregorianCalendar) operand;
                                operand = evalExp((Element) xmlExpression.getChildren().get(argPos + 1), pSession,
                                        pContextMap,
                                        unknown, expectedBool);
                                if (unknown.getValue()) {
                                    return saveNodalResult(evalTraversalIndexString, BigDecimal.valueOf(0L), unknown);
                                }
                                if (operand instanceof GregorianCalendar) {
                                    GregorianCalendar endDate = (GregorianCalendar) operand;
                                    // The returned number is positive when the end comes after the
                                    // start.
                                    switch (calendarField) {
                                        case Calendar.YEAR:
                                            // Only the year fields are subtracted, so dates at the
                                            // end of one year and the start of the next are one
                                            // year apart.
                                            return saveNodalResult(evalTraversalIndexString, new Integer(endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR)), unknown);
                                        case Calendar.MONTH: {
                                            // Compute on the ordered dates and apply the sign afterwards
                                            int startYear = startDate.get(Calendar.YEAR);
                                            // Months are counted on the earlier-to-later order and
                                            // the sign is applied afterwards; for example start
                                            // month 10 and end month 1 of the next year gives
                                            // endMonth 13 and the same year, so 3.
                                            int startMonth = startDate.get(Calendar.MONTH);
                                            int endYear = endDate.get(Calendar.YEAR);
                                            int endMonth = endDate.get(Calendar.MONTH);
                                            int sign = 1;
                                            if (endDate.before(startDate)) {
                                                startYear = endDate.get(Calendar.YEAR);
                                                startMonth = endDate.get(Calendar.MONTH);
                                                endYear = startDate.get(Calendar.YEAR);
                                                endMonth = startDate.get(Calendar.MONTH);
                                                sign = -1;
                                            }
                                            if (endMonth < startMonth) {
                                                endMonth += 12;
                                                endYear--;
                                            } // end if
                                            return saveNodalResult(evalTraversalIndexString, new BigDecimal(sign * ((endYear - startYear) * 12 + endMonth - startMonth)), unknown);
                                        } // end case month
                                        // Day, hour, minute and second differences use elapsed
                                        // milliseconds plus one with integer division, so a gap of
                                        // 86,399,999 ms counts as one full day; a negative gap is
                                        // truncated toward zero.
                                        case Calendar.DATE:
                                            return saveNodalResult(evalTraversalIndexString, new BigDecimal((endDate.getTime().getTime() - startDate.getTime().getTime() + 1) / (1000 * 3600 * 24)), unknown);
                                        case Calendar.HOUR_OF_DAY:
                                            return saveNodalResult(evalTraversalIndexString, new BigDecimal((endDate.getTime().getTime() - startDate.getTime().getTime() + 1) / (3600000)), unknown);
                                        case Calendar.MINUTE:
                                            return saveNodalResult(evalTraversalIndexString, new BigDecimal((endDate.getTime().getTime() - startDate.getTime().getTime() + 1) / (60000)), unknown);
                                        case Calendar.SECOND:
                                            return saveNodalResult(evalTraversalIndexString, new BigDecimal((endDate.getTime().getTime() - startDate.getTime().getTime() + 1) / 1000), unknown);
                                        default:
                                            break;
                                    } // end switch
                                } // end if
                            }
                            // falls through to the decimal conversion
                        } // end case datediff

                        case TONUMBER: {
                            // to decimal
                            Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession,
                                    pContextMap, unknown, expectedBool);
                            // An unknown operand gives 0 and stays unknown.
                            if (unknown.getValue()) {
                                return saveNodalResult(evalTraversalIndexString, BigDecimal.valueOf(0L), unknown);
                            }
                            // With a handler, a focus object is first turned into its string form
                            // so it can be parsed as a number.
                            if (g_ExternHandler != null) {
                                operand = g_ExternHandler.convertClarifyObjectToString(operand, ExprType.TypeFocusObject);
                            }

                            if (operand instanceof BigDecimal) {
                                return saveNodalResult(evalTraversalIndexString, operand, unknown);
                            } // end if
                            else if (operand instanceof Integer) {
                                // Typecast to Big decimal to allow math operations
                                return saveNodalResult(evalTraversalIndexString, new BigDecimal(((Integer) operand).toString()), unknown);
                            } else if (operand instanceof String) {
                                // Strings are parsed by the handler when one is installed,
                                // otherwise by new BigDecimal, which throws NumberFormatException
                                // on text such as "abc"; "1.50" gives 1.50.
                                Object obj = null;
                                if (g_ExternHandler != null) {
                                    obj = g_ExternHandler.fromStringToDecimal(pSession, (String) operand);
                                } else {
                                    obj = new BigDecimal((String) operand);
                                }
                                return saveNodalResult(evalTraversalIndexString, obj, unknown);
                            } else {
                                // Any other type gives 0 and marks the result unknown.
                                unknown.setValue(true);
                                return saveNodalResult(evalTraversalIndexString, BigDecimal.valueOf(0L), unknown);
                            } // end else
                        }

                        case ISNUMBER: {
                            // is number
                            Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap,
                                    unknown, expectedBool);
                            // Default return value
                            if (unknown.getValue()) {
                                return saveNodalResult(evalTraversalIndexString, Boolean.FALSE, unknown);
                            }
                            if (operand instanceof java.math.BigDecimal) {
                                {
                                    return saveNodalResult(evalTraversalIndexString, Boolean.TRUE, unknown);
                                }
                            } // end if
                            else if (operand instanceof java.lang.Integer) {
                                {
                                    return saveNodalResult(evalTraversalIndexString, Boolean.TRUE, unknown);
                                }
                            } // end else if
                            else if (operand instanceof String) {
                                // A string counts as a number when conversion does not throw;
                                // every exception is caught and turned into FALSE.
                                try {
                                    if (g_ExternHandler != null) {
                                        g_ExternHandler.fromStringToDecimal(pSession, (String) operand);
                                    } else {
                                        new BigDecimal((String) operand);
                                    }
                                    return saveNodalResult(evalTraversalIndexString, Boolean.TRUE, unknown);
                                } catch (CoreRuntimeException e) {
                                } catch (Throwable t) {
                                }
                                {
                                    return saveNodalResult(evalTraversalIndexString, Boolean.FALSE, unknown);
                                }
                            } // end if
                            else {
                                {
                                    return saveNodalResult(evalTraversalIndexString, Boolean.FALSE, unknown);
                                }
                            } // end else
                        } // end case is number

                        case ISDATE: {
                            // is date
                            Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap,
                                    unknown, expectedBool);
                            // Default return value
                            if (unknown.getValue()) {
                                return saveNodalResult(evalTraversalIndexString, Boolean.FALSE, unknown);
                            }
                            if (operand instanceof Calendar) {
                                {
                                    return saveNodalResult(evalTraversalIndexString, Boolean.TRUE, unknown);
                                }
                            } // end if
                            else if (operand instanceof Date) {
                                {
                                    return saveNodalResult(evalTraversalIndexString, Boolean.TRUE, unknown);
                                }
                            } // end else if
                            else if (operand instanceof String) {
                                // A string counts as a date when the handler or ExprType can
                                // convert it; any exception gives FALSE, and the converted value
                                // is thrown away.
                                try {
                                    Object obj = null;
                                    if (g_ExternHandler != null) {
                                        g_ExternHandler.fromStringToDateTime(pSession, (String) operand);
                                    } else {
                                        ExprType.Convert(operand, TOJAVADATE,
                                                null,
                                                pSession, unknown, m_TraceObj, false);
                                    }
                                    return saveNodalResult(evalTraversalIndexString, Boolean.TRUE, unknown);
                                } catch (CoreRuntimeException e) {
                                } catch (Throwable t) {
                                }
                                {
                                    return saveNodalResult(evalTraversalIndexString, Boolean.FALSE, unknown);
                                }
                            } // end if
                            else {
                                {
                                    return saveNodalResult(evalTraversalIndexString, Boolean.FALSE, unknown);
                                }
                            } // end else
                        } // end case is date

                        case TODATE:
                        case TOSTRING:
                        case TODISPLAYSTRING:
                        case TOINTEGER:
                        case TOBOOLEAN:
                        case TOFLOAT:
                        case TODOUBLE:
                        case TOBIGDECIMAL:
                        case TOMONEY:
                        case TOCDO:
                        case TOCDOCOL:
                        case TOFOCUS:
                        case TOELEMENT:
                        case TOJAVADATE: {
                            // Conversions done by ExprType
                            Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap, unknown, expectedBool);
                            // Child 0 is the value to convert and any further children are
                            // parameters, all evaluated into one unknown flag, so ExprType sees
                            // the flag of whichever child was evaluated last.
                            Object[] paramArr = null;
                            if (xmlExpression.getChildren().size() > 1) {
                                // Evaluate all parameters
                                paramArr = new Object[xmlExpression.getChildren().size() - 1];
                                for (int index = 0; index < xmlExpression.getChildren().size() - 1; index++) // Skip the operand
                                {
                                    paramArr[index] =
                                            evalExp((Element) xmlExpression.getChildren().get(index + 1), pSession,
                                                    pContextMap,
                                                    unknown, expectedBool);
                                } // end for
                            } // end if

                            // The function id tells ExprType.Convert which conversion to perform.
                            return saveNodalResult(evalTraversalIndexString, ExprType.Convert(operand, functionId, paramArr, pSession, unknown, m_TraceObj, false), unknown);
                        }

                        case ISMINDATE:
                        case ISMAXDATE: {
                            // is minimum date / is maximum date
                            Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap,
                                    unknown, expectedBool);
                            // Unknown operands and values that are neither Calendar nor Date give
                            // FALSE.
                            if (unknown.getValue()) {
                                return saveNodalResult(evalTraversalIndexString, Boolean.FALSE, unknown);
                            }
                            if (!(operand instanceof Calendar) && !(operand instanceof Date)) {
                                return saveNodalResult(evalTraversalIndexString, Boolean.FALSE, unknown);
                            }
                            // The function id on the node chooses between the upper and lower
                            // bound.
                            Date testDate = xmlExpression.getAttribute(FUNCTION_ATTR).getIntValue() == ISMAXDATE
                                    ? MAX_DATE.getTime() : MIN_DATE.getTime();
                            Date compareDate = null;
                            Object compareCal = null;
                            if (operand instanceof Calendar) {
                                // Compare the date part only
                                compareCal = ((Calendar) operand).clone();
                                ((Calendar) compareCal).set(Calendar.SECOND, 0);
                                ((Calendar) compareCal).set(Calendar.MINUTE, 0);
                                ((Calendar) compareCal).set(Calendar.HOUR_OF_DAY, 0);
                                // Only seconds, minutes and hours are cleared on the copy.
                                // Calendars read from paths already have milliseconds cleared, so
                                // a value on the bound's day at any time of day compares equal.
                                compareDate = ((Calendar) compareCal).getTime();
                            } else {
                                // A plain Date is compared exactly, including its time.
                                compareDate = (Date) operand;
                            }
                            return saveNodalResult(evalTraversalIndexString, new Boolean(compareDate.equals(testDate)),
                                    unknown);
                        }

                        case NONLOCALECONVERT: {
                            // internal conversion
                            Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession,
                                    pContextMap,
                                    unknown, expectedBool);
                            // Child 0 must evaluate to an Integer type code; child 1 is the value
                            // to convert.
                            int internalTypeId = ((Integer) operand).intValue();
                            // Fetch the object to convert
                            operand = evalExp((Element) xmlExpression.getChildren().get(1), pSession, pContextMap, unknown, expectedBool);
                            // Codes of 8 (BOOL_TYPE) and above return the value unchanged; lower
                            // codes go through ConvertInternal.
                            if (internalTypeId >= BOOL_TYPE) {
                                return saveNodalResult(evalTraversalIndexString, operand, unknown);
                            } // end if

                            return saveNodalResult(evalTraversalIndexString, ExprType.ConvertInternal(operand, internalTypeId, null, pSession, unknown, m_TraceObj, true), unknown);
                        }

                        case ISNULL: {
                            // is null
                            Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap, unknown, expectedBool);
                            // Only a null value gives TRUE; the unknown flag of the operand is
                            // kept on this node.
                            return saveNodalResult(evalTraversalIndexString, new Boolean(operand == null), unknown);
                        }

                        case TOFOCUSOBJECT: {
                            // Get domain Object
                            Object operand = evalExp((Element) xmlExpression.getChildren().get(0), pSession, pContextMap,
                                    unknown, expectedBool);
                            // Get PathExp or Object Name chain
                            Object operand2 = evalExp((Element) xmlExpression.getChildren().get(1), pSession, pContextMap,
                                    unknown2, expectedBool);
                            // The handler builds a focus object from the domain object and the
                            // path or name chain; a null result, including when there is no
                            // handler, makes the node unknown.
                            Object focusObjTemp = null;
                            if (g_ExternHandler != null) {
                                focusObjTemp = g_ExternHandler.convertToFocusObject(operand, operand2);
                            } // end if
                            if (focusObjTemp == null) {
                                unknown.setValue(true);
                            } // end if
                            else {
                                unknown.setValue(false);
                            } // end else
                            return saveNodalResult(evalTraversalIndexString, focusObjTemp, unknown);
                        }

                        default:
                            break;
                    }  // end switch functionId
                    // Other functions fall through to the parameter handling
                }

                case JJTPARAMLIST: {
                    // Named expression parameter
                    String paramName = xmlExpression.getAttribute(NAME_ATTR).getValue();
                    // A named-expression parameter evaluates child 0 and checks its value against
                    // the declared type code.
                    if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                        m_TraceObj.saveTrace(ExprTrace.TRACE_INPUT, "Param Name = " + paramName);
                    } // end if
                    Object paramValue = evalExp((Element) xmlExpression.getChildren().get(0), pSession,
                            pContextMap, unknown, expectedBool);

                    int typeId = xmlExpression.getAttribute(TYPE_ATTR).getIntValue();

                    // Check non-primitive types
                    if (typeId >= 8 && !ExprType.TypeCheck(typeId, paramValue)) {
                        // Codes of 8 and above must pass ExprType.TypeCheck, otherwise the error
                        // reports the parameter name, the actual class and the expected class; a
                        // null value here would make getClass throw.
                        throw new CoreRuntimeException(LStr.make("EXPR_INVALID_NAMEDEXP_PARAM_TYPE",
                                new String[]{paramName, paramValue.getClass().getName(),
                                    (String) ExprType.m_ExprTypeId2JavaClassString.get(
                                    new Integer(typeId))}));
                    } // end if

                    return saveNodalResult(evalTraversalIndexString, paramValue, unknown);
                }

                case JJTSUBEXP: {
                    // Sub-expression: evaluate the parameters, then the body (last child)
                    Object operand = null;
                    // The parameters are evaluated first so that they record their results; their
                    // values are thrown away and only the body, the last child, gives the result
                    // and unknown flag.
                    int nChild = xmlExpression.getChildren().size();
                    for (int i = 0; i < nChild - 1; i++) {
                        operand = evalExp((Element) xmlExpression.getChildren().get(i), pSession, pContextMap,
                                unknown, expectedBool);
                    }
                    operand = evalExp((Element) xmlExpression.getChildren().get(nChild - 1), pSession,
                            pContextMap, unknown, expectedBool);
                    return saveNodalResult(evalTraversalIndexString, operand, unknown);
                }

                case JJTPATHNAME: {
                    // Path
                    String workingPath = xmlExpression.getText();
                    // Paths are read from m_PathCache when possible; temp paths read from the
                    // local context and use m_ArrayItemCache.
                    if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                        m_TraceObj.saveTrace(ExprTrace.TRACE_INPUT, "Path Name =" + workingPath);
                    } // end if

                    Attribute tempAttr = xmlExpression.getAttribute(TEMP_ATTR);
                    boolean tempPath = false;
                    // Temp path
                    if (tempAttr != null && tempAttr.getBooleanValue() == true) {
                        // A temp path belongs to the element currently bound by an any, every or
                        // countwhere loop.
                        tempPath = true;
                    }
                    // A cached entry, even a null one, is returned without reading again, unless
                    // the path is a temp path.
                    if (m_PathCache.containsKey(xmlExpression.getText()) && (!tempPath)) {
                        // Just fetch from cache and return
                        pathValue = m_PathCache.get(xmlExpression.getText());
                    } else {
                        try {
                            if (!tempPath) {
                                // Non-temp paths are read against the caller's context map, with
                                // quote marks removed.
                                String newValidDataPath = MakeFinalPath(xmlExpression.getText());

                                pathValue = CoreDataPath.readItem(pSession, pContextMap,
                                        m_DefaultContextName, newValidDataPath, CoreDataPath.CREATE_AS_NEEDED);
                            } else // Temp path
                            {
                                // Values of local context paths are cached per array node, column and element index
                                String nodeArrayName = xmlExpression.getAttributeValue(NODE_ARRAY_NAME);
                                // The context key and column come from the path: with a colon, the
                                // text between the first character and the colon is the key and
                                // the text after it is the column; without one, the whole path
                                // minus its first character serves as both.
                                int firstColon = workingPath.indexOf(":");
                                // set child field name to entire path
                                String columnName = workingPath.substring(1, workingPath.length());
                                // Hash key for local context map
                                String tempContextHashKey = columnName;
                                if (firstColon >= 0) {
                                    // Extract local context name (e.g. "x" in "$x:colname")
                                    tempContextHashKey = workingPath.substring(1, firstColon);
                                    // column name is part of path after first colon
                                    columnName = workingPath.substring(firstColon + 1, workingPath.length());
                                }
                                // The index of the current element keeps values from different
                                // loop passes apart in the innermost map.
                                Integer fieldValueMapIndex = (Integer) m_LocalContextMapIndex.get(tempContextHashKey);
                                HashMap fieldArrayMap = null;
                                // A node seen before reuses its column map; a stored null counts
                                // as a miss and is read again.
                                if (m_ArrayItemCache.containsKey(nodeArrayName)) {
                                    fieldArrayMap = (HashMap) m_ArrayItemCache.get(nodeArrayName);
                                    HashMap fieldValueMap = null;
                                    if (null != fieldArrayMap) {
                                        fieldValueMap = (HashMap) fieldArrayMap.get(columnName);
                                        if (null != fieldValueMap) {
                                            pathValue = fieldValueMap.get(fieldValueMapIndex);
                                            if (pathValue == null) {
                                                String newValidDataPath = MakeFinalPath(xmlExpression.getText());

                                                pathValue = CoreDataPath.readItem(pSession, m_LocalContextMap,
                                                        m_DefaultContextName, newValidDataPath, CoreDataPath.CREATE_AS_NEEDED);
                                                fieldValueMap.put(fieldValueMapIndex, pathValue);
                                            } // end if
                                        } // end if
                                        else // no cache for this column yet
                                        {
                                            // The first read of a column under a known node starts
                                            // a new per-index map for it.
                                            fieldValueMap = new HashMap();
                                            String newValidDataPath = MakeFinalPath(xmlExpression.getText());

                                            pathValue = CoreDataPath.readItem(pSession, m_LocalContextMap, m_DefaultContextName, newValidDataPath, CoreDataPath.CREATE_AS_NEEDED);
                                            fieldValueMap.put(fieldValueMapIndex, pathValue);
                                            fieldArrayMap.put(columnName, fieldValueMap);
                                        } // end else
                                    } // end if
                                } // end if
                                else if (fieldArrayMap == null || !m_ArrayItemCache.containsKey(nodeArrayName)) {
                                    // Create new entry for this array node
                                    fieldArrayMap = new HashMap();
                                    // The first read for this node builds all three levels of the
                                    // cache.
                                    HashMap fieldValueMap = new HashMap();
                                    String newValidDataPath = MakeFinalPath(xmlExpression.getText());

                                    pathValue = CoreDataPath.readItem(pSession, m_LocalContextMap, m_DefaultContextName, newValidDataPath, CoreDataPath.CREATE_AS_NEEDED);
                                    fieldValueMap.put(fieldValueMapIndex, pathValue);
                                    fieldArrayMap.put(columnName, fieldValueMap);
                                    m_ArrayItemCache.put(nodeArrayName, fieldArrayMap);
                                }

                            } // end else
                        } // end try
                        catch (CoreRuntimeException e) {
                            // A failed read is traced (with the context map if configured) and
                            // turned into null, which makes the node unknown instead of throwing.
                            if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_DATAPATH_ERROR)) {
                                m_TraceObj.log("Failed to readItem: " + e.getMessage());
                                m_TraceObj.log("  Path = " + xmlExpression.getText() + ",  Path Status = " + e.getMessage());
                                m_TraceObj.log(e);
                                if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_PRINT_CONTEXTMAP_ON_ERROR)) {
                                    m_TraceObj.log(pContextMap);
                                }
                            } // end
                            // The error is swallowed; the node's value becomes null and the check
                            // after the cache marks it unknown.
                            pathValue = null;
                        } // end-catch
                        finally {
                            // Cache even an unknown value, but not for a temp path
                            if (!tempPath) {
                                // The value is cached even when null so the path is not read again
                                // in this evaluation; temp paths are cached only per element.
                                m_PathCache.put(xmlExpression.getText(), pathValue);
                            }
                        } // end finally
                    } // end-else

                    // A null value marks the node unknown. Float and Double become BigDecimal
                    // through their text, so 0.1f gives exactly 0.1, and a Calendar has its
                    // milliseconds cleared in place, which also changes the cached object.
                    if (pathValue == null) {
                        if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                            m_TraceObj.saveTrace(ExprTrace.TRACE_ERROR, "Path Unknown set");
                        } // end if
                        unknown.setValue(true);
                    } else if (pathValue instanceof Float) {
                        pathValue = new BigDecimal(((Float) pathValue).toString());
                    } else if (pathValue instanceof Double) {
                        pathValue = new BigDecimal(((Double) pathValue).toString());
                    } else if (pathValue instanceof Integer) {
                        pathValue = ((Integer) pathValue);
                    } else if (pathValue instanceof BigDecimal) {
                        pathValue = ((BigDecimal) pathValue);
                    } // end-if-else
                    else if (pathValue instanceof Calendar) {
                        // Milliseconds are ignored
                        ((Calendar) pathValue).set(Calendar.MILLISECOND, 0);
                    } // end-else-if

                    if (g_ExternHandler != null) {
                        // Remembered so that countflex can hand the most recent focus object to
                        // the handler.
                        if (g_ExternHandler.isClarifyObject(pathValue, ExprType.TypeFocusObject)) {
                            // Remembered for countflex, which hands the last handler focus object
                            // to the handler.
                            m_lastObj = pathValue;
                        } // end if
                    } // end if

                    return saveNodalResult(evalTraversalIndexString, pathValue, unknown);
                }

                default:
                    // A node id outside the handled cases cannot be evaluated.
                    throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
            } // end switch
        } catch (JDOMException e) {
            // JDOM attribute errors, such as a non-integer id, are turned into an evaluation
            // failure that includes the message.
            throw new CoreRuntimeException(LStr.make("EXPR_EVALUATE_FAILED", e.getMessage()));
        } finally {
            if (m_TraceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                m_TraceObj.saveTrace(ExprTrace.TRACE_EXIT, opName);
            } // end if
        } // end finally
    } // end of evalExp

    // SQL-style "like": '%' stands for any run of characters, '_' for one character.
    private static boolean likeMatches(String str, String pattern) {
        // Builds a regular expression that must match the whole string, with every other character
        // quoted. compareObjects upper-cases both sides first, so "AB%" matches "ABC", "A_C"
        // matches "ABC" but not "ABBC", and case does not matter.
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        // DOTALL lets % and _ also match line breaks inside the compared text.
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(str).matches();
    }

    //
    // Compare two objects
    public Boolean compareObjects(CoreSession pSession, Object operand, Object operand2, int op) {
        // Compares two values for the operator token kind op and returns a Boolean, or throws on
        // unsupported combinations. The left operand's type decides the rules: strings compare as
        // upper-cased text, numbers by value, dates by instant, and other same-class values
        // through Comparable or equals.
        if (operand == null || operand2 == null) {
            return compareToNull(operand, operand2, op);
        } else if (g_ExternHandler != null &&
                g_ExternHandler.isClarifyObject(operand, ExprType.TypeFocusObject)) {
            if (operand2 instanceof String ||
                    operand2 instanceof Integer) {
                // A focus object is turned into text only when compared with a String or Integer;
                // otherwise it reaches the final branch and usually fails the same-class test.
                operand = g_ExternHandler.convertClarifyObjectToString(operand, ExprType.TypeFocusObject);
            } // end if
        } // end if

        if (operand instanceof String) {
            // Locale used for upper-casing
            Locale locale = null;
            if (g_ExternHandler != null) {
                // The locale for upper-casing comes from the handler when one is installed,
                // otherwise from the JVM default.
                locale = (Locale) g_ExternHandler.getItem(pSession, "Locale.JavaLocale");
            } else {
                // Initialize with default locale
                locale = Locale.getDefault();
            }
            // All string comparisons are done uppercase
            String strOp = ((String) operand).toUpperCase(locale);
            String strOp2 = "";
            if (operand2 instanceof String) {
                strOp2 = ((String) operand2).toUpperCase(locale);
            } else if (operand2 instanceof Calendar ||
                    operand2 instanceof Date) {
                // A date on the right is turned into text: with a handler in the ISO layout,
                // without one through ConvertType with the first T replaced by a space and the
                // first Z removed, so both sides look alike.
                if (g_ExternHandler != null) {
                    Object dateTime = operand2;
                    if (operand2 instanceof Date) {
                        GregorianCalendar cal = new GregorianCalendar();
                        cal.setTime((Date) operand2);
                        dateTime = cal;
                    }
                    strOp2 = g_ExternHandler.toDateString(pSession, (Calendar) dateTime,
                            ISO_DATE_FORMAT).toUpperCase(locale);
                } // end if
                else {
                    strOp2 = ((String) ConvertType.convert(pSession, operand2, String.class)).toUpperCase(locale);

                    // Strip 'T' and 'Z' out of the ISO-8601 date string for comparisons
                    strOp2 = strOp2.replaceFirst("T", " ");
                    strOp2 = strOp2.replaceFirst("Z", "");
                } // end else
            } else {
                strOp2 = operand2.toString().toUpperCase(locale);
            } // end else

            // Ordered comparisons of strings are by character code, so "10" < "9" is true. starts
            // with, ends with, contains and like exist only for strings.
            switch (op) {
                case STARTS:
                    return new Boolean(strOp.startsWith(strOp2));
                case ENDS:
                    return new Boolean(strOp.endsWith(strOp2));
                case CONTAINS:
                    return new Boolean(strOp.indexOf(strOp2) >= 0);
                case LIKE:
                    return new Boolean(likeMatches(strOp, strOp2));
                case LESS:
                    return new Boolean(strOp.compareTo(strOp2) < 0);
                case LESSEQUAL:
                    return new Boolean(strOp.compareTo(strOp2) <= 0);
                case GREATER:
                    return new Boolean(strOp.compareTo(strOp2) > 0);
                case GREATEREQUAL:
                    return new Boolean(strOp.compareTo(strOp2) >= 0);
                case NOTEQUAL:
                case LESSGREATER:
                    return new Boolean(strOp.compareTo(strOp2) != 0);
                case EQUAL:
                    return new Boolean(strOp.compareTo(strOp2) == 0);
                default:
                    throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
            } // end switch
        } // end if String

        else if (operand instanceof BigDecimal) {
            // Convert the 2nd operand to BigDecimal
            BigDecimal decOp = (BigDecimal) operand;
            // The right side must be a BigDecimal, an Integer or numeric text; compareTo ignores
            // scale, so 2.5 equals "2.50".
            BigDecimal decOp2;
            if (operand2 instanceof BigDecimal) {
                decOp2 = (BigDecimal) operand2;
            }// end if
            else if (operand2 instanceof Integer) {
                decOp2 = new BigDecimal((operand2.toString()));
            }// end else if
            else if (operand2 instanceof String) {
                // We assume string value is a number
                try {
                    // parseDouble only checks that the text is numeric; the value compared is the
                    // exact BigDecimal of the text.
                    Double.parseDouble((String) operand2);
                    decOp2 = new BigDecimal((String) operand2);
                }// end try
                catch (NumberFormatException e) {
                    throw new CoreRuntimeException(LStr.make("EXPR_TYPE_MISMATCH"));
                }// end NumberFormatException
            }// end if
            else {
                throw new CoreRuntimeException(LStr.make("EXPR_TYPE_MISMATCH"));
            }//end

            return evalComparable(pSession, op, decOp, decOp2);
        } else if (operand instanceof Integer) {
            if (operand2 instanceof BigDecimal) {
                BigDecimal decOp = new BigDecimal(operand.toString());
                BigDecimal decOp2 = (BigDecimal) operand2;
                return evalComparable(pSession, op, decOp, decOp2);
            } // end if
            else if (operand2 instanceof Integer) {
                // Integer with Integer compares as ints; numeric text is tried as an int first and
                // then as a BigDecimal, so 3 = "3.0" is true.
                Integer intOp = (Integer) operand;
                Integer intOp2 = (Integer) operand2;
                return evalComparable(pSession, op, intOp, intOp2);
            }// end else if
            else if (operand2 instanceof String) {
                // We assume string value is a number
                try {
                    int n = Integer.parseInt((String) operand2);
                    Integer intOp = (Integer) operand;
                    Integer intOp2 = new Integer(n);
                    return evalComparable(pSession, op, intOp, intOp2);
                }// end try
                catch (NumberFormatException e) {
                    // Convert string to BigDecimal instead
                    try {
                        BigDecimal decOp = new BigDecimal(operand.toString());
                        BigDecimal decOp2 = new BigDecimal((String) operand2);
                        return evalComparable(pSession, op, decOp, decOp2);
                    }// end try
                    catch (NumberFormatException e2) {
                        throw new CoreRuntimeException(LStr.make("EXPR_TYPE_MISMATCH"));
                    }// end NumberFormatException
                }// end NumberFormatException
            }// end if
            else {
                throw new CoreRuntimeException(LStr.make("EXPR_TYPE_MISMATCH"));
            }//end
        }// end else
        else if (operand instanceof Date) {
            // A Date is compared with a Date, a Calendar's instant or a string converted by the
            // handler or ExprType; conversion errors become a type mismatch.
            Date datOp = (Date) operand;
            Date datOp2 = null;
            if (operand2 instanceof Date) {
                datOp2 = (Date) operand2;
            }// end if
            else if (operand2 instanceof Calendar) {
                datOp2 = ((Calendar) operand2).getTime();
            }// end else if
            else if (operand2 instanceof String) {
                try {
                    if (g_ExternHandler != null) {
                        datOp2 = ((Calendar) g_ExternHandler.fromStringToDateTime(pSession, (String) operand2)).getTime();
                    } else {
                        RefBool unknown = new RefBool();
                        unknown.setValue(false);
                        datOp2 = (Date) ExprType.Convert(operand2, TOJAVADATE,
                                null,
                                pSession, unknown, m_TraceObj, false);
                    }
                } // end try
                catch (CoreRuntimeException e) {
                    throw new CoreRuntimeException(LStr.make("EXPR_TYPE_MISMATCH"));
                }// end CoreRuntimeException
            }// end if
            else {
                throw new CoreRuntimeException(LStr.make("EXPR_TYPE_MISMATCH"));
            }
            switch (op) {
                case LESS:
                    // Equality here includes milliseconds, since nothing is cleared for Date
                    // values.
                    return new Boolean(datOp.before(datOp2));
                case LESSEQUAL:
                    return new Boolean((datOp.before(datOp2) || datOp.equals(datOp2)));
                case GREATER:
                    return new Boolean(datOp.after(datOp2));
                case GREATEREQUAL:
                    return new Boolean((datOp.after(datOp2) || datOp.equals(datOp2)));
                case NOTEQUAL:
                case LESSGREATER:
                    return new Boolean(!datOp.equals(datOp2));
                case EQUAL:
                    return new Boolean(datOp.equals(datOp2));
                default:
                    throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
            } // end switch
        } // end if(operand instanceof Date)
        else if (operand instanceof Calendar) {
            // A Calendar is compared with a Calendar, a Date wrapped in a new GregorianCalendar,
            // or a converted string.
            Calendar datOp = (Calendar) operand;
            Calendar datOp2 = null;
            if (operand2 instanceof Calendar) {
                datOp2 = (Calendar) operand2;
            }// end if
            else if (operand2 instanceof Date) {
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime((Date) operand2);
                datOp2 = cal;
            }// end else if
            else if (operand2 instanceof String) {
                try {
                    if (g_ExternHandler != null) {
                        datOp2 = (Calendar) g_ExternHandler.fromStringToDateTime(pSession, (String) operand2);
                    } // end if
                    else {
                        RefBool unknown = new RefBool();
                        unknown.setValue(false);
                        Date newDate = (Date) ExprType.Convert(operand2, TOJAVADATE,
                                null,
                                pSession, unknown, m_TraceObj, false);
                        GregorianCalendar cal = new GregorianCalendar();
                        cal.setTime(newDate);
                        datOp2 = cal;
                    } // end else
                } // end try
                catch (CoreRuntimeException e) {
                    throw new CoreRuntimeException(LStr.make("EXPR_TYPE_MISMATCH"));
                }// end CoreRuntimeException
            }// end if
            else {
                throw new CoreRuntimeException(LStr.make("EXPR_TYPE_MISMATCH"));
            }
            // Force clear of the milliseconds
            datOp.set(Calendar.MILLISECOND, 0);
            datOp2.set(Calendar.MILLISECOND, 0);

            switch (op) {
                case LESS:
                    return new Boolean(datOp.before(datOp2));
                case LESSEQUAL:
                    return new Boolean((datOp.before(datOp2) || datOp.equals(datOp2)));
                case GREATER:
                    return new Boolean(datOp.after(datOp2));
                case GREATEREQUAL:
                    return new Boolean((datOp.after(datOp2) || datOp.equals(datOp2)));

                case NOTEQUAL:
                case LESSGREATER:
                    return new Boolean(!datOp.equals(datOp2));
                case EQUAL:
                    return new Boolean(datOp.equals(datOp2));
                default:
                    throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
            } // end switch
        } // end if
        else {
            // Values of any other type compare only with the same class: Comparable types support
            // the ordered operators, while others support only = and != through equals.
            if (operand2.getClass() == operand.getClass()) {
                if (operand instanceof Comparable) {
                    return evalComparable(pSession, op, (Comparable) operand, (Comparable) operand2);
                } // end if
                else {
                    switch (op) {
                        case NOTEQUAL:
                        case LESSGREATER:
                            return new Boolean(!operand.equals(operand2));
                        case EQUAL:
                            return new Boolean(operand.equals(operand2));
                        default:
                            throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
                    } // end switch
                } // end else
            } // end if

            // Different classes, for example a Boolean against a String, cannot be compared.
            throw new CoreRuntimeException(LStr.make("EXPR_INVALID_TYPE", new String[]{operand.getClass().getName()}));
        } // end else
    } // end compareObjects

    /**
     *
     * <p><code>evalComparable(CoreSession pSession, int operator,
     * Comparable operand, Comparable operand2)</code>
     *
     * @param operand a <code>Comparable</code> value
     * @param operand2 a <code>Comparable</code> value
     * @param operator an <code>int</code> the operation ID
     * @return a <code>Boolean</code> result of operation
     */
    private static Boolean evalComparable(CoreSession pSession, int operator, Comparable operand, Comparable operand2) {
        // Any operator outside LESS to EQUAL throws EXPR_INVALID_EXPR, the string-only operators
        // included.
        switch (operator) {
            // NOTEQUAL and LESSGREATER both mean not equal; each result comes from a single
            // compareTo call.
            case LESS:
                return new Boolean(operand.compareTo(operand2) < 0);
            case LESSEQUAL:
                return new Boolean(operand.compareTo(operand2) <= 0);
            case GREATER:
                return new Boolean(operand.compareTo(operand2) > 0);
            case GREATEREQUAL:
                return new Boolean(operand.compareTo(operand2) >= 0);
            case NOTEQUAL:
            case LESSGREATER:
                return new Boolean(operand.compareTo(operand2) != 0);
            case EQUAL:
                return new Boolean(operand.compareTo(operand2) == 0);
            default:
                throw new CoreRuntimeException(LStr.make("EXPR_INVALID_EXPR"));
        } // end switch
    } // end evalComparable

    /**
     *
     * <p><code>compareToNull(Object operand, Object operand2, int op)</code>
     *
     * @param operand an <code>Object</code> value
     * @param operand2 an <code>Object</code> value
     * @param op an <code>int</code> value
     * @return a <code>Boolean</code> value
     */
    private static Boolean compareToNull(Object operand, Object operand2, int op) {
        // With at least one null operand: = is true only when both are null; <= and >= behave like
        // =; != and <> are true unless both are null; < and > and every string operator give
        // false.
        Boolean isEqual = (operand == null && operand2 == null) ? Boolean.TRUE : Boolean.FALSE;
        Boolean isNotEqual = (operand == null && operand2 == null) ? Boolean.FALSE : Boolean.TRUE;

        switch (op) {
            case LESSEQUAL:
            case GREATEREQUAL:
            case EQUAL:
                return isEqual;
            case NOTEQUAL:
            case LESSGREATER:
                return isNotEqual;
            default:
                return Boolean.FALSE;
        } // end switch
    } // end compareToNull

    /**
     *
     * <p><code>equalToNullConstant(Element operand1, Element operand2,
     * Object value1, Object value2)</code>
     *
     * @param operand1 an <code>Element</code> value
     * @param operand2 an <code>Element</code> value
     * @param value1   an <code>Object</code> value
     * @param value2   an <code>Object</code> value
     * @return a <code>Boolean</code> value
     */
    private static Boolean equalToNullConstant(Element operand1, Element operand2,
            Object value1, Object value2) {
        // Returns TRUE when a null literal is compared with a null value or when both operands are
        // null literals; for example a null constant against an unknown path whose value is null
        // gives TRUE.
        int op1_id = 0;
        int op2_id = 0;
        int op1_type = 0;
        int op2_type = 0;

        // Attribute errors are swallowed, leaving the ids at 0, so such an element is never taken
        // for a null literal.
        try {
            op1_id = operand1.getAttribute(ID_ATTR).getIntValue();
            op2_id = operand2.getAttribute(ID_ATTR).getIntValue();
            if (op1_id == JJTCONSTANT) {
                op1_type = operand1.getAttribute(TYPE_ATTR).getIntValue();
            }
            if (op2_id == JJTCONSTANT) op2_type =
                    operand2.getAttribute(TYPE_ATTR).getIntValue();
        } catch (Exception e) {
        }
        boolean op1IsNullConstant = op1_id == JJTCONSTANT && op1_type == NULL_TYPE;
        boolean op2IsNullConstant = op2_id == JJTCONSTANT && op2_type == NULL_TYPE;

        if ((op1IsNullConstant && value2 == null) ||
                (op2IsNullConstant && value1 == null) ||
                (op1IsNullConstant && op2IsNullConstant)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    } // end equalToNullConstant

    public static CoreNamedExpr getNamedExpr(CoreSession pSession,
            String stringDomain,
            String stringName)
            throws CoreRuntimeException {
        // Returns the first named expression the handler finds for domain and name, or null when
        // the handler returns null.
        CoreNamedExpr obj[] = getNamedExprObj(pSession,
                stringDomain,
                stringName,
                "",
                GET_BY_DOMAIN_NAME);
        if (obj != null) {
            return obj[0];
        } else {
            return null;
        } // end
    } // end getNamedExpr

    public static CoreNamedExpr[] getNamedExpr(CoreSession pSession, String domain)
            throws CoreRuntimeException {
        // Returns every named expression of the domain, as returned by the handler.
        return getNamedExprObj(pSession, domain, "", "", GET_BY_DOMAIN_ONLY);
    } // end getNamedExpr

    private CoreNamedExpr getNamedExpr() {
        return m_NamedExpr;
    }

    private static CoreNamedExpr[] getNamedExprObj(CoreSession pSession,
            String stringDomain,
            String stringName,
            String stringCategory,
            int mode) {
        CoreNamedExpr[] N_NamedExpr = null;

        // Named expressions come only from the handler; without one this throws
        // EXPR_HANDLER_NOT_INSTALLED.
        if (g_ExternHandler != null) {
            N_NamedExpr = g_ExternHandler.getNamedExprObj(pSession, stringDomain, stringName,
                    stringCategory, mode, null);
            return N_NamedExpr;
        } else {
            throw new CoreRuntimeException(LStr.make("EXPR_HANDLER_NOT_INSTALLED",
                    LStr.make("EXPR_NAMED_EXPRESSION_NOT_SUPPORTED").toString()));
        } // end
    } // end getNamedExprObj

    /**
     *
     * <p><code>traverseXML(Element xmlExpression)</code>
     *
     * Prints the element to the standard output.
     *
     * @param xmlExpression an <code>Element</code> value
     * @return a <code>String</code> value
     */
    private String traverseXML(Element xmlExpression) {
        // JDOM's Document constructor takes the element as its root element, and output writes it
        // pretty-printed to standard output; an output failure returns the exception message.
        Document doc = new Document(xmlExpression);
        XMLOutputter outp = new XMLOutputter();
        outp.setFormat(Format.getPrettyFormat());
        try {
            outp.output(doc, System.out);
            return System.out.toString();
        }// end
        catch (Exception e) {
            return e.getMessage();
        }// end
    } // end traverseXML

    /**
     *
     * <p><code>listElements(Element xmlExpression)</code>
     *
     * Prints the children and their attributes to the standard output.
     *
     * @param xmlExpression an <code>Element</code> value
     */
    private void listElements(Element xmlExpression) {
        // Get Element children
        List allElements = xmlExpression.getChildren();

        // Lists only direct children and their attributes, one level deep.
        for (int i = 0; i < allElements.size(); i++) {
            String elementName = ((Element) allElements.get(i)).getName();
            System.out.println("Element Name (" + i + ") = " + elementName);
            List allAttributes = ((Element) allElements.get(i)).getAttributes();
            Iterator it = allAttributes.iterator();
            Attribute attr;
            while (it.hasNext()) {
                attr = (Attribute) it.next();
                System.out.println("  Attribute Name = " + attr.getName());
                System.out.println("  Attribute Value = " + attr.getValue());
            } // end-while
        } // end-for
    } // end listElements

    /**
     * Returns the position of the first separator character found, searching the
     * separators in order.
     *
     * @param sourceString
     * @param index
     * @return the position, or -1
     */
    protected static int searchNextSeparator(String sourceString, int index) {
        // Separators are tried in order and the first one found after position 0 wins, even if a
        // later separator occurs earlier; for example in "a-b:c" from index 0 the ':' at 3 is
        // returned, not the '-' at 1. A match at position 0 is ignored.
        for (int i = 0; i < SEP_CHAR_SEQUENCE.length(); i++) {
            int matchIndex = sourceString.indexOf(SEP_CHAR_SEQUENCE.charAt(i), index);
            if (matchIndex > 0) {
                return matchIndex;
            } // end if
        } // end for
        return -1;
    } // end searchNextSeparator

    /**
     *
     * <p><code>isLiteral(Element operand)</code>
     *
     * @param operand an <code>Element</code> value
     * @return a <code>boolean</code> value
     */
    private boolean isLiteral(Element operand) {
        // A literal is a constant node of string or number type; booleans and nulls do not count.
        if (isStringLiteral(operand)
                || isNumericLiteral(operand)) {
            return true;
        } // end if

        return false;
    } // end isLiteral

    /**
     *
     * <p><code>isStringLiteral(Element operand)</code>
     *
     * @param operand an <code>Element</code> value
     * @return a <code>boolean</code> value
     */
    private boolean isStringLiteral(Element operand) {
        // A missing or non-integer attribute is swallowed and leaves 0, so such an element is not
        // a literal.
        int paramAttr = 0;
        int paramId = 0;

        try {
            paramId = operand.getAttribute(ID_ATTR).getIntValue();
            if (paramId == JJTCONSTANT) {
                paramAttr = operand.getAttribute(TYPE_ATTR).getIntValue();
            } // end if
        } // end try
        catch (JDOMException e) {
        }
        if ((paramId == JJTCONSTANT) && (paramAttr == STRING_TYPE)) {
            return true;
        } // end if
        return false;
    } // end isStringLiteral

    /**
     *
     * <p><code>isNumericLiteral(Element operand)</code>
     *
     * @param operand an <code>Element</code> value
     * @return a <code>boolean</code> value
     */
    private boolean isNumericLiteral(Element operand) {
        // Same test as isStringLiteral, for the number type code.
        int paramAttr = 0;
        int paramId = 0;

        try {
            paramId = operand.getAttribute(ID_ATTR).getIntValue();
            if (paramId == JJTCONSTANT) {
                paramAttr = operand.getAttribute(TYPE_ATTR).getIntValue();
            } // end if
        } // end try
        catch (JDOMException e) {
        }
        if ((paramId == JJTCONSTANT) && (paramAttr == NUMBER_TYPE)) {
            return true;
        } // end if
        return false;
    } // end isNumericLiteral

    /**
     *
     * <p><code>checkOperandValue(CoreSession pSession, Object value,
     * RefBool unknown, int checkMode, int whichParam, boolean toThrow,
     * String functionName)</code>
     *
     * @param pSession   a <code>CoreSession</code> value
     * @param value      an <code>Object</code> value
     * @param unknown    a <code>RefBool</code> value
     * @param checkMode  a combination of the CHECK_* flags
     * @param whichParam an <code>int</code> value
     * @param toThrow    a <code>boolean</code> value
     * @param functionName a <code>String</code> value
     * @return Boolean.TRUE if the value passes the checks, null otherwise
     */
    private Boolean checkOperandValue(CoreSession pSession, Object value,
            RefBool unknown,
            int checkMode, int whichParam, boolean toThrow, String functionName) {
        // Checks unknown, then null, then empty, in that order. When toThrow is false a failed
        // check returns null instead of throwing, as any/every use it to turn a null collection
        // into an unknown result; passing all checks returns TRUE.
        if ((checkMode & CHECK_UNKNOWN) == CHECK_UNKNOWN
                && unknown.getValue() == true) {
            if (toThrow) {
                throw new CoreRuntimeException(LStr.make("EXPR_ARGUMENT_UNKNOWN_NOT_ACCEPTED",
                        new String[]{functionName, Integer.toString(whichParam)}));
            } // end-if (toThrow)
            return null;
        } // end unknown

        // The null check matters because the empty check below would otherwise fail on a null
        // value.
        if ((checkMode & CHECK_NULL) == CHECK_NULL && value == null) {
            if (toThrow) {
                throw new CoreRuntimeException(LStr.make("EXPR_ARGUMENT_NULL_NOT_ACCEPTED",
                        new String[]{functionName, Integer.toString(whichParam)}));
            } // end-if (toThrow)
            return null;
        } // end null

        // CHECK_EMPTY assumes the value is a String; any other non-null value makes the cast throw
        // ClassCastException.
        if ((checkMode & CHECK_EMPTY) == CHECK_EMPTY && ((String) value).length() == 0) {
            if (toThrow) {
                throw new CoreRuntimeException(LStr.make("EXPR_ARGUMENT_EMPTY_NOT_ACCEPTED",
                        new String[]{functionName, Integer.toString(whichParam)}));
            } // end-if (toThrow)
            return null;
        } // end 0 len string

        // Valid value
        return Boolean.TRUE;
    } // end checkOperandValue
} // end class CoreExpr
