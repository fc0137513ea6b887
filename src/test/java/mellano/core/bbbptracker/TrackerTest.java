package mellano.core.bbbptracker;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.mellano.config.ConfigManager;

import mellano.core.CoreInitializer;

/**
 * The tracker, started through CoreInitializer on a configuration with the JDBC connection
 * type, records violations of ids that are not licensed (no licence rows exist) and its own
 * enabled row.
 */
public class TrackerTest {

	/** The tracker's connection settings under BBBPTracker. */
	protected String connection() {
		return "<LicenseTable><ConnectionType>JDBC</ConnectionType></LicenseTable><Connection>" + BbbpDb.JDBC
				+ "</Connection>";
	}

	@Test
	public void recordsOneViolationPerCallSiteAndItsEnabledRow() throws Exception {
		BbbpDb.update("delete from bbbp_violation");
		BbbpDb.update("delete from bbbp_tracker");
		ConfigManager config = ConfigManager.getInstance();
		config.setRootXmlURI(BbbpDb.config("<BBBPTracker><Name>tracker-test</Name>"
				+ "<Validation><Enabled>true</Enabled><ErrorHandling>Throw</ErrorHandling></Validation>" + connection()
				+ "<Reporting><IncludeStacktrace>true</IncludeStacktrace><Batching><MaxEnrties>0</MaxEnrties>"
				+ "</Batching></Reporting></BBBPTracker>").toURI().toURL());
		config.initialize();
		CoreInitializer.initialize(config.getRoot());

		for (int i = 0; i < 2; i++) // one call site twice: the second call finds the first row
			Tracker.validate("NOT-LICENSED", "Feature", "app", "moduleA");
		Tracker.validate("NOT-LICENSED", "Feature", "app", "moduleA"); // another call site
		Tracker.validate("NOT-LICENSED", "Feature", "app", "moduleB"); // another module

		assertEquals(Arrays.asList("NOT-LICENSED|Feature|app|moduleA|R|true",
				"NOT-LICENSED|Feature|app|moduleA|R|true", "NOT-LICENSED|Feature|app|moduleB|R|true"),
				BbbpDb.rows("select bbbp_id, bbbp_name, application, module, status, stacktrace like '%TrackerTest%'"
						+ " from bbbp_violation order by module"));
		assertEquals(Arrays.asList("tracker-test|1|R|null"),
				BbbpDb.rows("select tracker, enabled, status, notified from bbbp_tracker"));
	}
}
