/*
 * A single lookup that returns a String for a match string within a session.
 */
package mellano.core.expr;

import mellano.core.CoreSession;

public interface StringLookup
{
	public String findString(String strMatch, CoreSession session);
}
