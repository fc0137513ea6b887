package mellano.core.expr;

import mellano.core.CoreRuntimeException;
import mellano.core.LStr;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *  Base class for parameters of a CoreNamedExpr&lt;ExprName&gt; classes.
 *  
 *
 */
public class CoreNamedExprParam implements Serializable
{
    /**
     * A fixed serialVersionUID keeps serialized parameters readable. Changing it makes existing
     * serialized forms unreadable.
     */
    static final long serialVersionUID = 2497202817815716610L;

	
	/**
	* Name
	*/
	private String m_Name;
	
	/**
	* Label for name
	*/
	private String m_Label;
	
	/**
	* Variable that identifies type
	*/
	private int m_Type;
	
	/**
	* Description of parameter
	*/
	private String m_Desc;
	
	/**
	* Default value
	*/
	private String m_Default;
	
	/**
	* List of parameter's actual arguments
	*/	
	private ArrayList m_Val  = new ArrayList();
	
	/**
	* Position
	*/
	private int m_Pos=-1;

    public  static final String LocaleStrConvertMethodName = "localeStrToType";
    public  static final String NonLocaleStrConvertMethodName = "nonLocaleStrToType";
	

	/**
	* Variable that identifies Is_Required
	*/	
	private int m_Is_Required;
  	private static final int IS_PARAM_REQUIRED = 1;

	/**
	* Class name
	*/
	private static final String CLASS_NAME = "NamedExprParam";
 	
	/**
	 * Does nothing; this is a method, not a constructor.
	 */
	public void NamedExprParam()
	{	
	}

	public static final String[] LocaleIndepedentTypeConvertMethodName =
	{
	        "",
	        "toBoolean", // "type.boolean"
	        "toString", // "type.string"
	        "strToInteger", // "type.integer"
	        "strToFloat", // type.float"
	        "strToDouble", // type.double"
	        "toObject", // "type.object"
	        "strToBigDecimal", // "type.bigDecimal"
	        "strToDate", // "type.date"
	        "strToMoney", // "type.money"
            "toFocus",  //type.Focus
            "toCdo",    //type.cdo
            "toCdoCol",  //type.cdoCol
	        "toElement",  //Element
	};
    /**
     * Returns the type java class name of this parameter.
     * 
     * @return the type string of this parameter.
     */
	public String getTypeString()
	{
		// The type id is boxed as an Integer for the lookup. An unmapped id, such as 0 before
		// setType runs, gives null.
		return (String)ExprType.m_ExprTypeId2JavaClassString.get(new Integer(m_Type));
	}
	
 	/**
     * Returns the name of this parameter.
     * 
     * @return the name string of this parameter.
	 */
	public String getName()
	{
		return m_Name;
	}
	
	/**
     * Returns the label of this parameter.
     * 
     * @return the label string of this parameter.
	 */
	public String getLabel()
	{
		return m_Label;
	}
	
	/**
     * Returns the description of this parameter.
     * 
     * @return the description string of this parameter.
	 */
	public String getDescription()
	{
		return m_Desc;
	}
	
	/**
     * Returns the default value of this parameter.
     * 
     * @return the default value string of this parameter.
	 */
	public String getDefault()
	{
		return m_Default;
	}
	
	/**
	 * Return the type converted parameter type.
	 */
	protected int getType()
	{
		return m_Type;
	}
	
	/**
     * Returns whether this parameter is required.
     * 
     * @return <code>true</code> if this parameter is required.
	 */
	public boolean isRequired()
	{
		return (m_Is_Required == IS_PARAM_REQUIRED );
	}
	
	/**
	 * Converts a type string to runtime type.
	 * 
	 * @param typeString
	 */
	protected void setType(String typeString) throws CoreRuntimeException
	{
		final String METHOD_NAME = "setType";

        // typeString must not be null, and surrounding whitespace is ignored. An unknown type
        // throws and leaves m_Type unchanged.
        String trimTypeString = typeString.trim();

        if (ExprType.m_JavaClassString2ExprTypeId.containsKey(trimTypeString))
        {
            m_Type = ((Integer) ExprType.m_JavaClassString2ExprTypeId.get(trimTypeString)).intValue();
            return;
        }

		throw new CoreRuntimeException(
			LStr.make(
				"EXPR_TYPE_NOT_SUPPORTED",
				CLASS_NAME + METHOD_NAME,
				trimTypeString));

	}

	/**
	* This method is used to get the default parameter value.
	*
	* @return Object- Default Value Object
	*/
	protected Object getDefaultValue()
	{
		Object retObj = null;
		// Type ids not listed here have no default and give null.
		switch(m_Type)
		{
			case ExprType.TypeBoolean:
				retObj = new Boolean(true);
				break;
			case ExprType.TypeString:
				retObj = new String("");
				break;
			case ExprType.TypeInteger:
				retObj = new Integer(0);
				break;
			case ExprType.TypeBigDecimal:
				retObj = new BigDecimal(0);
				break;
			case ExprType.TypeGregorianCalendar:
				{
					// A new calendar is built on every call, so callers never share one instance.
					// It holds the current time.
					GregorianCalendar retCal = new GregorianCalendar();
					// Milliseconds are cleared so the default is a whole second.
					retCal.set(Calendar.MILLISECOND, 0);
					return retCal;
				}
			default: // Return null
				retObj = null;
				break;
		}
		return retObj;
	}

	/**
	* This method is used to set the actual parameter value
	*
	* @param valObj Object- Actual Parameter Value
	*/
	protected void setValue(Object valObj)
	{
		// This writes at the current position. Before the first Add, m_Pos is -1, so the write
		// fails with a CoreRuntimeException.
		setValueAt(valObj,m_Pos);
	}
	
	/**
	* This method is used to add a new default value to the list of actual parameter values 
	*/
	protected void Add()
	{
		// The position is incremented and then the value is appended, so m_Pos points at the
		// newest value. After three Add calls, m_Pos is 2 and the list holds 3 values, unless
		// setPos was called.
		m_Pos++;
		m_Val.add(getDefaultValue());
	}

	/**
	* This method is used to set the parameter value at the given position
	*/
	protected void setValueAt(Object valObj,int Pos) throws CoreRuntimeException
	{
		final String methodName = "setValue";

		// An index out of range is rethrown as CoreRuntimeException. No conversion happens here.
		try
		{
			//Assumed valObj value is already converted to match m_Type.
			m_Val.set(Pos,valObj);
		}
		// Catches any exception that may occur and converts it into an
		// CoreRuntimeException
		catch (Exception e)
		{
			throw new CoreRuntimeException(
				LStr.make(
					"EXPR_GENERIC_ERROR",
					CLASS_NAME + methodName,
					e.getMessage()));
		}
	}	
	/**
     * Returns the value of the parameter at the current position.
     * 
     * @return The value at the current position in m_Val
	 */
	 protected Object getValue()
	{
		// Unlike setValueAt, an invalid position here throws the list's own exception, unwrapped.
		return m_Val.get(m_Pos); 
	}

	/**
     * Returns the value of the parameter at the given position.
     * 
     * @return The value specified by the Pos parameter in m_Val
	 */
	 protected Object getValueAt(int Pos)
	{
		return m_Val.get(Pos); 
	}
	
	/**
	 * This method is used for setting up the parameter properties.
	 * 
	 * @param name The parameter name.
	 * @param label The display label.
	 * @param typeString The parameter's typeString.
	 * @param desc The description.
	 * @param defaultValue The default value.
	 * @param isRequired <code>1</code> if the parameter is required,
	 *  any other value otherwise.
     */
	public void setProp(
            String name,
            String label,
            String typeString,
            String desc,
            String defaultValue,
            int    isRequired)
	{
		m_Name=name;
		m_Label=label;
		// When setType throws, name and label are already assigned, but the description, default
		// and required flag are not.
		setType(typeString);
		m_Desc=desc;
		m_Default=defaultValue;
		m_Is_Required = isRequired;

	}
	

	/**
	 * There is no range check. A later get or set at an invalid position fails.
	 */
	protected void setPos(int Pos)
	{
		m_Pos=Pos;
	}
	
	/**
	 * Any failure during default serialization is rethrown as IOException, with the cause's
	 * message appended.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		try
		{
			oos.defaultWriteObject();
		}
		catch(Exception e)
		{
			throw new IOException("Exception while Serializing NamedExprParam Object" + e.getMessage());
		}
	}
	
	private void readObject (ObjectInputStream ois ) throws ClassNotFoundException,IOException
	{
		try
		{
			ois.defaultReadObject();
		}
		catch(Exception e)
		{
			throw new IOException("Exception while DeSerializing NamedExprParam Object" + e.getMessage());
		}
	}

}
