package mellano.core.jdom.filter;

import java.io.Serializable;

/**
 * A filter on a <code>List</code>.
 */
public interface Filter extends Serializable {
	/**
	 * Returns <code>true</code> if the test is to include
	 * <code>Object</code> in filtered list or skip it.
	 *
	 * @param obj <code>Object</code> to test for inclusion or exception
	 * @return <code>true</code> if includeable, else <code>false</code>
	 */
	boolean matches(Object obj) ;
}
