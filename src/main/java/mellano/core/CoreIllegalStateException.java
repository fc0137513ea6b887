package mellano.core;

import mellano.core.strings.LocalizableString;

/**
 * CoreRuntimeException thrown when an operation is attempted in an illegal state.
 */
public class CoreIllegalStateException
extends CoreRuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both constructors require a localizable message; there is no plain-string form.
	 */
	public CoreIllegalStateException( LocalizableString messageString )
	{
		super( messageString );
	}
	
	public CoreIllegalStateException( LocalizableString messageString, Throwable cause )
	{
		super( messageString, cause );
	}
}
