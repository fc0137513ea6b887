/*
 * Carries a prepared expression's parsed form, either as a NodeStart tree or as a JDOM Element.
 * Each constructor sets only one of them.
 */
package mellano.core.expr;

import org.jdom.Element;

public class PreparedExprPassback
{
	private Element m_Element;
	private NodeStart m_Node;
	
	PreparedExprPassback(NodeStart node)
	{
		m_Node = node;
	}
	
	PreparedExprPassback(Element element)
	{
		m_Element = element;
	}
	
	Element getElement()
	{
		return m_Element;
	}
	
	void setElement(Element val)
	{
		m_Element = val;
	}
	
	NodeStart getNode()
	{
		return m_Node;
	}
	
	void setNode(NodeStart val)
	{
		m_Node = val;
	}
}
