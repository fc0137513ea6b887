package mellano.core.bbbptracker;

import mellano.core.config.CNodeAccessor;
import mellano.core.objidgen.IdGen;

/**
 * The default id generator
 */
public class DefaultIdGenerator implements IdGenerator {

  @Override
  public void initialize(CNodeAccessor nodeAccessor) {
    // No initialization that is needed
  }

  @Override
  public void shutdown() {
    IdGen.shutDown();
  }

  /**
   * tableName is ignored; every call returns IdGen.uniqueId() whatever the table.
   */
  @Override
  public String nextId(String tableName) {
    return IdGen.uniqueId();
  }
}
