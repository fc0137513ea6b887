package mellano.core.expr;

import org.jdom.Element;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 *  Base class for all CoreNamedExpr&lt;ExprName&gt; classes.
 *  
 *
 */
public class CoreNamedExpr implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable across rebuilds. Changing it
	 * makes existing serialized forms unreadable.
	 */
	static final long serialVersionUID = -7563622968622244592L;

    // =================== Member variables ===================================
	
    /**
     * The XML definition for the "named" expression
     */
    private Element m_XmlNamedExpression;


	/**
	* DOMAIN
	*/    
    private String m_Domain;
	/**
	* NAME
	*/    
    private String m_Name;
	/**
	* CATEGORY
	*/    
    private String m_Category;
	/**
	* EXPRESSION TEXT
	*/    
    private String m_Text;

	
	/**
	*  Vector that contains parameters of the expression
	*/    
    protected Vector m_ParamsVector=new Vector();

	/**
	* Variable  that holds the number of arguments
	*/          
	private int m_Index=0;

	/**
	* Class name
	*/     
    private static final String CLASS_NAME="NamedExpr";

	/**
	* Position
	*/
	private int m_Pos=-1;
 
 private int m_MaxRow = 0; 

	/**
	* Is_All_Param_Required 
	*/      
    private int m_Is_All_Param_Required;
    /**
     * isAllParamRequired is true only for 1. Every other value means some parameters are optional.
     */
    private static final int IS_ALL_PARAM_REQUIRED = 1;
    
    // ========================================================================
    // ======================= Methods ========================================
    // ========================================================================
    
  	/**
  	 * Default Constructor
  	 */
	public CoreNamedExpr()
	{
	}
	
	
	/**
     * Constructor for the derived expressions.
     * 
     * @param domain The domain of the new expression 
     * @param name The Logical name (and display name) for this expression.
     * @param category The category of the named expression.
     * @param text Text of named expression.
     * @param isAllRequired Indication whether all params of named expression is required
     */
	public CoreNamedExpr(String domain, 
						 String name, 
		 				 String category,
		 				 String text,
						 int isAllRequired)
	{	
		// The values are stored without validation. Parameters are registered separately through
		// addParam.
		setItems (domain,
		 		  name,
		 		  category,
                  text,
                  isAllRequired);
	}

	/**
	* This method is used to set the properties of the expression.
	* @param domain
	* @param name
	* @param category
	* @param text
	* @param isAllRequired
	*/
   	private void setItems(String domain,
		 				 String name, 
		 				 String category,
		 				 String text,
						 int isAllRequired)
	{
		//TODO: Check the arguments are valid
		m_Domain=domain;
		m_Name=name;
		m_Category=category;
		m_Text=text;
		m_Is_All_Param_Required = isAllRequired;
	
	}
	    
	/**
     * Add a parameter info.
     * Creation of the expression object involves calling this method for all
     * parameters. This method would then add the parameter information to
     * the parameters vector.
     * 
     * Note that the parameters must be registered with this method
     * in the order they are specifed in the expression.
     * 
     * @param name The logical parameter name & display string.
     * @param type The type string of this parameter.
     * @param label The parameter's label (in javadoc).
     * @param desc The description for this parameter.
     * @param defaultValue Default value
     * @param isRequired <code>1</code> means that the parameter is required
     * to be specified at runtime, any other value means that the parameter
     * is optional.
     */
	public void addParam(
            String name,
            String type,
            String label,
            String desc,
			String defaultValue,
            int    isRequired)
	{
		// setProp throws for an unknown type string. The parameter is then never added to the
		// vector.
		CoreNamedExprParam param = new CoreNamedExprParam();
		param.setProp(name, label, type, desc, defaultValue, isRequired);
		// Vector order is registration order, and it must match the order in the expression.
		m_ParamsVector.add(param);				

	}

	/**
     * Sets the expression as an XML form. 
     * 
     * @param xmlExpression The expression in XML form. 
     */
    protected void setXmlExpression(Element xmlExpression)
    {
        m_XmlNamedExpression = xmlExpression;
    }
	
	/**
	 * Get the category of the named expression.
	 * 
	 * @return the category string for the new expression.
	 */
	public String getCategory()
	{
		return m_Category;
	}	
	
	/**
	 * Get the domain.
	 * 
	 * @return the domain the expression applies to.
	 */
	public String getDomain()
	{
		return m_Domain;
	}
	

	/**
	 * Get the Expression's name.
	 * 
	 * @return The name of this expression.
	 */	
	public String getName()
	{
		return m_Name;
	}

	/**
	 * Get the Expression.
	 * 
	 * @return The expression.
	 */	
	public String getExpr()
	{
		return m_Text;
	}

    /**
     * Returns <code>true</code> if all of the parameters of the expression 
     * are required, and <code>false</code>  if some of them are optional.
     * 
     * @return <code>true</code> if all parameters are required, 
     * <code>false</code> if some are optional.
     */
	public boolean isAllParamRequired()
	{
		return (m_Is_All_Param_Required == IS_ALL_PARAM_REQUIRED );
	}
	
	/**
	 * Return an enumeration of the Named expression parameters.
	 * 
	 * @return The enumaration.
	 */
	public Enumeration elements()
	{
		return (m_ParamsVector.elements());
	}
	// ************************************************************************

	/**
	 * Returns the type of the parameter with the given name.
	 *
	 * @param paramName
	 * @return the parameter's type id, or 0 if no such parameter exists
	 */
	protected int getType(String paramName)
	{
		CoreNamedExprParam namedParam=null;
		// This is a linear search, and the first parameter with a matching name wins. An unknown
		// name returns 0.
		for(int i=0;i<m_ParamsVector.size();i++)
		{
			namedParam=(CoreNamedExprParam)m_ParamsVector.get(i);

            if(namedParam.getName().equals(paramName))
			{
				return namedParam.getType();
			}
		}
		return 0;
	}

	/**
	 * Returns the names of the parameters of this named expression.
	 * 
	 * @return The list of parameter names.
     */
	protected ArrayList getParamNames()
	{
        // Names come in registration order, and duplicates are kept.
        ArrayList paramNames=new ArrayList();
        CoreNamedExprParam namedParam=null;
		for(int i=0;i<m_ParamsVector.size();i++)
		{
			namedParam=(CoreNamedExprParam)m_ParamsVector.get(i);
			paramNames.add(namedParam.getName());				
		}
		return paramNames;
	}

	/**
	 * Builds a map of all parameter names to their
	 * default values.
     */	
	protected HashMap getDefaultParamValues()
	{
        // A later duplicate name overwrites an earlier one in the map. A null default is stored as
        // null.
        HashMap defaultParamValues=new HashMap();
        CoreNamedExprParam namedParam=null;
        for(int i=0;i<m_ParamsVector.size();i++)
	    {
			namedParam=(CoreNamedExprParam)m_ParamsVector.get(i);
			defaultParamValues.put(namedParam.getName(),namedParam.getDefault());				
		}
		return defaultParamValues;
	}	
	


	/**
	 * Check weather a parameter is required.
	 * 
	 * @param paramName The paramName.
	 * 
	 * @return <code>true</code> if the parameter is required.
     */
	protected boolean isParamRequired(String paramName)
	{
		// An unknown name counts as not required.
		CoreNamedExprParam namedParam=null;
		for(int i=0;i<m_ParamsVector.size();i++)
		{
			namedParam=(CoreNamedExprParam)m_ParamsVector.get(i);
			if(namedParam.getName().equals(paramName))
			{
				return namedParam.isRequired();
			}
		}
		return false;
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
			throw new IOException("Exception while Serializing NamedExpr Object" + e.getMessage());
		}
	}
	
	/**
	 * ClassNotFoundException is also caught here and rethrown as IOException.
	 */
	private void readObject (ObjectInputStream ois ) throws ClassNotFoundException,IOException
	{
		try
		{
			ois.defaultReadObject();
		}
		catch(Exception e)
		{
			throw new IOException("Exception while DeSerializing NamedExpr Object" + e.getMessage());
		}
	}

	
}
