package mellano.core.util;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.expr.ExprType;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
*
* This is class <code>ConvertType</code>
*  
*/

public class ConvertType {
	
	/**
	 * Match scores grow a hundredfold per step, so a smaller nonzero score is a closer match and
	 * MATCH_FAIL (0) means no conversion.
	 */
	public static final int MATCH_FAIL = 0;
	public static final int MATCH_EXACT = 1;
	public static final int MATCH_GOOD = 100;
	public static final int MATCH_OK = 10000;
	public static final int MATCH_APPROX = 1000000;

	private static final int boDbArrayFlag = 1024;

	/**
	 * A type code is group + db type, e.g. Integer is 200000 + 100 = 200100; dividing by grpBase
	 * gives the group and the remainder gives the db type.
	 */
	private static final int grpBase = 100000;

	private static final int grpFixedNum = grpBase * 2; // 200,000
	private static final int grpFloatNum = grpBase * 3; // 300,000
	private static final int grpDateTime = grpBase * 4; // 400,000
	private static final int grpBoolean = grpBase * 5; // 500,000
	private static final int grpString = grpBase * 6; // 600,000

	private static final int boDBInt = 100;
	private static final int boDBSmallInt = 101;
	private static final int boDBTinyInt = 102;

	private static final int boDBReal = 103;
	private static final int boDBFlt8 = 104;

	private static final int boDBChar = 105;

	private static final int boDBDatetime = 106;

	private static final int boDBDecimal = 107;

	private static final int boDBBoolean = 108;

	private static final int boDBInt64 = 109;

	private static final int boDBObject = 110;
	private static final int boDBCalendar = 111;
	private static final int boDBString = 112;
	private static final int boDBTimeZone = 113;

	private static final String REF_TIMEZONE_STRING = "GMT";

	private static Class g_clsString = String.class;
	
	/**
	 * There is only one external handler. When set, it is consulted before the built-in rules in
	 * canConvert, canConvertSafely, convert and convertSafe.
	 */
	private static CoreConvertTypeHandler g_ExternHandler = null;
	
	private static HashMap s_ArrayTypeMap = new HashMap();
	
	private static Pattern arrayPattern = Pattern.compile("\\[\\]$");
	private static Pattern tabPattern = Pattern.compile("[ \t]*");
	
	public static void addExternConvertTypeHandler(CoreConvertTypeHandler handler)
	{
		// A later call replaces the earlier handler instead of adding to it.
		g_ExternHandler = handler;
	}

	/**
	 * g_Classes, g_XsdNames and g_ClassTypes are parallel arrays of 21 entries and must stay
	 * aligned index by index. Lookups take the first class assignable from the argument, so order
	 * decides which entry a subclass such as GregorianCalendar matches.
	 */
	private static Class g_Classes[] = {
				Integer.class,
				BigDecimal.class,
				Double.class,
				Float.class,
				
				Calendar.class,
				TimeZone.class,
				Date.class,
				
				Short.class,
				Byte.class,
				Long.class,
				
				Character.class,
				
				Boolean.class,
				String.class,
				
				Integer.TYPE,
				Double.TYPE,
				Float.TYPE,
				
				Short.TYPE,
				Byte.TYPE,
				Long.TYPE,
				
				Character.TYPE,
				
				Boolean.TYPE
			};

	private static String g_XsdNames[] = {
			"integer",
			"decimal",
			"double",
			"float",
			
			"dateTime",
			"dateTime",
			"dateTime",
			
			"short",
			"byte",
			"long",
			"int",
			
			"boolean",
			"string",
			"integer",
			
			"double",
			"float",
			
			"short",
			"byte",
			"long",
			"int",
			
			"boolean"
	};	


	/**
	 * The sample values come in two halves, and generateSampleXmlData picks an entry by offset
	 * from the start of one half.
	 */
	private static String g_XmlSample[] = {
			"234511098",
			"23498863459862234987602.876549321",
			"863459862234987602.876549321",
			"62234987602.8765",
			
			"1753-12-31T23:23:59",
			"America/Los_Angeles",
			"1753-12-31T23:23:59",
			
			"311098",
			"98",
			"863459862234987602",
			
			"M",
			
			"true",
			"Abc",
			
			"234511098",
			"863459862234987602.876549321",
			"62234987602.8765",
			
			"311098",
			"98",
			"863459862234987602",
			
			"M",
			
			"true",
			
			"-234511098",
			"-23498863459862234987602.876549321",
			"-863459862234987602.876549321",
			"-62234987602.8765",
			
			"2001-08-17T03:08:12",
			"Europe/Paris",
			"2001-08-17T03:08:12",
			
			"-311098",
			"-98",
			"-863459862234987602",
			
			"M",
			
			"true",
			"Xyz",
			"-234511098",
			"-863459862234987602.876549321",			
			"-62234987602.8765",
			
			"-311098",
			"-98",
			"-863459862234987602",
			
			"Y",
			
			"false"
	};
			

	
	private static int g_ClassTypes[] = {
            grpFixedNum + boDBInt,
            grpFloatNum + boDBDecimal,
            grpFloatNum + boDBFlt8,
            grpFloatNum + boDBReal,
    		
            grpDateTime + boDBCalendar,
            grpDateTime + boDBTimeZone,
            grpDateTime + boDBDatetime,

            grpFixedNum + boDBSmallInt,
            grpFixedNum + boDBTinyInt,
            grpFixedNum + boDBInt64,

            grpFixedNum + boDBChar,

            grpBoolean + boDBBoolean,
            grpString + boDBString,

            grpFixedNum + boDBInt,
            grpFloatNum + boDBFlt8,
            grpFloatNum + boDBReal,

            grpFixedNum + boDBSmallInt,
            grpFixedNum + boDBTinyInt,
            grpFixedNum + boDBInt64,

            grpFixedNum + boDBChar,

            grpBoolean + boDBBoolean
        };
        
	/**
	 * Maps primitive keywords to their TYPE classes; any other name, including "void", is absent.
	 */
	private static HashMap g_PrimitiveToClassMap = new HashMap(8);
	static {
		g_PrimitiveToClassMap.put("int",Integer.TYPE);
		g_PrimitiveToClassMap.put("double",Double.TYPE);
		g_PrimitiveToClassMap.put("float",Float.TYPE);
		g_PrimitiveToClassMap.put("short",Short.TYPE);
		g_PrimitiveToClassMap.put("byte",Byte.TYPE);
		g_PrimitiveToClassMap.put("long",Long.TYPE);
		g_PrimitiveToClassMap.put("char",Character.TYPE);
		g_PrimitiveToClassMap.put("boolean",Boolean.TYPE);		
	}

	static {
		// These are JVM descriptor letters used to build array class names, e.g. "int[][]" becomes
		// "[[I".
		s_ArrayTypeMap.put("int", "I");
		s_ArrayTypeMap.put("float", "F");
		s_ArrayTypeMap.put("double", "D");
		s_ArrayTypeMap.put("long", "J");
		s_ArrayTypeMap.put("byte", "B");
		s_ArrayTypeMap.put("short", "S");
		s_ArrayTypeMap.put("char", "C");
		s_ArrayTypeMap.put("boolean", "Z");
		
	}
	
    /**
     * Read once at class load from the default locale; parsing of floating values depends on it.
     */
    private static char g_DecimalSep = 
    	(new DecimalFormatSymbols()).getDecimalSeparator();


    /**
    *
    * This is function <code>getBoDbType</code> 
    * Convert Java class to simple type (int)
    *
    * @param   cls Class to convert into simple type
    * @return  int  Simple type
    */

    private static int getBoDbType(Class cls) {
	
	// Returns only the db-type part (e.g. 100 for Integer and int), or 0 for null or an unlisted
	// class.
	if (cls != null) {
	    for (int i = 0; i < g_Classes.length; ++i) {
		if (g_Classes[i].isAssignableFrom(cls)) {
		    return g_ClassTypes[i] % grpBase;
		}
	    }
	}
	return 0;
	
    }
    
	/**
	 * Shifts left 3 bits per character and adds the character, e.g. "ab" gives 97*8+98 = 874. In
	 * long names, early characters are shifted out of the 64 bits.
	 */
	public static long generateSerializationUid(String className) 
	{
		long uid = 0;
		int len = className.length();
		for (int i = 0 ; i < len ; ++i ) 
		{
			uid = uid << 3;
			uid += (long)className.charAt(i);
		}
		return uid;
	}

    
    /**
    *
    * This is function <code>isSimpleType</code>:
    * Returns a flag that indicates if a class is a simple type (that has a conversion rule)
    *
    * @param   cls Class to assert of
    * @return  boolean  true if Class is a simple type
    */
    public static boolean isSimpleType(Class cls) {
   		return (cls != null)  && 
   				((cls == g_clsString) || (getGrpAndDbType(cls) != 0));
    }
    
    /**
    *
    * This is function <code>getXsdTypeName</code>:
    * Gets XSD type name of a class
    *
    * @param   cls Class of which XSD type should be returned
    * @return  String  the XSd type
    */

    public static String getXsdTypeName(Class cls) {
	    // String is tested before null, and an unlisted class yields "any".
	    if (cls == g_clsString) {
	        return "string";
	    }
	    if (cls == null) {
	        return "null";
	    }
        for (int i = 0; i < g_Classes.length; ++i) {
		   	if (g_Classes[i].isAssignableFrom(cls)) {
		   	    return g_XsdNames[i];
		   	}
	    }
        return "any";
    }

    public static String generateSampleXmlData(Class voCls, boolean bSet, String fieldName, Class fieldType, String eleName) 
    {
    	String strVal;
    	if ((g_ExternHandler != null) 
    			&& g_ExternHandler.canGenerateSampleXmlData(voCls, fieldName))
    	{
    		strVal = g_ExternHandler.generateSampleXmlData(voCls, bSet, fieldName, fieldType, eleName);
    		
    	} else
    	{
    		// Odd-length field names read from the first half of the samples; even-length names
    		// read from half the array length onward.
    		int index = g_XmlSample.length / 2;
    		if (fieldName.length() % 2 == 1) index = 0;
	    	if (fieldType == g_clsString) 
		    {
	    		// The suffix is the chosen offset, so odd-length names get "_0".
	    		strVal = fieldName + "_" + index;
	    		    
		    } else {
		        int i = 0; 
		        // Stops at the first assignable class; if none matches, i equals the length and
		        // the sample is empty.
		        for (i = 0; (i < g_Classes.length) && 
		        						!g_Classes[i].isAssignableFrom(fieldType) ; i++) {}
				
		        strVal = (i >= g_Classes.length) ? "" : g_XmlSample[index + i];
		    }
		    
    	}
    	
    	return strVal;
    }
    
    public static boolean isFieldValidForSampleXmlData(Class cls, boolean bSet, String fieldName, Class fieldType, String eleName)
    {
    	boolean bVal = true;
    	// Defaults to true unless all of cls, fieldName, eleName and the handler are non-null;
    	// fieldType is not checked.
    	if (cls != null && fieldName != null && eleName != null && g_ExternHandler != null)
    	{
    		bVal = g_ExternHandler.isFieldValidForSampleXmlData(cls, bSet, fieldName, fieldType, eleName);
    	}
    	return bVal;
    }

    /**
    *
    * This is function <code>canConvert</code>:
    * Determines if conversion is possible from one Java Class to another.
    *
    * @param   sourceCls
    * @param   dstCls
    *
    * @return  int  percentage of match
    */

    public static int canConvert(Class sourceCls, Class dstCls) {

	// A null on either side counts as an exact match.
	if ((sourceCls == null) || (dstCls == null) || 
			dstCls.isAssignableFrom(sourceCls) ||
			((g_ExternHandler != null) && g_ExternHandler.canConvert(sourceCls, dstCls)) )
	{
            return MATCH_EXACT;
    }

	// Only the destination is unwrapped, so a scalar source is scored against the element type.
	if (dstCls.isArray()) {
	    dstCls = dstCls.getComponentType();
	}
	return canConvertScalar(sourceCls, dstCls);
    }

    /**
    *
    * This is function <code>canConvertSafely</code>:
    * Checks if conversion from one object to another is safe
    *
    * @param sourceCls
    * @param dstCls
    *
    * @return boolean flag
    */

    public static boolean canConvertSafely(Class sourceCls, Class dstCls) {
		if ((sourceCls == null) || (dstCls == null) || 
				dstCls.isAssignableFrom(sourceCls) )
				{
	            return true;
        }
	   
       	// There is a converter at run time
       	if ((g_ExternHandler != null) && g_ExternHandler.canConvert(sourceCls, dstCls))
       	{
       		return true;
       	}
        
		// True only when both classes are listed and share the exact type or the same group.
		// Fixed-to-float and any String pairing return false.
		int srcType = getGrpAndDbType(sourceCls);
		int dstType = getGrpAndDbType(dstCls);
	
		if ((srcType == dstType) && (srcType != 0)) 
		{
		    return true;
		}
		// Does NOT support moving String to others or in reverse implicitly
		return ((getGroup(srcType) == getGroup(dstType)) && (getGroup(srcType) != 0));
	
	}

    /**
    *
    * This is function <code>convertSafe</code>: 
    * Converts an object to the given class, using the external handler when it applies
    *
    * @param  session
    * @param  obVal
    * @param  dstCls
    * @return Object
    */

    public Object convertSafe(CoreSession session, Object obVal, Class dstCls) {
		// Unlike convert, this has no array or String-parsing path. A String source reaches
		// convertFromObject and ends in its conversion error.
		if ((obVal == null) || (dstCls == null) || dstCls.isInstance(obVal)) 
		{
		    return obVal;
		}
	
		if ((g_ExternHandler != null) && g_ExternHandler.canConvert(obVal.getClass(), dstCls))
		{
			return g_ExternHandler.convert(session, obVal, dstCls);
		}
		
		return convertFromObject(obVal, getBoDbType(obVal.getClass()), getBoDbType(dstCls), dstCls);
    }


    /**
	*
	* This is function <code>convert</code>:
	* Converts a Java object from one type to another.
	*
	* @param    session
	* @param    obVal
	* @param    dstCls
	*
	* @exception  CoreRuntimeException  Type Conversion Failed
	*
	* @return  Object  converted object
	*/
	
	public static Object convert(CoreSession session, Object obVal, Class dstCls) {

		if ((obVal != null) && dstCls != null && !dstCls.isInstance(obVal)) 
		{
			Object retVal = null;
			// The handler wins over the built-in array and scalar rules.
			Class srcCls = obVal.getClass();
			//Check if there is a converter at run time
			if ((g_ExternHandler != null) && g_ExternHandler.canConvert(srcCls, dstCls))
			{
				return g_ExternHandler.convert(session, obVal, dstCls);
			}
	
			// Arrays convert element by element through convert, and a scalar source is wrapped in
			// a one-element array.
			if (dstCls.isArray()) {
				if (srcCls.isArray()) {
					int sz = Array.getLength(obVal);
					Class compCls = dstCls.getComponentType();
					retVal = Array.newInstance(compCls, sz);
					for (int i = 0; i < sz; i++) 
					{
						Array.set(retVal, i, convert(session, Array.get(obVal, i), compCls));
					}
				} else {
					retVal = Array.newInstance(dstCls.getComponentType(), 1);
					Array.set(retVal, 0, convertScalar(session, obVal, dstCls.getComponentType()));
				}
			} else {
				retVal = convertScalar(session, obVal, dstCls);
			}
	
			return retVal;
		}
	
		return obVal;
	}
	
	/**
	*
	*  This is function <code>convertToString</code>:
	* Converts a Java object (of given simple type) to a string.
	*
	* @param   obVal 
	* @param   Type
	*
	* @return  String
	*/

	private static String convertToString(Object obVal, int Type) {
	    String strVal;
	    switch (Type) {
	    // Dates and Calendars are always written in GMT, whatever zone the value carries.
	    case boDBDatetime: {
			strVal = fromDateToString((Date) obVal);
			break;
	    }
	    case boDBCalendar: {
			strVal = fromCalendarToString((Calendar) obVal);
			break;
	    }
	    // Writes the zone ID, e.g. "America/Los_Angeles".
	    case boDBTimeZone: {
	    	TimeZone zone = (TimeZone) obVal;
	    	strVal = zone.getID();
	    	break;
	    }
	    case boDBBoolean: {
	    	if (((Boolean)obVal).booleanValue())
	    	{
	    		strVal = "true";
	    	} else
	    	{
	    		strVal = "false";
	    	}
	    	break;
	    }
	    default:
			// Unlisted classes (type 0) also fall back to toString.
			strVal = obVal.toString();
			break;
	    }
	    return strVal;
	}

	/**
	*
	* This is function <code>convertFromString</code>
	* Converts from java String to another simple type object
	*
	* @param strVal
	* @param GrpAndDbType
	* @param dstCls
	*
	* @return  Object  the output object
	*/

	private static Object convertFromString(String strVal, int GrpAndDbType,
			Class dstCls) {
	    Object obVal = null;
	    int group = getGroup(GrpAndDbType);
	    // Only BigDecimal, Double and Float parsing accept the locale separator, e.g. "3,5"
	    // becomes "3.5" where comma is the separator.
	    if (group == grpFloatNum) {
			strVal = strVal.replace(g_DecimalSep, '.');
	    }
	    switch (getDbType(GrpAndDbType)) {
	    case boDBInt: {
			obVal = new Integer(strVal);
			break;
	    }
	    case boDBSmallInt: {
			obVal = new Short(strVal);
			break;
	    }
	    case boDBTinyInt: {
			obVal = new Byte(strVal);
			break;
	    }
	    case boDBReal: {
			obVal = new Float(strVal);
			break;
	    }
	    case boDBFlt8: {
			obVal = new Double(strVal);
			break;
	    }
	    case boDBDecimal: {
			obVal = new BigDecimal(strVal);
			break;
	    }
	    case boDBChar: {
			// Only the first character is kept; an empty string has no first character and throws
			// an index exception.
			obVal = new Character(strVal.toCharArray()[0]);
			break;
	    }
	    case boDBBoolean: {
			// Any text other than "true", ignoring case, gives false.
			obVal = new Boolean(strVal.compareToIgnoreCase("true") == 0);
			break;
	    }
	    case boDBDatetime: {
			obVal = fromStringToDate(strVal);
			break;
	    }
	    case boDBCalendar: {
			obVal = new GregorianCalendar();
			((Calendar) obVal).setTime(fromStringToDate(strVal));
			break;
	    }
	    case boDBInt64: {
			obVal = new Long(strVal);
			break;
	    }
	    // TimeZone, String and unlisted target types cannot be parsed and throw a conversion
	    // error.
	    default: {
			throw new CoreRuntimeException(LStr.make(
					"CORE_VO_TYPE_CONVERTION_ERR", "String", dstCls
							.getName()));
	    }
	    }
	    return obVal;
	}

	/**
	*
	* This is function <code>convertFromObject</code>
	*
	* @param ob
	* @param srcDbType
	* @param dstType
	* @param dstCls
	*
	* @return  Object  output object
	*
	* @exception   CoreRunTimeException type conversion failed
	*/

	private static Object convertFromObject(Object ob, int srcDbType,
			int dstType, Class dstCls) {
	    // Equal codes return the object unchanged, e.g. Integer into int.class.
	    if (srcDbType == dstType) {
		    return ob;
	    }
	
	    boolean bErr = false;
	
	    switch (srcDbType) {
	    case boDBInt: {
			if (dstType == boDBDecimal) {
			    // Integer to BigDecimal goes through double, so the result holds the double's
			    // binary value.
			    ob = new BigDecimal(((Integer) ob).doubleValue());
			    break;
			}
			if (dstType == boDBFlt8) {
			    ob = new Double(((Integer) ob).doubleValue());
			    break;
			}
			if (dstType == boDBTinyInt) {
			    // Narrowing keeps the low-order bits, e.g. 300 becomes byte 44.
			    ob = new Byte(((Integer) ob).byteValue());
			    break;
			}
			if (dstType == boDBChar) {
			    ob = new Character((char) ((Integer) ob).intValue());
			    break;
			}
			if (dstType == boDBReal) {
			    ob = new Float(((Integer) ob).floatValue());
			    break;
			}
			if (dstType == boDBSmallInt) {
			    ob = new Short(((Integer) ob).shortValue());
			    break;
			}
			if (dstType == boDBInt64) {
			    ob = new Long(((Integer) ob).longValue());
			    break;
			}
			bErr = true;
			break;
	    }
	
	    case boDBChar: {
			// Char, byte and short widen to Integer and reuse the Integer rules, so they share its
			// targets and errors.
			ob = convertFromObject(new Integer(((Character) ob).charValue()),
					boDBInt, dstType, dstCls);
			break;
	    }
	
	    case boDBTinyInt: {
			ob = convertFromObject(new Integer(((Byte) ob).intValue()), boDBInt,
					dstType, dstCls);
			break;
	    }
	
	    case boDBSmallInt: {
			ob = convertFromObject(new Integer(((Short) ob).intValue()),
					boDBInt, dstType, dstCls);
			break;
	    }
	    // Long has no Char target, and that pair raises the conversion error.
	    case boDBInt64: {
			if (dstType == boDBInt) {
			    ob = new Integer(((Long) ob).intValue());
			    break;
			}
			if (dstType == boDBDecimal) {
			    ob = new BigDecimal(((Long) ob).longValue());
			    break;
			}
			if (dstType == boDBTinyInt) {
			    ob = new Byte(((Long) ob).byteValue());
			    break;
			}
			if (dstType == boDBReal) {
			    ob = new Float(((Long) ob).floatValue());
			    break;
			}
			if (dstType == boDBSmallInt) {
			    ob = new Short(((Long) ob).shortValue());
			    break;
			}
			if (dstType == boDBFlt8) {
			    ob = new Double(((Long) ob).doubleValue());
			    break;
			}
			bErr = true;
			break;
	    }
	    case boDBDecimal: {
			if (dstType == boDBInt) {
			    ob = new Integer(((BigDecimal) ob).intValue());
			    break;
			}
			if (dstType == boDBFlt8) {
			    ob = new Double(((BigDecimal) ob).doubleValue());
			    break;
			}
			if (dstType == boDBTinyInt) {
			    ob = new Byte(((BigDecimal) ob).byteValue());
			    break;
			}
			if (dstType == boDBReal) {
			    ob = new Float(((BigDecimal) ob).floatValue());
			    break;
			}
			if (dstType == boDBSmallInt) {
			    ob = new Short(((BigDecimal) ob).shortValue());
			    break;
			}
			if (dstType == boDBInt64) {
			    ob = new Long(((BigDecimal) ob).longValue());
			    break;
			}
			bErr = true;
			break;
	    }
	    case boDBFlt8: {
			if (dstType == boDBInt) {
			    ob = new Integer(((Double) ob).intValue());
			    break;
			}
			if (dstType == boDBDecimal) {
			    ob = new BigDecimal(((Double) ob).doubleValue());
			    break;
			}
			if (dstType == boDBTinyInt) {
			    ob = new Byte(((Double) ob).byteValue());
			    break;
			}
			if (dstType == boDBReal) {
			    ob = new Float(((Double) ob).floatValue());
			    break;
			}
			if (dstType == boDBSmallInt) {
			    ob = new Short(((Double) ob).shortValue());
			    break;
			}
			if (dstType == boDBInt64) {
			    ob = new Long(((Double) ob).longValue());
			    break;
			}
			bErr = true;
			break;
	    }
	    // Float widens to Double and reuses the Double rules.
	    case boDBReal: {
			ob = convertFromObject(new Double(((Float) ob).doubleValue()),
					boDBFlt8, dstType, dstCls);
			break;
	    }
	    // Date becomes a Calendar and Calendar becomes a Date; a TimeZone target raises the
	    // conversion error.
	    case boDBDatetime: {
			if (dstType == boDBTimeZone) {
			    bErr = true;
			    break;
			}
			Calendar cal = new GregorianCalendar();
			cal.setTime((Date) ob);
			ob = cal;
			break;
	    }
	    case boDBCalendar: {
			if (dstType == boDBTimeZone) {
			    bErr = true;
			    break;
			}
			ob = ((Calendar) ob).getTime();
			break;
	    }
		default:
			bErr = true;
			break;
	    }
	    // ob is still the original value here, so the message names the real source class.
	    if (bErr) {
			throw new CoreRuntimeException(LStr.make(
					"CORE_VO_TYPE_CONVERTION_ERR", ob.getClass().getName(),
					dstCls.getName()));
	    }
	    return ob;
	}

    /**
    *
    * This is function <code>getGroup</code>
    * Convert simple type to simple group
    * 
    * Example :  (integer, smallInt ect;..) to (Number)
    *
    * @param  GrpAndDbType Simple type to be Convert to Simple Group
    * @return Simple Group
    */

    private static int getGroup(int GrpAndDbType) {
        return (GrpAndDbType / grpBase * grpBase);
    }

    /**
    *
    * This is function <code>getDbType</code>
    * General Object to Simple Type (int,boolean ..etc)
    *
    * @param GrpAndDbType to convert to Simple Type
    * @return Simple Type
    */

    private static int getDbType(int GrpAndDbType) {
        return (GrpAndDbType % grpBase);
    }

    /**
    *
    * This is function <code>getGrpAndDbType</code>:
    * 
    * Convert Java class to simple type (Group&dbType)
    *
    * @param cls the Class to convert into simple type
    * @return int  the Simple type
    */

    private static int getGrpAndDbType(Class cls) {
        if (cls != null) {
	       	for (int i = 0; i < g_Classes.length; ++i) {
			    if (g_Classes[i].isAssignableFrom(cls)) {
			        return g_ClassTypes[i];
			    }
			}
	    }
	
	    return 0;
    }

	/**
	*
	* This is function <code>fromDateToString</code>
	*
	* @param dt
	*
	* @return  String
	*/

	private static String fromDateToString(Date dt) {
	    Calendar cal = new GregorianCalendar(TimeZone
                .getTimeZone(REF_TIMEZONE_STRING));
	    cal.setTime(dt);
	    return fromCalendarToString(cal);
	}

	/**
	*
	* This is function <code>fromCalendarToString</code>
	*
	* @param cal
	*
	* @return   String
	*/

	private static String fromCalendarToString(Calendar cal) {
	        // With the formatter in GMT, 'z' prints "GMT", which is then replaced with "Z", e.g.
	        // "2001-08-17T03:08:12Z".
	        SimpleDateFormat Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
	        Formatter.setTimeZone(TimeZone.getTimeZone(
					REF_TIMEZONE_STRING));
			String strDate = Formatter.format(cal.getTime());
			if (strDate.indexOf(REF_TIMEZONE_STRING) > 0)
			{
				strDate = strDate.replaceFirst(REF_TIMEZONE_STRING, "Z");
			}
	    	return strDate;
	}

	/**
	*
	* This is function <code>fromStringToCalendar</code>
	*
	* @param strDate containing the date String
	*
	* @exception   CoreRuntimeException
	*
	* @return Calendar
	*/

	private static Calendar fromStringToCalendar(String strDate) {
	    Date dt;
	    try {
		// Any parse failure becomes a CoreRuntimeException carrying the date-conversion key and
		// the input text.
		dt = ExprType.parse(strDate);
	    } catch (Exception e) {
		throw new CoreRuntimeException(LStr.make(
				"CORE_VO_DATE_CONVERTION_ERR", strDate));
	    }
	    // The Calendar uses the default zone; only the parsed instant is kept.
	    Calendar cal = new GregorianCalendar();
	    cal.setTime(dt);
	    return cal;
	}

	/**
	*
	* This is function <code>fromStringToDate</code>
	*
	* @param strDt the Date String
	*
	* @exception   CoreRuntimeException
	*
	* @return Date
	*/

	private static Date fromStringToDate(String strDt) {
	    Date dt = null;
	    try {
			Calendar localTZCal = fromStringToCalendar(strDt);
			dt = localTZCal.getTime();
			return dt;
	    } catch (Exception e) {
		throw new CoreRuntimeException(LStr.make(
				"CORE_VO_DATE_CONVERTION_ERR", strDt));
	    }
	}

    /**
    *
    * This is function <code>canConvertScalar</code>
    *
    * @param sourceCls
    * @param dstCls
    *
    * @return the match level of the conversion, MATCH_FAIL when it is not possible
    */

    private static int canConvertScalar(Class sourceCls, Class dstCls) {
        // The checks run in order, so the first satisfied rule sets the score.
        if (dstCls.isAssignableFrom(sourceCls)) {
			return MATCH_EXACT;
	    }
	    int srcType = getGrpAndDbType(sourceCls); 
	    int dstType = getGrpAndDbType(dstCls); 
	    if ((srcType == 0) || (dstType == 0)) {
			return MATCH_FAIL;
	    }
	    if (srcType == dstType) {
            return MATCH_EXACT;
	    }
	    if (getGroup(srcType) == getGroup(dstType)) {
			return MATCH_GOOD;
	    }
	    // Fixed to float scores like same-group, while float to fixed scores a step lower.
	    if (getGroup(srcType) == grpFixedNum && getGroup(dstType) == grpFloatNum) {
	    	return MATCH_GOOD;
	    }
	    if (getGroup(srcType) == grpFloatNum && getGroup(dstType) == grpFixedNum) {
	    	return MATCH_OK;
	    }
	    
	    // String is reached only after both classes are found listed, so String to an unlisted
	    // class still fails.
	    if (sourceCls == g_clsString) {
			return MATCH_APPROX;
	    }
	    if (dstCls == g_clsString) {
			return MATCH_APPROX;
	    }
	    return MATCH_FAIL;
    }

    private static Object convertScalar(CoreSession session, Object ob, Class cls)
    {
	// isInstance is false for primitive classes, so boxed values go on to convertFromObject.
	if (cls.isInstance(ob)) {
	    return ob;
	}
	
	if (cls == g_clsString) {
	    ob = convertToString(ob,getBoDbType(ob.getClass()));
	} else if (ob instanceof String) {
	    ob = convertFromString((String)ob, getGrpAndDbType(cls), cls);
	} else {
	    ob = convertFromObject(ob, getBoDbType(ob.getClass()),
				   getBoDbType(cls), cls);
	}
	return ob;
    }

	/**
	*
	* This is function <code>getClassFromNameForPrimitiveTypes</code>
	* 
	* @param className
	*
	* @return class object corresponding to the class name
	*/
	public static Class getClassFromNameForPrimitiveTypes(String className){
		return (Class)g_PrimitiveToClassMap.get(className);
	}

	/**
	*
	* This is function <code>isPrimitiveType</code>
	* 
	* @param className
	*
	* @return boolean value to indicate if className is java primitive type(like int, float);
	*/
	public static boolean isPrimitiveType(String className){
		return g_PrimitiveToClassMap.containsKey(className);
	}

	/**
	 * Cache keyed by type name; unresolved names are never stored and are retried on each call.
	 */
	private static ConcurrentHashMap<String,Class> s_clsMap = new ConcurrentHashMap<String, Class>(512);

	public static Class getClassFromTypeName(String typeName) {
   		if(typeName == null) {
   			return null;
   		}
   		
   		if (s_clsMap.containsKey(typeName)) {
   			return s_clsMap.get(typeName);
   		}
   		
   		//Try with removing blanks and tabulators from the string
   		typeName = tabPattern.matcher(typeName).replaceAll("");
   		
   		// Spaces and tabs anywhere are removed first, and the cache key is the stripped name.
   		if (s_clsMap.containsKey(typeName)) {
   		    return s_clsMap.get(typeName);
   		}
   		
   		Class retCls=null;
   		
   		String tempType = typeName;
   		String retType = null;
   		String retLangType = null;
   		String array = "";
   		
   		// Each pass removes one trailing "[]" and adds one '[' to the descriptor prefix.
   		while (typeName.endsWith("[]")) {
   			array += '[';
   			typeName = arrayPattern.matcher(typeName).replaceAll("");
   		}
   		
   		if(isPrimitiveType(typeName)){
   			if(array.length() < 1){
   				retCls = getClassFromNameForPrimitiveTypes(typeName);   				
   			} else {
   				retType = array + s_ArrayTypeMap.get(typeName);	
   			}
   		} else {
   			if(array.length() < 1){
   				retType = typeName;
   				retLangType = "java.lang." + typeName;
   			} else {
   				// A failed name is retried under java.lang, e.g. "String[]" tries "[LString;" and
   				// then "[Ljava.lang.String;".
   				retType = array + "L" + typeName + ";";
   				retLangType = array + "Ljava.lang." + typeName + ";";
   			}
   		}
   		
   		if(retType != null){
			try {
				// Classes are loaded without initialization through this class's loader. Every
				// failure leaves the result null.
				retCls =  Class.forName(retType, false, ConvertType.class.getClassLoader());
			} catch (ClassNotFoundException cnfe) {
				if(retLangType != null){
					try {
						retCls = Class.forName(retLangType, false, ConvertType.class.getClassLoader());
						} catch (Throwable e) {}
				}
			} catch (Throwable e) {}
   		}
   		
   		if(tempType != null && retCls != null){
			s_clsMap.put(tempType,retCls);
		}
   		
		return retCls;
	}

	/**
	 * Registered names take precedence because the cache is checked before any lookup.
	 */
	public static void registerType(String typeName, Class<?> cls) 
	{
		s_clsMap.put(typeName, cls);
	}
	
}
