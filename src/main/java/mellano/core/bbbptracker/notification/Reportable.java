/*
 * Declares a single accessor for the date on which an implementing object was reported.
 */
package mellano.core.bbbptracker.notification;

import java.util.Date;

public interface Reportable {
	
	public Date getReported();

}
