/*
 * Selects log4j as the logging framework on top of the shared node reading in
 * AbstractLoggingConfigVO. Every factory here returns null, so after the inherited init,
 * getAppenders and getFilters return null while the framework name, per-class-loader flag and
 * logger definitions are still read from the node.
 */
package mellano.core.logging.config.vo;

import mellano.core.logging.config.SupportedLoggingFrameworks;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

/**
 * Log4J general logging configuration VO.
 *
 */
public class Log4JLoggingConfigVO extends AbstractLoggingConfigVO {

	@Override
	public SupportedLoggingFrameworks getLoggingFramework() {
		return SupportedLoggingFrameworks.log4j;
	}

	/**
	 * The inherited init stores this as the list that each logger's appender name is checked
	 * against.
	 */
	@Override
	protected AppendersListVO initAppendersList() throws ConfigException {
		return null;
	}

	@Override
	protected AbstractAppenderVO initDataSourceAppenderVO(CNode appenderCNode)
			throws ConfigException {
		return null;
	}

	@Override
	protected AbstractAppenderVO initJdbcAppenderVO(CNode appenderCNode)
			throws ConfigException {
		return null;
	}

	@Override
	protected AbstractAppenderVO initRollingFileAppenderVO(CNode appenderCNode)
			throws ConfigException {
		return null;
	}

	@Override
	protected AbstractAppenderVO initConsoleAppenderVO(CNode appenderCNode)
			throws ConfigException {
		return null;
	}

	@Override
	protected AbstractAppenderVO initCustomAppenderVO(CNode appenderCNode)
			throws ConfigException {
		return null;
	}

	@Override
	protected FiltersListVO initFiltersList() throws ConfigException {
		return null;
	}

	@Override
	protected AbstractFilterVO initCustomFilterVO(CNode filterCNode)
			throws ConfigException {
		return null;
	}
}
