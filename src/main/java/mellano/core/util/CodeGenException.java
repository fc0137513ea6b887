package mellano.core.util;

import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;

/**
 * <code>CodeGenException</code> instances are <code>java.lang.RuntimeException</code>
 * exceptions thrown when something occurs that should not happen.  While this
 * class allows wrapping any throwable, <code>CodeGenException</code> typically
 * wraps <code>java.lang.Exception</code> instances that are NOT handled by
 * application developers.
 *
 */
public class CodeGenException extends CoreRuntimeException {

    /**
     * A fixed serial id, since exceptions are serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a <code>CodeGenException</code> instance.
     * 
     * @param messageString The string resource containing further information about
     *             the error condition that has occurred 
     */
    public CodeGenException(LocalizableString messageString) {
        // The message stays a LocalizableString, so it is rendered in a locale only when read. As
        // a runtime exception it need not be declared by CodeGen methods.
        super(messageString);
    }

    /**
     * Create a <code>CodeGenException</code> instance.
     * 
     * @param messageString The string resource containing further information about
     *             the error condition that has occurred
     * @param cause The root cause of this exception  
     */
    public CodeGenException(LocalizableString messageString, Throwable cause) {
        super(messageString, cause);
    }
}
