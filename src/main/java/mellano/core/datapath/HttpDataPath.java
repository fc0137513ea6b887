package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.logging.LogLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Data Path handler for javax.servlet.http.HttpServletRequest objects.
 * The servlet classes are accessed by reflection; a plain token reads a request
 * parameter, a token containing '@' reads the request attribute named after it.
 */
public class HttpDataPath extends CoreDataPathContextHandler {


	@Override
    public boolean isPathRecognized(CoreSession session, Object pathContext) {

		boolean pathRecognized = false;
		if (pathContext == null)
			return pathRecognized;

		//if the class object in not initialized, initialize it
		if (httpServletClass == null && !init())
			return pathRecognized;

		// init is retried on every call while the class is still unresolved, for example when the
		// servlet API cannot be loaded. Until it succeeds, no context is recognized.
		try {

			// Ok we do recognize that HttpServletRequest
			Class contextClass = pathContext.getClass();
			if (httpServletClass != null)
				if (httpServletClass.isAssignableFrom(contextClass))
				pathRecognized = true;
		} catch (Throwable e)    {
			// We're really not that worried. It is entirely possible for this to fail.
		}

		return pathRecognized;
	} //end of isPathRecognized

	@Override
    public boolean isContextSwitchSupported() {
		return true;
	}

	@Override
    public Object readItem(CoreSession session, Object pathContext, String tokenToEvaluate, boolean finalToken)	{
		// Only the text after the first '@' is used as the attribute name; "x@user" reads
		// attribute "user". A token with no '@' is read as a request parameter.
		int nIndex = tokenToEvaluate.indexOf('@');
		Object ret = null;
		try	{
			if (nIndex < 0)
				ret = getParameterMethod.invoke(pathContext, tokenToEvaluate);
			else
				ret = getAttributeMethod.invoke(pathContext, tokenToEvaluate.substring(nIndex+1));
		} catch(InvocationTargetException e) {
		} catch(IllegalAccessException e) {}
		// A failed reflective call leaves ret null, the same result as a missing parameter or
		// attribute.
		return ret;
	}

	@Override
    public Object writeItem(CoreSession session, Object pathContext, String path, Object fldValue, int writeFlag, boolean finalToken) {
		throw new CoreRuntimeException(LStr.make("DP_WRITE_SUPPORT", "HttpServletRequest"));
	}

	@Override
    public Object validatePath(CoreSession session, Object pathContext, String path) {
		throw new CoreRuntimeException(LStr.make("DP_VALIDATE_SUPPORT", "HttpServletRequest"));
	}

	private boolean init(){
		//fetch the HttpServletRequest class using reflection
		boolean bStatus = false;
		try {
			// The servlet interface is looked up by name, so this class loads even when the
			// servlet API is absent.
			httpServletClass = Class.forName("javax.servlet.http.HttpServletRequest");
			getParameterMethod = httpServletClass.getMethod("getParameter", new Class[]{String.class});
			getAttributeMethod = httpServletClass.getMethod("getAttribute", new Class[]{String.class});
			bStatus = true;
		} catch (Throwable t) {
			
			CoreDataPath.LOGGER.log( LogLevel.WARNING, t.getMessage(),t);
		}
		return bStatus;
	}

	@Override
    protected boolean initialize() {
		return init();
	}
    
    /**
     * These are static, so they are shared by all instances and set by whichever init call
     * succeeds first.
     */
    private static Class httpServletClass = null;
    private static Method getParameterMethod = null;
    private static Method getAttributeMethod = null;
} //end of HttpDataPath
