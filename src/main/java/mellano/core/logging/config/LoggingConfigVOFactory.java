package mellano.core.logging.config;

import mellano.core.logging.config.vo.ILoggingConfigVO;
import mellano.core.logging.config.vo.JULLoggingConfigVO;
import mellano.core.logging.config.vo.Log4JLoggingConfigVO;
import mellano.core.logging.config.vo.logback.LogbackLoggingConfigVO;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class LoggingConfigVOFactory {

	private static final String LOGGING_FRAMEWORK_NODE_NAME = "loggingFramework";

	/**
	 * This method creates an instance of the specific logging configuration VO based on the loggingFramework configuration provided<br>
	 */
	@SuppressWarnings("rawtypes")
	public ILoggingConfigVO createLoggingConfigVO(CNode cnode) throws ConfigException{
		return initLoggingConfVO(cnode);
	}

	/**
	 * This method will read in and initialize the logging configuration VO
	 * based on the configuration.
	 * @param cnode
	 * @return the initialized loggingConfigVO object
	 * @throws ConfigException
	 */
	@SuppressWarnings("rawtypes")
	private ILoggingConfigVO initLoggingConfVO(CNode cnode) throws ConfigException{
		ILoggingConfigVO loggingConfigVO = null;

		if (cnode != null){
			String loggingFrameworkName = cnode.getString(LOGGING_FRAMEWORK_NODE_NAME);
			// A missing or empty loggingFramework value is a ConfigException.
			if (loggingFrameworkName != null && !loggingFrameworkName.isEmpty()){
				SupportedLoggingFrameworks loggingFramework;
				// valueOf is case-sensitive; a name that is not a SupportedLoggingFrameworks constant
				// is a ConfigException.
				try {
					loggingFramework = SupportedLoggingFrameworks.valueOf(loggingFrameworkName);
				} catch (IllegalArgumentException e) {
					throw new ConfigException("logging framework: '" + loggingFrameworkName + "' is unsupported!");
				}
				switch (loggingFramework) {
				case logback:
					loggingConfigVO = new LogbackLoggingConfigVO();
					break;
				case log4j:
					loggingConfigVO = new Log4JLoggingConfigVO();
					break;
				case javaUtilLogging:
					loggingConfigVO = new JULLoggingConfigVO();
					break;
				default:
					// Reached only if a constant is added to SupportedLoggingFrameworks without a
					// case here.
					throw new ConfigException("logging framework: '" + loggingFramework.toString() + "' is unsupported!");
				}

				if (loggingConfigVO != null){
					// Each VO reads its own settings from the same node that holds
					// loggingFramework.
					loggingConfigVO.init(cnode);
				}

			} else {
				throw new ConfigException("Illegal logging framework value!");
			}


		} else {
			throw new ConfigException("cnode provided is null - failed to initialize logging configuration!");
		}

		return loggingConfigVO;
	}
}
