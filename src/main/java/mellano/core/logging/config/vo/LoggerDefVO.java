package mellano.core.logging.config.vo;

/**
 * Value object to hold the configuration data of a logger instance.
 *
 */
public class LoggerDefVO {

	/**
	 * Setters are protected, so only same-package code and subclasses fill these. When built by
	 * AbstractLoggingConfigVO, the name is never null or empty, and the appender name is short and
	 * matches a configured appender.
	 */
	private String m_loggerName;
	private String m_loggingLevel;
	private String m_appenderName;
	/**
	 * Defaults to false until setAdditivityFlag is called.
	 */
	private boolean m_additivityFlag;

	/**
	 * @return the loggerName
	 */
	public String getLoggerName() {
		return m_loggerName;
	}

	/**
	 * @param loggerName the loggerName to set
	 */
	protected void setLoggerName(String loggerName) {
		m_loggerName = loggerName;
	}

	/**
	 * @return the loggingLevel
	 */
	public String getLoggingLevel() {
		return m_loggingLevel;
	}

	/**
	 * @param loggingLevel the loggingLevel to set
	 */
	protected void setLoggingLevel(String loggingLevel) {
		m_loggingLevel = loggingLevel;
	}

	/**
	 * @return the appenderName
	 */
	public String getAppenderName() {
		return m_appenderName;
	}

	/**
	 * @param appenderName the appenderName to set
	 */
	protected void setAppenderName(String appenderName) {
		this.m_appenderName = appenderName;
	}

	/**
	 * @return the additivityFlag
	 */
	public boolean isAdditivityFlag() {
		return m_additivityFlag;
	}

	/**
	 * @param additivityFlag the additivityFlag to set
	 */
	protected void setAdditivityFlag(boolean additivityFlag) {
		this.m_additivityFlag = additivityFlag;
	}

}
