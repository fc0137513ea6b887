/*
 * Converts expression values between a fixed set of numeric type ids and Java objects, and keeps
 * the lookup tables that connect those ids to Java class names, parser cast-function ids and
 * parser method names. The four static maps are filled once by the static initializer and only
 * read afterwards. Convert turns a parser function id into a type id, and ConvertInternal then
 * converts either one value or each element of an Object[] through ConvertOneObj. Most failed
 * conversions set the shared RefBool flag and return a default value, and later conversions that
 * see the flag return defaults without looking at their input. When CoreExpr.g_ExternHandler is
 * installed, it takes over handler-specific types and locale-dependent string parsing. Date
 * strings are parsed by trying the thread-local formats in a fixed order.
 */
package mellano.core.expr;

import mellano.core.CoreException;
import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import org.jdom.Element;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

/**
* Represents Expression type handling
*/
public class ExprType implements ExpressionParserTreeConstants,ExpressionParserConstants,Serializable {
            
    /**
     * Fixed stream version id that serialization checks when reading; changing it makes streams
     * written with the old value unreadable.
     */
    static final long serialVersionUID = 2824806765825567544L;
    
    /**
     * Fallback returned by the GregorianCalendar conversion when the unknown flag is set or the
     * source has no usable type; the Date conversion returns its getTime() instead. Calendar
     * months are zero-based, so 0 is January. The same static instance is handed to every such
     * caller.
     */
    private final static GregorianCalendar MIN_DATE = new GregorianCalendar(1753,0,1);
    private final static GregorianCalendar MAX_DATE = new GregorianCalendar(4712,11,31);

    /**
    * The different expression types are in public constants
    */
    public static final int TypeBoolean = 1;
    public static final int TypeString = 2;
    public static final int TypeInteger = 3;
    public static final int TypeFloat = 4;
    public static final int TypeDouble = 5;
    public static final int TypeBigDecimal = 6;
    public static final int TypeGregorianCalendar = 7;
    public static final int TypeObject = 8;
    public static final int TypeMoney = 9;
    public static final int TypeFocusObject = 10;
    public static final int TypeCdo = 11;
    public static final int TypeCdoCol = 12;
    public static final int TypeJDom = 13;
    /**
     * TypeDisplayString and TypeDate are reached only through parser function ids; neither has an
     * entry in the Java class maps or in the method-name map, so lookups for them in those maps
     * return null.
     */
    public static final int TypeDisplayString = 14;
    public static final int TypeDate = 15;

    /**
    * mapping from Java language type (String) to ExpressionType Id (int)
    */
    protected static HashMap m_JavaClassString2ExprTypeId = new HashMap();
    
    /**
    * mapping from ExpressionType Id (int) to Java language type (String)
    */
    protected static HashMap m_ExprTypeId2JavaClassString = new HashMap();
    
    /**
     * parser function Id (int) to ExprType Id (int)
     */
    private static HashMap m_ParserFunctionId2ExprTypeId = new HashMap();
    
    /**
     * ExprType Id (int) to parser function name (String)
     */
    protected static HashMap m_ExprTypeId2ParserFunctionName = new HashMap();

    private static final String CLASS_NAME = "NamedExprParam";
    /**
     * Pattern used when a calendar or Date is turned into a plain string; it has a 24-hour clock
     * and no milliseconds or zone, and it has the same shape as the fourth parse format, so
     * strings it produces can be parsed back.
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // The index of the formatter is very important: the formats are tried in this order
    private static final ThreadLocal<DateFormat[]> ISO8601UTCFormatter = new ThreadLocal<DateFormat[]>() { 

        // SimpleDateFormat keeps parse state inside the instance, so each thread gets its own
        // array instead of sharing one.
        @Override
        protected DateFormat[] initialValue() {
            // DateFormat.parse(String) accepts a matching prefix and ignores any trailing text, so
            // the more specific patterns must come first: if "yyyy-MM-dd" were first it would
            // accept a full timestamp and drop the time, and "HH:mm:ss" ahead of ".SSS" would drop
            // milliseconds. Patterns without a zone letter are read in the JVM default time zone.
            return new DateFormat[]  {
                      new SimpleDateFormat("yyyy-MM-dd HH:mm:ssz"),
                      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSz"),
                      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"),
                      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
                      new SimpleDateFormat("yyyy-MM-dd"),
                      new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                     };
        }
    };
    
    /**
     * initialize static data - Java type to Expression type maps
     */
    static{
        // Keys are fully qualified class names as strings, so classes outside this library need
        // not be loaded for the table to be built; a name matches only when it is exactly one of
        // these strings.
        m_JavaClassString2ExprTypeId.put("java.lang.Boolean",new Integer(ExprType.TypeBoolean));
        m_JavaClassString2ExprTypeId.put("java.lang.String",new Integer(ExprType.TypeString));
        m_JavaClassString2ExprTypeId.put("java.lang.Integer",new Integer(ExprType.TypeInteger));
        m_JavaClassString2ExprTypeId.put("java.lang.Float",new Integer(ExprType.TypeFloat));
        m_JavaClassString2ExprTypeId.put("java.lang.Double",new Integer(ExprType.TypeDouble));
        m_JavaClassString2ExprTypeId.put("java.lang.Object",new Integer(ExprType.TypeObject));
        m_JavaClassString2ExprTypeId.put("java.math.BigDecimal",new Integer(ExprType.TypeBigDecimal));
        m_JavaClassString2ExprTypeId.put("java.util.GregorianCalendar",new Integer(ExprType.TypeGregorianCalendar));
        m_JavaClassString2ExprTypeId.put("com.clarify.cbo.Money",new Integer(ExprType.TypeMoney));
        m_JavaClassString2ExprTypeId.put("com.clarify.sam.FocusObjectImpl",new Integer(ExprType.TypeFocusObject));
        m_JavaClassString2ExprTypeId.put("com.clarify.webframework.Cdo",new Integer(ExprType.TypeCdo));
        m_JavaClassString2ExprTypeId.put("com.clarify.webframework.CdoCol",new Integer(ExprType.TypeCdoCol));
        m_JavaClassString2ExprTypeId.put("org.jdom.Element",new Integer(ExprType.TypeJDom));
        
        // Builds the reverse table. Each class name here has its own type id, so the reverse map
        // is one-to-one; the conversion error for handler types reads it to name the class.
        Iterator it = m_JavaClassString2ExprTypeId.keySet().iterator();
        
        while(it.hasNext()){
            Object key = it.next();
            m_ExprTypeId2JavaClassString.put(m_JavaClassString2ExprTypeId.get(key),key);
        }
        
        // Static initializers run in source order, so the map fields declared above are already
        // non-null here; moving this block above those declarations would make these puts fail
        // with NullPointerException.
        FillParserFunctionId();
        FillParserFunctionName();
    }
    
    /**
     * get type ID based on value of a parser function
     * 
     * @param functionId int - value of a parser function
     * 
     * @return int - type ID
     */
    protected static int getTypeId(int functionId){
        // Unboxes the mapped value; a function id with no entry makes get return null and intValue
        // throw NullPointerException. Valid ids are the ones registered in FillParserFunctionId.
        return ((Integer) m_ParserFunctionId2ExprTypeId.get(new Integer(functionId))).intValue();
    }
 
    
    /**
     * get type ID based on Java object type (for instance "java.lang.String")
     * 
     * @param javaClassString String - Java 'language' class description, for instance "java.lang.String" 
     * 
     * @return int - type ID
     */
    protected static int getTypeId(String javaClassString){
        // Only the exact class names registered in the static block are found; any other name,
        // including a subclass's, makes get return null and the unboxing throw
        // NullPointerException.
        return ((Integer) m_JavaClassString2ExprTypeId.get(javaClassString)).intValue();
    }
 
    
    /**
     * get the name of the method used for casting to the value based on the type ID 
     * 
     * @param ExprTypeId int - expression type ID
     * 
     * @return String - name of the parser method
     */
    protected static String getFunctionMethodName(int ExprTypeId)
    {
		// Returns null for any type id without a registered name, for example TypeDate and
		// TypeDisplayString, which FillParserFunctionName does not register.
		return (String)m_ExprTypeId2ParserFunctionName.get(new Integer(ExprTypeId));
    }
    
    /**
     * Fill the map used by getTypeId()
     */
    private static void FillParserFunctionId(){
        // The function ids on the left come from the parser constant interfaces this class
        // implements. The number cast maps to the generic object type rather than to a numeric
        // one, and the Java-date cast is the only route to TypeDate.
        m_ParserFunctionId2ExprTypeId.put(new Integer(TONUMBER),new Integer(ExprType.TypeObject));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TODATE),new Integer(ExprType.TypeGregorianCalendar));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TOJAVADATE),new Integer(ExprType.TypeDate));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TOSTRING),new Integer(ExprType.TypeString));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TOINTEGER),new Integer(ExprType.TypeInteger));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TOBOOLEAN),new Integer(ExprType.TypeBoolean));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TOFLOAT),new Integer(ExprType.TypeFloat));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TODOUBLE),new Integer(ExprType.TypeDouble));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TOBIGDECIMAL),new Integer(ExprType.TypeBigDecimal));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TOMONEY),new Integer(ExprType.TypeMoney));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TOCDOCOL),new Integer(ExprType.TypeCdoCol));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TOCDO),new Integer(ExprType.TypeCdo));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TOFOCUS),new Integer(ExprType.TypeFocusObject));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TOELEMENT),new Integer(ExprType.TypeJDom));
        m_ParserFunctionId2ExprTypeId.put(new Integer(TODISPLAYSTRING),new Integer(ExprType.TypeDisplayString));
    }
    
    /**
     * Fill the map used by getFunctionMethodName()
    */
    private static void FillParserFunctionName(){
        // Method names do not always follow the type names: TypeGregorianCalendar maps to "toDate"
        // and TypeFocusObject maps to "toFocus".
        m_ExprTypeId2ParserFunctionName.put(new Integer(ExprType.TypeObject),"toObject");
        m_ExprTypeId2ParserFunctionName.put(new Integer(ExprType.TypeGregorianCalendar),"toDate");
        m_ExprTypeId2ParserFunctionName.put(new Integer(ExprType.TypeString),"toString");
        m_ExprTypeId2ParserFunctionName.put(new Integer(ExprType.TypeInteger),"toInteger");
        m_ExprTypeId2ParserFunctionName.put(new Integer(ExprType.TypeBoolean),"toBoolean");
        m_ExprTypeId2ParserFunctionName.put(new Integer(ExprType.TypeFloat),"toFloat");
        m_ExprTypeId2ParserFunctionName.put(new Integer(ExprType.TypeDouble),"toDouble");
        m_ExprTypeId2ParserFunctionName.put(new Integer(ExprType.TypeBigDecimal),"toBigDecimal");
        m_ExprTypeId2ParserFunctionName.put(new Integer(ExprType.TypeMoney),"toMoney");
        m_ExprTypeId2ParserFunctionName.put(new Integer(ExprType.TypeCdoCol),"toCdoCol");
        m_ExprTypeId2ParserFunctionName.put(new Integer(ExprType.TypeCdo),"toCdo");
        m_ExprTypeId2ParserFunctionName.put(new Integer(ExprType.TypeFocusObject),"toFocus");
        m_ExprTypeId2ParserFunctionName.put(new Integer(ExprType.TypeJDom),"toElement");
    }
    
    /**
     * Convert the value to the type described by the target cast function.
     * The source can be a single object or an array. 
     * 
     * @param srcObj Object - source value
     * @param functionId int - value of a parser function
     * @param param Object - additional parameter for casting (for instance date format for GregorianCalendar)
     * @param cboSession CoreSession - Clarify session (to be used in parse() method of the external handler)
     * @param unknown RefBool - if even one of the values cannot be properly convered
     * @param localeNeutral boolean - whether to perform locale neutral conversion
     * 
     * @return Object - resulting value
     */
    protected static Object Convert(Object srcObj,int functionId,Object param, CoreSession cboSession, RefBool unknown, ExprTrace traceObj, boolean localeNeutral)
    {
        // A function id with no entry throws NullPointerException here before any conversion
        // starts; otherwise the work is the same as a direct ConvertInternal call with the mapped
        // type id.
        int internalTypeId = ((Integer) m_ParserFunctionId2ExprTypeId.get(new Integer(functionId))).intValue();
        return ConvertInternal(srcObj,internalTypeId,param,cboSession,unknown, traceObj, localeNeutral);
    }

    /**
     * Check if a given source value has the Java class that corresponds to the internal type Id. Return true if it is and false if not. 
     * A null source value always passes the check.
     */
    protected static boolean TypeCheck(int internalTypeId, Object srcObj) {

        boolean typeStatus = false;
        // Because null passes first, no case below ever sees a null source.
        if (srcObj == null) return true;

        // Any type id without a case below leaves typeStatus false.
        switch(internalTypeId) {
            case ExprType.TypeString:
                if (srcObj instanceof String) typeStatus = true;
                break;
            case ExprType.TypeInteger:
                if (srcObj instanceof Integer) typeStatus = true;
                break;
            case ExprType.TypeFloat:
                if (srcObj instanceof Float) typeStatus = true;
                break;
            case ExprType.TypeDouble:
                if (srcObj instanceof Double) typeStatus = true;
                break;
            case ExprType.TypeBigDecimal:
                if (srcObj instanceof BigDecimal) typeStatus = true;
                break;
            case ExprType.TypeGregorianCalendar:
                if (srcObj instanceof GregorianCalendar) typeStatus = true;
                break;
            case ExprType.TypeObject:
                // Every non-null object is an Object, so TypeObject accepts any value that reaches
                // this point.
                if (srcObj instanceof Object) typeStatus = true;
                break;
            case ExprType.TypeMoney:
            case ExprType.TypeFocusObject:
            case ExprType.TypeCdo:  
            case ExprType.TypeCdoCol:
                // Whether an object is one of the handler's own types is decided only by the
                // installed handler; with no handler these ids never pass.
                if (CoreExpr.g_ExternHandler != null) {
                    typeStatus = CoreExpr.g_ExternHandler.isClarifyObject(srcObj, internalTypeId);
                }
                else {
                    typeStatus = false;
                }
                break;
            case ExprType.TypeJDom: 
                if (srcObj instanceof Element) typeStatus = true;
                break;
        }
        return typeStatus;
    }

    /**
     * Convert the value to the type described by the target cast function.
     * The source can be a single object or an array. Return the result of the conversion. 
     */
    protected static Object ConvertInternal(Object srcObj,int internalTypeId,Object param,CoreSession cboSession, RefBool unknown, ExprTrace traceObj, boolean localeNeutral){
        
        // treat array case
        if(srcObj instanceof Object[]){
            Object[] arraySrcObj = (Object[]) srcObj;
            Object[] arrayRetObj = null;
            
            // The result array gets the element type of the target, so a caller converting to
            // TypeInteger can cast the result to Integer[].
            switch(internalTypeId){
                case ExprType.TypeBoolean:
                    arrayRetObj = new Boolean[arraySrcObj.length];
                    break;
                case ExprType.TypeString:
                case ExprType.TypeDisplayString:
                    arrayRetObj = new String[arraySrcObj.length];
                    break;
                case ExprType.TypeDate:
                    arrayRetObj = new Date[arraySrcObj.length];
                    break;
                case ExprType.TypeInteger:
                    arrayRetObj = new Integer[arraySrcObj.length];
                    break;
                case ExprType.TypeFloat:
                    arrayRetObj = new Float[arraySrcObj.length];
                    break;
                case ExprType.TypeDouble:
                    arrayRetObj = new Double[arraySrcObj.length];
                    break;
                case ExprType.TypeBigDecimal:
                    arrayRetObj = new BigDecimal[arraySrcObj.length];
                    break;
                case ExprType.TypeGregorianCalendar:
                    arrayRetObj = new GregorianCalendar[arraySrcObj.length];
                    break;
                case ExprType.TypeObject:
                    arrayRetObj = new Object[arraySrcObj.length];
                    break;
                case ExprType.TypeMoney:
                case ExprType.TypeFocusObject:
                case ExprType.TypeCdo:
                case ExprType.TypeCdoCol:
                    if (CoreExpr.g_ExternHandler != null) {
                        // The handler builds a correctly typed array for its own types.
                        arrayRetObj = CoreExpr.g_ExternHandler.createClarifyObjectArray(arraySrcObj.length, internalTypeId);
                    }
                    break;
                case ExprType.TypeJDom:
                    arrayRetObj = new Element[arraySrcObj.length];
                    break;
            }

            // One RefBool is shared by all elements, so after the first failure every later
            // element returns its default. With localeNeutral true, {"1","x","3"} to TypeInteger
            // gives {1,0,0}: "x" throws NumberFormatException and sets the flag, and "3" then
            // short-circuits to 0.
            for(int i=0; i<arraySrcObj.length; i++){
                arrayRetObj[i] = ConvertOneObj(arraySrcObj[i],internalTypeId,param,cboSession,unknown, traceObj, localeNeutral);
            }
            
            return arrayRetObj;
        }
        
        // Non-array sources, and arrays of primitives, are converted as one value.
        return ConvertOneObj(srcObj,internalTypeId,param,cboSession,unknown,traceObj, localeNeutral);
    }

    /**
     * Convert one object to the type described by the target cast function.
     * 
     * @param srcObj Object - source value
     * @param internalTypeId int - type Id of the target
     * @param param Object - additional parameter for casting (for instance date format for GregorianCalendar)
     * @param cboSession CoreSession - Clarify session (to be used in parse() method of the external handler)
     * @param unknown RefBool - if even one of the values cannot be properly convered
     * @param traceObj ExprTrace
     * @param localeNeutral boolean - whether to perform locale neutral conversion
     * 
     * @return Object - resulting value
     */
    private static Object ConvertOneObj(Object srcObj,int internalTypeId,Object param,CoreSession cboSession, RefBool unknown, ExprTrace traceObj, boolean localeNeutral)
    {
        //go through the translation extension if the value is a focus object
        switch(internalTypeId){
        // For these targets a focus object source is first replaced by the handler's string form,
        // so the String branches below parse it like any other text; without a handler the source
        // is left as it is.
        case ExprType.TypeBoolean:
        case ExprType.TypeInteger:
        case ExprType.TypeFloat:
        case ExprType.TypeDouble:
        case ExprType.TypeCdo:
        case ExprType.TypeCdoCol:
            if (CoreExpr.g_ExternHandler != null) {
                if (CoreExpr.g_ExternHandler.isClarifyObject(srcObj, ExprType.TypeFocusObject)) {
                    srcObj = CoreExpr.g_ExternHandler.convertClarifyObjectToString(srcObj, ExprType.TypeFocusObject);
                }
            }
            break;
        default:
            break;
        }
        
        switch(internalTypeId){
            case ExprType.TypeBoolean:{
                // Once an earlier conversion has set the flag, the result is FALSE regardless of
                // the source.
                if(unknown.getValue()) {
                    return Boolean.FALSE;
                }

                if (srcObj instanceof Boolean) {
                    // Makes a new Boolean equal to the source by going through its "true" or
                    // "false" text.
                    return new Boolean(srcObj.toString());
                }
                else if (srcObj instanceof String) {
                    try {
                        // new Boolean(String) is true only for "true" in any letter case; every
                        // other string, such as "yes" or "1", gives FALSE and leaves the flag
                        // untouched.
                        return new Boolean(srcObj.toString());
                    }
                    catch (NumberFormatException nfe) {
                        if (traceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                            traceObj.saveTrace(ExprTrace.TRACE_OUTPUT, "FALSE. Failed to convert to Boolean : " + srcObj);
                        }
                        unknown.setValue(true);
                        return Boolean.FALSE;
                    }
                }
                else{
                    // Any other source type, such as Integer 1, marks the result unknown.
                    unknown.setValue(true);
                    return Boolean.FALSE;
                }
            }
            case ExprType.TypeString:{
                // With the flag already set, the result is the empty string and the flag stays
                // set.
                if(unknown.getValue()) {
                    unknown.setValue(true);
                    return "";
                }
    
                if(srcObj instanceof GregorianCalendar){
                    if (CoreExpr.g_ExternHandler != null) {
                        // The handler formats calendars with the default pattern; without it,
                        // SimpleDateFormat formats in the JVM default time zone.
                        return CoreExpr.g_ExternHandler.toDateString(cboSession, (Calendar)srcObj, DEFAULT_DATE_FORMAT);
                    }
                    else{
                        SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);        
                        return sdf.format(((GregorianCalendar) srcObj).getTime());
                    }
                }
                else if (srcObj == null) {
                    // A null source becomes the four-character text "null", not a null reference.
                    return "null";
                }
                else if(srcObj instanceof Date){
                    SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
                    return sdf.format((Date)srcObj);
                }
                
                // Every other type uses its own toString, with no unknown flag.
                return srcObj.toString();
            }
            case ExprType.TypeInteger:{
                if(unknown.getValue()) {
                    // With the flag already set, the result is 0 without reading the source.
                    return new Integer(0);
                }
    
                if (srcObj instanceof Integer) {
                    return srcObj;
                }
                else if (srcObj instanceof BigDecimal){
                    // BigDecimal.intValue drops the fraction toward zero, so 12.9 becomes 12 and
                    // -12.9 becomes -12; a value beyond int range keeps only its low 32 bits.
                    return new Integer(((BigDecimal) srcObj).intValue());
                }
                else if (srcObj instanceof String) {
                    try {
                        // new Integer(String) accepts only an optional sign and decimal digits:
                        // "12" works, but "12.0" or " 12" throws NumberFormatException. With a
                        // handler and localeNeutral false, the handler parses the text into a
                        // BigDecimal that is then truncated as above.
                        if (localeNeutral || CoreExpr.g_ExternHandler == null) { 
                            return new Integer(srcObj.toString());                           
                        }
                        else {
                            // if user has provided an extension implementation then use it!
                            return new Integer(CoreExpr.g_ExternHandler.stringToBigDecimal(cboSession, srcObj.toString()).intValue());
                        }
                    } catch (CoreRuntimeException e) {
                        // A handler parse failure is reported as CoreRuntimeException and is
                        // treated like a bad number.
                        unknown.setValue(true);
                        return new Integer(0); 
                    }
                    catch (NumberFormatException nfe) {
                        if (traceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                            traceObj.saveTrace(ExprTrace.TRACE_OUTPUT, "FALSE. Failed to convert to Boolean : " + srcObj);
                        }
                        unknown.setValue(true);
                        return new Integer(0); 
                    }
                }
                else{
                    // Float and Double sources are not accepted here; they and all other types
                    // give 0 with the flag set.
                    unknown.setValue(true);
                    return new Integer(0); 
                }
            }
            case ExprType.TypeFloat:
            case ExprType.TypeDouble:
            {
                //same processing for double and float
                if(unknown.getValue())
                {
                    // Both float and double targets produce a BigDecimal, not a Float or Double,
                    // including this default of zero.
                    return new BigDecimal(0);
                }
                
                if (srcObj instanceof BigDecimal)
                {
                    return srcObj;
                }
                else if (srcObj instanceof Float || srcObj instanceof Double)
                {
                    // Going through toString keeps the short decimal form: Float 0.1f becomes
                    // BigDecimal 0.1 rather than the longer exact binary value.
                    return new BigDecimal(srcObj.toString());
                }
                else if (srcObj instanceof String)
                {
                    try {
                        // Unlike the integer and BigDecimal cases, localeNeutral is not checked
                        // here; whenever a handler is installed the string goes to the handler.
                        if (CoreExpr.g_ExternHandler == null) {
                            return new BigDecimal(srcObj.toString());
                        }
                        else {
                            // the extension result is not used; the string is converted again by the BigDecimal case below
                            CoreExpr.g_ExternHandler.stringToBigDecimal(cboSession, srcObj.toString());
                        }
                    } 
                    catch (NumberFormatException nfe) {
                        if (traceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                            traceObj.saveTrace(ExprTrace.TRACE_OUTPUT, "0. Failed to convert to Float : " + srcObj);
                        }
                        unknown.setValue(true);
                        return new BigDecimal(0);
                    }
                } 
                else if (srcObj instanceof Integer) {
                    // An Integer converts exactly, for example 7 becomes 7 with scale 0.
                    return new BigDecimal(srcObj.toString());
                }
                else {
                    unknown.setValue(true);
                    return new BigDecimal(0);
                }
            }
            // a String converted through the extension falls through to the BigDecimal conversion
            case ExprType.TypeBigDecimal:
            {
                // With the flag already set, the result is zero without reading the source.
                if(unknown.getValue())
                {
                    return new BigDecimal(0);
                }
                
                if (srcObj instanceof BigDecimal)
                {
                    // A BigDecimal source is returned as the same instance.
                    return srcObj;
                }
                else if (srcObj instanceof String)
                {
                    try {
                        // BigDecimal(String) always reads '.' as the decimal point and accepts an
                        // exponent, so "1.5E3" gives 1.5E+3, while "1,5" throws
                        // NumberFormatException whatever the locale.
                        if (localeNeutral || CoreExpr.g_ExternHandler == null) {
                            return new BigDecimal(srcObj.toString());
                        }
                        else {
                            // if user has provided an extension implementation then use it!
                            return CoreExpr.g_ExternHandler.stringToBigDecimal(cboSession, srcObj.toString());
                        }
                    } 
                    catch (NumberFormatException nfe) {
                        if (traceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                            traceObj.saveTrace(ExprTrace.TRACE_OUTPUT, "0. Failed to convert to BigDecimal : " + srcObj);
                        }
                        unknown.setValue(true);
                        return new BigDecimal(0);
                    }
                } 
                else if (srcObj instanceof Integer || srcObj instanceof Double || srcObj instanceof Float) {
                    // Integer, Double and Float go through their decimal text, as in the float
                    // case above.
                    return new BigDecimal(srcObj.toString());
                }
                else {
                    unknown.setValue(true);
                    return new BigDecimal(0);
                }
            }  
            case ExprType.TypeGregorianCalendar:
            {
                // With the flag already set, the shared minimum date is returned and the flag
                // stays set.
                if(unknown.getValue()) {
                    unknown.setValue(true);
                    return MIN_DATE;
                }
                
                if(srcObj instanceof GregorianCalendar){
                    // makes sure the date is in seconds
                    ((Calendar) srcObj).set(Calendar.MILLISECOND, 0);
                    // The source calendar was cut to whole seconds in place and is returned
                    // itself, so the caller's object loses its milliseconds too.
                    return srcObj;
                }
                else if(srcObj instanceof Date){
                    // A new calendar in the default zone wraps the Date, so the Date passed in is
                    // left unchanged.
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime((Date) srcObj);
                    cal.set(Calendar.MILLISECOND, 0);
                    return cal;
                }
                else if (srcObj instanceof String) {
                    // When not locale neutral and a handler exists, the handler's result is
                    // returned as it is, without truncation here, and the handler receives the
                    // flag to set itself; with no handler the built-in formats are tried.
                    if(!localeNeutral){
                        Object obj = null;
                        // if user has provided an extension implementation then use it!
                        if (CoreExpr.g_ExternHandler != null) {
                            obj = CoreExpr.g_ExternHandler.convertToClarifyType(cboSession, ExprType.TypeGregorianCalendar, srcObj, unknown, traceObj);
                            return obj;
                        }
 
                    }
                    // attempt to parse the date from a few different formats
                    try {
                        Date dt = ExprType.parse((String) srcObj);
                        GregorianCalendar cal = new GregorianCalendar();
                        cal.setTime(dt);
                        cal.set(Calendar.MILLISECOND, 0);
                        return cal;
                    } 
                    catch (java.text.ParseException pe) {
                        // Unlike the numeric cases, a date string that matches none of the formats
                        // throws instead of setting the unknown flag.
                        throw new CoreRuntimeException(LStr.make("EXPR_INVALID_ISO_DATE", srcObj, pe.getMessage()));
                    }
                }
                else{
                    // Non-string, non-date sources, including null, give the minimum date with the
                    // flag set.
                    unknown.setValue(true);
                    return MIN_DATE;
                }
            }
            case ExprType.TypeDate:
            {
                if(unknown.getValue()) {
                    unknown.setValue(true);
                    // getTime() builds a new Date each time, so this fallback is not shared
                    // between callers.
                    return MIN_DATE.getTime();
                }
                
                if(srcObj instanceof GregorianCalendar){
                    // makes sure the date is in seconds
                    ((Calendar) srcObj).set(Calendar.MILLISECOND, 0);
                    // As with the calendar target, the source calendar is cut to whole seconds in
                    // place before its Date is taken.
                    return ((Calendar) srcObj).getTime();
                }
                else if(srcObj instanceof Date){
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime((Date) srcObj);
                    cal.set(Calendar.MILLISECOND, 0);
                    return cal.getTime();
                }
                else if (srcObj instanceof String) {
                    if(!localeNeutral){
                        Object obj = null;
                        // if user has provided an extension implementation then use it!
                        if (CoreExpr.g_ExternHandler != null) {
                            // The handler is asked for a calendar and its result is cast to
                            // Calendar, so it must return a Calendar for this path to work.
                            obj = CoreExpr.g_ExternHandler.convertToClarifyType(cboSession, ExprType.TypeGregorianCalendar, srcObj, unknown, traceObj);
                            return ((Calendar) obj).getTime();
                        }
                    }
                     // attempt to parse the date from a few different formats
                    try {
                        Date dt = ExprType.parse((String) srcObj);
                        GregorianCalendar cal = new GregorianCalendar();
                        cal.setTime(dt);
                        cal.set(Calendar.MILLISECOND, 0);
                        return cal.getTime();
                    } catch (java.text.ParseException pe) {
                        // A string matching none of the formats aborts the conversion, as in the
                        // calendar case.
                        throw new CoreRuntimeException(LStr.make("EXPR_INVALID_ISO_DATE", srcObj, pe.getMessage()));
                    }
                }
                else{
                    unknown.setValue(true);
                    return MIN_DATE.getTime();
                }
            }            
            case ExprType.TypeMoney:
            case ExprType.TypeFocusObject:
            case ExprType.TypeCdo:
            case ExprType.TypeCdoCol:{

                if (CoreExpr.g_ExternHandler != null) {
                    // All conversion for these types, including reading and setting the unknown
                    // flag, is left to the handler; this code does not check the flag first.
                    return CoreExpr.g_ExternHandler.convertToClarifyType(cboSession, internalTypeId, srcObj, unknown, traceObj);
                }
                else{
                    // The message names the target class through the reverse class-name map built
                    // in the static block.
                    throw new CoreRuntimeException(LStr.make("EXPR_HANDLER_NOT_INSTALLED",
                            LStr.make("EXPR_CONVERT_TYPE_NOT_SUPPORTED", (String) m_ExprTypeId2JavaClassString.get(new Integer(internalTypeId)))));
                }
            }
            case ExprType.TypeJDom:
            {
                if(unknown.getValue()) {
                    // With the flag already set, the result is null.
                    return null;
                }
    
                if (srcObj instanceof Element) {
                    return srcObj;
                }
                else if(srcObj instanceof String) {
                    try {
                        // The string becomes the name of a new empty element; it is not parsed as
                        // XML, so text such as "<a/>" is an illegal name and its exception is
                        // caught below.
                        return new Element((String) srcObj);
                    }
                    catch (Throwable t) {
                        if (traceObj.isTraceOptionEnabled(ExprTrace.TRACE_OPTION_EVAL)) {
                            traceObj.saveTrace(ExprTrace.TRACE_OUTPUT, "0. Failed to convert to Jdom element : " + srcObj);
                        }
                        unknown.setValue(true);
                        return null;
                    }                
                }
                else{
                    unknown.setValue(true);
                    return null; 
                }
            }    
            case ExprType.TypeDisplayString:
            {
                // param must be null or an Object[]; when present, its first entry is taken as the
                // date pattern.
                Object[] paramArr = (Object[]) param;

                // Unlike the TypeString case, a null source stays null here, and the unknown flag
                // is neither read nor set.
                if (srcObj == null) {
                    return null;
                }
                if (CoreExpr.g_ExternHandler != null) {
                    String retObj = null;
                    // A non-null handler result wins; a null result falls through to the source's
                    // toString below.
                    retObj = CoreExpr.g_ExternHandler.toDisplayString(cboSession,srcObj, paramArr);
                    if (retObj != null) {
                        return retObj;
                    }
                }
                else {
                    if(srcObj instanceof GregorianCalendar ||
                       srcObj instanceof Date){
                        // Without a pattern, SimpleDateFormat uses the default pattern of the
                        // default locale.
                        SimpleDateFormat sdf = new SimpleDateFormat();
                        if (paramArr != null) {
                            try {
                                // applyPattern throws NullPointerException for a null first entry
                                // and IllegalArgumentException for a bad pattern; both are turned
                                // into CoreRuntimeException.
                                sdf.applyPattern((String) paramArr[0]);
                            }
                            catch (NullPointerException e) {
                                throw new CoreRuntimeException(LStr.make("EXPR_INVALID_ISO_DATE", srcObj, e.toString()));
                            } 
                            catch (IllegalArgumentException e) {
                                throw new CoreRuntimeException(LStr.make("EXPR_INVALID_ISO_DATE", srcObj, e.toString()));
                            }                    
                        }

                        if(srcObj instanceof GregorianCalendar){
                            return sdf.format(((GregorianCalendar) srcObj).getTime());
                        }
                        // A Date is formatted directly; other non-date types leave this branch and
                        // use toString.
                        return sdf.format((Date)srcObj);
                    }
                }
                
                // srcObj cannot be interpreted; use default string representation
                return srcObj.toString();
            }
        }
        
        // Type ids without a case in the switch above reach this line and yield null.
        return null;
    } 

    /**
     * parse a date using the specified format
     * @param dateString
     * @param formatId
     * @return Date - returns a valid parsed date
     * @throws ParseException
     */
    private static Date parse(String dateString, int formatId) throws java.text.ParseException {
        
        Date parsedDate = null;
         
        try {
        	// formatId indexes the calling thread's own array, so it must lie between 0 and the
        	// array length minus one.
        	DateFormat sdf = ISO8601UTCFormatter.get()[formatId];
        	parsedDate = sdf.parse(dateString);        	        	
        }
        catch (java.text.ParseException pe) {
            // The new exception keeps the error offset from the formatter, so the position where
            // parsing stopped is not lost.
            throw new java.text.ParseException("String `" + dateString + "is not a valid ISO8601 format", pe.getErrorOffset()) ;
        }        
        return parsedDate;
    }

    /**
     * parse a date by trying each of the date formats in turn
     * 
     *  @params strDate -  the date to be parsed
     *  @return Date - returns a valid parsed date 
     *  @throws java.text.ParseException 
     * 
     */
    public static Date parse(String strDate) throws java.text.ParseException {

        Date parsedDate = null;
        java.text.ParseException parseErr = null;
           
        // Normalization applies only to strings longer than ten characters that start with four
        // digits and have '-' at indexes 4 and 7; shorter strings such as "yyyy-MM-dd" go to the
        // format loop unchanged. A null string throws NullPointerException here.
        if (strDate.length() > 10) {
            if (strDate.charAt(4) == '-'
            &&  strDate.charAt(7) == '-'
            &&  Character.isDigit(strDate.charAt(0))
            &&  Character.isDigit(strDate.charAt(1))
            &&  Character.isDigit(strDate.charAt(2))
            &&  Character.isDigit(strDate.charAt(3))) {
                // The ISO 'T' between date and time becomes a space so the patterns, which all use
                // a space, can match.
                if (strDate.charAt(10) == 'T' || strDate.charAt(10) == 't') {
                    StringBuffer sb = new StringBuffer(strDate);
                    sb.setCharAt(10,' ');
                    strDate = sb.toString();
                }
                int lastChar = strDate.length() - 1;
                // A trailing 'Z' becomes "GMT", which the 'z' pattern letter reads as a zone, so
                // input shaped "yyyy-MM-ddTHH:mm:ssZ" becomes "yyyy-MM-dd HH:mm:ssGMT" and matches
                // the first format.
                if (strDate.charAt(lastChar) == 'Z' || strDate.charAt(lastChar) == 'z') {
                    strDate = strDate.substring(0,lastChar) + "GMT" ;
                }
            }
        }        
        int formatId = 0;
        int len = ISO8601UTCFormatter.get().length;
        // Formats are tried in array order and the first success stops the loop; each failure
        // keeps the latest exception. A plain "yyyy-MM-dd" fails the first four formats and
        // matches the fifth.
        while (formatId < len) {        	
            try {
            	parsedDate = ExprType.parse(strDate, formatId);        
            }
            catch (java.text.ParseException pe) {
            	formatId++;
            	parseErr = pe ;
            	continue;
            }
            break;
        }
        // DateFormat.parse either returns a Date or throws, so a non-null value means some format
        // matched.
        if (parsedDate != null) {
            return parsedDate;
        }
        // The message shows the normalized string, and the offset comes from the last format
        // tried, the slash format.
        throw new java.text.ParseException("String `" + strDate + "is not a ISO8601 UTC Basic date formats", parseErr.getErrorOffset());
    }    
 
    /**
     * Serialization finds this private method by its signature and calls it. Every field of the
     * class is static, so defaultWriteObject writes no field values and the maps and formatters
     * are not part of the stream; an IOException is rethrown as CoreException.
     */
    private void writeObject(ObjectOutputStream oos) throws CoreException 
    {
    	try
      {
    	oos.defaultWriteObject();
      }
    	catch(IOException ioex)
    	{throw new CoreException(LStr.make("EXPR_SERIALIZING_OBJECT",ioex.getMessage()));}
    }
    
    /**
     * Called by deserialization to match writeObject; any failure, including a missing class, is
     * rethrown as CoreException with the original message.
     */
    private void readObject(ObjectInputStream ois) throws CoreException
    {
    	try
      {
    	ois.defaultReadObject();
      }
    	catch(Exception er)
    	{
	  	throw new CoreException(LStr.make("EXPR_DESERIALIZING_OBJECT",er.getMessage()));
    	}
    }
}
