package mellano.core.bbbptracker;

import mellano.core.ConfigurationException;
import mellano.core.ConnectionFactory;
import mellano.core.LStr;
import mellano.core.config.ConfigDecryptException;
import mellano.core.config.ConstantCNodeAccessor;
import mellano.core.datapath.JdbcBaseConnection;
import mellano.core.datapath.LocalJdbcService;
import mellano.core.datapath.ResourceBase;
import mellano.core.datapath.ResourceDef;
import mellano.core.datapath.ResourceDesc;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.security.SecurityContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Holds the configuration of the BBBPTracker.
 */
class Config
{
	
/**
 * Tracker logger.
 */
static final Logger LOGGER = Logger.getLogger(Tracker.class.getPackage().getName());

/**
 * ConnType = DataSource
 */
private static final String s_DataSource = "DataSource";

/**
 * ConnType = ConnectionFactory
 */
private static final String s_ConnectionFactory = "ConnectionFactory";

/**
 * Key for reading the password tag from the configuration.
 */
private static final String s_Password = "Password";

/**
 * constant for Default ID Generator Class for BBBP
 */
static final String MELLANO_CORE_BBBP_DEFAULT_ID_GENERATOR = "mellano.core.bbbptracker.DefaultIdGenerator";

/**
 * constant for Default ThreadPool Class for BBBP
 */
static final String MELLANO_CORE_BBBP_DEFAULT_THREAD_POOL = "mellano.core.bbbptracker.DefaultThreadPool";

/**
 * Column name in BBBP license table for the name of the license.
 */
private static final String LICENSE_COLUMN_ID = "id";

/**
 * Column name in BBBP tracker table for the name of the tracker.
 */
private static final String TRACKER_COLUMN_NAME = "tracker";

/**
 * Column name in BBBP tracker table for the enabled flag of the tracker.
 */
private static final String TRACKER_ENABLED_COLUMN_NAME = "enabled";

/**
 * Column name in BBBP tracker table for the status of the tracker.
 */
private static final String TRACKER_STATUS_COLUMN_NAME = "status";

/**
 * Column name in BBBP tracker table for the timestamp of the reporting of the tracker.
 */
private static final String TRACKER_REPORTED_COLUMN_NAME = "reported";

/**
 * Column name in BBBP tracker table for the timestamp of the notification of the tracker.
 */
private static final String TRACKER_NOTIFIED_COLUMN_NAME = "notified";

/**
 * SQL query for reading the license DB table.
 */
private static final String READ_LICENSE_SQL = "select * from bbbp_license";

/**
 * SQL query for inserting a new row in the tracker DB table
 */
private static final String INSERT_TRACKER_SQL = "insert into bbbp_tracker values (?, ?, ?, ?, ?, ?)";

/**
 * SQL query for deleting all the rows in the tracker DB table
 */
private static final String DELETE_TRACKER_SQL = "delete from bbbp_tracker";

/**
 * SQL query for reading all of the reported trackers from the DB tracker table, by the oldest first.
 */
private static final String READ_REPORTED_TRACKERS_SQL = "select * from bbbp_tracker where status = 'R' order by reported";

/**
 * Interval at which the DB license table will be read and cached.
 */
private long licenseTableCacheTimeOut = 3600000L; // one hour

/**
 * What type of connection/connection pool will we use?
 */
private ConnType connType = ConnType.DataSource;

/**
 * If we're going to use a DataSource, what is it's name?
 */
private String dataSourceName = "";

/**
 * If we're going to use a ConnectionFactory, what is it's name?
 */
private String connectionFactoryName = "";

/**
 * If we're going to use a JdbC connection information...
 */
private String jdbcDriver = "";

/**
 * If we're going to use a JdbC connection information...
 */
private String jdbcURL = "";

/**
 * If we're going to use a JdbC connection information...
 */
private String jdbcUser = "";

/**
 * If we're going to use a JdbC connection information...
 */
private String jdbcPassword = "";

/**
 * True if BBBP validation is enabled.
 */
private boolean validationEnabled = false;

/**
 * What type of error handling is to be used if the Tracker is used without the use of a license?
 */
private ErrorHandlingType errorHandlingType = ErrorHandlingType.Throw;

/**
 * What is the name of the Tracker that is reporting usage?
 */

private String trackerName = "";

/**
 * If we report an exception, do we want to send the stacktrace with it?
 */
private boolean includeStackTrace = true;

/**
 * What class is going to be used as thread pool for the Tracker?
 */
private String threadPoolClass = MELLANO_CORE_BBBP_DEFAULT_THREAD_POOL;

/**
 * What class shall we use for generating unique ids for Tracker entries in the DB?
 */
private String idGeneratorClass = MELLANO_CORE_BBBP_DEFAULT_ID_GENERATOR;

/**
 * How many signals shall be batched into a single report?
 */
private int batchMaxEntries = 128;

/**
 * How long is the Tracker alloed to hold off signals before reporting?
 */
private long batchMaxDelay = 60000L; // one minute

/**
 * Java connection factory, might be a factory from DB pool or configured via JDBC parameters.
 */
private ConnectionFactory connectionFactory = null;

/**
 * Thread pool used to report the signals.
 */
private ThreadPool tp = null;

/**
 * True while the thread pool is terminated by shutdown; startServices initializes it again.
 */
private boolean threadPoolShutdown = false;

/**
 * Id generatr used to generate unique IDs.
 */
private IdGenerator id = null;

/**
 * These are the licenses that were read last time from DB table.
 */
private Set<String> bbbpLicenseSet = new HashSet<String>();

/**
 * Read Acess to the configuration nodes.
 */
private CNode node;

/**
 * Use the Timer to set this to be true so that next time we access the license table we will sync with DB
 */
private boolean syncLicenseNow = false;

/**
 * Keeps track of the license table in DB
 */
private ScheduledExecutorService licenseRefreshGateKeeper;

/**
 * Loads the license table 
 */
private ExecutorService refreshLicenseBackground;

/**
 * If configuration fails, we'll describe the problem here and set validation to false
 */
private ConfigurationException constructorException;

/**
 * Pending background license reads, kept in test mode
 */
private List<Future<?>> futures;

/**
 * flag indicating prior state of validationEnabled
 */
private boolean priorValidationEnabled = false;

/**
 * True if we are in test mode.
 */
private static boolean isTestMode = (System.getProperties().containsKey("maven.surefire.debug"));

/** 
 * Reads BBBPTracker configuration.
 * @param node - configuration node
 * @throws ConfigurationException 
 */
Config(final CNode node, boolean priorValidationEnabled) throws ConfigurationException 
{
	// Every failure, including runtime errors and reflection errors, is caught below and not
	// rethrown. The caller must check getConstructorException(), because validation is then forced
	// off.
	try
	{
		// store configuration node for later reading of our configuration
		this.node = node;
		this.priorValidationEnabled = priorValidationEnabled;

		// is validation enabled?
		validationEnabled = node.getBoolean("BBBPTracker/Validation/Enabled", false);
		LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configValidationEnabled", validationEnabled));
		// When validation was off before and is still off, nothing else is built and
		// connectionFactory, tp and id stay null. When it was on before but is now off, the code
		// goes on so the DB, thread pool and id generator exist, and stops at the next validation
		// check.
		if (!priorValidationEnabled && !validationEnabled)
			return;

		// what type of error handling is in use?
		String errorH = node.getString("BBBPTracker/Validation/ErrorHandling", ErrorHandlingType.Throw.toString());
		// The configured value must match an ErrorHandlingType constant name exactly, or valueOf
		// throws and validation is disabled.
		errorHandlingType = ErrorHandlingType.valueOf(errorH);
		LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configErrorHandling", errorHandlingType.toString()));

		// read DB information
		readDBConfig();

		// what is the name of this Tracker module?
		trackerName = node.getString("BBBPTracker/Name", "");
		// A null, empty or blank name is rejected.
		if (trackerName == null || trackerName.trim().length() < 1)
			throw new ConfigurationException(LStr.make("BBBPTracker_trackerNameMissing"));
		LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configTrackerName", trackerName));

		// how frequently do we refresh the license table in the DB?
		licenseTableCacheTimeOut = node.getLong("BBBPTracker/LicenseTable/CacheTimeout", 3600000L); // one
																									// hour
		LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configLicenseTableCacheTimeOut", licenseTableCacheTimeOut));

		// shall we include stacktraces in reporting?
		includeStackTrace = node.getBoolean("BBBPTracker/Reporting/IncludeStacktrace", false);
		LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configIncludeStackTrace", includeStackTrace));

		// what thread pool shall we use?
		threadPoolClass = node.getString("BBBPTracker/Reporting/ThreadPool", MELLANO_CORE_BBBP_DEFAULT_THREAD_POOL);
		LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configThreadPoolClass", threadPoolClass));

		// The class needs a public no-arg constructor. Loading and instantiation errors reach the
		// catch below.
		@SuppressWarnings("unchecked")
		Class<ThreadPool> tpc = (Class<ThreadPool>) Class.forName(threadPoolClass);
		tp = tpc.newInstance();
		tp.initialize(new ConstantCNodeAccessor(node));

		// what id generator shall we use?
		idGeneratorClass = node.getString("BBBPTracker/Reporting/IdGenerator", MELLANO_CORE_BBBP_DEFAULT_ID_GENERATOR);
		LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configIdGeneratorClass", idGeneratorClass));

		// The default generator is created directly, without reflection.
		if (idGeneratorClass.equals(MELLANO_CORE_BBBP_DEFAULT_ID_GENERATOR))
		{
			id = new DefaultIdGenerator();
		}
		else
		{
			@SuppressWarnings("unchecked")
			Class<IdGenerator> idc = (Class<IdGenerator>) Class.forName(idGeneratorClass);
			id = idc.newInstance();
		}
		id.initialize(new ConstantCNodeAccessor(node));

		// Past this point only the enabled case continues. With validation off, the batching
		// values keep their defaults, no refresh services start, futures stays unset and the
		// license set stays empty.
		if (!validationEnabled)
			return;

		// configuration of batching
		batchMaxEntries = node.getInt("BBBPTracker/Reporting/Batching/MaxEnrties", 128);
		LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configBatchMaxEntries", batchMaxEntries));
		batchMaxDelay = node.getLong("BBBPTracker/Reporting/Batching/MaxDelay", 60000L); // one
																							// minute
		LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configBatchMaxDelay", batchMaxDelay));
	
		// start the license refresh timer and background loader
		futures = new ArrayList<Future<?>>();
		// The services start before the first read, so the timer and background executor exist
		// before any tickelLicense call. The initial readLicense below runs on the constructor
		// thread, and its failure disables validation.
		startServices();
	
		// load the license table at first
		readLicense();
	}
	catch (Throwable t)
	{
		//oops, we had an issue
		validationEnabled = false;
		// Other throwables are wrapped and keep their localized message and cause.
		if (t instanceof ConfigurationException)
			constructorException = (ConfigurationException) t;
		else
			constructorException = new ConfigurationException(t.getLocalizedMessage(), t);
	}
}

/**
 * 
 * @return Any errors that happened in the constructor
 */
ConfigurationException getConstructorException()
{
	return constructorException;
}

/**
 * Starts a timer that will update this.syncLicenseNow
 * every this.licenseTableCacheTimeOut milliseconds.
 * This method should be called after licenseTableCacheTimeOut property gets a value.
 */
private void startLicenseRefreshIntervalCheckThread() 
{
	// Restarting replaces the previous scheduler, so only one timer ever raises the flag.
	if (licenseRefreshGateKeeper != null) 
		licenseRefreshGateKeeper.shutdownNow();
	
	licenseRefreshGateKeeper = Executors.newSingleThreadScheduledExecutor();
	// The interval must be positive, or the scheduler rejects it and the constructor disables
	// validation. With the default 3600000 ms, the flag is first raised one hour after start and
	// then one hour after each run.
	licenseRefreshGateKeeper.scheduleWithFixedDelay(new Runnable() {
		@Override
		public void run()
		{
			// This only raises the flag. The reload happens on the next tickelLicense call.
			syncLicenseNow = true;
		}
	}, getLicenseTableCacheTimeOut(), getLicenseTableCacheTimeOut(), TimeUnit.MILLISECONDS);
}

/** 
 * Shutdown and release all owned resources.
 */
synchronized void shutdown() 
{
	// Executors are stopped with shutdownNow, which interrupts a license read or flag update that
	// is running.
	LOGGER.log(LogLevel.DEBUG, LStr.make("BBBPTracker_stoppingConfigServices"));
	
	if (licenseRefreshGateKeeper != null)
		licenseRefreshGateKeeper.shutdownNow();
	
	if (refreshLicenseBackground != null)
		refreshLicenseBackground.shutdownNow();
	
	if (id != null)
		id.shutdown();
	
	if (tp != null)
	{
		tp.shutdown();
		threadPoolShutdown = true;
	}
	
	// Only JDBC-type factories own their connections. DataSource and custom factories are left as
	// they are.
	if (getConnectionFactory() instanceof JdbcConFactory)
		((JdbcConFactory) getConnectionFactory()).closeConnections();
}

/**
 * Waits for the completion of all queued tasks.
 */
synchronized void awaitTaskCompletion() 
{
	// Only DefaultThreadPool can be waited on. Other pool classes are not awaited.
	if (tp instanceof DefaultThreadPool)
		((DefaultThreadPool)tp).awaitTaskCompletion();
	Iterator<Future<?>> it = futures.iterator();
	while (it.hasNext()) 
	{
		Future<?> next = it.next();
		try 
		{
			next.get();
		} 
		catch (InterruptedException | ExecutionException e) 
		{
			e.printStackTrace();
		}
		// A future is removed even when it failed, so the list is empty after this returns.
		it.remove();
	}
}

/**
 * Start the config services
 */
synchronized void startServices() 
{
	LOGGER.log(LogLevel.DEBUG, LStr.make("BBBPTracker_startingConfigServices"));
	
	startLicenseRefreshIntervalCheckThread();
	
	if (threadPoolShutdown)
	{
		tp.initialize(new ConstantCNodeAccessor(node));
		threadPoolShutdown = false;
	}
	
	// The background executor is created once and reused when services are started again.
	if (refreshLicenseBackground == null) 
		refreshLicenseBackground = Executors.newSingleThreadExecutor();
}

/**
 * Adds self entry to Tracker System tables.
 */
void addSelfToTrackerSys(boolean isEnabled)
{
	// if the enabled state did not change, we dont need to add it again
	if (priorValidationEnabled == isEnabled)
		return;
	
	String enabled = "1";
	if (!isEnabled)
		enabled = "0";
	
	// get a connection from the data source
	if (connectionFactory == null)
		return;
	Connection connection = connectionFactory.getConnection();
	// add row to tracker table
	LOGGER.log(LogLevel.DEBUG, LStr.make("BBBPTracker_addingTrackerEntry", trackerName, enabled));
	
	try
	{
		try (PreparedStatement pstmt = connection.prepareStatement(INSERT_TRACKER_SQL))
		{
			String nextId = id.nextId("bbbp_tracker");
			
			// Parameters are positional and must follow the bbbp_tracker column order: id,
			// tracker, enabled, status, reported, notified. Enabled is stored as "1"/"0", status
			// as the TrackerStatus name, and notified starts null.
			pstmt.setString(1, nextId); // id
			pstmt.setString(2, trackerName); // tracker
			pstmt.setString(3, enabled); // enabled
			pstmt.setString(4, "R"); // status
			pstmt.setTimestamp(5, new Timestamp((new Date()).getTime())); //reported date
			pstmt.setTimestamp(6, null);
			pstmt.execute();
			priorValidationEnabled = isEnabled;
		}
	}
	catch (SQLException e)
	{
		// ConfigurationException is unchecked here, since this method declares no throws clause.
		throw new ConfigurationException(e.getLocalizedMessage(), e);
	}
	finally
	{
		if (connection != null)
			connectionFactory.returnConnection(connection);
	}
}

/**
 * Removes tracker entries from DB tracker table.
 */
void clearTrackers()
{
	// get a connection from the data source
	if (connectionFactory == null)
		return;
	Connection connection = connectionFactory.getConnection();

	// remove all trackers from signalling
	try
	{
		// Every row is deleted, not only this tracker's.
		try (PreparedStatement pstmt = connection.prepareStatement(DELETE_TRACKER_SQL))
		{
			pstmt.executeUpdate();
		}
	}
	catch (SQLException e)
	{
		throw new ConfigurationException(e.getLocalizedMessage(), e);
	}
	finally
	{
		if (connection != null)
			connectionFactory.returnConnection(connection);
	}
}

/**
 * Read all of the tracker entries from DB table which are reported but not yet notified back to the sender.
 */
List<TrackerState> readReportedTrackersFromDb()
{
	List<TrackerState> trackers = new ArrayList<Config.TrackerState>();
	
	// get a connection from the data source
	Connection connection = connectionFactory.getConnection();

	// read the reported trackers
	try
	{
		try (PreparedStatement pstmt = connection.prepareStatement(READ_REPORTED_TRACKERS_SQL))
		{
			try (ResultSet rs = pstmt.executeQuery())
			{
				// Rows come oldest reported first. A status value other than R or N throws
				// IllegalArgumentException, which is not wrapped like SQLException.
				while (rs.next())
				{
					String tracker = rs.getString(TRACKER_COLUMN_NAME);
					boolean enabled = rs.getBoolean(TRACKER_ENABLED_COLUMN_NAME);
					TrackerStatus status = TrackerStatus.valueOf(rs.getString(TRACKER_STATUS_COLUMN_NAME));
					Date reportedDate = rs.getTimestamp(TRACKER_REPORTED_COLUMN_NAME);
					Date notifiedDate = rs.getTimestamp(TRACKER_NOTIFIED_COLUMN_NAME);
					
					TrackerState next = new TrackerState(tracker, enabled, status, reportedDate, notifiedDate);
					trackers.add(next);
				}
			}
		}
	}
	catch (SQLException e)
	{
		throw new ConfigurationException(e.getLocalizedMessage(), e);
	}
	finally
	{
		if (connection != null)
			connectionFactory.returnConnection(connection);
	}
	
	return trackers;
}

/**
 * Gets the license from DB table.
 * Store it in field to be accessed as read buffer
 */
private void readLicense() 
{
	LOGGER.log(LogLevel.DEBUG, LStr.make("BBBPTracker_updatingLicenseCacheFromDB"));
	Connection connection = connectionFactory.getConnection();
	try 
	{
		try (PreparedStatement ps = connection.prepareStatement(READ_LICENSE_SQL)) 
			{
			try (ResultSet rs = ps.executeQuery())
			{
				/** Read table into a flat collection */
				bbbpLicenseSet = new HashSet<String>();
				// The set is replaced rather than cleared, so a set previously returned by
				// getLicenseSet keeps its old contents.
				while (rs.next()) 
				{
					bbbpLicenseSet.add(rs.getString(LICENSE_COLUMN_ID));
				}
				// The sync flag is cleared only after the whole result set was read. A
				// SQLException leaves it as it was.
				syncLicenseNow = false;
			}
		}
	} 
	catch (SQLException e) 
	{
		throw new ConfigurationException(e.getLocalizedMessage(), e);
	}
	finally
	{
		if (connection != null)
			connectionFactory.returnConnection(connection);
	}
}

/**
 * Reloads the license set from DB in the background if the cache timed out
 */
synchronized void tickelLicense() 
{
	// If we need to update the cache
	if (syncLicenseNow)
	{
		try
		{
			// Reloads run on a single background thread, one at a time, so callers never wait on
			// the DB. The flag is cleared in the finally block even if submit throws, so a failed
			// submit is not retried until the timer fires again.
			Future<?> submit = refreshLicenseBackground.submit(new Runnable() 
			{
				@Override
				public void run() 
				{
					readLicense();
				}
			});
			// Futures are kept only when the maven.surefire.debug system property existed at class
			// load. Otherwise any exception from readLicense stays inside the discarded Future.
			if (isTestMode)
				futures.add(submit);
		}
		finally
		{
			syncLicenseNow = false;
		}
	}
}

/**
 * Gets that set of licenses that were read last time
 */
Set<String> getLicenseSet() 
{
	return bbbpLicenseSet;
}

/**
 * Reads the DB connection information from the configuration.
 * @throws ConfigException 
 */

private void readDBConfig() throws ConfigException
{
	// read connection type
	connType = ConnType.valueOf(node.getString("BBBPTracker/LicenseTable/ConnectionType", ConnType.DataSource.toString()));
	LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configConnType", connType));
	
	// read all the configuration related to the DB connection
	dataSourceName = node.getString("BBBPTracker/Connection/DataSource", "");
	LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configDataSourceName", dataSourceName));
	connectionFactoryName = node.getString("BBBPTracker/Connection/ConnectionFactory", "");
	LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configConnectionFactoryName", connectionFactoryName));

	jdbcDriver = node.getString("BBBPTracker/Connection/JDBC/Driver", "");
	LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configJdbcDriver", jdbcDriver));
	jdbcURL = node.getString("BBBPTracker/Connection/JDBC/URL", "");
	LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configJdbcURL", jdbcURL));
	jdbcUser = node.getString("BBBPTracker/Connection/JDBC/User", "");
	LOGGER.log(LogLevel.CONFIG, LStr.make("BBBPTracker_configJdbcUser", jdbcUser));
	// The JDBC node is read for every connection type, not only for JDBC.
	List<?> jdbcNodes = node.getNodes("BBBPTracker/Connection/JDBC");
	jdbcPassword = jdbcNodes.isEmpty() ? null : getPassword((CNode) jdbcNodes.get(0));
	
	establishConnectionFactory();
}

/**
 * Get the JDBC DB password from the configuration.
 * @param cNode - root node for the password
 * @return decrypted password
 */
private String getPassword(final CNode cNode)
{
	// Returns null when there is no Password node and "" when the node has no value. Only a
	// non-blank value of the encrypted type is decrypted.
	String ret = null;
	try
	{
		CNode passNode = cNode.getNode(s_Password);
		if (passNode != null)
		{
			ret = passNode.getString();
			if (ret == null)
				ret = "";
			
			// value type 7 marks an encrypted value
			if ((ret.trim().length() > 0) && (passNode.getValueType() == 7))
			{
				SecurityContext secCtx = passNode.getConfigManager().getSecurityContext();
				// A value marked as encrypted that does not decrypt in this security context is an
				// error, not a fallback to the raw text.
				if (!passNode.isEncrypted(secCtx))
					throw new ConfigDecryptException(LStr.make("expDecryptFailed", s_Password));
				ret = passNode.getDecryptedValue(secCtx);
			}
		}
		return ret;
	}
	catch (ConfigException e)
	{
		throw new ConfigurationException(e.getLocalizedMessage(), e);
	}
}

/**
 * Creates the connection factory for BBBP DB use, depending on the configured connection type.
 */
private void establishConnectionFactory() 
{	
	// The JNDI context is closed after the lookup. The DataSource it returned is kept, and an
	// error while closing is ignored.
	if (connType == ConnType.DataSource)
	{
		if (dataSourceName.length() <= 0)
			throw new ConfigurationException(LStr.make("BBBPTracker_expMissingConnInfo", 
					s_DataSource, s_DataSource));
		
		InitialContext ctx = null;
		try
		{
			ctx = new InitialContext();
			DataSource ds = (DataSource)ctx.lookup(dataSourceName);
			connectionFactory = new DataSourceConFactory(ds);
		}
		catch (NamingException ne)
		{
			throw new ConfigurationException(LStr.make("BBBPTracker_expJndiLookupFailed", dataSourceName), ne);
		}
		finally
		{
			try
			{
				if (ctx != null)
					ctx.close();
			}
			catch (NamingException e)
			{
				; // just ignore this closing exception
			}
		}
	}
	else if (connType == ConnType.ConnectionFactory)
	{
		if (connectionFactoryName.length() <= 0)
			throw new ConfigurationException(LStr.make("BBBPTracker_expMissingConnInfo", 
					s_ConnectionFactory, s_ConnectionFactory));

		// dynamically instantiate and try a connection
		try
		{
			@SuppressWarnings("unchecked")
			Class<ConnectionFactory> factory = (Class<ConnectionFactory>)Class.forName(connectionFactoryName);
			// The class needs a public no-arg constructor. A trial connection is taken and
			// returned at once. If it is null, connectionFactory stays null, and methods that
			// check for a null factory then do nothing.
			ConnectionFactory possible = factory.newInstance();
			Connection c = possible.getConnection();
			if (c != null)
			{
				connectionFactory = possible;
				// we wanted to see if its possible to create a connection
				connectionFactory.returnConnection(c);
			}
    	}
		catch (Exception e)
		{
    		//rethrow as ConfigurationException
    		throw new ConfigurationException(e.getLocalizedMessage(), e);
    	}
	}
	else if (connType == ConnType.JDBC)
	{
		// All four values must be non-empty. A null password, returned by getPassword when no
		// Password node exists, is rejected here.
		if (jdbcDriver.length() == 0 ||
			jdbcURL.length() == 0 ||
			jdbcUser.length() == 0 ||
			jdbcPassword == null ||
			jdbcPassword.length() == 0)
		{
			throw new ConfigurationException(LStr.make("BBBPTracker_expJdbcInfoIncorrect"));
		}

		try
		{
			// require driver to be present at load time, not connect time
			Class.forName(jdbcDriver);

			// also, try one connection now to find out about problems sooner than later
			DriverManager.getConnection(jdbcURL, jdbcUser, jdbcPassword).close();
			connectionFactory = new JdbcConFactory(jdbcDriver, jdbcURL, jdbcUser, jdbcPassword);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new ConfigurationException(LStr.make("BBBPTracker_expJdbcDriverIncorrect", jdbcDriver), cnfe);
		}
		catch (SQLException se)
		{
			throw new ConfigurationException(LStr.make("BBBPTracker_expDbConnectFailed", 
					Config.getSqlExceptionString(se)), se);
		}
	}
}

/** Added this method to prettify the SQLE exception. 
 * @param se The SQLException
 * @return A prettified string of the exception.
 */
private static String getSqlExceptionString(SQLException se) 
{
	// Each chained exception is indented by one more ">>". For example, a chain of three gives
	// headers "SQL Exception: ", ">>Chained SQL Exception: " and ">>>>Chained SQL Exception: ".
	int  tab = 0;
	StringBuffer buf = new StringBuffer("");
	while (se != null)
	{
		for (int i=0; i<tab; i++)
			buf.append(">>");
		
		if (tab<1)
			buf.append("SQL Exception: ");
		else
			buf.append("Chained SQL Exception: ");
		
		buf.append("\nMessage: ");
		buf.append(se.getMessage());
		buf.append("\nSQLState: ");
		buf.append(se.getSQLState());
		buf.append("\nErrorCode: ");
		buf.append(se.getErrorCode());
		buf.append("\n");
		
		se = se.getNextException();
		tab++;
	}
	return buf.toString();
}

/**
 * Interval at which the DB license table will be read and cached.
 */
long getLicenseTableCacheTimeOut()
{
	return licenseTableCacheTimeOut;
}

/**
 * What type of connection/connection pool will we use?
 */
ConnType getConnType()
{
	return connType;
}

/**
 * If we're going to use a DataSource, what is it's name?
 */
String getDataSource()
{
	return dataSourceName;
}

/**
 * If we're going to use a ConnectionFactory, what is it's name?
 */
String getConnectionFactoryName()
{
	return connectionFactoryName;
}

/**
 * @return ConnectionFactory object to perform a DB connection
 */
ConnectionFactory getConnectionFactory()
{
	return connectionFactory;
}

/**
 * If we're going to use a JdbC connection information...
 */
String getJdbcDriver()
{
	return jdbcDriver;
}

/**
 * If we're going to use a JdbC connection information...
 */
String getJdbcURL()
{
	return jdbcURL;
}

/**
 * If we're going to use a JdbC connection information...
 */
String getJdbcUser()
{
	return jdbcUser;
}

/**
 * If we're going to use a JdbC connection information...
 */
String getJdbcPassword()
{
	return jdbcPassword;
}

/**
 * True if BBBP validation is enabled.
 */
boolean isValidationEnabled()
{
	return validationEnabled;
}

/**
 * Sets whether BBBP validation is enabled.
 */
void setValidationEnabled(boolean validationEnabled)
{
	this.validationEnabled = validationEnabled;
	
}

/**
 * What type of error handling is to be used if the Tracker is used without the use of a license?
 */
ErrorHandlingType getErrorHandlingType()
{
	return errorHandlingType;
}

/**
 * If we report an exception, do we want to send the stacktrace with it?
 */
boolean isIncludeStackTrace()
{
	return includeStackTrace;
}

/**
 * @return the threadpool used to report the signals.
 */
ThreadPool getThreadPool()
{
	return tp;
}

/**
 * @return the threadPoolClass that will be used to create threadpool
 */
String getThreadPoolClass()
{
	return threadPoolClass;
}

/**
 * @return idGenerator used to generate unique IDs.
 */
IdGenerator getIdGenerator()
{
	return id;
}

/**
 * What class shall we use for generating unique ids for Tracker entries in the DB?
 */
String getIdGeneratorClass()
{
	return idGeneratorClass;
}

/**
 * How many signals shall be batched into a single report?
 */
int getBatchMaxEntries()
{
	return batchMaxEntries;
}

/**
 * How long is the Tracker alloed to hold off signals before reporting?
 */
long getBatchMaxDelay()
{
	return batchMaxDelay;
}

/**
 * ConnectionFactory interface implementation for ConnType = DataSource.
 */
private static class DataSourceConFactory implements ConnectionFactory
{
	DataSource m_dataSource;
	
	// Constructor:
	DataSourceConFactory(DataSource ds)
	{
		m_dataSource = ds;
	}

	// ConnectionFactory Impl:
	public Connection getConnection()
	{
		try
		{
			return m_dataSource.getConnection();
		}
		catch (SQLException e)
		{
			throw new ConfigurationException(e.getLocalizedMessage(), e);
		}
	}

	public void returnConnection(Connection conn)
	{
		try
		{
			// Closing is how a connection is given back to the DataSource. A null connection is
			// ignored.
			if (conn != null)
					conn.close();
		}
		catch (SQLException e)
		{
			throw new ConfigurationException(e.getLocalizedMessage(), e);
		}
	}

	public boolean canCommit()
	{
		return true;
	}
}

/**
 * ConnectionFactory interface implementation for ConnType = JDBC.
 */
private static class JdbcConFactory implements ConnectionFactory
{
	private static final String BBBP_RESOURCE_TYPE = "BBBP_RESOURCE_TYPE";
	private static final String BBBP_RESOURCE_NAME = "BBBP_RESOURCE_NAME";
	private final String m_dbDriver;
	private final String m_url;
	private final String m_user;
	private final String m_passwd;
	private ResourceDesc m_resourceDesc;
	private HashMap<Connection, JdbcBaseConnection> openConnectionToBaseConnection = new HashMap<>();

	// Constructor:
	public JdbcConFactory(String dbDriver, String url, String user, String passwd)
	{
		m_dbDriver = dbDriver;
		m_url = url;
		m_user = user;
		m_passwd = passwd;
		ResourceDef resourceDef = new ResourceDef(BBBP_RESOURCE_NAME, BBBP_RESOURCE_TYPE);
		ResourceBase resourceBase = new LocalJdbcService.LocalJdbcServiceBBBPTracker(BBBP_RESOURCE_NAME, BBBP_RESOURCE_TYPE, m_dbDriver, m_url, m_user, m_passwd);
		// The connections themselves are pooled and handed out by the ResourceDesc built here from
		// the JDBC settings.
		m_resourceDesc = new ResourceDesc(resourceDef, resourceBase, m_user, 20);
	}

	// ConnectionFactory Impl:
	public Connection getConnection()
	{
		JdbcBaseConnection assignConnection = (JdbcBaseConnection) m_resourceDesc.assignConnection(null);
		Connection con = assignConnection.getConnection();
		// The map links each handed-out Connection to its pooled wrapper, so returnConnection can
		// find the wrapper again.
		synchronized (openConnectionToBaseConnection)
		{
			openConnectionToBaseConnection.put(con, assignConnection);
		}
		return con;
	}

	public void returnConnection(Connection c)
	{
		boolean error = false;
		try
		{
			// A connection that is closed, fails isValid within 5 seconds, or throws during the
			// check is handed back with the error flag set.
			if (c.isClosed() || !c.isValid(5))
			{
				error = true;
			}
		}
		catch (SQLException e)
		{
			error = true;
		}
		
		JdbcBaseConnection jdbcBaseConnection;
		synchronized (openConnectionToBaseConnection)
		{
			jdbcBaseConnection = openConnectionToBaseConnection.get(c);
		}
		if (jdbcBaseConnection != null)
		{
			m_resourceDesc.returnConnection(null, jdbcBaseConnection, false, error);			
		}
		else
		{
			// With assertions enabled, returning a connection this factory did not hand out raises
			// AssertionError. Otherwise it is only logged.
			assert false;
			Config.LOGGER.log(LogLevel.WARNING, LStr.make("BBBPTracker_warnFailedToReturnConnection"));
		}
	}

	public boolean canCommit()
	{
		return true;
	}

	void closeConnections()
	{
		m_resourceDesc.shutdown();
	}
}

/**
 * The constant names are the values stored in the status column. The label passed to the
 * constructor is not kept.
 */
private enum TrackerStatus
{
	R("Reported"),
	N("Notified");
	
	private TrackerStatus(String s)
	{}
}

/**
 * Object that represents a tracker line in the DB tracker table.
 */
static class TrackerState
{
	private String trackerName;
	private boolean enabled;
	private TrackerStatus status;
	private Date reported;
	private Date notified;

	/**
	 * A snapshot of one tracker row. The notified date is null until the row has been notified.
	 */
	TrackerState(String trackerName, boolean enabled, TrackerStatus status, Date reported, Date notified)
	{
		super();
		this.trackerName = trackerName;
		this.enabled = enabled;
		this.status = status;
		this.reported = reported;
		this.notified = notified;
	}

	String getTrackerName()
	{
		return trackerName;
	}

	boolean isEnabled()
	{
		return enabled;
	}

	TrackerStatus getStatus()
	{
		return status;
	}

	Date getReported()
	{
		return reported;
	}

	Date getNotified()
	{
		return notified;
	}
}

}//config
