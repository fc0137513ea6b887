package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.util.VoClass;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Core default data path handler for named collections.
 *
 */
public class NamedCollectionDataPath extends CoreDataPathContextHandler {
    /*
     * (non-Javadoc)
     * 
     * @see mellano.core.datapath.CoreDataPathContextHandler#isPathRecognized(mellano.core.CoreSession, java.lang.Object)
     */
    @Override
    public boolean isPathRecognized(CoreSession session, Object pathContext) {
        // A null context is never recognized.
        return (pathContext != null) && INamedCollection.class.isAssignableFrom(pathContext.getClass());
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.core.datapath.CoreDataPathContextHandler#isContextSwitchSupported()
     */
    @Override
    public boolean isContextSwitchSupported() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.core.datapath.CoreDataPathContextHandler#readItem(mellano.core.CoreSession, java.lang.Object, java.lang.String, java.lang.StringBuffer, boolean, java.util.Map)
     */
    @Override
    public Object readItem(CoreSession session, Object pathContext, String tokenToEvaluate, StringBuffer bufNewPath, boolean finalToken, Map contextMap) {
        // A single-element argument array for the String getter call.
        Object[] elemName = { null };
        Object retObj = null;

        StringBuffer bufRemainingPath = new StringBuffer();
        // The next token of the remaining path is taken as the element name. bufRemainingPath
        // receives what follows it.
        elemName[0] = DataPathContextVo.getNextTokenAndPath(bufNewPath.toString(), bufRemainingPath, new StringBuffer());

        // get the "get by name" method to call.
        Method meth = null;
        String strMethod = null;
        // A getter is matched only if it takes exactly one String argument.
        Class[] params = { String.class };

        // see if the name collection is an extended name collection
        if (INamedCollectionExt.class.isAssignableFrom(pathContext.getClass())) {
            // An extended collection may name a getter for this token. A null name, or a method
            // that cannot be found, falls back to the conventional name.
            strMethod = ((INamedCollectionExt) pathContext).getGetByNameMethodName(tokenToEvaluate);
            if (strMethod != null) {
                meth = VoClass.findMethod(pathContext.getClass(), strMethod, params);
            }
        }

        // if this is a normal name collection or the extended retrieval fails then use the normal methodology
        if (strMethod == null || meth == null) {
            // Uses the token exactly as given, so "Account" looks up getAccountByName(String).
            strMethod = "get" + tokenToEvaluate + "ByName";
            meth = VoClass.findMethod(pathContext.getClass(), strMethod, params);
        }

        // if the method was found, invoke it
        if (meth != null) {
            // invoke the method 
            retObj = VoClass.invokeMethod(null, pathContext, meth, elemName);
            // A getter returning null is an error, not a null value.
            if (retObj == null) {
                // if its not found, throw an exception
                throw new CoreRuntimeException(LStr.make("DP_NC_ELEM_NOT_FOUND", tokenToEvaluate, elemName[0]));
            }

            // update the path so the cursor moves on
            bufNewPath.replace(0, bufNewPath.length(), bufRemainingPath.toString());
        } else {
            // otherwise this is a vo focus object so use the value object datapath
            VoDataPath voHandler = new VoDataPath();
            // Without a getter the token is read as an ordinary property through VoDataPath.
            // bufNewPath is not advanced in that case, so the element name token is not consumed.
            try {
                retObj = voHandler.readItem(session, pathContext, tokenToEvaluate, finalToken, contextMap);
            } catch (CoreRuntimeException e) {
                throw new CoreRuntimeException(LStr.make("DP_NC_PROP_NOT_FOUND", pathContext.getClass().getName(), tokenToEvaluate), e);
            }
        }

        return retObj;
    }

    /* (non-Javadoc)
     * @see mellano.core.datapath.CoreDataPathContextHandler#readItem(mellano.core.CoreSession, java.lang.Object, java.lang.String, boolean)
     */
    @Override
    public Object readItem(CoreSession session, Object pathContext, String tokenToEvaluate, boolean finalToken) {
        // Only the overload taking the path buffer and context map is supported.
        throw new CoreRuntimeException(LStr.make("DP_READ_SUPPORT", "NamedCollection"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.core.datapath.CoreDataPathContextHandler#writeItem(mellano.core.CoreSession, java.lang.Object, java.lang.String, java.lang.Object,
     *      int, boolean)
     */
    @Override
    public Object writeItem(CoreSession session, Object pathContext, String path, Object fldValue, int writeFlag, boolean finalToken) {
        // Named collections are read-only through data paths.
        throw new CoreRuntimeException(LStr.make("DP_WRITE_SUPPORT", "Named Collection"));
    }

    /* (non-Javadoc)
 * @see mellano.core.datapath.CoreDataPathContextHandler#validatePath(mellano.core.CoreSession, java.lang.Object, java.lang.String)
 */
@Override
public Object validatePath( CoreSession session, Object pathContext, String path )
{
    throw new CoreRuntimeException( LStr.make( "DP_VALIDATE_SUPPORT", "Named Collection" ) );
}
}
