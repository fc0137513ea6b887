package mellano.core.datapath;

/**
 * This class is used as utility when writing JDBC Focus persisted objects to SQL.
 * It is used to track the parent path of an object together with the
 * JdbcFocusObject it belongs to.
 */
public class PathsAndJdbcObj {

	//	PathWithoutFieldName is the entire path less the last
	//	get operation for this key. Example:
	//		GroupMember:MemberIdentity:getBanId
	//	this m_Obj would be in the GroupMember's top object
	//	for this key and
	//	m_PathWithoutFieldName would be:
	//		GroupMember:MemberIdentity
	String m_pathWithoutFieldName;
	JdbcFocusObject m_Obj;
	
	public boolean equals(Object obj){
		// Equal only when the paths match and both refer to the same JdbcFocusObject instance
		// (identity, not equals). The path must be non-null.
		if(m_pathWithoutFieldName.equals(((PathsAndJdbcObj)obj).m_pathWithoutFieldName) &&
			m_Obj == ((PathsAndJdbcObj)obj).m_Obj){
			return true;
		}
		return false;
	}

	public int hashCode(){
		// Hashes on the path alone, which is consistent with equals. Entries that differ only in
		// m_Obj share a bucket.
		return m_pathWithoutFieldName.hashCode();
	}
}
