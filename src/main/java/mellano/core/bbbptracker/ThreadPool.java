package mellano.core.bbbptracker;

import mellano.core.config.CNodeAccessor;

/**
 * An interface for a Thread Pool
 */
public interface ThreadPool {

  /**
   * Initializes from CNodeAccessor
   */
  void initialize(CNodeAccessor nodeAccessor);

  /**
   * Terminates the Thread Pool
   */
  void shutdown();

  /**
   * Runs a runnable
   */
  void run(Runnable runnable);
}
