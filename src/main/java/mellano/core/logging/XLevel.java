/*
 * Defines java.util.logging levels whose names resolve through the mellano.core.Resources bundle.
 */
package mellano.core.logging;

import java.util.logging.Level;

/**
 * Wrapper for standard Logging levels.
 */
class XLevel extends Level {

	private static final long serialVersionUID = -8646821284192947117L;

	XLevel(String strName, int nLevel) {
		super(strName, nLevel, "mellano.core.Resources");
	}
}
