/*
 * Ordered list of appender value objects, adding nothing to ArrayList.
 */
package mellano.core.logging.config.vo;

import java.util.ArrayList;

public class AppendersListVO extends ArrayList<AbstractAppenderVO> {
	private static final long serialVersionUID = -847334527249287420L;
}
