package mellano.core;

import java.sql.Connection;

/**
 * This interface defines an operations set available on objects acting as 
 * JDBC connection manager.
 * Such an object is supposed to be available as SPI (service provider interface) 
 * to the performer.
 */
public interface ConnectionFactory
{
    /**
     * Get an open connection to the database.
     * @return connection
     */
    public Connection getConnection();

    /**
     * Return the connection back to the pool.
     * <pre>
     * connection = null; 
     * // this connection instance may not be used once its returned.
     * </pre>
     */
    public void returnConnection( Connection connection );
    
    /**
     * @return <CODE>true</CODE> if this <code>ConnectionFactory</code> may commit
     * the modifications in the course of its regular job,
     * <CODE>false</CODE> otherwise.
     */
    public boolean canCommit();
}
