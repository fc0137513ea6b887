/*
 * Resolves a message key to text by building an LStr and rendering it in the session's locale.
 */
package mellano.core.expr;

import mellano.core.CoreSession;
import mellano.core.LStr;

/**
 * Default string lookup implementation, using <code>LStr</code>.
 */
class DefaultStringLookup implements StringLookup {

	public String findString(String key, CoreSession session) {
		// The session must not be null, because its locale is read here.
		return LStr.make(key).toString(session.getLocale());		
	}

}
