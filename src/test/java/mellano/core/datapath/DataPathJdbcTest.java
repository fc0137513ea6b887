/*
 * Creates the dp_account and dp_budget tables with fixed rows, writes a DataPath configuration
 * with four resources sharing one schema, and initializes CoreDataPath from it once for the class.
 * Main connects by driver and URL, Cont and Gone look up JNDI names, and Fact builds the nested
 * Factory by class name. The tests read and write through path strings of the form
 * $Resource:TABLE(filter):COLUMN, follow relations, and compare the error message each failure
 * gives.
 */
package mellano.core.datapath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mellano.config.ConfigManager;

import mellano.core.ConnectionFactory;
import mellano.core.CoreRuntimeException;
import mellano.core.LStr;

/**
 * Datapaths over PostgreSQL through a DataPath configuration with Local, Container (the JNDI
 * stand-in) and ConnectionFactory resources. Tables dp_account and dp_budget are this
 * test's own.
 */
public class DataPathJdbcTest {

	static final String URL = System.getProperty("test.db.url",
			"jdbc:postgresql://127.0.0.1:5432/coretest?stringtype=unspecified");
	static final String USER = System.getProperty("test.db.user", "coretest");
	static final String PASSWORD = System.getProperty("test.db.password", "coretest");

	/** The caller's connection factory, named in the ConnectionFactory resource. */
	public static class Factory implements ConnectionFactory {
		/**
		 * The resource name is ignored: every Factory connects to the one test database.
		 */
		public Factory(String resourceName) {
		}

		/**
		 * Opens a new connection on each call and wraps SQLException in IllegalStateException, as
		 * the method declares no checked exception.
		 */
		public Connection getConnection() {
			try {
				return DriverManager.getConnection(URL, USER, PASSWORD);
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}

		public void returnConnection(Connection connection) {
			try {
				connection.close();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}

		public boolean canCommit() {
			return true;
		}
	}

	@BeforeClass
	public static void configure() throws Exception {
		// The JNDI factory and the PortableRemoteObject delegate are set before initialization, so
		// Cont can look up jdbc/coretest, mapped here to the test database; jdbc/missing is left
		// unmapped for the error test.
		System.setProperty("java.naming.factory.initial", "mellano.stubs.jndi.DataSourceContextFactory");
		System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", "mellano.stubs.jndi.NarrowDelegate");
		System.setProperty("mellano.stubs.jndi.datasources", "jdbc/coretest=" + URL + "|" + USER + "|" + PASSWORD);
		try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement st = c.createStatement()) {
			st.execute("drop table if exists dp_budget");
			st.execute("drop table if exists dp_account");
			st.execute("create table dp_account (objid integer primary key, acct_no integer, name varchar(20), balance integer)");
			st.execute("create table dp_budget (objid integer primary key, acct_no integer, year integer, amount integer)");
			// Accounts: acct 5 named Main with balance 100, and acct 6 named Other with balance
			// 300. Budgets: acct 5 has 1000 for 2023 and 1200 for 2024, and acct 6 has 9 for 2024.
			insert(c, "insert into dp_account values (?, ?, ?, ?)", 1, 5, "Main", 100, 2, 6, "Other", 300);
			insert(c, "insert into dp_budget values (?, ?, ?, ?)", 11, 5, 2023, 1000, 12, 5, 2024, 1200, 13, 6, 2024, 9);
		}
		// The schema gives DP_ACCOUNT a relation named budget, joining ACCT_NO to
		// DP_BUDGET.ACCT_NO and restricted to YEAR = 2023, and a property named bal for the
		// BALANCE column.
		String schema = "<Schema>bill<bill><Name>bill</Name><Table><Name>DP_ACCOUNT</Name>"
				+ "<Relations><Name>budget</Name><Value>ACCT_NO/DP_BUDGET/ACCT_NO(YEAR = 2023)</Value></Relations>"
				+ "<Properties><PropName>bal</PropName><PropPath>BALANCE</PropPath></Properties></Table></bill></Schema>";
		String xml = "<Config><DataPath><Jdbc><Resources>"
				+ "<Local><Name>Main</Name><DriverClassName>org.postgresql.Driver</DriverClassName>"
				+ "<DatabaseURL>" + URL.replace("&", "&amp;") + "</DatabaseURL><Username>" + USER + "</Username>"
				+ "<Password>" + PASSWORD + "</Password>" + schema + "</Local>"
				+ "<Container><Name>Cont</Name><DataSource>jdbc/coretest</DataSource><Password/>" + schema + "</Container>"
				+ "<Container><Name>Gone</Name><DataSource>jdbc/missing</DataSource><Password/>" + schema + "</Container>"
				+ "<ConnectionFactory><Name>Fact</Name><ConnectionFactoryClassName>" + Factory.class.getName()
				+ "</ConnectionFactoryClassName>" + schema + "</ConnectionFactory>"
				+ "</Resources></Jdbc></DataPath></Config>";
		File file = File.createTempFile("datapath", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// getIndependentInstance is used instead of getInstance, which other tests point at their
		// own root files.
		ConfigManager config = ConfigManager.getIndependentInstance();
		config.setRootXmlURI(file.toURI().toURL());
		config.initialize();
		CoreDataPath.initialize(config.getRoot().getNode("DataPath"));
	}

	/**
	 * Binds the flat values four at a time: i % 4 + 1 picks parameters 1 to 4, and the insert runs
	 * when i % 4 is 3, so eight values make two rows; a trailing partial group is never executed.
	 */
	private static void insert(Connection c, String sql, Object... rows) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < rows.length; i++) {
				ps.setObject(i % 4 + 1, rows[i]);
				if (i % 4 == 3)
					ps.executeUpdate();
			}
		}
	}

	/**
	 * Passes null for the first and third arguments and 0 for the last; ctx holds the objects that
	 * a path's $name can refer to, such as RQ, F or B.
	 */
	private static Object read(Map<String, Object> ctx, String path) {
		return CoreDataPath.readItem(null, ctx, null, path, 0);
	}

	/**
	 * Writes with a new empty context and CREATE_NEVER, so a path whose row does not exist fails
	 * instead of inserting one.
	 */
	private static void write(String path, Object value) {
		CoreDataPath.writeItem(null, new HashMap<String, Object>(), null, path, value, CoreDataPath.CREATE_NEVER);
	}

	/**
	 * Returns the localized message of the CoreRuntimeException the call throws, and fails the
	 * test if it throws none; other exceptions propagate.
	 */
	private static String error(Runnable call) {
		try {
			call.run();
		} catch (CoreRuntimeException e) {
			return e.getLocalizableString().toString();
		}
		fail("no error");
		return null;
	}

	@Test
	public void eachJdbcPathFormReadsItsValue() {
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("RQ", Collections.singletonMap("acct", "5"));
		assertEquals(100, read(ctx, "$Main:DP_ACCOUNT(ACCT_NO = 5):BALANCE"));
		// The inline relation FROM/TABLE/TO(filter) follows ACCT_NO into DP_BUDGET, and its 2024
		// filter gives 1200 where the named relation budget, fixed to 2023, gives 1000.
		assertEquals(1200, read(ctx, "$Main:DP_ACCOUNT(ACCT_NO=5):ACCT_NO/DP_BUDGET/ACCT_NO(YEAR = 2024):AMOUNT"));
		assertEquals(1000, read(ctx, "$Main:DP_ACCOUNT(ACCT_NO=5):budget:AMOUNT"));
		assertEquals(100, read(ctx, "$Main:DP_ACCOUNT(ACCT_NO=5)!bal"));
		assertEquals(100, read(ctx, "$Main:DP_ACCOUNT(ACCT_NO = $RQ:acct):BALANCE"));
		assertEquals("Main", read(ctx, "$Main:DP_ACCOUNT(NAME = 'Main' AND BALANCE > 50):NAME"));

		// A path ending at a table returns the matching rows as JdbcFocusObject instances, which
		// can then be put in ctx and used as $F roots.
		JdbcFocusObject[] accounts = (JdbcFocusObject[]) read(ctx, "$Main:DP_ACCOUNT(ACCT_NO=5)");
		assertEquals(1, accounts.length);
		ctx.put("F", accounts[0]);
		assertEquals(100, read(ctx, "$F:BALANCE"));
		assertEquals(100, read(ctx, "$F:!bal"));
		assertEquals(1000, read(ctx, "$F:budget:AMOUNT"));

		// Without a year filter the relation yields both of acct 5's budget rows in no fixed
		// order, hence the set.
		JdbcFocusObject[] budgets = (JdbcFocusObject[]) read(ctx, "$Main:DP_ACCOUNT(ACCT_NO=5):ACCT_NO/DP_BUDGET/ACCT_NO");
		HashSet<Object> amounts = new HashSet<Object>();
		for (JdbcFocusObject budget : budgets) {
			ctx.put("B", budget);
			amounts.add(read(ctx, "$B:AMOUNT"));
		}
		assertEquals(new HashSet<Object>(Arrays.asList(1000, 1200)), amounts);
	}

	@Test
	public void eachResourceTypeWritesCommittedValues() {
		Map<String, Object> ctx = new HashMap<String, Object>();
		// Each value is written through one resource and read back through another, which only
		// shows the write if it was committed: 310 via Main to Cont, 320 via Cont to Fact, 330 via
		// Fact to Main, then 340 via a focus object from Cont to Fact.
		write("$Main:DP_ACCOUNT(ACCT_NO = 6):BALANCE", 310);
		assertEquals(310, read(ctx, "$Cont:DP_ACCOUNT(ACCT_NO = 6):BALANCE"));
		write("$Cont:DP_ACCOUNT(ACCT_NO = 6):BALANCE", 320);
		assertEquals(320, read(ctx, "$Fact:DP_ACCOUNT(ACCT_NO = 6):BALANCE"));
		write("$Fact:DP_ACCOUNT(ACCT_NO = 6):BALANCE", 330);
		assertEquals(330, read(ctx, "$Main:DP_ACCOUNT(ACCT_NO = 6):BALANCE"));
		ctx.put("F", ((JdbcFocusObject[]) read(ctx, "$Cont:DP_ACCOUNT(ACCT_NO = 6)"))[0]);
		CoreDataPath.writeItem(null, ctx, null, "$F:BALANCE", 340, CoreDataPath.CREATE_NEVER);
		assertEquals(340, read(ctx, "$Fact:DP_ACCOUNT(ACCT_NO = 6):BALANCE"));
	}

	@Test(timeout = 60000)
	public void filterLiteralsFunctionsAndRelationInsertsWork() {
		Map<String, Object> ctx = new HashMap<String, Object>();
		// '$x' inside quotes is compared as literal text, and UPPER shows that an SQL function is
		// allowed in a filter.
		assertEquals("Main", read(ctx, "$Main:DP_ACCOUNT(ACCT_NO = 5 AND NAME <> '$x'):NAME"));
		assertEquals(100, read(ctx, "$Main:DP_ACCOUNT(UPPER(NAME) = 'MAIN'):BALANCE"));
		// an insert through a two-field relation pairs each from-field with its own to-field
		String rel = "$Main:DP_ACCOUNT(ACCT_NO = 6):BALANCE+ACCT_NO/DP_BUDGET/AMOUNT+ACCT_NO";
		// Both items are written in one call, OBJID 14 and YEAR 2030, and the new budget row takes
		// ACCT_NO 6 from the account through the relation's second field pair, as the following
		// read checks.
		CoreDataPath.writeItems(null, ctx, null, new String[] { rel + ":OBJID", rel + ":YEAR" }, new Object[] { 14, 2030 },
				new int[] { CoreDataPath.CREATE_ALWAYS, CoreDataPath.CREATE_ALWAYS }, new CoreRuntimeException[2]);
		assertEquals(6, read(ctx, "$Main:DP_BUDGET(OBJID = 14):ACCT_NO"));
	}

	@Test
	public void badPathsAndMissingResourcesGiveTheirErrors() {
		final Map<String, Object> ctx = new HashMap<String, Object>();
		String sqlFailed = error(() -> read(ctx, "$Main:DP_ACCOUNT(ACCT_NO = 5):NO_SUCH"));
		assertTrue(sqlFailed, sqlFailed.startsWith("SQL statement failed: SELECT T1.no_such FROM DP_ACCOUNT T1 WHERE"));
		// the failed read was rolled back: the pooled connection serves the next read
		assertEquals(100, read(ctx, "$Main:DP_ACCOUNT(ACCT_NO = 5):BALANCE"));
		assertEquals(LStr.make("DP_JDBC_RELATION_NOT_FOUND", "DP_ACCOUNT", "nope").toString(),
				error(() -> read(ctx, "$Main:DP_ACCOUNT(ACCT_NO = 5):nope:AMOUNT")));
		assertEquals(LStr.make("DP_JDBC_PROPNAME_NOT_FOUND", "nope", "DP_ACCOUNT", "!nope").toString(),
				error(() -> read(ctx, "$Main:DP_ACCOUNT(ACCT_NO = 5)!nope")));
		String noRow = error(() -> write("$Main:DP_ACCOUNT(ACCT_NO = 99):BALANCE", 1));
		assertTrue(noRow, noRow.startsWith("No row found to update:"));
		// An unknown $name in a path is reported as a null context object, whereas building a
		// focus object directly for that name reports a resource missing from the configuration.
		assertEquals(LStr.make("DP_CONTEXT_OBJ_NULL", "Nowhere").toString(),
				error(() -> read(ctx, "$Nowhere:DP_ACCOUNT(ACCT_NO = 5):BALANCE")));
		assertEquals(LStr.make("DP_CFG_RSRC_NOT_FOUND", "Nowhere").toString(),
				error(() -> new CoreJdbcFocusObjectImpl(null, "Nowhere")));
		// Gone's JNDI name is unbound, so the connection error names the resource Container.Gone
		// with an empty user and includes the NameNotFoundException.
		String unbound = error(() -> read(ctx, "$Gone:DP_ACCOUNT(ACCT_NO = 5):BALANCE"));
		assertTrue(unbound, unbound.startsWith("Could not connect to JDBC resource Container.Gone as user . "
				+ "javax.naming.NameNotFoundException: jdbc/missing"));
	}
}
