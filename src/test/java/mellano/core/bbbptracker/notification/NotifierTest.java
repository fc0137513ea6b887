/*
 * Each test empties both tracker tables, inserts violation rows dated a minute back, and writes a
 * configuration pointing at the server's dynamic port and the test database. It then calls main
 * and checks the received mails, their parts, and the rows' status and notified columns. The
 * folder set as BBBP_NOTIFIER_HOME receives copies of the templates and, after a run, a backup
 * folder.
 */
package mellano.core.bbbptracker.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import mellano.core.bbbptracker.BbbpDb;
import mellano.core.bbbptracker.Tracker;

/**
 * The notifier run as its main against an in-process SMTP server, on rows written with the
 * tracker's own insert, with the shipped templates.
 */
public class NotifierTest {

	private GreenMail smtp;
	private File home;

	@Before
	public void setUp() throws Exception {
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.icegreen")).setLevel(Level.INFO);
		// A dynamic port avoids a clash with a fixed port already in use; runNotifier reads the
		// chosen port back from the server.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		home = Files.createTempDirectory("notifier").toFile();
		Files.createDirectory(new File(home, "templates").toPath());
		for (File template : new File("src/main/notifier/templates").listFiles())
			Files.copy(template.toPath(), new File(home, "templates/" + template.getName()).toPath());
		System.setProperty("BBBP_NOTIFIER_HOME", home.getPath());
		BbbpDb.update("delete from bbbp_violation");
		BbbpDb.update("delete from bbbp_tracker");
	}

	@After
	public void tearDown() {
		smtp.stop();
	}

	/**
	 * Binds the given objid, id and trace, the fixed name, application and module, status R and
	 * the reported time to the insert's parameters in that order.
	 */
	private void violation(String objid, String id, String stacktrace, long reported) throws Exception {
		BbbpDb.update(Tracker.INSERT_VIOLATION, objid, id, "Feature", "app", "m", stacktrace, "R",
				new Timestamp(reported));
	}

	/** Runs Notifier.main on a configuration with these Report settings. */
	private MimeMessage[] runNotifier(String report) throws Exception {
		// A new configuration file is written on each call and passed through the
		// mellano.config.path property; the port comes from the running server.
		System.setProperty("mellano.config.path", BbbpDb.config("<BBBPNotifier><Environment><Site>S1</Site>"
				+ "<Environment>test</Environment></Environment><EmailMessage><From>bbbp@localhost</From>"
				+ "<To>ops@localhost</To><Headers><Header><Name>X-Report</Name><Value>bbbp</Value></Header></Headers>"
				+ "</EmailMessage><EmailServer><Properties><Property><Name>mail.smtp.host</Name><Value>127.0.0.1</Value>"
				+ "</Property><Property><Name>mail.smtp.port</Name><Value>" + smtp.getSmtp().getPort() + "</Value>"
				+ "</Property></Properties><User/><Password/></EmailServer><Report>" + report + "</Report>"
				+ BbbpDb.JDBC + "</BBBPNotifier>").getPath());
		Notifier.main(new String[0]);
		return smtp.getReceivedMessages();
	}

	@Test
	public void mailsTheReportsAndMarksTheRowsNotified() throws Exception {
		// Rows are dated a minute in the past and one millisecond apart, so their order by
		// reported time is fixed.
		long t = System.currentTimeMillis() - 60000;
		violation("v1", "ID-A", "f1\nf2", t);
		violation("v2", "ID-A", "f1", t + 1); // a prefix of v1's trace: marked without a report
		violation("v3", "ID-B", null, t + 2);
		BbbpDb.update("insert into bbbp_tracker values (?, ?, ?, ?, ?, ?)", "t1", "tracker1", "1", "R",
				new Timestamp(t), null);

		MimeMessage[] mails = runNotifier("");

		// One mail carries the HTML body and the violation and tracker reports as attachments,
		// hence three parts; only v1 and v3 appear in the violation report, as its two ID- cells
		// show.
		assertEquals(1, mails.length);
		assertEquals("bbbp", mails[0].getHeader("X-Report", null));
		MimeMultipart parts = (MimeMultipart) mails[0].getContent();
		assertEquals(3, parts.getCount());
		String body = GreenMailUtil.getBody(parts.getBodyPart(0));
		assertTrue(body, body.contains("site S1, environment test") && body.contains("Violations: 2 in 1"));
		BodyPart violations = parts.getBodyPart(1), trackers = parts.getBodyPart(2);
		assertTrue(violations.getFileName(), violations.getFileName().startsWith("BBBP_Violation_Report_S1_test_"));
		String report = GreenMailUtil.getBody(violations);
		assertEquals(report, 2, report.split("<td>ID-").length - 1);
		assertTrue(report, report.contains("<td>v1</td>") && report.contains("<pre>f1") && report.contains("<td>v3</td>"));
		assertTrue(trackers.getFileName(), trackers.getFileName().startsWith("BBBP_Tracker_Report_S1_test_"));
		assertTrue(GreenMailUtil.getBody(trackers).contains("<td>tracker1</td><td>true</td>"));
		// Every row, including v2 which was never reported, ends with status N and a notified
		// time.
		assertEquals(Arrays.asList("t1|N|true", "v1|N|true", "v2|N|true", "v3|N|true"), BbbpDb.rows(
				"select objid, status, notified is not null from bbbp_violation union all "
						+ "select objid, status, notified is not null from bbbp_tracker order by 1"));
		// Each run leaves one backup subfolder holding the files it mailed.
		File[] backup = new File(home, "backup").listFiles();
		assertEquals(1, backup.length);
		assertEquals(3, backup[0].list().length); // body1.html and the two reports
	}

	@Test
	public void fullMailsAndTheLastPendingOneGoWithoutExcludedReports() throws Exception {
		long t = System.currentTimeMillis() - 60000;
		violation("v1", "ID-A", null, t);
		violation("v2", "ID-B", null, t + 1);

		// One record per report and one report per mail; blank names of reports left out are allowed.
		MimeMessage[] mails = runNotifier("<MaxRecords>1</MaxRecords><MaxReports>1</MaxReports>"
				+ "<IncludeTrackerReport>false</IncludeTrackerReport><TrackerReportName/>"
				+ "<IncludeLicenseTable>false</IncludeLicenseTable><LicenseTableName/>");

		// With MaxRecords 1 and MaxReports 1, each violation fills a mail alone, so there are two
		// mails, each with a body and one report.
		assertEquals(2, mails.length);
		for (MimeMessage mail : mails)
			assertEquals(2, ((MimeMultipart) mail.getContent()).getCount());
		// Both rows are marked N, so the last mail is sent even though it is not full.
		assertEquals(Collections.nCopies(2, "N"), BbbpDb.rows("select status from bbbp_violation"));
	}

	@Test
	public void aDuplicateSeenBeforeAFullMailIsNotReportedLater() throws Exception {
		long t = System.currentTimeMillis() - 60000;
		violation("v1", "ID-A", null, t);
		violation("v2", "ID-A", null, t + 1); // a duplicate of v1: marked without a report
		violation("v3", "ID-B", null, t + 2);

		// v1 and v3 fill the only report of the first mail
		MimeMessage[] mails = runNotifier("<MaxRecords>2</MaxRecords><MaxReports>1</MaxReports>"
				+ "<IncludeTrackerReport>false</IncludeTrackerReport><IncludeLicenseTable>false</IncludeLicenseTable>");

		// v1 and v3 fill the first mail, and v2, taken as v1's duplicate before that mail was
		// sent, is still marked N without causing a second mail.
		assertEquals(1, mails.length);
		assertEquals(Collections.nCopies(3, "N"), BbbpDb.rows("select status from bbbp_violation"));
	}
}
