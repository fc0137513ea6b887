/*
 * Stand-in for a JNDI container (stubs/, see README): an InitialContextFactory, selected by
 * java.naming.factory.initial=mellano.stubs.jndi.DataSourceContextFactory, whose context binds
 * the DataSources named in the system property mellano.stubs.jndi.datasources, each one taking
 * its connections from DriverManager. The property is read at every lookup and lists entries
 * separated by ";" (blanks around entries ignored):
 *
 *     name=url|user|password;name2=url2|user2|password2
 *
 * The name ends at the first "=" and is matched exactly; "|user|password" may be left out
 * (DriverManager.getConnection(url)). "java:comp/UserTransaction" answers null: no container
 * transaction, so callers commit their own writes. Any other name throws NameNotFoundException.
 * close() does nothing; every other context method throws OperationNotSupportedException.
 */
package mellano.stubs.jndi;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

public class DataSourceContextFactory implements InitialContextFactory {

	/** The system property listing the bound DataSources. */
	public static final String DATASOURCES = "mellano.stubs.jndi.datasources";

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return new StandInContext();
	}

	/**
	 * A lazy InitialContext that never builds a default context: lookup(String) answers from
	 * the setting, close() (inherited) has nothing to close, everything else lands in
	 * getDefaultInitCtx() and is refused.
	 */
	static class StandInContext extends InitialContext {
		StandInContext() throws NamingException {
			super(true);
		}

		@Override
		public Object lookup(String name) throws NamingException {
			if ("java:comp/UserTransaction".equals(name))
				return null;
			String setting = System.getProperty(DATASOURCES, "");
			for (String entry : setting.split(";")) {
				int eq = entry.indexOf('=');
				if (eq > 0 && entry.substring(0, eq).trim().equals(name))
					return new DriverManagerDataSource(entry.substring(eq + 1).trim().split("\\|", 3));
			}
			throw new NameNotFoundException(name);
		}

		@Override
		protected Context getDefaultInitCtx() throws NamingException {
			throw new OperationNotSupportedException("the JNDI stand-in only looks up names");
		}
	}

	/** A DataSource over DriverManager: url, and optionally user and password. */
	static class DriverManagerDataSource implements DataSource {
		private final String[] urlUserPassword;

		DriverManagerDataSource(String[] urlUserPassword) {
			this.urlUserPassword = urlUserPassword;
		}

		@Override
		public Connection getConnection() throws SQLException {
			if (urlUserPassword.length == 1)
				return DriverManager.getConnection(urlUserPassword[0]);
			return getConnection(urlUserPassword[1], urlUserPassword.length > 2 ? urlUserPassword[2] : "");
		}

		@Override
		public Connection getConnection(String user, String password) throws SQLException {
			return DriverManager.getConnection(urlUserPassword[0], user, password);
		}

		@Override
		public PrintWriter getLogWriter() {
			return null;
		}

		@Override
		public void setLogWriter(PrintWriter out) {
		}

		@Override
		public void setLoginTimeout(int seconds) {
		}

		@Override
		public int getLoginTimeout() {
			return 0;
		}

		@Override
		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}

		@Override
		public <T> T unwrap(Class<T> iface) throws SQLException {
			if (iface.isInstance(this))
				return iface.cast(this);
			throw new SQLException("not a wrapper for " + iface.getName());
		}

		@Override
		public boolean isWrapperFor(Class<?> iface) {
			return iface.isInstance(this);
		}
	}
}
