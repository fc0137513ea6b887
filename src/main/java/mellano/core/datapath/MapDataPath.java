/*
 * Navigates and builds nested maps along a data path: any java.util.Map context is recognized, and
 * a read looks up one token as a key. A write either stores the final value, or steps into the
 * child for the next token, creating a Hashtable child when the write flag asks for one.
 * Validation is not supported.
 */
package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import java.util.Hashtable;
import java.util.Map;

/**
 * Core default data path handler for maps.
 *
 */
public class MapDataPath extends CoreDataPathContextHandler {
    /* logger for this class */
    static final Logger LOGGER = Logger.getLogger("mellano.core.datapath");

    /*
     * (non-Javadoc)
     * 
     * @see mellano.core.datapath.CoreDataPathContextHandler#isPathRecognized(mellano.core.CoreSession, java.lang.Object)
     */
    @Override
    public boolean isPathRecognized(CoreSession session, Object pathContext) {
        boolean pathRecognized = false;
        if (pathContext == null)
            return pathRecognized;

        try {
            Class contextClass = pathContext.getClass();
            Class mapCls = java.util.Map.class;
            if (mapCls.isAssignableFrom(contextClass))
                pathRecognized = true;
        } catch (Throwable e) {
        }

        return pathRecognized;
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
     * @see mellano.core.datapath.CoreDataPathContextHandler#readItem(mellano.core.CoreSession, java.lang.Object, java.lang.String, boolean)
     */
    @Override
    public Object readItem(CoreSession session, Object pathContext, String tokenToEvaluate, boolean finalToken) {
        // A null result is ambiguous, so containsKey separates a missing key, logged as SEVERE,
        // from a key mapped to null; both return null and neither throws.
        Object childNode = ((java.util.Map) pathContext).get(tokenToEvaluate);
        if (childNode == null && !(((java.util.Map) pathContext).containsKey(tokenToEvaluate)))
            LOGGER.log(LogLevel.SEVERE, LStr.make("DP_MAP_INVALID_NODE", tokenToEvaluate));

        return childNode;
    }

    /*
     * (non-Javadoc)
     * 
     * @see mellano.core.datapath.CoreDataPathContextHandler#writeItem(mellano.core.CoreSession, java.lang.Object, java.lang.String, java.lang.Object,
     *      int, boolean)
     */
    @Override
    public Object writeItem(CoreSession session, Object pathContext, String tokenToEvaluate, Object fldValue, int writeFlag, boolean finalToken) {
        Object newCtxObj = null;

        // On the final token the value is stored and null is returned, since there is no further
        // context.
        if (finalToken) {
            ((java.util.Map) pathContext).put(tokenToEvaluate, fldValue);
        } else {
            newCtxObj = ((java.util.Map) pathContext).get(tokenToEvaluate);
            // CREATE_ALWAYS replaces an existing child with an empty Hashtable; CREATE_AS_NEEDED
            // creates one only when the key is missing or maps to null. With any other flag a
            // missing child yields null.
            if (writeFlag == CoreDataPath.CREATE_ALWAYS || (newCtxObj == null && writeFlag == CoreDataPath.CREATE_AS_NEEDED)) {
                // Hashtable rejects null keys and values with NullPointerException, so a later
                // write of null into a node created here fails.
                Hashtable newNode = new Hashtable();
                ((java.util.Map) pathContext).put(tokenToEvaluate, newNode);
                newCtxObj = newNode;
            } else if (newCtxObj != null) {
                ((java.util.Map) pathContext).put(tokenToEvaluate, newCtxObj);
            }
        }

        return newCtxObj;
    }	

    /* (non-Javadoc)
	 * @see mellano.core.datapath.CoreDataPathContextHandler#validatePath(mellano.core.CoreSession, java.lang.Object, java.lang.String)
	 */
	@Override
	public Object validatePath( CoreSession session, Object pathContext, String path )
	{
		throw new CoreRuntimeException( LStr.make( "DP_VALIDATE_SUPPORT", "Map" ) );
	}
}
