/*
 * Mutable boolean holder, false until it is set, used as an out-parameter such as the ok flag of
 * countFlex.
 */
package mellano.core.expr;

public class RefBool
{
	private boolean m_Value = false;
	
	RefBool()
	{
	}
	
	public boolean getValue()
	{
		return m_Value;
	}
	
	public void setValue(boolean value)
	{
		m_Value = value;
	}
	
	@Override
	public String toString()
	{
		return String.valueOf(m_Value);
	}
}
