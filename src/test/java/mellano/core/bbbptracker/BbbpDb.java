package mellano.core.bbbptracker;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The test database (system properties test.db.url, test.db.user, test.db.password) and
 * configuration files for the tracker, notifier and objidgen tests.
 */
public final class BbbpDb {
	public static final String URL = System.getProperty("test.db.url",
			"jdbc:postgresql://127.0.0.1:5432/coretest?stringtype=unspecified");
	public static final String USER = System.getProperty("test.db.user", "coretest");
	public static final String PASSWORD = System.getProperty("test.db.password", "coretest");
	/** The JDBC node of a configuration for the test database. */
	public static final String JDBC = "<JDBC><Driver>org.postgresql.Driver</Driver><URL>" + URL.replace("&", "&amp;")
			+ "</URL><User>" + USER + "</User><Password>" + PASSWORD + "</Password></JDBC>";

	private BbbpDb() {
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}

	/** Runs each statement, ? bound to args in order; returns the last update count. */
	public static int update(String sql, Object... args) throws SQLException {
		try (Connection c = connect(); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				s.setObject(i + 1, args[i]);
			return s.executeUpdate();
		}
	}

	/** The rows of a query, each row's columns joined by "|". */
	public static List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
					row.append('|').append(rs.getObject(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** Writes the configuration file <Config><BBBP>bbbp</BBBP></Config> and returns it. */
	public static File config(String bbbp) throws Exception {
		File conf = File.createTempFile("root", ".conf");
		conf.deleteOnExit();
		Files.write(conf.toPath(), ("<Config><Logging><Level>SEVERE</Level></Logging><BBBP>" + bbbp + "</BBBP></Config>")
				.getBytes(StandardCharsets.UTF_8));
		return conf;
	}
}
