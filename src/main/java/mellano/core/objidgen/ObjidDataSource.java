package mellano.core.objidgen;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Interface used by the ObjectId Generator to understand how to obtain a
 * connection from a data source. 
 */
public interface ObjidDataSource {

  /* Obtain a connection from the data source.
   */
  Connection getConnection() throws SQLException;

  /* Close the connection returned by the data source.
   */
  void closeConnection(Connection conn) throws SQLException;

  /* Implement the equals operation, classes implementing this ensure that
   * they implement the equals() operation for each implementation.  This is
   * used for caching of objects of this type.
   */
  public boolean equals(Object other);

  /* Implement the hashcode() method, classes implementing this ensure that
   * they have a valid has code for each implementation.  This is used for
   * caching data source's in a hashmap.
   */
  public int hashCode();
}
