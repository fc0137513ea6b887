package mellano.core;

/**
 * Register through CoreSession.registerSessionCloseListener to be notified by onSessionClose.
 */
public interface CoreSessionCloseListener {

	/**
	 * Called on each registered listener when the session is closed.
	 */	
	public void onSessionClose(CoreSession session);
}
