package mellano.core;

/**
 * This exception is thrown when some initialization is done second time.
 * 
 */
public class AlreadyInitializedException extends CoreException {
	/**
	 * Has no message; the inherited no-argument constructor logs it on creation.
	 */
	private static final long serialVersionUID = 1L;
}
