package mellano.core.objidgen;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The objid generator relies on a connection to obtain object versions and
 * thus does not manage the process of generating new connections.  Thus this
 * class serves as a simple container for a connection. 
 */

public class SimpleObjidDataSource implements ObjidDataSource 
{
  
  /** The connection used for generating ids */
  private Connection conn;

  /** Constructor - sets the autocommit property to false */
  public SimpleObjidDataSource(Connection conn) throws SQLException {
    // Auto-commit is turned off on the caller's own connection, and that change outlives this
    // object.
    if (conn.getAutoCommit()) conn.setAutoCommit(false);
    this.conn = conn;
  }

  /* (non-Javadoc)
   * @see mellano.core.objidgen.ObjidDataSource#getConnection()
   */
  @Override
  public Connection getConnection() {
    // Every call returns the same connection, and closeConnection leaves it open, so its lifetime
    // stays with the caller.
    return conn;
  }

  /* (non-Javadoc)
   * @see mellano.core.objidgen.ObjidDataSource#closeConnection(java.sql.Connection)
   */
  @Override
  public void closeConnection(Connection conn) { }
}
