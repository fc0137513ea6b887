package mellano.core.datapath;

import mellano.core.CoreSession;

/**
 * Implementations supply context objects by name and read, write or validate the entries whose
 * indexes they receive.
 */
public interface DataPathHandler {

	public boolean isPathRecognized(CoreSession session, Object pathObj);

	public Object getContextObj(CoreSession session, String contextName);

	public Object[] readItems(CoreSession session, int[] index, DataPathContextVo result);

	public void writeItems(CoreSession session, int[] index, DataPathContextVo result);
	
	/**
	 * If an object can be used to validate paths, this method will try to validate the 
	 * common prefix of the datapath 
	 * @param session
	 * @param index
	 * @param result
	 * @return Object returns the result of the path validation.
	 */
	
	public Object validatePath(CoreSession session, int[] index, DataPathContextVo result);
}
