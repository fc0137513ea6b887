package mellano.core.logging.config.vo.logback;

/**
 * Enum of supported Turbofilters
 */
public enum TurboFilterTypes {
	/**
	 * Constant names are lower camel case, so valueOf lookups must match that case exactly.
	 */
	mdcTurboFilter,

	markerTurboFilter,

	customTurboFilter;
}
