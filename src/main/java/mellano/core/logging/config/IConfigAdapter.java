package mellano.core.logging.config;

/**
 * Package-private contract for applying a logging configuration.
 */
interface IConfigAdapter {
	/**
	 * Configures logger for usage.
	 */
	void configureLogger();
}
