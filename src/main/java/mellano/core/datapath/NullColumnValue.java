package mellano.core.datapath;

/**
 * Marker indicating that a column value is to be set to null.
 */
public class NullColumnValue
{
	private int m_Type;
	
	/**
	 * Package-private, so only this package creates markers; the type is stored as given.
	 */
	NullColumnValue(int type){
		m_Type=type;
	}
	
	public int getType(){
		return m_Type;
	}
}
