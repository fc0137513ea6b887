/*
 * A ConfigurationException subtype whose two constructors pass a localizable message, with or
 * without a cause, straight to the superclass.
 */
package mellano.core.config;

import mellano.core.ConfigurationException;
import mellano.core.strings.LocalizableString;

public class ConfigDecryptException extends ConfigurationException {

  private static final long serialVersionUID = 1L;

  public ConfigDecryptException(LocalizableString msg, Throwable cause)
  {
    super(msg,cause);
  }

  public ConfigDecryptException(LocalizableString msg)
  {
    super(msg);
  }


}
