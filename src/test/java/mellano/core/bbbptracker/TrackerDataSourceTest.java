package mellano.core.bbbptracker;

/**
 * The tracker test with the DataSource connection type, looked up through the JNDI stand-in.
 */
public class TrackerDataSourceTest extends TrackerTest {

	@Override
	protected String connection() {
		System.setProperty("java.naming.factory.initial", "mellano.stubs.jndi.DataSourceContextFactory");
		System.setProperty("mellano.stubs.jndi.datasources",
				"jdbc/bbbp=" + BbbpDb.URL + "|" + BbbpDb.USER + "|" + BbbpDb.PASSWORD);
		return "<LicenseTable><ConnectionType>DataSource</ConnectionType></LicenseTable>"
				+ "<Connection><DataSource>jdbc/bbbp</DataSource><JDBC/></Connection>";
	}
}
