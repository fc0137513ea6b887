package mellano.core;

import java.util.Locale;

/**
 * The generic implementation of the CoreSession interface.
 */
public class GenericCoreSession extends AbstractCoreSession {

	private String m_AsmTicket = null;
	/**
	 * Captures the JVM default locale when the session is built. Later changes to the default do
	 * not affect it.
	 */
	private Locale m_Locale = Locale.getDefault();
	
	/**
	 * Constructor.
	 */
	public GenericCoreSession() {
	}
	
	/**
	 * Constructor.
	 * @param asmTicket Asymmetric ticket
	 */
	public GenericCoreSession(String asmTicket) {
		m_AsmTicket = asmTicket;
	}
	
	/**
	 * Set asymmetric ticket.
	 * @param asmTicket Asymmetric ticket
	 */
	public void setAsmTicket(String asmTicket) {
		m_AsmTicket = asmTicket;
	}

	/**
	 * Null is accepted; getMessage(CoreSession) then passes a null locale on.
	 */
	public void setLocale(Locale locale) {
		m_Locale = locale;
	}

	@Override
	public String getAsmTicket() {
		return m_AsmTicket;
	}
	
	@Override
	public Locale getLocale()
	{
		return m_Locale;
	}
}
