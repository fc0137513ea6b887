package mellano.core.logging.config;

import mellano.core.AlreadyInitializedException;
import mellano.core.ConfigurationException;
import mellano.core.logging.config.vo.ILoggingConfigVO;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.List;

/**    
 * <H2>
 * Title: {@link LoggingConfigurator}    
 * </H2>   
 * <P>   
 * Description:<BR>   
 * This class is an entry point for logging configuration
 * </P>   
 * 
 */
public class LoggingConfigurator {

	/**
	 * Volatile so that a thread which sees the flag unset before taking the lock reads the current
	 * value.
	 */
	private static volatile boolean m_isInitialized = false;

	/**
	 * This method provides an entry point to configure the logging framework,
	 * based on the logging configuration provided.<br>
	 * @param cnode
	 * @throws ConfigurationException
	 */
	public static void init(CNode cnode)
			throws AlreadyInitializedException, ConfigurationException,
			ConfigException {
		if (cnode != null) {
			if (!m_isInitialized) {
				synchronized (LoggingConfigurator.class) {
					if (m_isInitialized) {
						throw new AlreadyInitializedException();
					}
					LoggingConfigVOFactory loggingConfVOFactory = new LoggingConfigVOFactory();
					ILoggingConfigVO loggingConfVO = loggingConfVOFactory
							.createLoggingConfigVO(cnode);

					LoggingConfigAdapterFactory loggingConfAdapterFactory = new LoggingConfigAdapterFactory();
					IConfigAdapter m_configAdapter = loggingConfAdapterFactory
							.createLoggingConfigAdapter(loggingConfVO);
					m_configAdapter.configureLogger();
					// Set only after configureLogger returns, so a failed configuration leaves the
					// flag unset and init can be called again.
					m_isInitialized = true;
				}
			} else {
				// Once logging has been configured, any later call is rejected.
				throw new AlreadyInitializedException();
			}

		} else {
			throw new ConfigurationException(
					"Logging CNode instance is null");
		}
	}

	@SuppressWarnings("rawtypes")
	public void onChange(List list) {
	}
}
