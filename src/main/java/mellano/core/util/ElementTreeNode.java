/*
 * Wraps a JDOM Element as a TreeNode so generic serialization code can read and build XML trees.
 * getChildren wraps each child element in a new wrapper on every call, and getValue gives a leaf's
 * text but the Element itself for a node with children. Both newInstance methods build a fresh
 * Element through fromValue, which either nests the children's elements or sets the value as text.
 */
package mellano.core.util;

import org.jdom.Element;

import java.util.Iterator;
import java.util.List;

/**
 * XML DOM tree implementation.
 */
public class ElementTreeNode implements TreeNode
{
    Element m_Element;

    public ElementTreeNode(Element ele)
    {
        m_Element = ele;
    }

    public String getName()
    {
        return m_Element.getName();
    }

    public Object getValue()
    {
        if (isSimpleType())
            return m_Element.getText();
        else
            return m_Element;
    }

    public TreeNode[] getChildren()
    {
        List lst = m_Element.getChildren();
        TreeNode[] ret = new ElementTreeNode[lst.size()];
        Iterator itr = lst.iterator();
        int i = 0;
        while (itr.hasNext())
            ret[i++] = new ElementTreeNode((Element)itr.next());
        return ret;
    }

    public boolean isSimpleType()
    {
        // Only child elements count, so an element holding just text or attributes is simple.
        return m_Element.getChildren().size() <= 0;
    }

    public Element getElement()
    {
        return m_Element;
    }

    /**
     * Creates a new instance of this class.
     * @param name
     * @param val
     */
    public TreeNode newInstance(String name, Object val)
    {
        return new ElementTreeNode(fromValue(name, val));
    }

    /**
     * Creates a new instance of this class.
     * @param name
     * @param children
     */
    public TreeNode newInstance(String name, TreeNode[] children)
    {
        return new ElementTreeNode(fromValue(name, children));
    }

    /**
	 * Create element
	 * @param name
	 * @param val
	 */
	private Element fromValue(String name, Object val)
	{
        Element ele = new Element(name);
        // A single node is wrapped in a one-element array so it takes the nesting path below.
        if ((val != null) && (val instanceof ElementTreeNode))
            val = new ElementTreeNode[] { (ElementTreeNode)val };
        if ((val != null) && (val instanceof TreeNode[]))
        {
            TreeNode[] nodes = (TreeNode[])val;
            for (int i = 0; i < nodes.length; i++)
            {
                // Null entries are skipped, and each non-null entry must be an ElementTreeNode,
                // because its Element is read directly.
                if (nodes[i] != null)
                    ele.addContent(((ElementTreeNode)nodes[i]).m_Element);
            }
        }
        else
            ele.setText((String)ConvertType.convert(null, val, String.class));
        return ele;
	}
}
