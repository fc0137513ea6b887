package mellano.core.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Map tree node implementation.
 */
public class MapTreeNode implements TreeNode
{
    private String m_Name;
    private Object m_Value;
    private TreeNode[] m_Children;

    /**
     * Standard constructor for a map value.
     * The value can be a TreeNode[] or any value.
     * @param name the name of the node
     * @param value the value of the node
     */
    public MapTreeNode(String name, Object value)
    {
        m_Name = name;
        m_Value = value;
        // A TreeNode[] value becomes the children and the value is cleared; so do a map's entries,
        // each named by its key, and a list's or array's elements, each named "Value". Otherwise
        // children is an empty array, so getChildren never returns null and the node counts as
        // simple.
        if (value != null && value instanceof TreeNode[])
        {
            m_Children = (TreeNode[])value;
            m_Value = null;
        }
        else if (value instanceof Map)
        {
            m_Children = new MapTreeNode[((Map)value).size()];
            int i = 0;
            for (Object entry : ((Map)value).entrySet())
            {
                m_Children[i++] = new MapTreeNode(String.valueOf(((Map.Entry)entry).getKey()),
                    ((Map.Entry)entry).getValue());
            }
            m_Value = null;
        }
        else if (value instanceof Collection || value instanceof Object[])
        {
            Object[] items = value instanceof Collection ? ((Collection)value).toArray() : (Object[])value;
            m_Children = new MapTreeNode[items.length];
            for (int i = 0; i < items.length; i++)
            {
                m_Children[i] = new MapTreeNode("Value", items[i]);
            }
            m_Value = null;
        }
        else
        {
            m_Children = new MapTreeNode[0];
            m_Value = value;
        }
    }

    public String getName()
    {
        return m_Name;
    }

    public Object getValue()
    {
        return m_Value;
    }

    public TreeNode[] getChildren()
    {
        return m_Children;
    }

    public boolean isSimpleType()
    {
        return m_Children.length == 0;
    }

    public void writeToMap(String name, TreeMap map, Map oMap)
    {
        if (m_Children.length > 0)
        {
            //Set the children objects
            TreeMap tm = (TreeMap)oMap.get(m_Children);
            if (tm != null)
            {
                //Already did this child, use him as is
                map.put(name, tm);
            }
            else
            {
                //Create and fill this child
                TreeMap childMap = new TreeMap();
                // The map is registered before it is filled, so a child that refers back to this
                // array reuses it instead of recursing without end. TreeMap sorts keys, so sibling
                // order is not kept.
                oMap.put(m_Children, childMap);
                for (int i = 0; i < m_Children.length; i++)
                {
                    // Every child must be a MapTreeNode or the cast fails.
                    MapTreeNode childNode = (MapTreeNode)m_Children[i];
                    if (childNode != null)
                    {
                        // A null name makes the TreeMap lookup throw.
                        String childName = childNode.getName();
                        // A repeated name gets its 1-based position appended: two "item" children
                        // at 0 and 1 become "item" and "item_2". A suffixed name that still
                        // collides overwrites the earlier entry.
                        if (childMap.containsKey(childName))
                        {
                            childName += "_" + (i + 1);
                        }
                        ((MapTreeNode)m_Children[i]).writeToMap(childName, childMap, oMap);
                    }
                }
                map.put(name, childMap);
            }
        }
        else
        {
            //Set the value
            map.put(name, m_Value);
        }
    }

    /**
     * Creates a new instance of this class.
     * @param name
     * @param val
     */
    public TreeNode newInstance(String name, Object val)
    {
        return new MapTreeNode(name, val);
    }

    /**
     * Creates a new instance of this class.
     * @param name
     * @param children
     */
    public TreeNode newInstance(String name, TreeNode[] children)
    {
        return new MapTreeNode(name, children);
    }
}
