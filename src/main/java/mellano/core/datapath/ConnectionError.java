package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;

/**
 * CoreRuntimeException thrown when a connection to an external system fails; such a
 * connection is closed instead of being returned to its pool.
 */
public class ConnectionError
	extends CoreRuntimeException
{
	private static final long serialVersionUID = 1L;

	public ConnectionError(LocalizableString messageString)
	{
		super(messageString);
	}

	public ConnectionError(LocalizableString messageString, Throwable cause)
	{
		super(messageString, cause);
	}
}
