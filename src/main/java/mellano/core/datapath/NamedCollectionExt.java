package mellano.core.datapath;

import java.util.HashMap;
import java.util.Map;

/**
 * A general purpose implementation of <code>INamedCollectionExt</code>
 */
public class NamedCollectionExt implements INamedCollectionExt {

	/**
	 * Created on the first setter call; until then every lookup returns null.
	 */
	private Map m_mapByName = null;
	private String m_strPrimaryCollName = null;
	
	/**
	 * Returns the name of the factory method (ie 'getByName') map/list associated with the specified input collection name
	 * @param dataPathCollName				Data path collection name
	 * @return								Get by name method name
	 */
	public String getGetByNameMethodName(String dataPathCollName) {
		// Returns null both before any mapping is set and for a collection name that has no
		// mapping.
		if (m_mapByName == null)
			return null;
		else
			return (String)m_mapByName.get(dataPathCollName);
	}

	/**
	 * Return the primary collection name in the format of the data path collection name
	 * @return								Data path name of the primary collection
	 */		
	protected String getPrimaryCollectionName() {
		// Never returns null: an unset name comes back as "", so callers can compare or
		// concatenate without a null check.
		if (m_strPrimaryCollName == null)
			return "";
		else
			return m_strPrimaryCollName;
	}

	/**
	 * Setter method for the get-by-name accessor method name associated with the
	 * specified data path collection name
	 * @param dataPathCollName				Data path collection name
	 * @param getByNameMethodName			Name of the get-by-name accessor (eg 'getByName')
	 */
	public void setGetByNameMethodName(String dataPathCollName, String getByNameMethodName) {
		if (m_mapByName == null)
			m_mapByName = new HashMap();
		// A second call for the same collection name replaces the earlier method name.
		m_mapByName.put(dataPathCollName, getByNameMethodName);
	}
	
	/**
	 * Setter method for the primary collection name in the format of the data path collection name
	 * @param primCollName					Data path name of the primary collection
	 */
	protected void setPrimaryCollectionName(String primCollName) {
		m_strPrimaryCollName = primCollName;
	}
}
