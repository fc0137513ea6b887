package mellano.core.jdom.output;

/**
 * Decides, one character at a time, whether output must escape it.
 */
public interface EscapeStrategy {
	/**
	 * This will determine if the character should be escaped or not.
	 *
	 * @param ch <code>char</code> character to consider escaping
	 * @return <code>true</code> if character should be escaped,
     *         otherwise <code>false</code>
	 */
	boolean shouldEscape(char ch) ;
}
