/*
 * Checks each BBBP id passed to validate against the licensed set held by the current Config, and
 * records unlicensed uses as rows in the violation table. Most state is static: one Config, an
 * enabled flag, a slot for a background exception, a single-thread executor for config refreshes
 * and a per-thread batch of pending violations. initialize installs a ConfigRefresher, and read
 * builds each Config and applies its enabled state. validate then refreshes the config when due,
 * batches violations and hands them to report, which drops ones already stored and batch-inserts
 * the rest. Failures in background work are parked and handed on at the next validate or enable
 * call.
 */
package mellano.core.bbbptracker;

import mellano.core.AlreadyInitializedException;
import mellano.core.ConfigurationException;
import mellano.core.CoreIllegalStateException;
import mellano.core.CoreRuntimeException;
import mellano.core.LStr;
import mellano.core.bbbptracker.notification.Reportable;
import mellano.core.config.CNodeAccessor;
import mellano.core.config.ConfigReader;
import mellano.core.config.ConfigRefresher;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.config.CNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Checks BBBP ids against the licensed set and reports violations.<br>
 * Call Tracker.initialize(nodeAccessor) once with the accessor of the tracker's node.
 */
public class Tracker implements ConfigReader, Reportable {

	final static Logger LOGGER = Logger.getLogger(Tracker.class.getPackage().getName());

	private static ConfigRefresher s_ConfigRefresher = null;

	private static volatile boolean s_everInitialzed = false;
	private static volatile boolean s_shutdown = false;

	/**
	 * Upper bound in characters for the joined stack trace written to the violation table;
	 * truncate stops adding frames before it would be exceeded.
	 */
	private static final int MAX_STACKTRACE_LEN = 4000;

	/**
	 * Status written on every insert and the only status the duplicate lookup selects.
	 */
	private static final String REPORTED = "R";

	final static String BBBP_LICENSE_TABLE_NAME = "bbbp_license";

	final static String BBBP_TRACKER_TABLE_NAME = "bbbp_tracker";
	final static String ROOTNODE = "BBBP";

	private static final String BBBP_VIOLATION_TABLE_NAME = "bbbp_violation";

	public static final String INSERT_VIOLATION = "insert into " + BBBP_VIOLATION_TABLE_NAME
			+ " (objid, bbbp_id, bbbp_name, application, module, stacktrace, status, reported) "
			+ "values (?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Row-value IN list: getQuery appends one (?,?,?) tuple per key, so a row matches only when
	 * bbbp_id, application and module all match together.
	 */
	private static final String SELECT_VIOLATION_PREFIX = "select bbbp_id, application, module, stacktrace from "
			+ BBBP_VIOLATION_TABLE_NAME + " where status = '" + REPORTED + "' and (bbbp_id,application,module) in (";

	private static final String SELECT_VIOLATION_SUFFIX = ")";

	/**
	* The one and only config.
	*/
	private static volatile Config s_config;

	/**
	* Indicator whether a configuration refresh is in progress. Used for re-entrancy logic.
	*/
	private static volatile boolean s_configRefreshing = false;

	/**
	 * Set once, when EnabledHolder is first initialized; from then on enable(true) is refused if
	 * the frozen state was disabled.
	 */
	private static volatile boolean s_validationCalledFlag = false;

	/**
	 * Holds one failure from a background refresh or async report until validate or an enable call
	 * hands it on and clears it; a newer failure overwrites an unseen older one.
	 */
	private static volatile CoreRuntimeException s_backGroundException = null;

	/**
	* Single background thread running the configuration refresh checks.
	*/
	private static ExecutorService s_configRefreshBackgroundThread;

	/**
	 * Single permit so that concurrent validate callers submit at most one refresh task at a time.
	 */
	private static volatile Semaphore s_refreshPermitThread = new Semaphore(1);

	/**
	 * report holds the read lock for its whole run and internalShutdown takes the write lock, so
	 * shutdown waits for reports in progress and later reports see the tracker disabled.
	 */
	private static volatile ReentrantReadWriteLock entryLock = new ReentrantReadWriteLock();

	/**
	 * True when the maven.surefire.debug system property is present; only then are refresh futures
	 * kept for awaitTaskCompletion.
	 */
	private static boolean isTestMode = System.getProperties().containsKey("maven.surefire.debug");

	private String m_id;

	private String m_name;

	private Date m_reported;

	private boolean m_enabled;

	private Tracker() {
		super();
	}

	/**
	 * A java.sql.Timestamp argument is converted to a plain Date with the same milliseconds; other
	 * dates are stored as given.
	 */
	public Tracker(String id, String name, boolean enabled, java.util.Date reported) {
		super();
		this.m_id = id;
		this.m_name = name;
		this.m_enabled = enabled;
		if (reported instanceof java.sql.Timestamp) {
			this.m_reported = new java.util.Date(reported.getTime());
		} else {
			this.m_reported = reported;
		}
	}

	public Date getReported() {
		return m_reported;
	}

	/**
	 * Builds a new SimpleDateFormat on each call.
	 */
	public String getReported(String format) {
		return new SimpleDateFormat(format).format(m_reported);
	}

	public String getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public boolean isEnabled() {
		return m_enabled;
	}

	static Config getConfig() {
		return s_config;
	}

	/**
	 * Per-thread pending violations: violationList is null when nothing is pending, and lastReport
	 * holds the last flush time, or 0 before the first batch.
	 */
	private static class ViolationBatch {
		List<Violation> violationList;
		long lastReport;
	}

	/**
	 * Each thread gets its own batch, so batches fill and flush per thread without locking.
	 */
	private static ThreadLocal<ViolationBatch> violationBatchTls = new ThreadLocal<ViolationBatch>() {
		@Override
		protected ViolationBatch initialValue() {
			return new ViolationBatch();
		}
	};

	/**
	 * Initialize on the cnode whose path matches the node supplied, checking the configuration for refresh every
	 * 10 seconds.
	 * 
	 * @param nodeAccessor
	 *        Node accessor for the BBBP reporter.
	 * @throws AlreadyInitializedException
	 *         Initialized on a node whose path doesn't match the one the static initialize method was called for.
	 */
	public static synchronized void initialize(CNodeAccessor nodeAccessor) throws AlreadyInitializedException {
		initialize(nodeAccessor, 10000);
	}

	/**
	 * Refresh futures, collected only in test mode and drained by awaitTaskCompletion.
	 */
	private static List<Future<Object>> futures = new ArrayList<>();

	public static synchronized void initialize(CNodeAccessor nodeAccessor, long checkInterval)
			throws AlreadyInitializedException {
		String path = nodeAccessor.getNode().getPath();
		// A second call with the same node path is a no-op and a different path throws; the
		// initialized flag is set by read, not here.
		if (wasEverInitialized()) {
			String myPath = s_ConfigRefresher.getCNodeAccessor().getNode().getPath();
			if (myPath.equals(path)) {
				LOGGER.log(LogLevel.DEBUG, LStr.make("BBBPTracker_alreadyInitialized", myPath));
				return;
			} else {
				throw new AlreadyInitializedException();
			}
		}
		Tracker bootTracker = new Tracker();
		s_backGroundException = null;
		s_configRefreshBackgroundThread = Executors.newSingleThreadExecutor();
		// A non-positive interval selects the ConfigRefresher constructor that takes no interval.
		if (checkInterval > 0) {
			s_ConfigRefresher = new ConfigRefresher(nodeAccessor, bootTracker, checkInterval);
		} else {
			s_ConfigRefresher = new ConfigRefresher(nodeAccessor, bootTracker);
		}
	}

	public static synchronized void shutdown() {
		if (!wasEverInitialized()) {
			return;
		}

		if (s_shutdown) {
			LOGGER.log(LogLevel.WARNING, LStr.make("BBBPTracker_alreadyShutdown"));
			return;
		} else {
			LOGGER.log(LogLevel.DEBUG, LStr.make("BBBPTracker_shutdown"));
		}

		// Disabling and stopping services come first, then the shutdown flag makes later enable
		// calls fail, and only then is the config dropped.
		internalShutdown();

		setShutdownFlag(true);
		resetConfig();
	}

	private static void internalShutdown() {
		Lock writeLock = entryLock.writeLock();
		try {
			writeLock.lock();
			setEnabledFlag(false);
			if (s_config != null) {
				s_config.shutdown();
			}
		} finally {
			// Only the calling thread's pending batch is discarded; other threads keep theirs.
			violationBatchTls.remove();
			if (s_configRefreshBackgroundThread != null) {
				// shutdownNow interrupts a running refresh and drops queued ones; a later
				// enable(true) creates a new executor.
				s_configRefreshBackgroundThread.shutdownNow();
			}
			s_backGroundException = null;
			writeLock.unlock();
		}
	}

	public static synchronized void enable(boolean newState) {
		// Preconditions
		checkInternalStateOnEnable(newState);

		// Once validation has fixed the state to disabled, the tracker can't be enabled any more.
		if (newState && s_validationCalledFlag && !EnabledHolder.enabledCN) {
			throw new CoreIllegalStateException(LStr.make("BBBPTracker_initialializedDisableCannotEnable"));
		}

		// The flag is written even when the state is unchanged, because the precondition check
		// only skips the start and stop work.
		setEnabledFlag(newState);
	}

	private static void internalEnable(boolean newState) {
		// Preconditions
		checkInternalStateOnEnable(newState);
		setEnabledFlag(newState);
	}

	/**
	 * Checks preconditions, raises a parked background exception once and performs the side effect
	 * of a state change: disabling runs internalShutdown, while enabling ensures a live refresh
	 * executor and starts the config's services. The callers set the flag afterwards.
	 */
	private static void checkInternalStateOnEnable(boolean newState) {
		// Preconditions
		if (s_shutdown) {
			throw new CoreIllegalStateException(LStr.make("BBBPTracker_alreadyShutdown"));
		}
		if (!wasEverInitialized()) {
			throw new CoreIllegalStateException(LStr.make("BBBPTracker_notInitialized"));
		}

		if (s_backGroundException != null) {
			try {
				// Cleared in finally so the parked exception is raised exactly once.
				throw (s_backGroundException);
			} finally {
				s_backGroundException = null;
			}
		}

		if (newState == s_enabled) {
			return;
		}

		// Transitioning from enabled to not-enabled, shutdown the previous node.
		if (!newState) {
			internalShutdown();
		}

		// Transitioning from disabled state to enabled state, startup node.
		if (newState) {
			if (s_configRefreshBackgroundThread == null || s_configRefreshBackgroundThread.isShutdown()) {
				s_configRefreshBackgroundThread = Executors.newSingleThreadExecutor();
			}
			// s_config is non-null here because wasEverInitialized only turns true in read after a
			// config is installed, and shutdown sets s_shutdown before dropping the config.
			s_config.startServices();
		}

	}

	/**
	 * Failures from the background slot or from the check itself all go to
	 * ErrorHandlingType.dealWithProblem with the config's handling type, which decides what
	 * reaches the caller.
	 */
	public static void validate(String bbbpId, String bbbpName, String application, String module) {
		// compiled out mode
		if (!EnabledHolder.enabledCN) {
			return;
		}

		// Copied to a local so that the null check and the use see the same value.
		CoreRuntimeException backGroundException = s_backGroundException;
		if (backGroundException != null) {
			try {
				ErrorHandlingType.dealWithProblem(backGroundException, s_config.getErrorHandlingType());
			} finally {
				s_backGroundException = null;
			}
		}

		try {
			validateInternal(bbbpId, bbbpName, application, module);
		} catch (Throwable t) {
			// Non-core throwables, including Errors, are wrapped so that one handling path
			// applies.
			if (t instanceof CoreRuntimeException) {
				ErrorHandlingType.dealWithProblem((CoreRuntimeException) t, s_config.getErrorHandlingType());
			} else {
				ErrorHandlingType.dealWithProblem(new CoreRuntimeException(t), s_config.getErrorHandlingType());
			}
		}
	}

	private static void validateInternal(String bbbpId, String bbbpName, String application, String module) {

		// First let's see whether a config refresh is needed.
		checkConfigRefresh();

		s_config.tickelLicense();

		ViolationBatch batch = violationBatchTls.get();
		// A licensed id adds nothing, but the flush check below still runs, so a later licensed
		// call can flush a pending batch once its delay has passed.
		if (!s_config.getLicenseSet().contains(bbbpId)) {
			LOGGER.log(LogLevel.DEBUG, LStr.make("BBBPTracker_violationIdentified", bbbpName));
			List<String> stacktrace = s_config.isIncludeStackTrace() ? getStackTrace() : null;
			Violation violation = new Violation(new java.util.Date(), bbbpId, bbbpName, application, module, stacktrace);
			// A maximum of 0 turns batching off, and the violation is reported synchronously on
			// this thread.
			if (s_config.getBatchMaxEntries() == 0) {
				report(Collections.singletonList(violation));
			} else {
				if (batch.violationList == null) {
					batch.violationList = new ArrayList<>();
					// lastReport starts when the first batch is created; after that it is the last
					// flush time, so the delay counts from the previous flush.
					if (batch.lastReport == 0) {
						batch.lastReport = System.currentTimeMillis();
					}
				}
				batch.violationList.add(violation);
			}
		}

		if (batch.violationList == null) {
			return;
		}

		long now = System.currentTimeMillis();
		// Flushes when the batch is full or stale. Example: with a maximum of 10 entries and a
		// delay of 5000 ms, the 10th pending violation flushes at once, and a single one still
		// pending 6000 ms after a flush goes out on the next call.
		if (batch.violationList.size() >= s_config.getBatchMaxEntries()
				|| (now - batch.lastReport) >= s_config.getBatchMaxDelay()) {
			// The list is handed to the pool and a new one starts next time, so only the async
			// task holds it.
			reportAsync(batch.violationList);
			batch.lastReport = now;
			batch.violationList = null;
		}

	}

	private static void checkConfigRefresh() {

		// 1. Re-entrant check
		if (!s_configRefreshing) {

			// 2. Is refresh enabled.
			if (s_ConfigRefresher == null) {
				return;
			}

			// 3. Time has expired for configuration.
			if (!s_ConfigRefresher.intervalExpired()) {
				return;
			}

			// acquire a permit about ConfigRefresh
			if (s_refreshPermitThread.tryAcquire()) {

				try {
					s_configRefreshing = true;
					Callable<Object> callable = new Callable<Object>() {

						@Override
						public Object call() throws Exception {
							try {
								LOGGER.log(LogLevel.DEBUG, LStr.make("BBBPTracker_configRefreshConsideration"));
								s_ConfigRefresher.checkRefresh();
							} catch (CoreRuntimeException cte) {
								// A refresh failure cannot reach the caller directly, so it is
								// wrapped and parked for the next validate.
								s_backGroundException = new ConfigurationException(
										LStr.make("BBBPTracker_configRefreshBackground"), cte);
							}
							return null;
						}
					};
					Future<Object> future = s_configRefreshBackgroundThread.submit(callable);
					if (isTestMode) {
						futures.add(future);
					}
				} finally {
					s_configRefreshing = false;
					s_refreshPermitThread.release();
				}
			}
		}

	}

	/**
	 * Rejects a null or empty id before taking a connection, then inserts one row of id, name and
	 * current time, in the table's own column order because no column list is given. The
	 * connection is returned even if closing the statement throws.
	 */
	static void addLicense(String bbbpId, String bbbpName) {
		if (bbbpId == null || bbbpId.length() == 0) {
			throw new IllegalArgumentException("No Value for bbbp supplied");
		}

		Connection connection = s_config.getConnectionFactory().getConnection();
		PreparedStatement pstmt = null;
		try {
			String sql = "insert into " + BBBP_LICENSE_TABLE_NAME + " values(?, ?, ?)";
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, bbbpId);
			pstmt.setString(2, bbbpName);
			pstmt.setTimestamp(3, new Timestamp(new Date().getTime()));
			pstmt.execute();

		} catch (SQLException e) {
			throw new CoreRuntimeException(e);
		} finally {
			try {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						throw new CoreRuntimeException(e);
					}
				}
			} finally {
				s_config.getConnectionFactory().returnConnection(connection);
			}
		}

	}

	/**
	 * Runs report on the config's thread pool; a failure is parked in s_backGroundException for
	 * the next validate.
	 */
	private static void reportAsync(final List<Violation> violationList) {
		s_config.getThreadPool().run(new Runnable() {
			public void run() {
				try {
					report(violationList);
				} catch (CoreRuntimeException t) {
					s_backGroundException = t;
				}
			}
		});
	}

	/**
	 * Grouping key of id, application and module. All three must be non-null, since hashCode and
	 * equals call methods on them.
	 */
	public static class Key {
		final String bbbpId;
		final String application;
		final String module;

		public Key(Violation violation) {
			this.bbbpId = violation.getBbbpId();
			this.application = violation.getApplication();
			this.module = violation.getModule();
		}

		@Override
		public int hashCode() {
			final int prime1 = 31;
			final int prime2 = 961;
			// Expands 31*(31*id + app) + module; for example, hashes 1, 2 and 3 give 961 + 62 + 3
			// = 1026.
			return prime2 * bbbpId.hashCode() + prime1 * application.hashCode() + module.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof Key)) {
				return false;
			}
			Key other = (Key) obj;
			return bbbpId.equals(other.bbbpId) && application.equals(other.application)
					&& module.equals(other.module);
		}
	}

	private static void report(final List<Violation> violationList) throws CoreRuntimeException {
		entryLock.readLock().lock();
		try {
			// Once the tracker is disabled, queued batches are dropped without a write.
			if (!s_enabled) {
				return;
			}

			int size = violationList.size();
			Map<Key, List<Violation>> violationMap = new HashMap<>(size);
			for (Violation violation : violationList) {
				Key key = new Key(violation);
				List<Violation> violations = violationMap.get(key);
				if (violations == null) {
					violations = new ArrayList<>(size);
					violationMap.put(key, violations);
				}
				// Passing the group as both lists removes duplicates inside this batch: a
				// violation is kept only if no earlier one in its group has an equivalent stack
				// trace.
				addIfNew(violation, violations, violations);
			}

			Connection connection = s_config.getConnectionFactory().getConnection();
			try {
				// Loads the already reported rows for all keys in one query.
				Map<Key, List<Violation>> dbMap = getExistingViolations(violationMap.keySet(), connection);
				List<Violation> filteredViolations = new ArrayList<>(size);
				for (Map.Entry<Key, List<Violation>> e : violationMap.entrySet()) {
					Key key = e.getKey();
					List<Violation> violations = e.getValue();
					for (Violation violation : violations) {
						// dbMap.get returns null for keys with no stored row, and addIfNew then
						// keeps the violation.
						addIfNew(violation, dbMap.get(key), filteredViolations);
					}
				}

				if (filteredViolations.isEmpty()) {
					return;
				}

				try (PreparedStatement stmt = connection.prepareStatement(INSERT_VIOLATION)) {
					for (Violation violation : filteredViolations) {
						// Ids are drawn only for rows that are actually inserted.
						violation.setId(s_config.getIdGenerator().nextId(BBBP_VIOLATION_TABLE_NAME));
						stmt.setString(1, violation.getId());
						stmt.setString(2, violation.getBbbpId());
						stmt.setString(3, violation.getBbbpName());
						stmt.setString(4, violation.getApplication());
						stmt.setString(5, violation.getModule());
						stmt.setString(6, truncate(violation.getStacktrace()));
						stmt.setString(7, REPORTED);
						stmt.setTimestamp(8, new Timestamp(violation.getReported().getTime()));
						stmt.addBatch();
					}
					stmt.executeBatch();
				}
			} catch (Throwable t) {
				throw new CoreRuntimeException(t);
			} finally {
				s_config.getConnectionFactory().returnConnection(connection);
			}
		} finally {
			entryLock.readLock().unlock();
		}

	}

	/**
	 * Adds the violation to newViolations unless existingViolations holds one with an equivalent
	 * stack trace; a null existing list leaves nothing to compare, so the violation is added.
	 * Returns whether it was added.
	 */
	public static boolean addIfNew(Violation violation, List<Violation> existingViolations,
			List<Violation> newViolations) {
		boolean add = true;
		if (existingViolations != null) {
			List<String> stacktrace = violation.getStacktrace();
			loop: {
				for (Violation v : existingViolations) {
					if (equivalent(v.getStacktrace(), stacktrace)) {
						add = false;
						break loop;
					}
				}
			}
		}

		if (add) {
			LOGGER.log(LogLevel.DEBUG, LStr.make("BBBPTracker_violatonAddToSet", violation));
			newViolations.add(violation);
			return true;
		} else {
			LOGGER.log(LogLevel.DEBUG, LStr.make("BBBPTracker_violatonNotAddToSet", violation));
			return false;
		}
	}

	/**
	 * Pads the IN list to a power of two of tuples, so the query text depends only on that power
	 * and not on the exact key count. It binds the keys and groups the returned rows by key, with
	 * their stack traces split back into lines.
	 */
	static Map<Key, List<Violation>> getExistingViolations(Set<Key> keys, Connection connection) throws SQLException {
		int size = keys.size();
		int len = getQueryLength(size);
		List<String> bindVariables = new ArrayList<>(len * 3);
		String query = getQuery(keys, bindVariables, len);
		try (PreparedStatement stmt = connection.prepareStatement(query)) {
			for (int i = 0; i < size * 3; i++) {
				stmt.setString(i + 1, bindVariables.get(i));
			}
			// The query is padded to a power of two of tuples; fill the padding with the first keys again.
			int j = 0;
			// Example: 5 keys give len 8, so parameters 16 to 24 reuse the values of the first
			// three keys.
			for (int i = size * 3; i < len * 3; i++) {
				stmt.setString(i + 1, bindVariables.get(j++));
			}

			try (ResultSet rs = stmt.executeQuery()) {
				Map<Key, List<Violation>> dbMap = new HashMap<>(size);
				while (rs.next()) {
					String bbbpId = rs.getString(1);
					String application = rs.getString(2);
					String moudle = rs.getString(3);
					String stacktrace = rs.getString(4);

					// Rows read back carry no id, name or date; only the key and stack trace
					// matter for comparison.
					Violation violation = new Violation(bbbpId, application, moudle, toList(stacktrace));
					Key key = new Key(violation);
					List<Violation> violations = dbMap.get(key);
					if (violations == null) {
						violations = new ArrayList<>(size);
						dbMap.put(key, violations);
					}
					violations.add(violation);
				}
				return dbMap;
			}
		}
	}

	/**
	 * Splits on newlines, the inverse of truncate's join; a null column stays null, so it compares
	 * equal only to a null trace.
	 */
	public static List<String> toList(String stacktrace) {
		if (stacktrace == null) {
			return null;
		}
		String[] elements = stacktrace.split("\n");
		return Arrays.asList(elements);
	}

	/**
	 * Appends len tuples but records bind values only for the first size keys, leaving
	 * getExistingViolations to fill the padding; the 10 characters per tuple are only a capacity
	 * hint.
	 */
	private static String getQuery(Set<Key> keys, List<String> bindVariables, int len) {
		int size = keys.size();
		StringBuilder b = new StringBuilder(SELECT_VIOLATION_PREFIX.length() + len * 10 + SELECT_VIOLATION_SUFFIX
				.length());
		b.append(SELECT_VIOLATION_PREFIX);
		Iterator<Key> it = keys.iterator();
		Key key = null;
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				b.append(',');
			}
			b.append("(?,?,?)");
			if (i < size) {
				key = it.next();
				bindVariables.add(key.bbbpId);
				bindVariables.add(key.application);
				bindVariables.add(key.module);
			}
		}
		b.append(SELECT_VIOLATION_SUFFIX);
		return b.toString();
	}

	/**
	 * Smallest power of two not below len: 0 and 1 give 1, 3 gives 4, 5 gives 8.
	 */
	private static int getQueryLength(int len) {
		int x = 1;
		while (x < len) {
			x = x << 1;
		}
		return x;
	}

	/**
	 * Two traces match if both are null or they agree line by line up to the shorter length, so a
	 * truncated stored trace matches the full trace it came from. Example: [a,b] and [a,b,c]
	 * match, while [a,b] and [a,x] do not; an empty list matches any non-null trace.
	 */
	private static boolean equivalent(List<String> stackTrace1, List<String> stackTrace2) {
		if (stackTrace1 == null) {
			return stackTrace2 == null;
		}

		if (stackTrace2 == null) {
			return false;
		}

		int len1 = stackTrace1.size();
		int len2 = stackTrace2.size();
		int len = Math.min(len1, len2);
		for (int i = 0; i < len; i++) {
			if (!stackTrace1.get(i).equals(stackTrace2.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Joins lines with newlines and stops at the first line that would not fit. Example: with 3990
	 * characters built, a 12-character line needs 3990 + 12 + 1 = 4003 > 4000, so it and all later
	 * lines are dropped.
	 */
	public static String truncate(List<String> stacktrace) {
		if (stacktrace == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (String element : stacktrace) {
			int len = b.length();
			if ((len + element.length() + 1) > MAX_STACKTRACE_LEN) {
				break;
			}
			if (len > 0) {
				b.append('\n');
			}
			b.append(element);
		}
		return b.toString();
	}

	/**
	 * Captures the current thread's trace as strings, skipping its first three frames.
	 */
	private static List<String> getStackTrace() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		List<String> ret = new ArrayList<>(stackTrace.length - 3);
		for (int i = 3; i < stackTrace.length; i++) {
			ret.add(stackTrace[i].toString());
		}
		return ret;
	}

	/**
	 * Lazy holder: the JVM initializes it on first access, when enabledCN copies s_enabled and the
	 * validation flag is set. The value never changes afterwards, even if enable is called later.
	 */
	private static class EnabledHolder {
		final static boolean enabledCN = s_enabled;

		static {
			setValidationWasCalledFlag(true);
		}
	}

	/**
	 * Locks the instance and Tracker.class, the latter shutting out the static synchronized
	 * initialize, shutdown and enable. The old config is shut down and its validation-enabled
	 * setting carried into the new one; the first config starts with false. The tracker is then
	 * marked initialized and enabled or disabled per the new config, and a config constructor
	 * error is thrown only after the config is installed.
	 */
	@Override
	public synchronized void read(CNode node) {
		synchronized (Tracker.class) {

			if (s_config != null) {
				s_config.shutdown();
				s_config = new Config(node, s_config.isValidationEnabled());
			} else {
				s_config = new Config(node, false);
			}

			setInitialized(true);
			internalEnable(s_config.isValidationEnabled());

			if (s_config.getConstructorException() != null) {
				throw s_config.getConstructorException();
			}
		}
	}

	synchronized static boolean wasEverInitialized() {
		return s_everInitialzed;
	}

	static synchronized boolean isTestEnabled() {
		return s_enabled;
	}

	private static void setInitialized(boolean b) {
		s_everInitialzed = b;
	}

	private static void setShutdownFlag(boolean b) {
		s_shutdown = b;
	}

	/**
	 * Every state write also passes the new state to the config's addSelfToTrackerSys.
	 */
	private static void setEnabledFlag(boolean b) {
		s_enabled = b;
		if (s_config != null) {
			s_config.addSelfToTrackerSys(s_enabled);
		}
	}

	private static void setValidationWasCalledFlag(boolean b) {
		s_validationCalledFlag = b;
	}

	private static void resetConfig() {
		if (s_config != null) {
			s_config.clearTrackers();
			s_config = null;
		}
	}

	/**
	 * Written only through setEnabledFlag; report reads it under the read lock, and EnabledHolder
	 * captures it once.
	 */
	private static boolean s_enabled;

	/**
	 * Waits for the config's tasks, then for each recorded refresh future, printing and ignoring
	 * failures, and empties the list; only test mode records futures.
	 */
	private static void awaitTaskCompletion() {
		s_config.awaitTaskCompletion();
		for (Iterator<Future<Object>> it = futures.iterator(); it.hasNext();) {
			Future<Object> next = it.next();
			try {
				next.get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
			it.remove();
		}
	}
}
