/*
 * Enumerates connection types, each with a readable description that only package code can read
 * through getDescription.
 */
package mellano.core.bbbptracker;

/**
 * Connection types.
 */
public enum ConnType {
  DataSource ("Data Source"),
  ConnectionFactory ("Connection Factory"),
  JDBC ("Jdbc");

  private String description;

  ConnType (String description) {
    this.description = description;
  }

  String getDescription() {
    return description;
  }
}
