package mellano.core;

import mellano.core.strings.CoreLocalizableString;
import mellano.core.strings.LocalizableString;

/**
 * this is a helper class to create LocalizableString for Core packages
 * 
 * */
public class LStr {
	
	/**
	 * This member holds resource bundle name for all messages coming from core package.
	 * */
	public static final String RESOURCE_BUNDLE = "mellano.core.Resources"; //$NON-NLS-1$
	
	/**
	 * Factory method to generate LocalizableString to message string from {@link #RESOURCE_BUNDLE}
	 * */
	public static LocalizableString make(String key, Object... params) {
		// Every key is resolved against RESOURCE_BUNDLE.
		return new CoreLocalizableString(RESOURCE_BUNDLE, key, params);
	}
}
