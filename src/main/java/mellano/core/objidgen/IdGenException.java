package mellano.core.objidgen;

import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;

/**
 * Thrown by IdGen when the host address or the fake process id cannot be obtained.
 */
class IdGenException extends CoreRuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor for IdGenException with specified detailed error message.
   * @param messageString the error message.
   */
  IdGenException(LocalizableString messageString) {
    super(messageString);
  }
}
