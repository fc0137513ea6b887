package mellano.core.logging.config.vo.logback;

import java.util.ArrayList;

/**
 * Turbo filters list value object
 */
public class TurboFiltersListVO extends ArrayList<AbstractTurboFilterVO> {

	/**
	 * Changing this value makes lists serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -6513816422058814628L;

	/**
	 * CTOR
	 */
	public TurboFiltersListVO() {

	}

}
