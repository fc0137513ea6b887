/*
 * Callback interface through which expression code reaches its host. It covers a cache of prepared
 * expressions keyed by session and expression text, and a separate cache for named expressions. It
 * also handles conversions between strings, dates, numbers and host object types, CDO creation and
 * counting, and config lookup. Through StringLookup it supplies findString as well.
 */
package mellano.core.expr;

import mellano.core.CoreSession;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

public interface IExprHandler extends StringLookup
{ 
	PreparedExprObject getPreparedExpression(CoreSession session, String strExpr);
	/**
	 * Takes the same data that the seven-argument PreparedExprObject constructor stores: the
	 * passback, the path cache, the two flags, and the sub-expression and default-parameter maps.
	 */
	void putPreparedExpression(CoreSession session, String strExpr, PreparedExprObject prepExprObj, 
			boolean preEvaluatePaths, boolean hasNamedExpr, PreparedExprPassback prepExprPassback, 
			HashMap pathCache, HashMap subExprMap, HashMap defParamMap);
	
	PreparedExprObject getPreparedNamedExpression(CoreSession session, String strExpr);
	void putPreparedNamedExpression(CoreSession session, String strExpr, PreparedExprObject prepExprObj);
	
	String toDateString(CoreSession session, Calendar cal, String format);      
	String toDisplayString(CoreSession session, Object value, Object[] Params);

	BigDecimal stringToBigDecimal(CoreSession session, String strVal);
	Object getItem(CoreSession session, String strItemSpec);
	
	Object convertToFocusObject(Object objCObj, Object loginInfo);
	boolean isClarifyObject(Object value, int currentType);

	Object[] createClarifyObjectArray(int arraySize, int componentType);
	Object convertClarifyObjectToString(Object objClarifyObj, int componentType);
	
	int getCdoCount(Object objCObj, ExprTrace trObj);
	Object getNewCdoManager();
	Object createCdo(Object cdoManager, String strCdoName);
	void copyCdoFromCdoCol(Object objCdo, Object objCdoCol, int iCdoIndex);
	Object fromStringToDecimal(CoreSession session, String strValue);
	Object fromStringToDateTime(CoreSession session, String strValue);
	/**
	 * The RefBool lets this call hand back a success flag alongside the int count.
	 */
	int countFlex(CoreSession session, Object thisArg, ExprTrace tracer, Object first, int maxCount, int stepCount, int op, RefBool ok);
	/**
	 * badDate is a RefBool out-flag returned next to the converted value.
	 */
	Object convertToClarifyType(CoreSession session, int type, Object valueObj, RefBool badDate, ExprTrace tracer);
	boolean isExprCacheEnabled();
	
	CoreNamedExpr[] getNamedExprObj(CoreSession session, String packageName, String exprName, String attrName, 
	          int mode, Vector compiledExpressions);
	
	  String getEnvConfigItem (CoreSession session, String section, String item); 
}
