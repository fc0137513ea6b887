package mellano.core.bbbptracker;

import mellano.core.AlreadyInitializedException;
import mellano.core.ConfigurationException;
import mellano.core.CoreRuntimeException;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

/**
 * Error Handling Type
 */
public enum ErrorHandlingType {
  Throw ("Throw Exception"),
  Log ("Log Error"),
  Ignore("Ignore");

  private String description;
  /**
   * Assigned in the static block after the constants are built, so the constructor must not use
   * it.
   */
  final static Logger LOGGER;

  static {
    // Logs under Tracker's package name rather than this enum's.
    LOGGER = Logger.getLogger(Tracker.class.getPackage().getName());
  }

  ErrorHandlingType(String description) {
    this.description = description;
  }

  String getDescription() {
    return description;
  }

  /**
   * Handles AlreadyInitializedException according to error handling type
   *
   * @throws AlreadyInitializedException if specified by error handling type
   */
  static void dealWithProblem(final AlreadyInitializedException problem, ErrorHandlingType errorType)
          throws AlreadyInitializedException {
    // A null errorType throws NullPointerException here. Log reports at SEVERE and returns; Ignore
    // falls to default and drops the problem; only Throw rethrows.
    switch (errorType) {
      case Log:
        LOGGER.log(LogLevel.SEVERE, problem.getLocalizedMessage(), problem);
        break;
      case Throw:
        throw problem;
      default:
        break;
    }
  }

  /**
   * Handles ConfigurationException according to error handling type
   *
   * @throws ConfigurationException if specified by error handling type
   */
  static void dealWithProblem(final ConfigurationException problem, ErrorHandlingType errorType)
          throws ConfigurationException {
    // Same policy as the AlreadyInitializedException overload.
    switch (errorType) {
      case Log:
        LOGGER.log(LogLevel.SEVERE, problem.getLocalizedMessage(), problem);
        break;
      case Throw:
        throw problem;
      default:
        break;
    }
  }

  /**
   * Handles CoreRuntimeException according to error handling type
   *
   * @throws CoreRuntimeException if specified by error handling type
   */
  static void dealWithProblem(final CoreRuntimeException problem, ErrorHandlingType errorType)
          throws CoreRuntimeException {
    // Same policy as the AlreadyInitializedException overload.
    switch (errorType) {
      case Log:
        LOGGER.log(LogLevel.SEVERE, problem.getLocalizedMessage(), problem);
        break;
      case Throw:
        throw problem;
      default:
        break;
    }
  }
}
