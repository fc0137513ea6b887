/*
 * Picks the configuration adapter for a logging configuration from its framework: logback yields a
 * LogbackConfigAdapter, and any other framework throws CoreRuntimeException.
 */
package mellano.core.logging.config;

import mellano.core.CoreRuntimeException;
import mellano.core.LStr;
import mellano.core.logging.config.vo.ILoggingConfigVO;

class LoggingConfigAdapterFactory {

	protected IConfigAdapter createLoggingConfigAdapter(ILoggingConfigVO loggingConfVO){
		IConfigAdapter res = null;
		SupportedLoggingFrameworks loggingType = loggingConfVO.getLoggingFramework();
		switch (loggingType){
		case logback:
			res = new LogbackConfigAdapter(loggingConfVO);
			break;
		default:
			throw new CoreRuntimeException(LStr.make("expLogConfTypeNotSupported", loggingType)); 
		}
		return res;
	}
}
