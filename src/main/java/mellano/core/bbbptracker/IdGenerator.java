package mellano.core.bbbptracker;

import mellano.core.config.CNodeAccessor;

/**
 * An interface for ID Generator
 */
public interface IdGenerator {

  /**
   * Initializes from CNodeAccessor
   */
  void initialize(CNodeAccessor nodeAccessor);

  /**
   * Terminates the IdGenerator
   */
  void shutdown();

  /**
   * Generates next id
   *
   * @param tableName A string identifying the table for which the generated id is for.
   * @return the generated id
   */
  String nextId(String tableName);
}
