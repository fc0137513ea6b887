/*
 * Holds one prepared expression: its source text, the PreparedExprPassback that carries the parsed
 * form, a path cache, and the sub-expression and default-parameter maps. It also keeps flags for
 * path pre-evaluation, for named sub-expressions and for being a sub-expression itself. An object
 * is built by a constructor and then adjusted through setters. The getters return the stored
 * references, so any map handed out is the same object that was passed in.
 */
package mellano.core.expr;

import java.util.HashMap;

public class PreparedExprObject 
{
  /**
   * Starts at 0 and only goes up, through incrRefCount; nothing in this class lowers it.
   */
  protected int m_numReferences;
  protected String m_strExpression;
  protected PreparedExprPassback m_prepExprObj;
  
  /**
   * Stays true after the no-argument constructor; the other constructors overwrite it.
   */
  private boolean m_PreEvaluatePaths = true;
  private boolean m_NamedExprFlag = false;
  /**
   * No constructor sets this flag; only setSubExprFlag can make it true.
   */
  private boolean m_IsSubExpr = false;
  private HashMap m_PathCache = null;
  protected String m_NamedExpr;
  
  private HashMap m_SubExprMap;
  private HashMap m_DefParamMap;
  
  /**
   * Leaves the text, the passback, the path cache and both maps null, with pre-evaluation on and
   * both other flags off.
   */
  public PreparedExprObject()
  {
  }
  
  public PreparedExprObject(String strExpression, PreparedExprPassback prepExprObj, HashMap pathCache,
			      boolean preEvaluatePaths,boolean hasNamedSubExpr)
  {
  	
  	// Delegates with null sub-expression and default-parameter maps, which setSubExprMap and
  	// setDefParamMap can fill in later.
  	this(strExpression, prepExprObj, pathCache,preEvaluatePaths,hasNamedSubExpr, null, null);
  }
  
  public PreparedExprObject(String strExpression, PreparedExprPassback prepExprObj, HashMap pathCache,
			      boolean preEvaluatePaths,boolean hasNamedSubExpr, HashMap subExprMap, HashMap defParamMap)
  {
    m_strExpression = strExpression;
    m_prepExprObj = prepExprObj;
    m_PathCache = pathCache;
    m_PreEvaluatePaths = preEvaluatePaths;
    
    // The hasNamedSubExpr argument becomes the flag that hasNamedExpression reports.
    m_NamedExprFlag = hasNamedSubExpr;
    
    m_SubExprMap = subExprMap;
    m_DefParamMap = defParamMap;
  }
  
  /**
   * Always returns true; each call adds exactly one to the count.
   */
  public boolean incrRefCount()
  {
  	m_numReferences++;
  	return true;
  }
  
  public int getNumReferences()
  {
  	return m_numReferences;
  }
  
  public String getExpression()
  {
    return m_strExpression;
  }
  
  public PreparedExprPassback getPrepExprObj()
  {
    return m_prepExprObj;
  }
  
  /**
   * Returns the stored map object itself, so changes made through it are seen by everyone who
   * holds it.
   */
  public HashMap getPathNames()
  {
  	return m_PathCache;
  }
  
  public boolean canPreEvaluatePaths()
  {
  	return m_PreEvaluatePaths;
  }
  
  public boolean hasNamedExpression()
  {
  	return m_NamedExprFlag;
  }
  
  public boolean isSubExpression()
  {
  	return m_IsSubExpr;
  }
  
  public void setPrepExprObj(PreparedExprPassback pPrepExprObj)
  {
    m_prepExprObj = pPrepExprObj;
  }
  
  public void setExpression(String pStrExpression)
  {
    m_strExpression = pStrExpression;
  }
  
  public void setPathNames(HashMap pathCache)
  {
  	m_PathCache = pathCache;
  }
  
  public void setPreEvaluatePaths(boolean preEvaluatePaths)
  {
 		m_PreEvaluatePaths = preEvaluatePaths;
  }
  
  public void setNamedExprFlag(boolean namedExprFlag)
  {
  	m_NamedExprFlag = namedExprFlag;
  }
  
  public void setSubExprFlag(boolean isSubExpr)
  {
  	m_IsSubExpr = isSubExpr;
  }
  
  public void setSubExprMap(HashMap subExprMap)
  {
  	m_SubExprMap = subExprMap;
  }
  
  public void setDefParamMap(HashMap defParamMap)
  {
  	m_DefParamMap = defParamMap;
  }
  
  public HashMap getSubExprMap()
  {
  	return m_SubExprMap;
  }
  
  public HashMap getDefParamMap()
  {
  	return m_DefParamMap;
  }
}
