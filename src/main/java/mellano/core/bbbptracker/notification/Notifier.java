/*
 * Turns rows with status 'R' in the violation and tracker tables, plus the license table, into
 * HTML reports and e-mails them as attachments. The constructor reads and checks every setting,
 * tests the database connection and loads four Velocity templates from the notifier home. main
 * then calls process() until it returns false. Each pass groups rows into reports of at most
 * MaxRecords items and, when MaxReports reports exist, returns true with the reports kept in the
 * pending lists and m_pendingEmail set, so the next pass mails them before building more. Mailed
 * violation and tracker rows are set to status 'N'; mailed licenses are only remembered in memory.
 */
package mellano.core.bbbptracker.notification;

import mellano.core.ConfigurationException;
import mellano.core.CoreRuntimeException;
import mellano.core.LStr;
import mellano.core.bbbptracker.Tracker;
import mellano.core.bbbptracker.Violation;
import mellano.core.config.ConfigDecryptException;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.security.SecurityContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.log.NullLogChute;

public class Notifier {

	private static final String MELLANO_CONFIG_PATH = "mellano.config.path";
	private static final String PATH_TO_NODE = "//BBBP//BBBPNotifier";

	/**
	 * The logger is named after the package, so the console and file handlers added to the root
	 * logger receive its output.
	 */
	private static final Logger LOGGER = Logger.getLogger(Notifier.class
			.getPackage().getName());

	private String m_site;
	private String m_environment;
	private String m_emailFrom;
	private String[] m_emailTo;
	private String[] m_emailCC;
	private String[] m_emailBCC;
    /**
     * Default subject, used when EmailMessage/Subject is absent; generateSubject evaluates it as
     * an inline Velocity template against the common context, where period is the span built by
     * genPeriod.
     */
    private String m_emailSubject = "BBBP Report(s) for ${site}/${env} - ${period.From} - ${period.To}";
	private Properties m_emailHeaders = new Properties();
	private Properties m_emailServerProperties = new Properties();
	private String m_emailServerUser;
	private String m_emailServerPassword;
	/**
	 * Defaults for the record and report limits; the constructor also falls back to them when the
	 * configured value is below 1.
	 */
	private Integer m_reportMaxRecords = 500;
	private Integer m_reportMaxReportsPerEmail = 10;
	private Boolean m_reportIncludeTrackerReport;
	private Boolean m_reportIncludeLicenseReport;
	/**
	 * File-name templates for the three report kinds, evaluated by Velocity with the context that
	 * also holds the current report; the license name takes its date from the top-level period
	 * instead of report.period.
	 */
	private String m_reportViolationReportName = "BBBP_Violation_Report_${site}_${env}_${report.period.getFrom(\"HH-mm-ss_MM_dd_yyyy\")}_${report.period.getTo(\"HH-mm-ss_MM_dd_yyyy\")}_${report.num}.html";
	private String m_reportTrackerReportName = "BBBP_Tracker_Report_${site}_${env}_${report.period.getFrom(\"HH-mm-ss_MM_dd_yyyy\")}_${report.period.getTo(\"HH-mm-ss_MM_dd_yyyy\")}_${report.num}.html";
	private String m_reportLicenseReportName = "BBBP_License_Table_${site}_${env}_${period.getTo(\"HH-mm-ss_MM_dd_yyyy\")}_${report.num}.html";
	/**
	 * Stays null until the constructor sets it to the configured directory or to <home>/backup.
	 */
	private String m_reportBackupDirectory = null;
	private String m_jdbcDriver;
	private String m_jdbcURL;
	private String m_jdbcUser;
	private String m_jdbcPassword;
	
    private static final String BBBP_VIOLATION_TABLE_NAME = "bbbp_violation";
    private static final String BBBP_TRACKER_TABLE_NAME = "bbbp_tracker";
    private static final String BBBP_LICENSE_TABLE_NAME = "bbbp_license";

    /**
     * Each mailed row gets the run timestamp and status 'N'; the select queries only match status
     * 'R', so marked rows are never reported again.
     */
    private static final String UPDATE_VIOLATION_SQL = 
    		"update " + BBBP_VIOLATION_TABLE_NAME + " set notified = ?, status = 'N' where objid = ?";
    
    private static final String UPDATE_TRACKER_SQL = 
    		"update " + BBBP_TRACKER_TABLE_NAME + " set notified = ?, status = 'N' where objid = ?";
    
    /**
     * The prefix ends in a space so that the optional "objid not in (...)" clause built by
     * prepareViolationQueryStatement can be placed between prefix and suffix.
     */
    private final String queryViolationPrefixSQL = "select * from bbbp_violation where status = 'R' ";
    /**
     * Ordering by reported time keeps each report's items in time order, which the walking period
     * and the taperEnd logic in genPeriod depend on.
     */
    private final String queryViolationSuffixSQL = "order by reported, objid";
    
    private final String queryTrackerPrefixSQL = "select * from bbbp_tracker where status = 'R' ";
    private final String queryTrackerSuffixSQL = "order by reported";
    
    /**
     * Licenses have no status column in this query, so every pass reads the whole table and
     * m_alreadyReported filters out the ones already mailed.
     */
    private final String queryLicenseSQL = "select * from bbbp_license order by since";
    
	/**
	 * m_now is the reference time of the run: it starts every fresh walking period and is the
	 * notified timestamp, as m_sTimeStamp, written to each marked row.
	 */
	private File m_notifier_home;
	private Date m_now;
	private long m_timestamp;
	/**
	 * Taken when the instance is created and used as the sub-folder name, so all reports and
	 * bodies of one run land in <backup>/<millis>.
	 */
	private long m_backupFolderT = new java.util.Date().getTime();
	private Timestamp m_sTimeStamp;

	private VelocityEngine m_velocityEngine;
	private Template m_violationReportTemplate;
	private Template m_trackerReportTemplate;
	private Template m_licenseReportTemplate;
	private Template m_mailTemplate;
	
	/**
	 * Counts generated mail bodies so each pass writes body1.html, body2.html and so on instead of
	 * overwriting the previous body.
	 */
	private int m_message = 0;

	/**
	 * Licenses mailed during this run; licenses are never updated in the database, so only this
	 * set stops a later pass from mailing them again, and it relies on License equality.
	 */
	private HashSet<License> m_alreadyReported = new HashSet<License>();

	/**
	 * m_mailSent lets the first pass send a mail even with nothing to report; m_pendingEmail marks
	 * that the pending lists are full and must be mailed before more rows are handled.
	 */
	private boolean m_mailSent = false;
	private boolean m_pendingEmail = false;

	/**
	 * Reports built but not yet mailed; they survive between process() calls, and their ids are
	 * excluded from the next pass's queries so rows are not counted twice.
	 */
	private List<ViolationReport> m_pendingViolationReports = new ArrayList<ViolationReport>();
	private List<TrackerReport> m_pendingTrackerReports = new ArrayList<TrackerReport>();
	private List<LicenseReport> m_pendingLicenseReports = new ArrayList<LicenseReport>();

	/**
	 * When set, its end becomes m_now and getInitialPeriod returns this same object instead of a
	 * fresh one.
	 */
	private static Period s_initialPeriod;
	/**
	 * Absolute path of the folder the latest report or body was written to, readable through
	 * getBackupFolder.
	 */
	private static String s_backupFolder = null;
	
	static {
		// Runs once when the class loads, so the console shows INFO and higher even before the
		// constructor adds the file handler.
		ConsoleHandler ch = new ConsoleHandler();
		ch.setFormatter(new RealSimpleFormatter());
		ch.setLevel(Level.INFO);
		Logger.addRootHandler(ch);
	}
	
	/**
	 * Reads every setting in a fixed order and throws ConfigurationException on the first missing
	 * or invalid one, so a returned Notifier has all fields set, a database that accepted a
	 * connection and all templates loaded.
	 */
	Notifier(CNode node) throws Exception {

		// Taking "now" from the initial period means setInitialPeriod must be called before
		// construction to have any effect on timestamps.
		if (s_initialPeriod != null) {
			m_now = s_initialPeriod.getTo();
		} else {
			m_now = new Date();
		}

		m_timestamp = m_now.getTime();
		m_sTimeStamp = new Timestamp(m_timestamp);

		// The home directory must exist; logs, the default backup directory and the templates all
		// sit beneath it.
		String home = System.getProperty("BBBP_NOTIFIER_HOME");
		if (home == null || !(new File(home).exists())) {
			throw new ConfigurationException(LStr.make("BBBPNotifier_homeNotSpecified"));
		} else {
			m_notifier_home = new File(home);

			File logs = new File(m_notifier_home.toString() + File.separator + "logs");
			logs.mkdirs();
			// This constructor sets no size limit and a single file, so %g is always 0 and the log
			// is notifier_0.log.
			FileHandler fh = new FileHandler(logs.getAbsolutePath() + "/notifier_%g.log");
			fh.setFormatter(new SimpleFormatter());
			Logger.addRootHandler(fh);
			
			String path = "Environment/Site";
			// Every required string setting follows the same steps: read with an empty default,
			// reject null or blank with the full node path in the message, then log the value at
			// CONFIG level.
			m_site = node.getString(path, "");
			if (m_site == null || m_site.trim().equals("")) {
				throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/" + path));
			}
			LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_site));

			path = "Environment/Environment";
			m_environment = node.getString(path, "");
			if (m_environment == null || m_environment.trim().equals("")) {
				throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/" + path));
			}
			LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_environment));

			path = "EmailMessage/From";
			m_emailFrom = node.getString(path, "");
			if (m_emailFrom == null || m_emailFrom.trim().equals("")) {
				throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/" + path));
			}
			LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_emailFrom));

			path = "EmailMessage/To";
			// To is parsed strictly and must yield at least one address; an empty setting parses
			// to an empty array and is rejected below.
			m_emailTo = getEmailAddressFromString(node.getString(path, ""), node.getAbsolutePath() + "/" + path);
			if (m_emailTo == null || m_emailTo.length < 1) {
				throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/" + path));
			}
			LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, Arrays.toString(m_emailTo)));
			
			path = "EmailMessage/CC";
			// CC and BCC are optional: an empty setting gives an empty array rather than an error.
			m_emailCC = getEmailAddressFromString(node.getString(path, ""), node.getAbsolutePath() + "/" + path);
			LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, Arrays.toString(m_emailCC)));
			
			path = "EmailMessage/BCC";
			m_emailBCC = getEmailAddressFromString(node.getString(path, ""), node.getAbsolutePath() + "/" + path);
			LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, Arrays.toString(m_emailBCC)));
			
			path = "EmailMessage/Subject";
			// The built-in subject is the default, so only an explicitly blank Subject fails.
			m_emailSubject = node.getString(path, m_emailSubject);
			if (m_emailSubject == null|| m_emailSubject.trim().equals("")) {
				throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/" + path));
			}
			LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_emailSubject));
			
			try {
				// Each Headers element adds one Name/Value pair to the extra mail headers; a
				// repeated name keeps the last value.
				List<CNode> headers = node.getNode("EmailMessage").getArrayElements("Headers");
				for (CNode header : headers) {
					String name = header.getString("Name");
					String value = header.getString("Value");
					m_emailHeaders.put(name, value);
					LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", header.getPath() + "/Name", name));
					LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", header.getPath() + "/Value", value));
				}
			} catch (ConfigException e) {
				throw new ConfigurationException(e.getLocalizedMessage(), e);
			}


			try {
				
				// Both mail.smtp.host and mail.smtp.port must appear among the
				// EmailServer/Properties names, since these properties go to EmailSender as the
				// mail server settings.
				String serverHost = "mail.smtp.host";
				String serverPort = "mail.smtp.port";
				boolean foundHost = false;
				boolean foundPort = false;
				
				List<CNode> properties = node.getNode("EmailServer").getArrayElements("Properties");
				for (CNode property : properties) {
					String name = property.getString("Name");
					String value = property.getString("Value");
					m_emailServerProperties.put(name, value);
					LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", property.getPath() + "/Name", name));
					LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", property.getPath() + "/Value", value));
					
					if(name.equals(serverHost))
						foundHost = true;
					else if(name.equals(serverPort))
						foundPort = true;
				}
				
				if(!foundHost)
					throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/EmalServer/Properties/Name/" + serverHost));
				if(!foundPort)
					throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/EmalServer/Properties/Name/" + serverPort));
				
				path = "EmailServer/User";
				// The server user is not checked and may be empty.
				m_emailServerUser = node.getString(path, "");
				
				path = "EmailServer/Password";
				// Decrypted through getPassword; only a masked value is ever logged.
				m_emailServerPassword = getPassword(node.getNode(path), node.getAbsolutePath() + "/" + path);
				LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, "****"));
	
				
				path = "Report/MaxRecords";
				// A value below 1 falls back to the default, e.g. MaxRecords 0 becomes 500.
				m_reportMaxRecords = node.getInt(path, 500);
				if(m_reportMaxRecords < 1)
					m_reportMaxRecords = 500;
				LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_reportMaxRecords));
	
				path = "Report/MaxReports";
				m_reportMaxReportsPerEmail = node.getInt(path, 10);
				if(m_reportMaxReportsPerEmail < 1)
					m_reportMaxReportsPerEmail = 10;
				LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_reportMaxReportsPerEmail));
	
				path = "Report/IncludeTrackerReport";
				// Both include flags default to true when the setting is absent.
				m_reportIncludeTrackerReport = node.getBoolean(path, true);
				LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_reportIncludeTrackerReport));
	
				path = "Report/IncludeLicenseTable";
				m_reportIncludeLicenseReport = node.getBoolean(path, true);
				LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_reportIncludeLicenseReport));
	
				path = "Report/ViolationReportName";
				m_reportViolationReportName = node.getString(path, m_reportViolationReportName);
				if(m_reportViolationReportName == null ||m_reportViolationReportName.trim().equals("")) {
					throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/" + path));
				}
				LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_reportViolationReportName));
	
	
				path = "Report/TrackerReportName";
				m_reportTrackerReportName = node.getString(path, m_reportTrackerReportName);
				// The tracker file name only has to be non-blank when tracker reports are
				// attached.
				if(m_reportIncludeTrackerReport && (m_reportTrackerReportName == null || m_reportTrackerReportName.trim().equals(""))) {
					throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/" + path));
				}
				LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_reportTrackerReportName));
	
	
				path = "Report/LicenseTableName";
				m_reportLicenseReportName = node.getString(path, m_reportLicenseReportName);
				if(m_reportIncludeLicenseReport && (m_reportLicenseReportName == null || m_reportLicenseReportName.trim().equals(""))) {
					throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/" + path));
				}
				LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_reportLicenseReportName));
	
	
				path = "Report/BackupDir";
				// A blank setting, or a path that is not an existing directory, falls back to
				// <home>/backup, which is created later on first write.
				m_reportBackupDirectory = node.getString(path, null);
				if(m_reportBackupDirectory == null || m_reportBackupDirectory.trim().equals(""))
					m_reportBackupDirectory = m_notifier_home.getAbsolutePath() + File.separator + "backup" ;
				else {
					File backup = new File(m_reportBackupDirectory);
					if(!backup.exists() || !backup.isDirectory())
						m_reportBackupDirectory = m_notifier_home.getAbsolutePath() + File.separator + "backup" ;
				}
				LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_reportBackupDirectory));
	
				
				path = "JDBC/Driver";
				m_jdbcDriver = node.getString(path, "");
				if(m_jdbcDriver == null || m_jdbcDriver.trim().equals("")) {
					throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/" + path));
				}
				LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_jdbcDriver));

				
				path = "JDBC/URL";
				m_jdbcURL = node.getString(path, "");
				if(m_jdbcURL == null || m_jdbcURL.trim().equals("")) {
					throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/" + path));
				}
				LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_jdbcURL));

				
				path = "JDBC/User";
				m_jdbcUser = node.getString(path, "");
				if(m_jdbcUser == null || m_jdbcUser.trim().equals("")) {
					throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/" + path));
				}
				LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, m_jdbcUser));


				path = "JDBC/Password";
				// Unlike the mail password, the database password may not be empty.
				m_jdbcPassword = getPassword(node.getNode(path), node.getAbsolutePath() + "/" + path);
				if(m_jdbcPassword == null || m_jdbcPassword.trim().equals("")) {
					throw new ConfigurationException(LStr.make("BBBPNotifier_configPathMissing", node.getAbsolutePath() + "/" + path));
				}
				LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPNotifier_config", node.getAbsolutePath() + "/" + path, "****"));
				
				// Opens and closes one connection purely to fail at start-up on a wrong driver,
				// URL or credentials; getDbConnection throws ConfigurationException in those
				// cases.
				Connection dbConnection = getDbConnection();
				if(dbConnection != null)
					dbConnection.close();
				
				
				// Templates come from <home>/templates; a missing template throws a Velocity
				// exception that is not one of the two caught below and so leaves the constructor
				// unchanged.
				m_velocityEngine = initVelocityEngine(m_notifier_home);

				m_violationReportTemplate = m_velocityEngine.getTemplate("violation.vm");
				m_trackerReportTemplate = m_velocityEngine.getTemplate("tracker.vm");
				m_licenseReportTemplate = m_velocityEngine.getTemplate("license.vm");
				m_mailTemplate = m_velocityEngine.getTemplate("mail.vm");
				
			} catch (ConfigException | SQLException e) {
				throw new ConfigurationException(e.getLocalizedMessage(), e);
			}
			
		}
	}

    /**
     * Parses a comma-separated list strictly and keeps only the bare address of each entry,
     * dropping any display name; syntax errors become a ConfigurationException naming the list and
     * the node path.
     */
    private String[] getEmailAddressFromString(String addresslist, String nodePath) {
    	try {
			InternetAddress[] emailAddr = InternetAddress.parse(addresslist, /*strict*/ true);
			String[] addresses = new String[emailAddr.length];
			for(int i = 0; i < emailAddr.length; i++)
				addresses[i] = emailAddr[i].getAddress();
			return addresses;
			
		} catch (AddressException e) {
			throw new ConfigurationException(LStr.make("BBBPNotifier_invalidEmailAddressList", addresslist, nodePath));
		}
	}

	/**
	 * Runs passes until process() reports nothing left; CoreRuntimeException and ConfigException
	 * pass through unchanged and every other throwable is wrapped in CoreRuntimeException.
	 */
	public static void main(String[] args) throws ConfigException {
		try
		{
			Notifier notifier = new Notifier(getCNode());

			boolean more = false;
			do {
				LOGGER.log(LogLevel.INFO,LStr.make("BBBPNotifier_gatherData"));
				more = notifier.process();
			} while (more);

			LOGGER.log(LogLevel.INFO,LStr.make("BBBPNotifier_complete"));
		}
		catch(Throwable t) {

			if (t instanceof CoreRuntimeException)
				throw (CoreRuntimeException) t;
			if (t instanceof ConfigException)
				throw (ConfigException) t;

			throw new CoreRuntimeException(t);
		}
	}

	/**
	 * Gathers reported violations, trackers and licenses into reports and mails them.
	 *
	 * @return true if the per-email report limit was reached and another pass is needed
	 */
	private boolean process() throws Exception
	{
		// These lists hold only this pass's reports; the copies that matter across passes are the
		// pending lists, which each new report is also added to.
		List<ViolationReport> violationReports = new ArrayList<ViolationReport>();
		List<TrackerReport> trackerReports = new ArrayList<TrackerReport>();
	    List<LicenseReport> licenseReports = new ArrayList<LicenseReport>();
		// The walking period starts at the initial period and its From only moves back to the
		// earliest reported time of the items in the report being built.
		Period walkingPeriod = getInitialPeriod();

		int violationReportCount = 0;
		int trackerReportCount = 0;
		int licenseReportCount = 0;
		int totalReportCount = 0;
		
        // All three queries stay open on one connection while rows are read and updates are
        // batched on that same connection; a null license result set is allowed, since
        // try-with-resources skips closing a null resource.
        try (Connection con = getDbConnection()) {
        	// The violation query leaves out ids already held by pending reports, so rows waiting
        	// for the next mail are not put into a second report.
        	try(PreparedStatement violationPrepareStatement = prepareViolationQueryStatement(con)) {
        		try(ResultSet violationRS = violationPrepareStatement.executeQuery()) {
        			try(PreparedStatement trackerPrepareStatement = prepareTrackerQueryStatement(con)) {
            			try(ResultSet trackerRS = trackerPrepareStatement.executeQuery()) {
            				try(PreparedStatement licensePrepareStatement = con.prepareStatement(queryLicenseSQL)) {
                				try(ResultSet licenseRS = maybeQueryLicenses(licensePrepareStatement)) {
                				
		                            List<Violation> violationList = new ArrayList<Violation>();
		                            // Violations are grouped by Tracker.Key; Tracker.addIfNew
		                            // decides from the group and violationList whether a row is
		                            // new, and only new rows join the group and count toward the
		                            // record limit.
		                            Map<Tracker.Key, List<Violation>> violationMap = new HashMap<>();
			    					// Rows rejected by addIfNew, which are marked off without
			    					// appearing in any report.
			    					List<Violation> markOff = new ArrayList<Violation>();
			    					
									while (violationRS.next()) {
	                                    // A mail left pending by the previous pass is sent as soon
	                                    // as the first row arrives, with taperEnd true so the last
	                                    // report's period ends at its last item.
	                                    if (m_pendingEmail) {
	                                        sendEmailAndMarkOff(m_pendingViolationReports, m_pendingTrackerReports, m_pendingLicenseReports, true, con);
	                                    }
										Violation vio = new Violation(
												violationRS.getString("OBJID"),
												violationRS.getTimestamp("REPORTED"),
												violationRS.getString("BBBP_ID"),
												violationRS.getString("BBBP_NAME"),
												violationRS.getString("APPLICATION"),
												violationRS.getString("MODULE"),
												Tracker.toList(violationRS.getString("STACKTRACE")));
		
										Tracker.Key key = new Tracker.Key(vio);
										List<Violation> violations = violationMap.get(key);
										if (violations == null) {
											violations = new ArrayList<Violation>();
											violationMap.put(key, violations);
										}
										
										if (Tracker.addIfNew(vio, violationMap.get(key), violationList)) {
											
											violations.add(vio);
			                                walkingPeriod = adjustStartWalkingPeriod(walkingPeriod, vio);
			                                
			                                // A report closes exactly when the list reaches
			                                // MaxRecords; with 500 and 1200 new violations this
			                                // gives reports of 500 and 500 in the loop and 200
			                                // after it.
			                                if (violationList.size() == m_reportMaxRecords) {
			                                    violationReportCount = addViolationReport(violationReports,
			                                            walkingPeriod, violationReportCount, violationList);
			                                    totalReportCount++;
			                                    walkingPeriod = getInitialPeriod(); // start a new period
			                                    m_pendingViolationReports.add(
			                                            violationReports.get(violationReports.size() - 1));
			                                    // Reaching MaxReports stops the pass: duplicates
			                                    // found so far are marked off now, the reports stay
			                                    // pending, and returning true makes main call
			                                    // process() again. With MaxReports 10, the tenth
			                                    // report ends the pass.
			                                    if (totalReportCount == m_reportMaxReportsPerEmail) {
			                                    	m_pendingEmail = true;
			                                    	markOffViolations(Arrays.asList(new ViolationReport(0, null, markOff)), con);
			                                    	return true;
			                                    }
			                                    // A new list is needed because the report just built
			                                    // keeps a reference to the old one.
			                                    violationList = new ArrayList<Violation>();
			                                }
				
										} else {
											markOff.add(vio);
					                    }
									}
									
		                        	// duplicates are marked off without being reported
			    					ArrayList<ViolationReport> toMarkOff = new ArrayList<>();
			    					// A report with number 0 and no period only carries the list,
			    					// since markOffViolations reads nothing but the violations.
			    					ViolationReport duplicate = new ViolationReport(0, null, markOff);
			    					toMarkOff.add(duplicate);
			    					markOffViolations(toMarkOff, con);

		                            // Leftover violations below the record limit form one last,
		                            // smaller report.
		                            if (!violationList.isEmpty()) {
		                               	violationReportCount = addViolationReport(
		                                        violationReports, walkingPeriod, violationReportCount,
		                                        violationList);
		                                totalReportCount++;
		                                walkingPeriod = getInitialPeriod(); // start a new period
		                                m_pendingViolationReports.add(
		                                        violationReports.get(violationReports.size() - 1));
			                            if (totalReportCount == m_reportMaxReportsPerEmail) {
			                            	m_pendingEmail = true;
			                            	return true;
			                            }
		                            }
		                            
									// Trackers are not checked for duplicates; every row counts
									// toward the record limit.
									List<Tracker> trackerList = new ArrayList<Tracker>();
									while (trackerRS.next()) {
	                                    if (m_pendingEmail) {
	                                        sendEmailAndMarkOff(m_pendingViolationReports, m_pendingTrackerReports, m_pendingLicenseReports, true, con);
	                                    }
										Tracker tracker = new Tracker(
												trackerRS.getString("OBJID"),
												trackerRS.getString("TRACKER"),
												trackerRS.getBoolean("ENABLED"),
												trackerRS.getTimestamp("REPORTED"));
		
										walkingPeriod = adjustStartWalkingPeriod(walkingPeriod, tracker);
										
										trackerList.add(tracker);
										if (trackerList.size() == m_reportMaxRecords) {
											
											trackerReportCount = addTrackerReport(trackerReports, walkingPeriod,
													trackerReportCount, trackerList);
											totalReportCount++;
											walkingPeriod = getInitialPeriod(); // start a new period
											m_pendingTrackerReports.add(trackerReports.get(trackerReports.size() - 1));
		                                    if (totalReportCount == m_reportMaxReportsPerEmail) {
		                                    	m_pendingEmail = true;
		                                    	return true;
		                                    }
											trackerList = new ArrayList<Tracker>();
										}
		
									}

									if (!trackerList.isEmpty()) {
										trackerReportCount = addTrackerReport(trackerReports, walkingPeriod,
												trackerReportCount, trackerList);
										totalReportCount++;
										walkingPeriod = getInitialPeriod(); // start a new period
										m_pendingTrackerReports.add(trackerReports.get(trackerReports.size() - 1));
	                                    if (totalReportCount == m_reportMaxReportsPerEmail) {
	                                    	m_pendingEmail = true;
	                                    	return true;
	                                    }
									}


									List<License> licenseList = new ArrayList<License>();
									// The flag is tested first, so the null result set returned
									// when licenses are excluded is never read.
									while (m_reportIncludeLicenseReport && licenseRS.next()) {
	                                    if (m_pendingEmail) {
	                                        // Unlike the two loops above, this send passes
	                                        // taperEnd false, so the report periods keep their
	                                        // current ends.
	                                        sendEmailAndMarkOff(m_pendingViolationReports, m_pendingTrackerReports, m_pendingLicenseReports, false, con);
	                                    }
										License license = new License(
												licenseRS.getString("ID"),
												licenseRS.getString("NAME"),
												licenseRS.getTimestamp("SINCE"));
		
										// Licenses mailed earlier in this run are skipped and do
										// not count toward the record limit.
										if(m_alreadyReported.contains(license))
											continue;
		
										licenseList.add(license);
										if (licenseList.size() == m_reportMaxRecords) {
											
											// License reports carry no period; the count is
											// pre-incremented so numbering starts at 1.
											LicenseReport lr = new LicenseReport(++licenseReportCount, licenseList);
											licenseReports.add(lr);
											totalReportCount++;
											m_pendingLicenseReports.add(licenseReports.get(licenseReports.size() - 1));
		                                    if (totalReportCount == m_reportMaxReportsPerEmail) {
		                                    	m_pendingEmail = true;
		                                    	return true;
		                                    }
											licenseList = new ArrayList<License>();
										}
									}
									
									if (!licenseList.isEmpty()) {
										LicenseReport lr = new LicenseReport(++licenseReportCount, licenseList);
										licenseReports.add(lr);
										totalReportCount++;
										m_pendingLicenseReports.add(licenseReports.get(licenseReports.size() - 1));
	                                    if (totalReportCount == m_reportMaxReportsPerEmail) {
	                                    	m_pendingEmail = true;
	                                    	return true;
	                                    }
									}
									
									// On the first pass an email goes out even when there is
									// nothing to report. After that, only passes that built
									// reports or hold a pending e-mail send one.
									if (!m_mailSent || totalReportCount > 0 || m_pendingEmail) {
										// Sends every pending report, including the ones built in
										// this pass, and marks their rows.
										sendEmailAndMarkOff(m_pendingViolationReports, m_pendingTrackerReports, m_pendingLicenseReports, false, con);
									}
                                }
            				}
            			}
                	}	
        		}
        	}
        }
		// Reached only when no limit was hit, meaning all rows were consumed and main can stop.
		return false;
	}

	/**
	 * Builds one placeholder per tracker in the pending reports and binds the ids in the same
	 * order; e.g. two pending reports with 2 and 1 trackers give "and objid not in (?, ?, ?)" with
	 * parameters 1 to 3. With no pending reports the clause is empty.
	 */
	private PreparedStatement prepareTrackerQueryStatement(Connection con) throws SQLException {
		
		String notIn = "";
		List<String> ids = new ArrayList<String>();
		if(m_pendingTrackerReports.size() > 0) {
			int count = 0;
			notIn = " and objid not in (";
			for (TrackerReport report : m_pendingTrackerReports) {
				for (Tracker tracker : report.getTrackers()) {
					if(count > 0)
						notIn += ", ";
					notIn += "?";
					ids.add(tracker.getId());
					count++;
				}
			}
			notIn += ")";
		}
		
		PreparedStatement statement = con.prepareStatement(queryTrackerPrefixSQL + notIn + queryTrackerSuffixSQL);
		for (int i = 0; i < ids.size(); i++)
			statement.setString(i + 1, ids.get(i));
		return statement;
	}
	/**
	 * Same construction as prepareTrackerQueryStatement, over the violations of the pending
	 * violation reports.
	 */
	private PreparedStatement prepareViolationQueryStatement(Connection con) throws SQLException {
		
		String notIn = "";
		List<String> ids = new ArrayList<String>();
		if(m_pendingViolationReports.size() > 0) {
			int count = 0;
			notIn = " and objid not in (";
			for (ViolationReport report : m_pendingViolationReports) {
				for (Violation violation : report.getViolations()) {
					if(count > 0)
						notIn += ", ";
					notIn += "?";
					ids.add(violation.getId());
					count++;
				}
			}
			notIn += ")";
		}
		
		PreparedStatement statement = con.prepareStatement(queryViolationPrefixSQL + notIn + queryViolationSuffixSQL);
		for (int i = 0; i < ids.size(); i++)
			statement.setString(i + 1, ids.get(i));
		return statement;
	}



	/**
	 * Numbers the new report one above the count and pulls the previous report's end to one
	 * millisecond before the new report's start, but never below the previous start. E.g. prior
	 * From 10:00:00.000 and new From 10:05:00.000 give prior To 10:04:59.999; a new From of 09:59
	 * clamps prior To to 10:00:00.000. Returns the new count.
	 */
	private int addViolationReport(List<ViolationReport> violationReports, Period walkingPeriod,
			int violationReportCount, List<Violation> violationList)
	{
		ViolationReport vr = new ViolationReport(++violationReportCount
				, walkingPeriod, violationList);
		if(violationReports.size() > 0)
		{
			ViolationReport prior = violationReports.get(violationReports.size() - 1);
			long priorFrom = prior.getPeriod().getFrom().getTime();
			long newPriorToTime = vr.getPeriod().getFrom().getTime() - 1;
			if(newPriorToTime < priorFrom)
				newPriorToTime = priorFrom;
			prior.getPeriod().setTo(new Date(newPriorToTime));
		}
		violationReports.add(vr);
		return violationReportCount;
	}
	
	/**
	 * Same numbering and period trimming as addViolationReport, for tracker reports.
	 */
	private int addTrackerReport(List<TrackerReport> trackerReports, Period walkingPeriod,
			int trackerReportCount, List<Tracker> trackerList)
	{
		TrackerReport tr = new TrackerReport(++trackerReportCount
				, walkingPeriod, trackerList);
		if(trackerReports.size() > 0)
		{
			TrackerReport prior = trackerReports.get(trackerReports.size() - 1);
			long priorFrom = prior.getPeriod().getFrom().getTime();
			long newPriorToTime = tr.getPeriod().getFrom().getTime() - 1;
			if(newPriorToTime < priorFrom)
				newPriorToTime = priorFrom;
			prior.getPeriod().setTo(new Date(newPriorToTime));
		}
		trackerReports.add(tr);
		return trackerReportCount;
	}


	/**
	 * Runs the license query only when license reports are included; otherwise returns null, which
	 * process never reads.
	 */
	private ResultSet maybeQueryLicenses(PreparedStatement licensePrepareStatement) throws SQLException {
		if(m_reportIncludeLicenseReport)
			return licensePrepareStatement.executeQuery();
		return null;
	}

	/**
	 * Writes every attachment, sends one mail, and only then marks the rows, so a failed render or
	 * send leaves the rows at status 'R' and the pending lists intact. Callers pass the pending
	 * lists themselves, so the clear() calls below empty the same lists this method iterated.
	 */
	private void sendEmailAndMarkOff(List<ViolationReport> violationReports, List<TrackerReport> trackerReports,
			List<LicenseReport> licenseReports, boolean taperEnd, Connection con) throws Exception	{

		ArrayList<String> pathToAttachments = new ArrayList<String>();

		int j = 0;
		// The iterator only counts; the 1-based index j selects report j-1 in
		// initVelocityContextForViolationReport.
		for (Iterator<ViolationReport> iterator = violationReports.iterator(); iterator.hasNext();) {
			iterator.next();
			File report = generateViolatonReport(violationReports, ++j, trackerReports, licenseReports, taperEnd);
			pathToAttachments.add(report.getAbsolutePath());
		}
		
		// Tracker files are attached only when included, but the tracker rows are still marked off
		// below either way.
		if(m_reportIncludeTrackerReport)
		{
			int i = 0;
			for (Iterator<TrackerReport> iterator = trackerReports.iterator(); iterator.hasNext();) {
				iterator.next();
				File report = generateTrackerReport(violationReports, ++i, trackerReports, licenseReports, taperEnd);
				pathToAttachments.add(report.getAbsolutePath());
			}
		}
		
		if(m_reportIncludeLicenseReport)
		{
			int i = 0;
			for (Iterator<LicenseReport> iterator = licenseReports.iterator(); iterator.hasNext();) {
				iterator.next();
				File report = generateLicenseReport(violationReports, ++i, trackerReports, licenseReports, taperEnd);
				pathToAttachments.add(report.getAbsolutePath());
			}
		}
		
		LOGGER.log(LogLevel.INFO, LStr.make("BBBPNotifier_sendingEmail"));
		String subject = generateSubject(violationReports, trackerReports, licenseReports, taperEnd);
		String message = generateMessage(violationReports, trackerReports, licenseReports, taperEnd);
		EmailSender.sendEmail(m_emailServerUser, m_emailServerPassword, m_emailFrom
		    	, m_emailTo, m_emailCC, m_emailBCC, subject, message
		    	, pathToAttachments.toArray(new String[pathToAttachments.size()])
				, m_emailServerProperties, m_emailHeaders);
		
		// Marking comes after sending, so rows are only set to 'N' once the mail has gone out
		// without an exception.
		markOffViolations(violationReports, con);
		markOffTrackers(trackerReports, con);
		markOffAlreadyReported(licenseReports);
		m_pendingViolationReports.clear();
		m_pendingTrackerReports.clear();
		m_pendingLicenseReports.clear();
		
		m_pendingEmail = false;
		m_mailSent = true;
	}

	
	/**
	 * Records every license from the given reports in m_alreadyReported so later passes skip them.
	 */
	private void markOffAlreadyReported(List<LicenseReport> licenseReports) {
		
		for (Iterator<LicenseReport> iterator = licenseReports.iterator(); iterator.hasNext();) {
			LicenseReport licenseReport = iterator.next();
			for(License license : licenseReport.getLicenses()) {
				m_alreadyReported.add(license);
			}
		}
	}

	/**
	 * Batches one update per violation, all with the same run timestamp, and executes the batch
	 * only when at least one item was added; an empty list issues no SQL. The statement is closed
	 * in every case.
	 */
	private void markOffViolations(List<ViolationReport> violationReports, Connection con) throws SQLException {
		
        PreparedStatement prepareStatement = con.prepareStatement(UPDATE_VIOLATION_SQL);
        boolean foundOne = false;
        try {
			for (ViolationReport violationReport : violationReports) {
				for (Violation violation : violationReport.getViolations()) {
					// Mark it off
					prepareStatement.setTimestamp(1, m_sTimeStamp);
					prepareStatement.setString(2, violation.getId());
					prepareStatement.addBatch();
					foundOne = true;
				} 
			}
			if (prepareStatement != null && foundOne) {
				prepareStatement.executeBatch();
			}
		}
        finally {
            if (prepareStatement != null) {
                prepareStatement.close();
            }
        }
	}

	
	/**
	 * Same batching as markOffViolations, applied to tracker ids.
	 */
	private void markOffTrackers(List<TrackerReport> trackerReports, Connection con) throws SQLException {
		
        PreparedStatement prepareStatement = con.prepareStatement(UPDATE_TRACKER_SQL);
        boolean foundOne = false;
        try {
			for (TrackerReport trackerReport : trackerReports) {
				for (Tracker tracker : trackerReport.getTrackers()) {
					// Mark it off
					prepareStatement.setTimestamp(1, m_sTimeStamp);
					prepareStatement.setString(2, tracker.getId());
					prepareStatement.addBatch();
					foundOne = true;
				} 
			}
			if (prepareStatement != null && foundOne) {
				prepareStatement.executeBatch();
			}
		}
        finally {
            if (prepareStatement != null) {
                prepareStatement.close();
            }
        }
	}

	
	
	/**
	 * Merges the mail template twice with one context: once into body<N>.html in the backup folder
	 * and once into a string that becomes the mail body. m_message is pre-incremented, so the
	 * first body is body1.html.
	 */
	private String generateMessage(List<ViolationReport> violationReports, List<TrackerReport> trackerReports
			 , List<LicenseReport> licenseReports, boolean taperEnd) throws ResourceNotFoundException, ParseErrorException, MethodInvocationException, IOException {

		VelocityContext vc = initVelocityContextForMessage(violationReports, trackerReports, licenseReports, taperEnd);
		++m_message;
		
        File report = new File(m_reportBackupDirectory + File.separator + m_backupFolderT, "body"+ m_message + ".html");
        s_backupFolder = new File(m_reportBackupDirectory + File.separator + m_backupFolderT).getAbsolutePath(); 
        report.getParentFile().mkdirs();
        Writer writer = null;
        StringWriter stringWriter = null;
        try {
        	writer = new BufferedWriter(new FileWriter(report));
            m_mailTemplate.merge(vc, writer);
            stringWriter = new StringWriter();
            m_mailTemplate.merge(vc, stringWriter);
            return stringWriter.toString();
        } finally {
            if (writer != null) {
                writer.close();
            }
            if(stringWriter != null) {
            	stringWriter.close();
            }
        }
	}

	
	/**
	 * Evaluates the subject setting as an inline template, so ${site} and ${env} become the
	 * configured site and environment and period comes from genPeriod.
	 */
	private String generateSubject(List<ViolationReport> violationReports, List<TrackerReport> trackerReports
			 , List<LicenseReport> licenseReports, boolean taperEnd) throws ResourceNotFoundException, ParseErrorException, MethodInvocationException, IOException {

		final VelocityContext vc = getCommonVelocityContext(violationReports, trackerReports, licenseReports, taperEnd);
		StringWriter writer = null;
        try {
        	writer = new StringWriter();
			m_velocityEngine.evaluate(vc, writer, "email subject", m_emailSubject);
            return writer.toString();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
	}

	
	
	/**
	 * Returns a new Period(m_now, m_now) on each call when no initial period is set, so trimming
	 * one report's period never changes another's; otherwise returns the shared static object.
	 */
	private Period getInitialPeriod()
	{
		if(s_initialPeriod == null)
			return new Period(m_now, m_now);
		else
			return s_initialPeriod;
	}

	/**
	 * Must run before the Notifier is constructed, since the constructor reads the static value to
	 * fix m_now.
	 */
	private static void setInitialPeriod(Period initialPeriod)
	{
		s_initialPeriod = initialPeriod;
	}

	/**
	 * Returns a new Period whose From is the item's reported time when that is earlier, otherwise
	 * the same object; the passed Period is never changed. E.g. (12:00, 12:00) and an item at
	 * 09:30 give (09:30, 12:00), and a later item at 10:00 leaves it as is.
	 */
	private Period adjustStartWalkingPeriod(Period walkingPeriod,
			Reportable vio) {
		// adjust walking period
		Date reportedDate = vio.getReported();
		Date fromDate = walkingPeriod.getFrom();
		if (reportedDate.before(fromDate)) {
		    walkingPeriod = new Period(reportedDate, walkingPeriod.getTo());
		}
		return walkingPeriod;
	}

	/**
	 * Loads the driver class by name and opens a new connection on each call; the caller owns and
	 * must close it. A missing driver class or a failed connect becomes a ConfigurationException.
	 */
	Connection getDbConnection() {
		try
		{
			Class.forName(m_jdbcDriver);
	
			Connection connection = DriverManager.getConnection(m_jdbcURL, m_jdbcUser, m_jdbcPassword);
			return connection;
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new ConfigurationException(LStr.make("BBBPNotifier_expJdbcDriverIncorrect", m_jdbcDriver), cnfe);
		}
		catch (SQLException se)
		{
			throw new ConfigurationException(LStr.make("BBBPNotifier_expDbConnectFailed", getSqlExceptionString(se), se));
		}
	}

	/**
	 * Walks the chain of getNextException, adding one ">>" per level; a two-level chain yields an
	 * "SQL Exception:" block and then a ">>Chained SQL Exception:" block, each with message,
	 * SQLState and error code.
	 */
	private String getSqlExceptionString(SQLException se) {
		int tab = 0; // keep track of level of exceptions within the SQLException
		StringBuffer buf = new StringBuffer("");

		while (se != null) {
			for (int i = 0; i < tab; i++) {
				buf.append(">>");
			}

			if (tab < 1)
				buf.append("SQL Exception: ");
			else
				buf.append("Chained SQL Exception: ");

			buf.append("\nMessage: "); // Message
			buf.append(se.getMessage());
			buf.append("\nSQLState: "); // SQLState
			buf.append(se.getSQLState());
			buf.append("\nErrorCode: "); // ErrorCode
			buf.append(se.getErrorCode());
			buf.append("\n");

			// Next chained SQLException
			se = se.getNextException();
			tab++;
		}
		return buf.toString();
	}

	/**
	 * A null value becomes "". A non-blank value whose node has value type 7 must be encrypted and
	 * is returned decrypted, otherwise a decrypt exception naming xPath is thrown; any other value
	 * is returned as stored.
	 */
	private String getPassword(CNode passNode, String xPath) {
		String ret = null;
		try {
			ret = passNode.getString();
			if (ret == null)
				ret = "";
			if (ret.trim().length() > 0) {
				if (passNode.getValueType() == 7) {
					SecurityContext secCtx = passNode.getConfigManager().getSecurityContext();
					if (!passNode.isEncrypted(secCtx)) {
						throw new ConfigDecryptException(LStr.make("expDecryptFailed", xPath));
					}
	
					ret = passNode.getDecryptedValue(secCtx);
				}
			}
		} catch (ConfigException e) {
			throw new ConfigurationException(e.getLocalizedMessage(), e);
		}

		return ret;
	}
	
	
    /**
     * Get the configuration root node
     * @return CNode for the top level of the configurations
     * @throws ConfigException
     */
	static CNode getCNode() throws ConfigException {
		// The configuration location comes from the mellano.config.path system property, and the
		// notifier settings sit at //BBBP//BBBPNotifier under the root.
		String configHome = System.getProperty(MELLANO_CONFIG_PATH);
		CNode rootNode = getRootNode(configHome);
		return rootNode.getNode(PATH_TO_NODE);
	}

	/**
	 * 
	 * @param configPath
	 * @return CNode representing the configuration file
	 * @throws ConfigException
	 */
	private static CNode getRootNode(String configPath) throws ConfigException {
		// When the manager already has a root, it is returned without reading configPath;
		// otherwise a missing property is an error and a directory path gets /root.conf appended
		// before the manager is initialized from it.
		ConfigManager configMgr = ConfigManager.getIndependentInstance();
		CNode root = configMgr.getRoot();
		if (root == null) {
			if (configPath == null) {
				throw new ConfigException(LStr.make(
						"BBBPNotifier_missingConf",
						MELLANO_CONFIG_PATH).toString());
			}
			File f = new File(configPath);
			if (f.isDirectory()) {
				configPath = configPath+ "/root.conf";
				f = new File(configPath);
			}
			try {
				configMgr.setRootXmlURI(f.toURI().toURL());
			} catch (MalformedURLException e) {
				throw new ConfigException(e.getLocalizedMessage(), e);
			}
			configMgr.initialize();
		}
		root = configMgr.getRoot();
		return root;
	}
	
	/**
	 * The file name comes from evaluating the configured name template with the same context as
	 * the report body, whose report entry is report num-1. The file goes into
	 * <backup>/<m_backupFolderT>, which is created if needed; an existing file with the same name
	 * is overwritten.
	 */
	private File generateViolatonReport(List<ViolationReport> violationReports, int num, List<TrackerReport> trackerReports
			 , List<LicenseReport> licenseReports, boolean taperEnd) throws Exception	{
		LOGGER.log(LogLevel.INFO, LStr.make("BBBPNotifier_creatingViolationReport"));
		VelocityContext vc = initVelocityContextForViolationReport(violationReports, num, trackerReports, licenseReports, taperEnd);

		StringWriter stringWriter = null;
		String fileName = "report" + num + ".html";
        try {
        	stringWriter = new StringWriter();
			m_velocityEngine.evaluate(vc, stringWriter, "violation report", m_reportViolationReportName);
			fileName = stringWriter.toString();
        } finally {
            if (stringWriter != null) {
            	stringWriter.close();
            }
        }
        
        File report = new File(m_reportBackupDirectory + File.separator + m_backupFolderT, fileName);
        s_backupFolder = new File(m_reportBackupDirectory + File.separator + m_backupFolderT).getAbsolutePath();
        report.getParentFile().mkdirs();
        Writer fileWriter = null;
        try {
        	fileWriter = new BufferedWriter(new FileWriter(report));
            m_violationReportTemplate.merge(vc, fileWriter);
        } finally {
            if (fileWriter != null) {
            	fileWriter.close();
            }
        }
        return report;
	}
	
	
	/**
	 * Same naming and writing steps as generateViolatonReport, using the tracker name template and
	 * the tracker report at index num-1.
	 */
	private File generateTrackerReport(List<ViolationReport> violationReports, int num, List<TrackerReport> trackerReports
			 , List<LicenseReport> licenseReports, boolean taperEnd) throws Exception {
		LOGGER.log(LogLevel.INFO, LStr.make("BBBPNotifier_creatingTrackerReport"));
		VelocityContext vc = initVelocityContextForTracker(violationReports, num, trackerReports, licenseReports, taperEnd);

		StringWriter stringWriter = null;
		String fileName = "tracker" + num + ".html";
        try {
        	stringWriter = new StringWriter();
			m_velocityEngine.evaluate(vc, stringWriter, "tracker report", m_reportTrackerReportName);
			fileName = stringWriter.toString();
        } finally {
            if (stringWriter != null) {
            	stringWriter.close();
            }
        }
        File report = new File(m_reportBackupDirectory + File.separator + m_backupFolderT, fileName);
        s_backupFolder = new File(m_reportBackupDirectory + File.separator + m_backupFolderT).getAbsolutePath();
        report.getParentFile().mkdirs();
        Writer writer = null;
        try {
        	writer = new BufferedWriter(new FileWriter(report));
            m_trackerReportTemplate.merge(vc, writer);
        } finally {
            if (writer != null) {
            	writer.close();
            }
        }
        return report;
	}
	
	
	/**
	 * Same naming and writing steps, using the license name template and the license report at
	 * index num-1.
	 */
	private File generateLicenseReport(List<ViolationReport> violationReports, int num, List<TrackerReport> trackerReports
			, List<LicenseReport> licenseReports, boolean taperEnd) throws Exception {
		LOGGER.log(LogLevel.INFO, LStr.make("BBBPNotifier_creatingLicenseReport"));
		VelocityContext vc = initVelocityContextForLicense(violationReports, num, trackerReports, licenseReports, taperEnd);

		StringWriter stringWriter = null;
		String fileName = "license" + num + ".html";
        try {
        	stringWriter = new StringWriter();
			m_velocityEngine.evaluate(vc, stringWriter, "license report", m_reportLicenseReportName);
			fileName = stringWriter.toString();
        } finally {
            if (stringWriter != null) {
            	stringWriter.close();
            }
        }
        File report = new File(m_reportBackupDirectory + File.separator + m_backupFolderT, fileName);
        s_backupFolder = new File(m_reportBackupDirectory + File.separator + m_backupFolderT).getAbsolutePath();
        report.getParentFile().mkdirs();
        Writer writer = null;
        try {
        	writer = new BufferedWriter(new FileWriter(report));
            m_licenseReportTemplate.merge(vc, writer);
        } finally {
            if (writer != null) {
            	writer.close();
            }
        }
        return report;
	}

	

	/**
	 * The mail body uses only the common context, with no single "report" entry.
	 */
	private VelocityContext initVelocityContextForMessage(List<ViolationReport> violationReports, 
			List<TrackerReport> trackerReports, List<LicenseReport> licenseReports, boolean taperEnd) {
		
		return getCommonVelocityContext(violationReports, trackerReports, licenseReports, taperEnd);
	}
	
	/**
	 * num is 1-based, so num 1 puts the first violation report under "report"; an empty list or
	 * num below 1 puts null instead.
	 */
	private VelocityContext initVelocityContextForViolationReport(List<ViolationReport> violationReports, int num, 
			List<TrackerReport> trackerReports, List<LicenseReport> licenseReports, boolean taperEnd) {
		
		VelocityContext context = getCommonVelocityContext(violationReports, trackerReports, licenseReports, taperEnd);
		if(violationReports.size() != 0 && num >= 1) {
			context.put("report", violationReports.get(num - 1));
		}
		else {
			context.put("report", null);
		}
		return context;
	}
	
	
	private VelocityContext initVelocityContextForTracker(List<ViolationReport> violationReports, int num, 
			List<TrackerReport> trackerReports, List<LicenseReport> licenseReports, boolean taperEnd) {
		
		VelocityContext context = getCommonVelocityContext(violationReports, trackerReports, licenseReports, taperEnd);
		if(trackerReports.size() != 0 && num >= 1) {
			context.put("report", trackerReports.get(num - 1));
		}
		else {
			context.put("report", null);
		}
		return context;
	}
	
	
	private VelocityContext initVelocityContextForLicense(List<ViolationReport> violationReports, int num, 
			List<TrackerReport> trackerReports, List<LicenseReport> licenseReports, boolean taperEnd) {
		
		VelocityContext context = getCommonVelocityContext(violationReports, trackerReports, licenseReports, taperEnd);
		if(licenseReports.size() != 0 && num >= 1) {
			context.put("report", licenseReports.get(num - 1));
		}
		else {
			context.put("report", null);
		}
		return context;
	}
	
	
	/**
	 * Every template sees site, env, period, the three report lists and their item counts.
	 * totalReports adds item counts, not report counts: violation reports of 500 and 120 plus 30
	 * trackers give 620 violations and 650 in total.
	 */
	private VelocityContext getCommonVelocityContext(List<ViolationReport> violationReports, List<TrackerReport> trackerReports,
			List<LicenseReport> licenseReports, boolean taperEnd) {
		
		VelocityContext context = new VelocityContext();
		
		context.put("site", m_site);
		context.put("env", m_environment);
		
		Period period = genPeriod(violationReports, trackerReports, taperEnd);
		context.put("period", period);
		
		context.put("violationReports", violationReports);
		int totalViolations = countTotalViolations(violationReports);
		context.put("totalViolations", totalViolations);
		
		context.put("trackerReports", trackerReports);
		int totalTrackers = countTotalTrackers(trackerReports);
		context.put("totalTrackers", totalTrackers);
		
		context.put("licenseReports", licenseReports);
		int totalLicenses = countTotalLicenses(licenseReports);
		context.put("totalLicenses", totalLicenses);
		
		context.put("totalReports", totalViolations + totalTrackers + totalLicenses);
		
		return context;
	}
	

	/**
	 * Adds up the items in each report rather than counting the reports; an empty list gives 0.
	 */
	private int countTotalLicenses(List<LicenseReport> licenseReports)	{
		int total = 0;
		for (LicenseReport licenseReport : licenseReports) {
			total += licenseReport.getLicenses().size();
		}
		return total;

		
	}

	private int countTotalViolations(List<ViolationReport> violationReports)	{
		int total = 0;
		for (ViolationReport violationReport : violationReports) {
			total += violationReport.getViolations().size();
		}
		return total;
	}
	
	
	private int countTotalTrackers(List<TrackerReport> trackerReports)	{
		int total = 0;
		for (TrackerReport trackerReport : trackerReports) {
			total += trackerReport.getTrackers().size();
		}
		return total;
	}
	
	/**
	 * Gives the span covered by violation and tracker reports; licenses play no part. With neither
	 * kind of report the span runs from the epoch to m_now. Otherwise From is the earliest report
	 * start, no later than m_now, and To is the latest report end.
	 */
	private Period genPeriod(List<ViolationReport> violationReports, List<TrackerReport> trackerReports,
			boolean taperEnd)
	{
		Date fromDate = m_now;
		Date toDate = new Date(0L);
		Date taperEndDate = new Date(0L);
		
		if(violationReports.size() == 0 && trackerReports.size() == 0)
			return new Period(toDate, fromDate);
		
		// With taperEnd, the last report of each kind first has its end moved to the reported time
		// of its last item. E.g. last violation at 11:42 with m_now 12:00 moves that report's end
		// to 11:42.
		if(taperEnd)
		{
			if(violationReports.size() > 0) {
				ViolationReport lastViolationReport = violationReports.get(violationReports.size() - 1);
				// Reports are only built with at least one item, so the last item always exists
				// here.
				Violation lastViolation = lastViolationReport.getViolations().get(lastViolationReport.getViolations().size() - 1);
				Date endValidationTime = lastViolation.getReported();
				lastViolationReport.getPeriod().setTo(endValidationTime);
			}
			
			if(trackerReports.size() > 0) {
				TrackerReport lastTrackerReport = trackerReports.get(trackerReports.size() - 1);
				Tracker lastTracker = lastTrackerReport.getTrackers().get(lastTrackerReport.getTrackers().size() - 1);
				Date endTackerTime = lastTracker.getReported();
				lastTrackerReport.getPeriod().setTo(endTackerTime);
			}
		}
		
		
		
		for(ViolationReport violationReport : violationReports) {
			if(violationReport.getPeriod().getFrom().before(fromDate))
				fromDate = violationReport.getPeriod().getFrom();
			if(violationReport.getPeriod().getTo().after(toDate))
				toDate = violationReport.getPeriod().getTo();
			
			if(violationReport.getPeriod().getTo().after(taperEndDate))
				taperEndDate = violationReport.getPeriod().getTo();
		}
		
		for(TrackerReport trackerReport : trackerReports) {
			if(trackerReport.getPeriod().getFrom().before(fromDate))
				fromDate = trackerReport.getPeriod().getFrom();
			if(trackerReport.getPeriod().getTo().after(toDate))
				toDate = trackerReport.getPeriod().getTo();
			
			if(trackerReport.getPeriod().getTo().after(taperEndDate))
				taperEndDate = trackerReport.getPeriod().getTo();
		}
		
		if(taperEnd)
			toDate = taperEndDate;
		
		return new Period(fromDate, toDate);
	}
	
	/**
	 * Points the file resource loader at <home>/templates and discards Velocity's own log output;
	 * the engine is stored in the field as well as returned.
	 */
	private VelocityEngine initVelocityEngine(File templateDir) throws IOException, Exception{

		m_velocityEngine = new VelocityEngine();
		m_velocityEngine.setProperty("file.resource.loader.path", templateDir.getAbsolutePath() +
                File.separator + "templates");
		m_velocityEngine.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
		m_velocityEngine.init();

		return m_velocityEngine;
	}
	
	
	/**
	 * Returns null until a report or mail body has been written in this process.
	 */
	private static String getBackupFolder() {
		return s_backupFolder;
	}

}
