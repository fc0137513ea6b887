package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.logging.LogLevel;
import mellano.core.util.VoClass;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Fallback handler for plain Java objects that are read and written through getter and setter
 * methods. It claims an object only when no other registered handler does.
 */
public class VoDataPath extends CoreDataPathContextHandler
{

    /**
    * Returns true for any non-null object that no other registered
    * handler recognizes. Otherwise returns false.
    * @param cs Session object
    * @param pathContext The object
    * @return true when path is recognized, otherwise false
    */
    public boolean isPathRecognized(CoreSession cs, Object pathContext)
    {
        
        // This handler never claims null, so readItem and writeItem can assume a non-null context.
        if (pathContext == null)
            return false;
        // Loop through the handlers list to recognize the handler
        // by pathcontext
        List handlers = CoreDataPath.getCoreDataPathHandlers();
        // Handlers are asked in registry order. This class is skipped so the loop does not call
        // back into this method.
        for (int i = 0; i < handlers.size(); i++)
        {
            CoreDataPathContextHandler handler =
                (CoreDataPathContextHandler) handlers.get(i);
            // Any other handler that recognizes the object takes precedence
            if (!(handler instanceof VoDataPath))
            {
                // A handler whose library is missing can throw, for example a linkage error. That
                // counts as not recognizing the object, and the loop goes on to the next handler.
                try
                {
                    if (handler.isPathRecognized(cs, pathContext))
                    {
                        // Another handler owns this object, so this fallback declines it.
                        return false;
                    }
                } catch (Throwable t)
                {
                    // suppress this class not found error
                }
            }    
        }    
        return true; // last resort
    }

    /**
    * Returns true always
    * @return true always
    */
    public boolean isContextSwitchSupported()
    {
        return true;
    }
    /** 
     * This function returns the value of the field specified by
     * tokenToEvaluate in the given context object.
     */
    public Object readItem(CoreSession coreSession, 
        Object pathContext, 
        String tokenToEvaluate,
        boolean finalToken)
    {
        // pathContext must not be null. The token is the property name, and its getter is found by
        // "get" + token, so "Address" reads getAddress().
        VoClass voClass = VoClass.findVoClass(pathContext.getClass()); 
        return voClass.invokeGetter(pathContext, tokenToEvaluate);
    }

    /**
     * This function writes the value to the field referred by path.
     * For the final token the value is set through a lenient setter.
     * For an intermediate token the context object for the next token
     * is read or created according to writeFlag.
     * @param coreSession Session object
     * @param pathContext the Vo to write
     * @param path path
     * @param fieldValue field value
     * @param writeFlag write mode (0: create missing nodes,
     *                  1: always create, 2: use existing only)
     * @param finalToken whether last token
     * @return the new context object, or null
     */
    public Object writeItem(
        CoreSession coreSession,
        Object pathContext,
        String path,
        Object fieldValue,
        int writeFlag, 
        boolean finalToken)
    {
        VoClass voClass = VoClass.findVoClass(pathContext.getClass()); 

        Object newCtxObj = null;

        // The final token sets the value and returns null, because there is no next context.
        if (finalToken)
        {
            voClass.invokeLenientSetter(
                coreSession, 
                pathContext, 
                path, 
                fieldValue);
            return newCtxObj;
        }

        // CREATE_AS_NEEDED reuses an existing node or creates a missing one. CREATE_NEVER only
        // reuses and may return null. CREATE_ALWAYS always replaces the node with a new one. Any
        // other value changes nothing and returns null.
        switch (writeFlag)
        {

            case CoreDataPath.CREATE_AS_NEEDED :
            case CoreDataPath.CREATE_NEVER :
                {
                    newCtxObj = voClass.invokeGetter(pathContext, path);

                    if (newCtxObj == null && writeFlag == CoreDataPath.CREATE_AS_NEEDED)
                    {
                        newCtxObj = createWriteNode(coreSession, pathContext, path, false);
                    }
                    else if (newCtxObj != null)
                    {
                        try{
                            // The value just read is set back on the same property. A failing
                            // setter is only logged, and the existing object still becomes the
                            // next context.
                            voClass.invokeSetter(coreSession, pathContext, path, newCtxObj);
                        } catch (CoreRuntimeException cre)
                        {
                            //Leave the old value as it is in VO.
                            //log that we tried to create node and failed.
                            //No need to throw exception unless it's at the end.
                            CoreDataPath.LOGGER.log(LogLevel.WARNING, cre.getLocalizableString());
                        }
                    }
                }
                break;

            case CoreDataPath.CREATE_ALWAYS :
                {
                    // Any existing value is replaced by a fresh object.
                    newCtxObj = createWriteNode(coreSession, pathContext, path, false);
                }
                break;
                
            default :
                break;
        }
        return newCtxObj;
        
    }
    
    /**
     * Creates a new object of the getter's return type for the given field
     * and sets it into the context object.
     * @param coreSession Session object
     * @param pathContext the Vo to write
     * @param path field name
     * @param prepareVoToWrite if true, primitive fields are skipped
     * @return the created object, or null
     */
    private Object createWriteNode(CoreSession coreSession, Object pathContext, String path, boolean prepareVoToWrite)
    {

        Object newCtxObj = null;
        VoClass voClass = VoClass.findVoClass(pathContext.getClass());

        // We need to create the missing struct VO.
        // First check that there's a getter for this field
        Method getMethod = VoClass.findMethod(pathContext.getClass(), "get" + path, null);
        Object[] paramVals = null;
        Class[] paramTypes = null;

        // The getter is looked up as "get" + path. Without one, nothing is created, the property
        // is untouched, and null is returned.
        if (getMethod != null)
        {
            Class type = getMethod.getReturnType();
            // When preparing, primitive properties cannot hold a node, so none is created.
            if (prepareVoToWrite && type.isPrimitive())
                return newCtxObj;
                
            // Look if the VO requires an outer class
            if (type.isMemberClass() && !Modifier.isStatic(type.getModifiers()))
            {
                // Construct Vo with a dummy parent Vo for easy processing
                Class outerCls = type.getDeclaringClass();
                paramVals = new Object[] { VoClass.newInstance(outerCls)};
                paramTypes = new Class[] { outerCls };
            }
            newCtxObj = VoClass.newInstance(type, paramVals, paramTypes);
        }

        // Only a node that was actually created is set. Otherwise the property keeps its current
        // value.
        if (newCtxObj != null)
        {
            voClass.invokeSetter(
                coreSession,
                pathContext,
                path,
                newCtxObj);
        }

        return newCtxObj;
    }

    /**
    * Throws a CoreRuntimeException complaining that validation is not
    * supported for Java Objects.
    * @param cs Session object
    * @param obtainedAt Context object
    * @param path Path
    * @return never returns normally
    */
    public Object validatePath(CoreSession cs, Object obtainedAt, String path)
    {
        // Java Object does not support validation
        throw new CoreRuntimeException(LStr.make("DP_VALIDATE_SUPPORT", "Java Object"));
    }


    /**
     * This function is called to validate a VO type path by following
     * the return types of the getters.
     *
     * @param startVo  The starting VO class to (read from\write to) data path.
     * @param path     The path to validate.
     * @return <code>Class</code> The type of last token in the path.
     *         Throws a CoreRuntimeException if a getter is not found.
     */
    public static Class validateVoPath(Class startVo, String path)
    {
        // This walks types only. For example, "Customer:Address:City" starting at Order checks
        // getCustomer on Order, then getAddress on that getter's return type, then getCity, and
        // returns getCity's type.
        String tokenToEvaluate = null;
        Class cls = startVo;
        VoClass voClass = null;
        
        while(path != null && cls != null )
        {
            // Parse over tokens separated with ':'
            final int nSeperatorIndex = 
                DataPathContextVo.indexOfCharIgnoreInsideQuotes(path, ':');

            // Only a separator after the first character splits the path. A leading colon leaves
            // the whole rest as one token.
            if (nSeperatorIndex > 0)
            {
                tokenToEvaluate = path.substring(0, nSeperatorIndex);
                path = path.substring(nSeperatorIndex+1);
            }
            else // Last token
            {
                tokenToEvaluate = path;
                path = null;
            }
            voClass = VoClass.findVoClass(cls);
            boolean bGetterFnd = voClass.findGetter(tokenToEvaluate);
            if( !bGetterFnd )
            {
                throw new CoreRuntimeException(
                                               LStr.make("CORE_VO_GETTERNOTFOUND", 
                                                         cls.toString(), 
                                                         tokenToEvaluate));
            }

            //Read outer class type as well (Java VO)
            Method getMethod = 
                VoClass.findMethod(cls, "get" + tokenToEvaluate, null);
            // If no "get" + token method is found, cls stays the same for the next token.
            if (getMethod != null)
            {
                cls = getMethod.getReturnType();
            }
        }
        return cls;      
    }

    /**
     * This only allocates nodes for prepareVoToWrite and never writes a value. CREATE_ALWAYS
     * replaces even an existing node, CREATE_AS_NEEDED creates only missing nodes, and
     * CREATE_NEVER only sets existing nodes back.
     */
    private Object writeItemForPrepareVo(CoreSession coreSession, Object pathContext, String path, int writeFlag, boolean finalToken)
    {
        VoClass voClass = VoClass.findVoClass(pathContext.getClass()); 

        Object newCtxObj = null;

        newCtxObj = voClass.invokeGetter(pathContext, path);
        if (finalToken && newCtxObj == null)
        {
            if (writeFlag == CoreDataPath.CREATE_AS_NEEDED || writeFlag == CoreDataPath.CREATE_ALWAYS)
            {
                newCtxObj = createWriteNode(coreSession, pathContext, path, true);
            }
        }
        else 
        {
            if ((writeFlag == CoreDataPath.CREATE_AS_NEEDED && newCtxObj == null) || writeFlag == CoreDataPath.CREATE_ALWAYS)
            {
                newCtxObj = createWriteNode(coreSession, pathContext, path, true);
            }
            else if (newCtxObj != null)
            {
                try{
                    voClass.invokeSetter(coreSession, pathContext, path, newCtxObj);
                } catch (CoreRuntimeException cre)
                {
                    //Leave the old value as it is in VO.
                //log that we tried to create node and failed.
                //No need to throw exception unless it's at the end.
                    CoreDataPath.LOGGER.log(LogLevel.WARNING, cre.getLocalizableString());
                }
            }

        }
        return newCtxObj;
    }
    
    /**
     * This function allocates VO's which are referred by path
     */
    void prepareVoToWrite(CoreSession coreSession, 
                          Object Vo,
                          String path,
                          int writeFlag)
    {
        // This walks the colon path from Vo so that a later write finds the node chain in place.
        // For example, "A:B:C" ensures getA(), then its getB(), then that object's C.
        String tokenToEvaluate = null;
        boolean bFinalToken = false;
        Object ctxObject = Vo;

        // The loop ends after the token that has no separator, or at a missing node. Each returned
        // node becomes the context for the next token.
        while( path != null && !bFinalToken )
        {
            // Parse over tokens separated with ':'
            final int nSeperatorIndex = 
                DataPathContextVo.indexOfCharIgnoreInsideQuotes(path, ':');
 
            if (nSeperatorIndex > 0)
            {
                tokenToEvaluate = path.substring(0, nSeperatorIndex);
                path = path.substring(nSeperatorIndex+1);
            }
            else // Last token
            {
                tokenToEvaluate = path;
                path = null;
                bFinalToken = true;
            }

            // write the value referred by tokenToEvaluate
            Object newCtxObj = 
                writeItemForPrepareVo(
                    coreSession,
                    ctxObject,
                    tokenToEvaluate,
                    writeFlag,
                    bFinalToken);
            // context switching
            ctxObject = newCtxObj;
            if (ctxObject == null)
                break;
        }
    }

}
