/*
 * Four constructors each hand a message, either a LocalizableString or a plain String, and an
 * optional cause straight to CoreRuntimeException; the class adds no state beyond its fixed serial
 * version.
 */
package mellano.core;

import mellano.core.strings.LocalizableString;

/**
 * CoreRuntimeException thrown when a configuration is missing or invalid.
 */
public class ConfigurationException
extends CoreRuntimeException
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException( LocalizableString messageString )
	{
		super( messageString );
	}

	public ConfigurationException( LocalizableString messageString, Throwable cause )
	{
		super( messageString, cause );
	}

	public ConfigurationException( String message )
	{
		super( message );
	}

	public ConfigurationException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
