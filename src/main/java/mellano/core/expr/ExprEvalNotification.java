package mellano.core.expr;

/**
 * This class holds notification about an expression having been evaluated.  
 * It holds all of the information about what was actually evaluated, e.g.
 * a notification saying that a simple expression has been evaluated
 * to true.
 */
public class ExprEvalNotification {

	/**
	 * Each flag is a distinct bit, so one state can combine them. For example, 9 is EXPR_FLAG and
	 * NAMED_EXPR_FLAG together, and makes both isExpr and isNamedExpr true.
	 */
	static final int EXPR_FLAG = 1;
	static final int ANY_EXPR_FLAG = 2;
	static final int EVERY_EXPR_FLAG = 4;
	static final int NAMED_EXPR_FLAG = 8;
	
	private int notificationState = 0;

	private String name = null;
	private boolean value = false;

    private String[] namedExprParameters = null;
    private String anyEveryRule = null;
	private boolean bIsAnyCollection = false;
	private Object[] collectionElms = null;


	/**
	 * The arrays are stored by reference, so later changes by the caller show through the getters.
	 */
	ExprEvalNotification(int nState, String strName, boolean bValue, String[] parameters, String rule, boolean isAnyCollection, Object[] elements) {
		notificationState = nState;
		name = strName;
		value = bValue;
        namedExprParameters = parameters;
        anyEveryRule = rule;
		collectionElms = elements;
		bIsAnyCollection = isAnyCollection;
	}
	
	/**
	 * Is this notification about a Named Expr?
	 */
	public boolean isNamedExpr() {
		return ( ( notificationState & NAMED_EXPR_FLAG ) != 0 );
	}

	/**
	 * Is this notification about a Simple Expr?
	 */
	public boolean isExpr() {
		return ( ( notificationState & EXPR_FLAG ) != 0 );
	}

	/**
	 * Is this an ANY expr?
	 */
	public boolean isAny() {
		return ( ( notificationState & ANY_EXPR_FLAG  ) != 0 );
	}
	
	/**
	 * Is this an EVERY expr?
	 */
	public boolean isEvery() {
		return ( ( notificationState & EVERY_EXPR_FLAG ) != 0 );
	}
	
	/**
	 * The name of the Expr evaluated.
	 */
	public String getName() {
		return name;
	}
		
	/**
	 * The value of the expression evaluated.
	 */
	public boolean getExprValue() {
		return value;
	}

    /**
	 *  The parameters as strings that were passed in to the NamedExpr.
	 *  Will be null  if this is not a named expr.
     */
    public String[] getNamedExprParameters() {
        return namedExprParameters;
    }

    /**
	 * The Any/Every rule (a String) that was passed to an Any or Every expr.  Will
	 * be null if this is not anAny or Every expr.
     */
    public String getAnyEveryRule() {
        return anyEveryRule;
    }
	
	/**
	 * True if collection elements are present and belong to an Every expr.
	 */
	public boolean isEveryCollection() {
		// A collection kind needs non-null elements. With null elements, both isEveryCollection
		// and isAnyCollection are false.
		return (!bIsAnyCollection && (null != collectionElms));
	}

	/**
	 * True if collection elements are present and belong to an Any expr.
	 */
	public boolean isAnyCollection() {
		return (bIsAnyCollection && (null != collectionElms));
	}

	/**
	 * The collection elements; only useful if isAnyCollection or
	 * isEveryCollection returns true.
	 */
	public Object[] getCollectionElms() {
		return collectionElms;		
	}

	boolean bIsNamedAnyEvery = false;
}
