/*
 * Reports java.util.logging as the framework; init ignores the given node, so nothing is read and
 * no configuration state is kept.
 */
package mellano.core.logging.config.vo;

import mellano.core.logging.config.SupportedLoggingFrameworks;

import com.mellano.config.CNode;

/**
 * Logging configuration VO for Java.util.logging framework.
 * 
 */
public class JULLoggingConfigVO implements ILoggingConfigVO {

  @Override
  public SupportedLoggingFrameworks getLoggingFramework() {
    return SupportedLoggingFrameworks.javaUtilLogging;
  }

  @Override
  public void init(CNode loggingRoot) {
  }

}
