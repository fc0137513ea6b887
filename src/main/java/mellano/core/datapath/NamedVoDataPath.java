package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.util.VoClass;

import java.lang.reflect.Method;

/**
 * Data path context for arrays of <code>NamedVo</code> objects.
 * A token is matched (case insensitive) against the <code>name</code>
 * of each element and the matching element is returned to the next
 * data path context.
 * If parentPath = Vo1, Vo2, Vo3, Vo4, (Vo1,Vo2,...
 * implements NamedVo) and
 * CurrentPath="Vo1:SomeVoGetter"  then Vo1 will be returned to
 * the dataPath context
 */
public class NamedVoDataPath extends CoreDataPathContextHandler
{
		// super:CoreDataPathContext
		public boolean isPathRecognized(CoreSession session, Object pathContext)
		{
			boolean pathRecognized = false;
			if (pathContext == null)
				return pathRecognized;

			Class nameVoCls = NamedVo.class;
			Object[] retObjArray = null;
			if (pathContext instanceof Object[]) {
				retObjArray = (Object[]) pathContext;
				// Only the first element's type is checked, so the array is assumed to be all
				// NamedVo. An empty array is not recognized.
				if (retObjArray.length > 0 &&
							nameVoCls.isAssignableFrom(	retObjArray[0].getClass()))
				{
					pathRecognized = true;
				}
			}
			return pathRecognized;
	    }
	
		// super:CoreDataPathContext
	    public boolean isContextSwitchSupported() {
	        return true;
	    }

		// super:CoreDataPathContext
		public Object readItem(CoreSession session, Object pathContext, String tokenToEvaluate, boolean finalToken)
		{
			Object retObj = null;
			try
			{
				Object[] objArray = (Object[]) pathContext;
				
				// The first element whose name matches wins. Returns null when nothing matches or
				// the array is empty. Any Throwable, such as a cast failure on a non-array context
				// or a non-NamedVo element, also yields null.
				if(objArray.length > 0 && objArray[0] instanceof NamedVo) {
					for (int i = 0; i < objArray.length; i++) {
						NamedVo namedVo = (NamedVo) objArray[i];
						String voName = namedVo.getName();

						// if names match return Vo...
						if (voName != null && voName.equalsIgnoreCase(tokenToEvaluate)) {
							retObj = namedVo;
							break;
						}
					}

				}
	
			}catch(Throwable e){
			}
			return retObj;
		}
		
	
		// super:CoreDataPathContext
		public Object writeItem(CoreSession session, Object pathContext, String path, Object fldValue, 
							int writeFlag, boolean bFinalToken)
		{
			// This context is read-only: writes always throw.
			throw new CoreRuntimeException(LStr.make("DP_WRITE_SUPPORT","Named VO"));
		}
	
		// super:CoreDataPathContext
		public Object validatePath(CoreSession session, Object entryObjUnused, String path)
		{
			throw new CoreRuntimeException(LStr.make("DP_VALIDATE_SUPPORT","Named VO"));
		}
	
	
	
		// -----------------------
		//	Additional Class Utility methods used by external classes
		//	to tokenize paths and discover types as they appear at the end of an expression
	
		public static Class validateVoPath(Class startVo, String path)
		{
			// Walks a colon-separated chain of getter names from startVo and returns the class
			// reached at the end. For example, "A:B" evaluates token "A" with rest "B", then token
			// "B" with rest null. Colons inside quotes do not split.
			String tokenToEvaluate = null;
			boolean bFinalToken = false;
			Class cls = startVo;
			VoClass voClass = null;
			while (path != null && cls != null) {
				int nSeperatorIndex = DataPathContextVo.indexOfCharIgnoreInsideQuotes(path, ':');
				// A separator at index 0 does not split, so the whole remaining path is used as a
				// single token.
				if (nSeperatorIndex > 0) {
					tokenToEvaluate = path.substring(0, nSeperatorIndex);
					path = path.substring(nSeperatorIndex + 1);
				} else {
					tokenToEvaluate = path;
					path = null;
					bFinalToken = true;
				}
	
				voClass = VoClass.findVoClass(cls);
				boolean bGetterFnd = voClass.findGetter(tokenToEvaluate);
				if (!bGetterFnd) {
					// Every token must name a getter on the current class; otherwise the walk
					// stops with an exception.
					throw new CoreRuntimeException(LStr.make("CORE_VO_GETTERNOTFOUND", cls.toString(), tokenToEvaluate));
				}
				Method getMethod = VoClass.findMethod(cls, "get" + tokenToEvaluate, null);
				// If no "get" + token method is found, cls is left unchanged and the next token
				// resolves against the same class.
				if (getMethod != null)
					cls = getMethod.getReturnType();
			}
			return cls;
		}


	
	
	
}
