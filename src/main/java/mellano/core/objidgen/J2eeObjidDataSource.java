package mellano.core.objidgen;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * An Objid Data Source based on a J2EE Data Source.
 */
public class J2eeObjidDataSource implements ObjidDataSource {

  private DataSource dataSrc;
  private String jndiName;

  /* Construct the data source
   */
  public J2eeObjidDataSource(DataSource dataSrc, String jndiName) {
    this.dataSrc = dataSrc;
    this.jndiName = jndiName;
  }
  /* Return a connection from the J2EE data source.
   */
  @Override
  public Connection getConnection() throws SQLException {
    return dataSrc.getConnection();
  }

  /* Close the connection.  This is done by returning the connection to the
   * connection pool.
   */
  @Override
  public void closeConnection(Connection conn) throws SQLException {
    conn.close();
  }

  /* Determine whether two data sources are equal.  They are considered equal
   * if they are associated with the same JNDI Name.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof J2eeObjidDataSource))
      return false;

    J2eeObjidDataSource other = (J2eeObjidDataSource)o;
    // The wrapped DataSource is not compared, so instances with the same JNDI name are equal even
    // over different DataSources. A null JNDI name makes this throw.
    return jndiName.equals(other.jndiName);
  }

  /* Return the hashcode of the object, this is based on the hashcode of the
   * JNDI path name
   */
  @Override
  public int hashCode() {
    return jndiName.hashCode();
  }

}
