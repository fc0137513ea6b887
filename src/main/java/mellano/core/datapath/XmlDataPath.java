package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.util.ConvertType;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Sample path for Element object
 *
 * "../../CampaignResponseInput:RequestContext",  will get the Child
 *    RequestContext object
 *
 * "../../CampaignResponseInput:RequestContext!element"will get the
 * Sub-element RequestContext itself.
 *
 * "../../CampaignResponseInput:RequestContext!Element"will get the
 * Sub-element RequestContext itself.
 *
 * "../../CampaignResponseInput:RequestContext:MessageType!element"
 * will get MessageType object under the Element object
 * RequestContext.
 *
 * "../../CampaignResponseInput:RequestContext@MessageType"
 * the attribute MessageType itself.
 *
 * When writing "../../CampaignResponseInput:RequestContext@MessageType"
 * and the RequestContext element does not exist, a new element is
 * created under the context element and the attribute MessageType is
 * set on it.
 */
public class XmlDataPath extends CoreDataPathContextHandler
{ 
    /**
    * This function determines whether this class is associated or can be used to handle the path
    * @param cs Session object
    * @param pathContext Object to evaluate
    * @return true if the object is a JDOM Element
    */
    public boolean isPathRecognized(CoreSession cs, Object pathContext)
    {
        // This recognizes a JDOM Element or any subclass of it.
        boolean pathRecognized = false;
        
        if (pathContext == null)
            return pathRecognized;
        
        // Referencing org.jdom.Element throws when JDOM is not on the classpath. The error is
        // caught so this handler declines instead of failing the lookup.
        try {
            Class contextClass = pathContext.getClass();
            Class xmlCls = org.jdom.Element.class;
            if (xmlCls.isAssignableFrom(contextClass))
                pathRecognized = true;
        }
        catch (Throwable t) {
            // suppress this class not found error
        }
        return pathRecognized; 
    }
    
    /**
    * Returns true always
    * @return true always
    */
    public boolean isContextSwitchSupported()
    {
        return true;
    }

    /**  This function contains all the implementation details on how
     *    to retrieve the value specified by this class. tokenToEvaluate is
     *    the string value which is token of the path.
     *    <PRE>
     *  
     *    "../../CampaignResponseInput:RequestContext:MessageType"
     *         returns the text of the MessageType Entity.
     *    "../../CampaignResponseInput:RequestContext!Element"
     *          returns RequestContext object itself.
     *    "../../CampaignResponseInput:RequestContext:MessageType!element"
     *          returns MessageType itself 
     *    "@MessageType" -> will get attribute MessageType under the
     *         object which is in previous context entity.
     *    "RequestContext@MessageType" -> will get RequestContext
     *         entity and read the MessageType attribute from
     *         RequestContext
     *    "../../PieceContextInput@ProductContext" this will get the
     *         attribute ProductContext under PieceContextInput.
     *    </PRE>
     */
    public Object readItem(CoreSession coreSession, 
        Object pathContext, 
        String tokenToEvaluate,
        boolean finalToken)

    {
        // Token forms: "name!Element" returns the child element itself. "name@attr" returns the
        // attribute value from child "name", or from the context when there is no such child. A
        // plain "name" returns the child element if it has children, and its text otherwise.
        Object retObj = null;
        Element childElem;
        boolean bAttribute = false;
        boolean bElement = false;
        Element ctxtElem = (Element)pathContext;
        String strFinalToken = tokenToEvaluate;
        Attribute att = null;
        String strElemName = null;
        // ...:sub-element!Element or ...@attr
        int nIndex = strFinalToken.indexOf('!');

        // '!' is checked before '@'. If the text after '!' is not "Element" (any case), the whole
        // token, '!' included, is used as a child name.
        if (nIndex < 0) // no '!' search for '@'
        {
            nIndex = strFinalToken.indexOf('@');
            if (nIndex >=0)
                bAttribute = true; // attribute
        }
        else // '!' found check if we need a subelement
        {
            // if keyword matches Element then subEle needs to be extracted.
            if (strFinalToken.substring(nIndex+1).compareToIgnoreCase(
                    "Element") == 0)
                bElement = true;
        }

        if (bElement)
        {
            // Get the Element name
            strElemName = strFinalToken.substring(0,nIndex);
            retObj = ctxtElem.getChild(strElemName);
            // An empty name before "!Element" selects the context element itself when no child
            // matches it.
            if (retObj == null && strElemName.length() == 0)
            {
                retObj = ctxtElem;
            }
            else if (retObj == null)
            {
                throw new CoreRuntimeException(
                    LStr.make(
                        "DP_XML_INVALID_NODE", strElemName));
            }

        }
        else if (bAttribute) // if it is Attribute
        {
            //...@attr
            // tries to find child element in the give element
            strElemName = strFinalToken.substring(0,nIndex);
            // get the child element
            childElem = ctxtElem.getChild(strElemName);
            // no child element exists, now try searching the attribute in the
            // same element.
            if (childElem == null) 
                att = ctxtElem.getAttribute(
                    strFinalToken.substring(nIndex+1));
            else
                // child element found try to search the attribute in that.
                att = childElem.getAttribute(
                            strFinalToken.substring(nIndex+1));
            // An attribute missing from both the child and the context is an error, not a null
            // result.
            if (att == null)
            {
                throw new CoreRuntimeException(
                    LStr.make("DP_XML_INVALID_ATTR", 
                            strFinalToken.substring(nIndex+1)));
            }
            retObj = att.getValue();
        }
        else // It is simple element name.
        {
            childElem = ctxtElem.getChild(strFinalToken);

            // A missing intermediate child returns null without an error. Only the final token
            // must exist.
            if (childElem == null) 
            {
                if (finalToken)
                {
                    throw new CoreRuntimeException(
                            LStr.make(
                                "DP_XML_INVALID_NODE", strFinalToken));
                }
            }
            else 
            {
                // An element that has child elements is returned as the next context, even for the
                // final token.
                int nNumkids=childElem.getChildren().size();
                if (nNumkids>0){
                    return childElem;
                }
                else {
                    // an intermediate element with attributes stays the context
                    if ((finalToken)||(childElem.getAttributes().size()==0)){
                        return childElem.getText();
                    }
                    else {
                        return childElem;
                    }
                }
            }
        }
        return retObj;
    }

    /**
     *
     * This function writes the value to the field referred by path <br>
     * Here the pathContext is passed as Element Object. <br>
     * For an intermediate token the item is only read. <br>
     * For the final token the value is added as a sub-element, set as an
     * attribute, or set as the text of a child element, which is created
     * when missing. <br>
     * writeFlag is not used.
     *
     */
     public Object writeItem(
        CoreSession coreSession,
        Object pathContext,
        String path,
        Object fieldValue,
        int writeFlag, 
        boolean finalToken)
    {
        // Only the final token writes. Earlier tokens go through readItem, so a missing
        // intermediate child is not created.
        Object newCtxObj = null;

        boolean bAttribute = false;
        boolean bElement = false;
        Element ctxtElem = (Element)pathContext;
        String strFinalToken = path;
        Element childEl;
        String strElemName=null;
        // ...:sub-element!Element or ...@attr
        
        int nIndex = strFinalToken.indexOf('!');

        // intermediate tokens are only read
        if (!finalToken)
            return readItem(coreSession, pathContext, path, finalToken);

        // a null value cannot be written
        if (fieldValue == null)
            throw new CoreRuntimeException(
                    LStr.make("DP_WRITE_NULL_VALUE"));
        
        // '!' takes precedence over '@', as in readItem.
        if (nIndex < 0) // search for '@' if found it is attribute
        {
            nIndex = strFinalToken.indexOf('@');
            if (nIndex >=0)
                bAttribute = true;
        }
        else
        {
            // if it is element then extract the sub-element containt
            if (strFinalToken.substring(nIndex+1).compareToIgnoreCase(
                    "Element") == 0)
                bElement = true;
        }
            
        if (bElement)
        {
            // fieldValue must be an Element, or the cast fails. The name before '!' is ignored,
            // and the element is appended even if a child with the same name exists.
            ctxtElem.addContent((Element)fieldValue);
        }
        else if (bAttribute)
        {
            // ...@attr
            strElemName = strFinalToken.substring(0,nIndex);
            childEl = ctxtElem.getChild(strElemName);
            // fieldValue must be a String here. An empty element name puts the attribute on the
            // context. A named child that is missing is created and appended first.
            if ((strElemName.length() == 0) && childEl == null)
            {
                ctxtElem.setAttribute(
                    strFinalToken.substring(nIndex+1),
                    (String)fieldValue);
            }
            else if (childEl == null)
            {
                childEl = new Element(strElemName);
                ctxtElem.addContent(childEl);
                childEl.setAttribute(
                    strFinalToken.substring(nIndex+1),
                    (String)fieldValue);
            }
            else
            {
                childEl.setAttribute(
                    strFinalToken.substring(nIndex+1),
                    (String)fieldValue);
            }
        }
        else
        {   
            // A plain name reuses the first child with that name or appends a new one, then
            // replaces its text. That child is returned as the new context.
            childEl = ctxtElem.getChild(strFinalToken);
            if (childEl == null)
            {
                childEl = new Element(strFinalToken);
                ctxtElem.addContent(childEl);
            }
            newCtxObj = childEl;

            // The target class is String.class because path is a String, so the value is converted
            // to a String before setText.
            Object nodeText = 
                    ConvertType.convert(coreSession,
                              fieldValue,
                              path.getClass());
            childEl.setText(nodeText.toString());
        }
        return newCtxObj;
    }

    /**
    * Throws a CoreRuntimeException complaining that validation is not
    * supported for XML DOM Objects.
    * @param cs Session object
    * @param obtainedAt Context object
    * @param path Path
    * @return never returns normally
    */
    public Object validatePath(CoreSession cs, Object obtainedAt, String path)
    {
        // XML DOM does not support validation
        throw new CoreRuntimeException(LStr.make("DP_VALIDATE_SUPPORT", "Xml"));           
    }
    
    /**
     * Checks if the org.jdom Class is in the classpath else returns false.
     */
    protected boolean initialize()
    {
        // Any Throwable, including linkage errors, means JDOM cannot be loaded, and false is
        // returned.
        try
        {
            Class.forName("org.jdom.Element");
            return true;
        }
        catch (Throwable e)
        {
            // class is not available
        }
        return false;
    }
}
