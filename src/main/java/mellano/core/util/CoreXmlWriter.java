package mellano.core.util;

import java.io.Writer;
import java.util.ArrayList;

/**
 *	An implementation of a writer using the DOM model
 */
public class CoreXmlWriter
{
    /**
     * The parent of this node.
     */
    private CoreXmlWriter   m_Parent;
    /**
     * The tag name of this node.
     */
    private String          m_TagName;
    /**
     * The children of this node.
     */
    private ArrayList       m_Children;
    /**
     * The attributes of this node.
     */
    private StringBuffer    m_Attr;
    /**
     * The value of this node.
     */
    private String          m_Value;
    /**
     * The comment of this node.
     */
    private ArrayList       m_Comment;

    /**
     * Standard constructor.
     * @param parent the parent node
     * @param tagName the tag name
     */
    public CoreXmlWriter(CoreXmlWriter parent, String tagName)
    {
        // A null value makes the node self-closing when written, unless children are added later.
        this(parent, tagName, null);
    }

    /**
     * Standard constructor.
     * @param parent the parent node
     * @param tagName the tag name
     * @param value the tag value
     */
    public CoreXmlWriter(CoreXmlWriter parent, String tagName, String value)
    {
        //Init
        m_Parent = parent;
        m_Comment = null;
        m_Attr = null;
        m_TagName = tagName;
        m_Children = null;
        //Escape '<' and '&' in the value
        if (value != null && value.length() > 0)
        {
            // Only '<' and '&' are replaced, by numeric character references: "a<b&c" becomes
            // "a&#60;b&#38;c". An empty value skips this and still writes an open and a close tag.
            StringBuffer strBuf = new StringBuffer();
            for (int nIndex = 0; nIndex < value.length(); nIndex++)
            {
                char c = value.charAt(nIndex);
                if (c == '<' || c == '&')
                {
                    //Copy up to here
                    if (nIndex > 0)
                    {
                        strBuf.append(value.substring(0, nIndex));
                    }
                    strBuf.append("&#" + (int)c + ";");
                    // The unscanned remainder becomes the new value and the index restarts at 0
                    // after the loop increment, so text already copied is never appended twice.
                    value = value.substring(nIndex + 1);
                    nIndex = -1;
                }
            }
            if (value.length() > 0)
            {
                strBuf.append(value);
            }
            m_Value = strBuf.toString();
        }
        else
        {
            m_Value = value;
        }
        //Append ourselves to our parent
        if (m_Parent != null)
        {
            // Registering with the parent here makes children write in construction order.
            // m_Children stays null for leaf nodes, and write() uses that to pick the tag form.
            if (m_Parent.m_Children == null)
            {
                m_Parent.m_Children = new ArrayList();
            }
            m_Parent.m_Children.add(this);
        }
    }

    /**
     * Create a xsd node child.
     * @param parentCode the tag name of the new node
     * @param nodeCode the node code
     * @param nodeType the node type
     */
    public CoreXmlWriter createXsdChild(String parentCode, String nodeCode, String nodeType)
    {
        return createXsdChild(parentCode, nodeCode, nodeType, false, false);
    }

    /**
     * Create a xsd node child.
     * @param parentCode the tag name of the new node
     * @param nodeCode the node code
     * @param nodeType the node type
     * @param required is this node required
     * @param array can this node arrive more than once
     */
    public CoreXmlWriter createXsdChild(String parentCode, String nodeCode, String nodeType,
                                        boolean required, boolean array)
    {
        // parentCode is the new element's tag name; the node is attached as a child of this
        // writer.
        CoreXmlWriter node = new CoreXmlWriter(this, parentCode, null);
        node.addAttr("name", nodeCode);
        node.addAttr("type", nodeType);
        if (required)
        {
            node.addAttr("minOccurs", "1");
        }
        else
        {
            node.addAttr("minOccurs", "0");
        }
        // Without array no maxOccurs attribute is written, so the schema default applies.
        if (array)
        {
            node.addAttr("maxOccurs", "unbounded");
        }
        return node;
    }

    /**
     * Returns the children of this node.
     */
    public ArrayList getChildren()
    {
        // Returns the live list, or null when no child was ever created.
        return m_Children;
    }

    /**
	 * Add an attribute to this tag.
	 * @param attrName
	 * @param strVal
	 */
	public void addAttr(String attrName, String strVal)
	{
		if (m_Attr == null)
		{
			m_Attr = new StringBuffer();
		}
		// All attributes share one buffer, separated by single spaces. Repeated names are appended
		// again, not merged.
		if (m_Attr.length() > 0)
		{
			m_Attr.append(TOK_SEP);
		}
		m_Attr.append(attrName);
		// A null value writes the bare attribute name with no '=' part.
		if (strVal != null)
		{
			m_Attr.append("=\"");
			for (int nIndex = 0; nIndex < strVal.length(); nIndex++)
			{
				char c = strVal.charAt(nIndex);
				// The double quote is escaped as well because attribute values are enclosed in
				// double quotes.
				if (c == '<' || c == '&' || c == '"')
				{
					//Copy up to here
					if (nIndex > 0)
					{
						m_Attr.append(strVal.substring(0, nIndex));
					}
					m_Attr.append("&#" + (int)c + ";");
					strVal = strVal.substring(nIndex + 1);
					nIndex = -1;
				}
			}
			if (strVal.length() > 0)
			{
				m_Attr.append(strVal);
			}
			m_Attr.append("\"");
		}
	}

    /**
     * Add a comment line.
     * @param strComment
     */
    public void addCommentLine(String strComment)
    {
        if (m_Comment == null)
        {
            m_Comment = new ArrayList();
        }
        m_Comment.add(strComment);
    }

    /**
     * Write this node to a writer.
     * @param level the indent level
     * @param w the writer
     */
    public void write(int level, Writer w)
                        throws java.lang.Exception
    {
        String strSpace = "";
        String strVal = "";
        int i;
        // Indent is one space per level.
        for (i = 0; i < level; i++)
        {
            strSpace += ' ';
        }
        //Write comment
        if (m_Comment != null)
        {
            for (i = 0; i < m_Comment.size(); i++)
            {
                // Each comment line is emitted on its own line before the tag, at the same indent.
                strVal += strSpace + COMMENT_START + ((String)m_Comment.get(i)) + COMMENT_TERM;
            }
        }
        //Write the tag
        strVal += strSpace + START_TAG_START + m_TagName;
        //Write the attributes
        if (m_Attr != null)
        {
            strVal += TOK_SEP + m_Attr;
        }
        //Write the children & end the tag
        if (m_Children == null)
        {
            // When children exist, m_Value is never written; only a leaf chooses between the
            // self-closing and the text form.
            if (m_Value == null)
            {
                strVal += STMT_TERM;
            }
            else
            {
                strVal += TAG_TERM + m_Value +
                            END_TAG_START + m_TagName + TAG_TERM + "\n";
            }
        }
        else
        {
            strVal += TAG_TERM + "\n";
            // The opening tag must be written before recursing, so the children appear inside it.
            w.write(strVal);
            for (i = 0; i < m_Children.size(); i++)
            {
                ((CoreXmlWriter)m_Children.get(i)).write(level + 1, w);
            }
            strVal = strSpace + END_TAG_START + m_TagName + TAG_TERM + "\n";
        }
        w.write(strVal);
    }

    /**
     * Constants
     */
    static final int TAB_SIZE = 3;
    static final String COMMENT_START = "<!--";
    static final String COMMENT_TERM = "-->\n";
    static final String START_TAG_START = "<";
    static final String TAG_TERM = ">";
    static final String END_TAG_START = "</";
    static final String STMT_TERM = "/>\n";
    static final String TOK_SEP = " ";
}
