package mellano.core;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base implementation of {@link CoreSession} holding per-session data and close listeners.
 */
public abstract class AbstractCoreSession implements CoreSession {
	/**
	 * Listeners are kept in registration order, so a listener registered twice is notified twice,
	 * and unregistering it removes only the first occurrence.
	 */
	protected List<CoreSessionCloseListener> m_SessionCloseListeners =
			Collections.synchronizedList(new LinkedList<CoreSessionCloseListener>());
	/**
	 * A null value is stored as a mapping, so getData returns null both for a null value and for a
	 * key that was never put.
	 */
	protected Map<String, Object> m_Data = Collections.synchronizedMap(new HashMap<String, Object>());

	/**
	 * Finalize the session; notifies all registered close listeners.
	 */
	public void close() {
		// The listener list is not cleared here, so calling close again notifies the same
		// listeners again.
		CoreSessionCloseListener[] listeners =
				m_SessionCloseListeners.toArray(new CoreSessionCloseListener[0]);
		for (CoreSessionCloseListener listener : listeners) {
			listener.onSessionClose(this);
		}
	}

	public abstract Locale getLocale();

	/**
	 * Not supported by this base implementation.
	 * 
	 * @throws UnsupportedOperationException always.
	 */
	public String getAsmTicket() {
		throw new UnsupportedOperationException();
	}

	/**
	 * 
	 * @return the current date for this business logic session.
	 */
	public Calendar getCurrentDate() {
		// Each call builds a new calendar set to the current time in the default time zone and
		// locale.
		return new GregorianCalendar();
	}

	/**
	 * Returns an object, stored for the session.
	 * 
	 * @param classNameBasedKey Key, must be based of class name of the requester.
	 * @return Object, stored for the session under the given key. Can be <code>null</code>
	 */
	public Object getData(String classNameBasedKey) {
		return m_Data.get(classNameBasedKey);
	}

	/**
	 * Puts an object into the storage held by the session.
	 * 
	 * @param classNameBasedKey Key, must be based of class name of the requester.
	 * @param value Object, to be stored for the session under the given key.
	 *            Can be <code>null</code>
	 */
	public void putData(String classNameBasedKey, Object value) {
		m_Data.put(classNameBasedKey, value);
	}

	/**
	 * Registers a {@link CoreSessionCloseListener}.
	 * 
	 * @param listener A instance of {@link CoreSessionCloseListener}.
	 */
	public void registerSessionCloseListener(CoreSessionCloseListener listener) {
		this.m_SessionCloseListeners.add(listener);
	}

	/**
	 * Unregisters a {@link CoreSessionCloseListener}.
	 * 
	 * @param listener A instance of {@link CoreSessionCloseListener}.
	 */
	public void unregisterSessionCloseListener(CoreSessionCloseListener listener) {
		this.m_SessionCloseListeners.remove(listener);
	}	
}
