package mellano.core.logging.config.vo;

import mellano.core.logging.config.SupportedLoggingFrameworks;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

/**
 * Interface to be implemented by all the LoggingConfigVO instances.
 */
public interface ILoggingConfigVO {

  /**
   * Init method to initialize the logging configuration VO.
   * 
   * @param loggingRoot
   *          configuration
   * @throws ConfigException
   */
  public abstract void init(CNode loggingRoot) throws ConfigException;

  /**
   * Getter to check what is the desired logging framework
   * 
   * @return the logging framework: Log4j, Java.util.logging etc.
   */
  public SupportedLoggingFrameworks getLoggingFramework();

}
