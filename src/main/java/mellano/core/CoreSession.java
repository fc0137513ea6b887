/*
 * Declares a session contract: locale, current date, keyed data, close listeners and an asm
 * ticket.
 */
package mellano.core;

import java.util.Calendar;
import java.util.Locale;

public interface CoreSession {
	
	public void registerSessionCloseListener(CoreSessionCloseListener listener);
	public void unregisterSessionCloseListener(CoreSessionCloseListener listener);
	public Calendar getCurrentDate();
	/**
	 * CoreRuntimeException formats messages and stack traces in this locale.
	 */
	public Locale getLocale();

    public void putData(String key, Object value);

    public Object getData(String key);

    public String getAsmTicket();
	
	

}
