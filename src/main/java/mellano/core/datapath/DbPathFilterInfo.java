/*
 * Describes one table's row filter for a JDBC data path, held either as a column-to-value map or
 * as a filter string, and tied to the table alias "T" plus the table id. For Oracle, which treats
 * an empty string as null, both constructors turn empty comparisons into null tests.
 * getFilterString turns the filter into a SQL condition and appends bind values to the caller's
 * list, while compareFilter decides whether two filters are the same.
 */
package mellano.core.datapath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class DbPathFilterInfo {
	Map m_FilterMap;
	String m_FilterString;
	int m_TableId;
	JdbcBaseConnection.DatabaseType m_DBType;
	
	DbPathFilterInfo(Map map, int tableId, JdbcBaseConnection.DatabaseType dbType) {
		// For Oracle this rewrites the caller's map in place rather than copying it.
		m_FilterMap = normalize(map, dbType);
		m_FilterString = null;
		m_TableId = tableId;
		m_DBType = dbType;
	}
	DbPathFilterInfo(String filter, int tableId, JdbcBaseConnection.DatabaseType dbType) {
		m_FilterMap = null;
		if (filter != null) {
			filter = filter.trim(); 
			// A blank filter becomes null, so getFilterString returns null for it.
			if (filter.length() == 0)
				filter = null;
		}
		m_FilterString = normalize(filter, dbType);
		m_TableId = tableId;
		m_DBType = dbType;
	}
	
	public String toString() {
		if (m_FilterMap != null)
			return "DbPathFilterInfo, filter=" + m_FilterMap;
		else
			return "DbPathFilterInfo, filter=" + m_FilterString;
	}
	
	boolean compareFilter(DbPathFilterInfo src) {
		// Maps are compared by reference, so two map filters match only when they share one Map
		// instance and the same table id.
		if (m_FilterMap != src.m_FilterMap || m_TableId != src.m_TableId)
			return false;
		if (m_FilterString != null && src.m_FilterString != null)
			return (m_FilterString.compareTo(src.m_FilterString) == 0);
		else
			return (m_FilterString == src.m_FilterString);
	}
	
	String getFilterString(ArrayList bindList) {
		if (m_FilterString != null) { 
			return JdbcPathInfo.buildQualifiedFilterString("T"+m_TableId, m_FilterString, bindList);
		}
		else if (m_FilterMap != null) {
			StringBuffer sb = new StringBuffer();
			for (Iterator itr = m_FilterMap.entrySet().iterator(); itr.hasNext();) {
				Map.Entry entry = (Map.Entry)itr.next();
				if (sb.length() > 0)
					sb.append(" AND ");
				// empty values are normalized to the string "null" and are filtered with "is null"
				Object value = entry.getValue();
				// After Oracle normalization, table id 3 and {A=null, B=x} give "T3.A is null AND
				// T3.B= ? " with x bound, in the map's iteration order.
				if (value != null && (value instanceof String) && value.equals("null"))
					sb.append("T" + m_TableId + "." + entry.getKey() + " is null");
				else {
					sb.append("T" + m_TableId + "." + entry.getKey() + "= ? ");
					bindList.add(value);
				}
			}
			return sb.toString();
		}
		return null;
	}
	
	String[] getFieldList() {
		if (m_FilterMap == null)
			return null;
		return (String[])m_FilterMap.keySet().toArray(new String[m_FilterMap.size()]);
	}

	private String normalize(String filter, JdbcBaseConnection.DatabaseType dbType) {
		if (dbType != JdbcBaseConnection.DatabaseType.ORACLE) 
			return filter;
		if (filter != null && filter.indexOf("''") != -1){
			// The != pattern must run first, or "!= ''" would match the = pattern and become "! is
			// null".
			String normalized = filter.replaceAll("!=\\s*''"," is not null");
			normalized = normalized.replaceAll("=\\s*''"," is null");
			return normalized;
		}
		return filter;
	}
	
	private Map normalize(Map filterMap, JdbcBaseConnection.DatabaseType dbType) {
		if (dbType != JdbcBaseConnection.DatabaseType.ORACLE) 
			return filterMap;
		Map toBeAddedMap = null;
		if (filterMap != null && filterMap.size() > 0){
			toBeAddedMap = new HashMap();
			Iterator iter = filterMap.entrySet().iterator();
			for(int i = 0; iter.hasNext(); i++){
				Map.Entry entry = (Map.Entry) iter.next();
				Object value = entry.getValue();
				if (value == null || (value instanceof String && ((String)value).trim().equals("''"))){
					toBeAddedMap.put(entry.getKey(), "null");
					// Entries are removed through the iterator and re-added after the loop, which
					// avoids a ConcurrentModificationException.
					iter.remove();
				}
			}
		}
		if (toBeAddedMap != null && toBeAddedMap.size() > 0)
			filterMap.putAll(toBeAddedMap);
		return filterMap;
	}
	
}
