package mellano.core.objidgen;

import mellano.core.CoreIllegalStateException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.strings.LocalizableString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The ObjidGenerator hands out objids per table type. The caller can request
 * objids by table name or by table type id, one at a time or in batches.
 * There is one generator per ObjidDataSource.
 * 
 * <p>Numeric objids are taken from ranges reserved in adp_tbl_oid. Each
 * table keeps a current range and a reserve range; when the current range is
 * used up, the reserve takes its place and a new reserve is fetched. Unused
 * ranges are written to adp_tbl_oid_unused when the generator is destroyed,
 * and are reused from there later.
 * 
 * <p>String objids are built from a base 64 inner counter, the generator_id
 * and the database_id of the header table. Reading the generator_id updates
 * the header table; if that fails with an SQL error, string objids are not
 * supported. See getDatabaseInformation(CoreSession).
 * 
 * <p>If a ThreadProvider is set, reserve filling and destroying run on a
 * worker thread fed by a JobQueue. Otherwise the work is done on the
 * caller's session.
 * 
 * <h2><a name="errmsg">Error Messages</a></h2>
 * <table border=2>
 * <thead><th>Message Id</th><th>Meaning</th></thead>
 * <tbody>
 * <tr>
 * <td>OBJID_GEN_NO_ROWS_STMT</td>
 * <td>A query returned no rows</td>
 * </tr>
 * <tr>
 * <td>OBJID_GEN_SQL</td>
 * <td>SQL error</td>
 * </tr>
 * <tr>
 * <td>OBJID_GEN_SQL_STMT</td>
 * <td>SQL error executing a statement</td>
 * </tr>
 * <tr>
 * <td>OBJID_GEN_DESTROYED</td>
 * <td>The ObjidGenerator has been destroyed</td>
 * </tr>
 * <tr>
 * <td>OBJID_GEN_BAD_TABLE </td>
 * <td>Unknown table, or the table's objids are provided by the application</td>
 * </tr>
 * <tr>
 * <td>OBJID_GEN_TABLE_EXHAUSTED</td>
 * <td>The objid range of the table is exhausted</td>
 * </tr>
 * </tbody>
 * </table>
 */
public class ObjidGenerator {

    /**
     * System Property named "mellanoCore.ObjIdGen.UseRuntimeTable"
     */
    public static final String RUNTIME_MODE_PN = "mellanoCore.ObjIdGen.UseRuntimeTable";
    /**
     * Design time header table name
     */
    public static final String DESIGNTIME_MODE_TABLE = "adp_header";
    /**
     * Run time header table name
     */
    public static final String RUNTIME_MODE_TABLE = "adp_header_runtime";
    /**
     * true if System Property named "mellanoCore.ObjIdGen.UseRuntimeTable"
     */
    private final static boolean prodModeEnabled = Boolean.getBoolean(ObjidGenerator.RUNTIME_MODE_PN);
    /**
     * Header table to read site id, flags and generator information from
     */
    private final static String ADPHEADER_TABLENAME = prodModeEnabled ? ObjidGenerator.RUNTIME_MODE_TABLE
            : ObjidGenerator.DESIGNTIME_MODE_TABLE;
    /**
     * The logger name.
     */
    final static String LOGGER_NAME = "mellano.core.objidgen";

    /**
     * The low level logger
     */
    private final static Logger LOGGER = Logger.getLogger(LOGGER_NAME);

    /**
     * There is only one ObjidGenerator for any given ObjidDataSource, so they
     * are cached here by data source.
     */
    private static HashMap m_dataSrc2ObjidGen = new HashMap();

    /**
     * Prefix stripped from a table name before looking it up
     */
    private final static String TABLE_PREFIX = "table_";

    /**
     * The string site_id occurs in several SQL statements as a column name
     */
    private final static String SITE_ID = "site_id";
    /**
     * The string type_id occurs in several SQL statements as a column name
     */
    private final static String TYPE_ID = "type_id";

    /**
     * The string database_id occurs in several SQL statements as a column name
     */
    private final static String DATABASE_ID = "database_id";
    /**
     * The string generator_id occurs in several SQL statements as a column name
     */
    private final static String GENERATOR_ID = "generator_id";
    /**
     * The string type_name occurs in several SQL statements as a column name
     */
    private final static String TYPE_NAME = "type_name";
    /**
     * The string type_flags occurs in several SQL statements as a column name
     */
    private final static String TYPE_FLAGS = "type_flags";
    /**
     * The string flags occurs in several SQL statements as a column name
     */
    private final static String FLAGS = "flags";

    /**
     * The string min_obj occurs in several SQL statements as a column name in
     * adp_tbl_oid_unused
     */
    private final static String MIN_OBJ = "min_obj";

    /**
     * The string num_obj occurs in several SQL statements as a column name in
     * adp_tbl_oid_unused
     */
    private final static String NUM_OBJ = "num_obj";

    /**
     * The string obj_num occurs in several SQL statements as a column name in
     * adp_tbl_oid
     */
    private final static String OBJ_NUM = "obj_num";
    
    /**
     * If this bit is on in the FLAGS column of the header table, travelers are enabled
     */
    private final static int TRAVELER_FLAG = 32;
    /**
     * If this bit is on in the FLAGS column of the header table, objids are 64bit longs
     */
    private static final long DBFLAGS_64BIT_OBJID = 0x00008000;

    /**
     * Default for the largest range requested at once
     */
    private final static int MAX_NUM_IDS = 200000;
    /**
     * Highest top number for 32 bit objids
     */
    private final static long MAX_TOPNUM = 2147283646L;
    /**
     * When a table has crossed over from 32 to 64 bits, start at 2 to the 31
     */
    private static final long START_64_BIT_TOPNUM = 2147483648L;
    /**
     * The smallest 32 bit objid
     */
    private static final long MIN_TOPNUM = -2147483648L;
    /**
     * The highest 64bit objid.
     */
    private static final long MAX_64_BIT_TOPNUM = 281474976510654L;
    /**
     * The lowest 64bit objid
     */
    private static final long MIN_64_BIT_TOPNUM = -281474976710656L;
    /**
     * Max objId cache size
     */
    private final static int MAX_OBJID_CACHE_SIZE = 2048;

    /**
     * The constant 1<<26 in the type flags: objids of this type are provided
     * by the application.
     */
    private final static long TABLE_FLAGS_APP_OBJID = 0x4000000;

    /**
     * The constant 1<<27 in the type flags: objids of this type are strings.
     */
    private final static long TABLE_FLAGS_STR_OBJID = 0x8000000;

    /**
     * The constant 1<<30 in the type flags: objids of this type are 64 bit.
     */
    private static final long TABLE_FLAGS_64BIT_OBJID = 0x40000000;

    /**
     * Bit <code>(1 << 18)</code> in the type flags: the type has crossed over
     * from 32 to 64bit objids.
     */
    private static final long TABLE_FLAGS_CROSS_OVER_64BIT = 0x40000;

    /**
     * A statement returned no rows
     */
    private static final String ERR_SQL_NO_ROWS = "OBJID_GEN_NO_ROWS_STMT";

    /**
     * db error on stmt
     */
    private static final String ERR_SQL_STMT = "OBJID_GEN_SQL_STMT";

    /**
     * A db error
     */
    private static final String ERR_SQL = "OBJID_GEN_SQL";

    /**
     * The generator has been destroyed
     */
    private static final String ERR_OBJIDGEN_DESTROYED = "OBJID_GEN_DESTROYED";

    /**
     * Objids requested for an unknown table name or type
     */
    private static final String ERR_BAD_TABLE = "OBJID_GEN_BAD_TABLE";

    /**
     * The objid range of a table is exhausted
     */
    private static final String ERR_TABLE_EXHAUSTED = "OBJID_GEN_TABLE_EXHAUSTED";

    /**
     * cant spawn the JobQueue thread
     */
    private static final String ERR_CANT_SPAWN = "OBJID_GEN_CANT_SPAWN";

    /**
     * cant get the CoreSession
     */
    private static final String ERR_CANT_GET_SESS = "OBJID_GEN_CANT_GET_SESS";

    /**
     * Interrupted while waiting on a job
     */
    private static final String ERR_INTERUPTED = "OBJID_GEN_INTERUPTED";

    /**
     * Some error allocating
     */
    private static final String ERR_ALLOC_FAILED = "OBJID_GEN_ALLOC_FAILED";

    /**
     * Logging a statement
     */
    private static final String LOG_STMT = "OBJID_GEN_LOG_STMT";

    /**
     * Worker thread has started
     */
    private static final String LOG_THREAD_START = "OBJID_GEN_THREAD_START";

    /**
     * Worker thread has stopped
     */
    private static final String LOG_THREAD_END = "OBJID_GEN_THREAD_END";

    /**
     * A data source's generator was destroyed
     */
    private static final String LOG_DS_DESTROYED = "OBJID_GEN_DS_DESTROYED";

    /**
     * All generators were destroyed
     */
    private static final String LOG_ALL_DS_DESTROYED = "OBJID_GEN_ALL_DS_DESTROYED";

    /**
     * Bounds how much a requested range may grow or shrink compared to the
     * previous request
     */
    private static int m_growthFactor = 4;

    /**
     * adp_tbl_oid_unused is checked once every this many reserve fills
     */
    private static int m_ckOidUnusedModulo = 12;

    /**
     * Time in millis a requested range should ideally last
     */
    private static float m_goalMillisToExhaustRange = 600000F;

    /**
     * The largest range requested at once
     */
    private static int m_maxObjidCacheSize = MAX_NUM_IDS;

    /**
     * Whether unused ranges in adp_tbl_oid_unused are reused
     */
    private static boolean m_bReuseObjidCache = true;

    /**
     * The ObjidDataSource we got when we made this ObjidGenerator
     */
	private ObjidDataSource m_dataSrc = null;

    /**
     * TableInfo by type name
     */
    private HashMap m_tblName2tblInfo = null;
    /**
     * Type name by type id
     */
    private HashMap m_tblTypeId2tblName = null;
	
	/**
	 * site Id
	 */
	private int m_siteId = -1;
	/**
	* Traveler Flag.
	*/
	private boolean m_isTravelerEnabled = false;

    /**
     * True if database supports 64bit objids
     */
    private boolean m_is64BitObjidDbEnabled;

    /**
     * Generator Id
     */
    private String m_strGeneratorId = null;
    /**
     * Database Id
     */
    private String m_strDatabaseId = null;
    
    /**
     * Counter for the inner part of string objids
     */
    private AtomicLong m_innerId = null;

    /**
     * Create a new objid generator and read the database and table
     * information.
     * 
     * @throws SQLException
     *             SQL Error
     */
    private ObjidGenerator(CoreSession session, ObjidDataSource dataSrc) throws SQLException {
        m_dataSrc = dataSrc;
        m_tblName2tblInfo = new HashMap();
        m_tblTypeId2tblName = new HashMap();
        m_innerId = new AtomicLong(0);

        getDatabaseInformation(session);
        getTableMapInformation(session);
    }

    /** Logs the error and returns the exception to throw */
    private static CoreIllegalStateException err(CoreSession session, String msgId, String info,
            Throwable t) {

        // The exception is returned, not thrown, so callers write throw err(...) and the compiler
        // sees that the call ends the method.
        LocalizableString s = LStr.make(msgId, info);
        LOGGER.log(LogLevel.SEVERE, s, t);
        return new CoreIllegalStateException(s, t);
    }

    /** Logs the error and returns the exception to throw */
    private static CoreIllegalStateException err(CoreSession session, String msgId, Throwable t) {
        LocalizableString s = LStr.make(msgId);
        LOGGER.log(LogLevel.SEVERE, s, t);
        return new CoreIllegalStateException(LStr.make(msgId), t);
    }

    /** Logs the error and returns the exception to throw */
    private static CoreIllegalStateException err(CoreSession session, String msgId,
            String info) {

        LocalizableString s = LStr.make(msgId, info);
        LOGGER.log(LogLevel.SEVERE, s);
        return new CoreIllegalStateException(s);
    }

    /** Logs the error and returns the exception to throw */
    private static CoreIllegalStateException err(CoreSession session, String msgId) {
        LocalizableString s = LStr.make(msgId);
        LOGGER.log(LogLevel.SEVERE, s);
        return new CoreIllegalStateException(s);
    }

    private static PreparedStatement prepareStatement(Connection con, String sql, StringBuffer sb)
            throws SQLException {

        // " <-- " separates the SQL text from the bound values that the set helpers append after
        // it.
        sb.append(sql).append(" <-- ");
        return con.prepareStatement(sql);
    }

    private static void setInt(PreparedStatement stmt, int rank, int value, StringBuffer sb)
            throws SQLException {

        sb.append(value).append(" ");
        stmt.setInt(rank, value);
    }

    private static void setLong(PreparedStatement stmt, int rank, long value, StringBuffer sb)
            throws SQLException {

        sb.append(value).append(" ");
        stmt.setLong(rank, value);
    }

    private static void setString(PreparedStatement stmt, int rank, String value, StringBuffer sb)
            throws SQLException {

        sb.append(value).append(" ");
        stmt.setString(rank, value);
    }

    private static void setTimestamp(PreparedStatement stmt, int rank, Timestamp ts, StringBuffer sb)
            throws SQLException {

        sb.append(ts).append(" ");
        stmt.setTimestamp(rank, ts);
    }

    private static void executeBatch(CoreSession session, Statement stmt, StringBuffer sb) {
        LOGGER.log(LogLevel.DEBUG, LStr.make(LOG_STMT, sb.toString()));

        try {
            stmt.executeBatch();
        } catch (SQLException e) {
            throw err(session, ERR_SQL_STMT, sb.toString(), e);
        } finally {
            // The buffer is cleared even on failure, so the next statement's log starts empty.
            sb.setLength(0);
        }

    }

    private static int executeUpdate(CoreSession session, PreparedStatement stmt, StringBuffer sb) {
        LOGGER.log(LogLevel.DEBUG, LStr.make(LOG_STMT, sb.toString()));

        try {
            return stmt.executeUpdate();
        } catch (SQLException e) {
            throw err(session, ERR_SQL_STMT, sb.toString(), e);
        } finally {
            sb.setLength(0);
        }
    }

    private static ResultSet executeQuery(CoreSession session, PreparedStatement stmt, StringBuffer sb) {
        LOGGER.log(LogLevel.DEBUG, LStr.make(LOG_STMT, sb.toString()));

        try {
            return stmt.executeQuery();
        } catch (SQLException e) {
            throw err(session, ERR_SQL_STMT, sb.toString(), e);
        } finally {
            sb.setLength(0);
        }
    }

    /**
     * Set the largest range requested at once, for all generators.
     * 
     * @param nCacheSize
     *            The size to set, capped at MAX_OBJID_CACHE_SIZE. If 0 or
     *            negative, nothing is changed.
     */
    public static void setMaxObjidCacheSize(int nCacheSize) {
        if (nCacheSize > 0) {
            // At most 2048 is stored, so a call can only lower the 200000 default. For example,
            // 5000 becomes 2048.
            m_maxObjidCacheSize = Math.min(nCacheSize, MAX_OBJID_CACHE_SIZE);
        }
    }

    /**
     * Set whether unused ranges saved in adp_tbl_oid_unused are reused, for
     * all generators.
     * 
     * @param bReuse
     *            true to reuse saved ranges
     */
    public static void setReuseCachedObjid(boolean bReuse) {
        m_bReuseObjidCache = bReuse;
    }

    /**
     * Set the factor that bounds how much a requested range may grow or
     * shrink compared to the previous request.
     */
    public static void setGrowthFactor(int growthFactor) {
        m_growthFactor = growthFactor;
    }

    /**
     * Start the worker thread for the job queue with the given provider. If
     * a job queue already exists, nothing is changed. Without a thread
     * provider, jobs run on the caller's session.
     * 
     * @param threadProvider
     *            runs the job queue
     */
    public static void setThreadProvider(final CoreSession session, final ThreadProvider threadProvider) {
        try {
            synchronized (JobQueue.class) {
                if (JobQueue.m_jobs != null) {
                    // already set, nothing to change
                    return;
                }
                // The list is set inside the lock before the thread is started, so a concurrent
                // call returns early instead of starting a second worker. Jobs added before run()
                // begins wait in the list.
                JobQueue.m_jobs = new ArrayList();
            }
            threadProvider.run(session, new JobQueue());
            return;
        } catch (Exception e) {
            List queued;
            synchronized (JobQueue.class) {
                queued = JobQueue.m_jobs;
                JobQueue.m_jobs = null;
            }
            JobQueue.failJobs(queued, e);
            throw err(session, ERR_CANT_SPAWN, e);
        }
    }
    
    /**
     * Check if there is a thread provider
     * 
     * @return <code>true</code> if there is a thread provider
     */
    public static boolean hasThreadProvider() {
        return JobQueue.m_jobs != null;
    }

    /**
     * Set how often adp_tbl_oid_unused is checked when filling a reserve.
     * 
     * @param oidUnusedModulo
     *            the table is checked once every this many fills
     * @return the old value
     */
    public static int setCkOidUnusedModulo(int oidUnusedModulo) {
        int retval = m_ckOidUnusedModulo;
        m_ckOidUnusedModulo = oidUnusedModulo;
        return retval;
    }

    /**
     * Get the biggest 32 bit objid
     * 
     * @return the biggest objid
     */
    public static long getMax() {
        return MAX_TOPNUM;
    }

    /**
     * Returns the maximum value of 64 bits objid.
     * 
     * @return the maximum value of 64 bits objid.
     */
    public static long get64bitsMax() {
        return MAX_64_BIT_TOPNUM;
    }

    /**
     * Set the time a requested range should ideally last. The size of the
     * next requested range is derived from it.
     * 
     * @param goalMillisToExhaustRange
     *            goal time in millis; by default 10 minutes
     * @return the old value
     */
    public static int setGoalMillisToExhaustRange(int goalMillisToExhaustRange) {
        // The old value is returned truncated to int.
        int retval = (int) m_goalMillisToExhaustRange;
        m_goalMillisToExhaustRange = goalMillisToExhaustRange;
        return retval;
    }

    /**
     * Gets the ObjidGenerator for a data source, creating it if needed
     * 
     * @param dataSrc
     *            get the generator for this data source
     * @return the generator for this data source
     */
    public synchronized static ObjidGenerator get(CoreSession session, ObjidDataSource dataSrc) {
        try {
            ObjidGenerator objidGen = null;
            // There is one generator per data source key, looked up with the data source's equals
            // and hashCode. The method is synchronized so two callers cannot build two generators
            // for one source.
            objidGen = (ObjidGenerator) m_dataSrc2ObjidGen.get(dataSrc);
            if (null == objidGen) {
                objidGen = new ObjidGenerator(session, dataSrc);
                m_dataSrc2ObjidGen.put(dataSrc, objidGen);
            }
            return objidGen;
        } catch (SQLException e) {
            throw err(session, ERR_SQL, e);
        } catch (Exception e) {
            throw err(session, ERR_SQL, e);
        }
    }

    public String[] getTableStringGuid(CoreSession session, int tableTypeId, int count) {
        String strTableName = (String) m_tblTypeId2tblName.get(new Integer(tableTypeId));
        if (null == strTableName) {
            throw err(session, ERR_BAD_TABLE, Integer.toString(tableTypeId));
        } else {
            return next(session, strTableName, count, true);
        }
    }

    public String next(CoreSession session, String tableName) {
            return next(session, tableName, 1)[0];
    }

    public String[] next(CoreSession session, String tableName, int count) {
        return next(session, tableName, count, false);
    }

    private String[] next(CoreSession session, String tableName, int count, boolean getTableGuid) {
        String[] arrObjId = new String[count];
        // Names are matched in lower case, because the maps were keyed with lower-cased type
        // names. A "table_" prefix is dropped, so "TABLE_Foo" and "foo" find the same entry.
        String strTypeName = tableName.toLowerCase();
        if (strTypeName.startsWith(TABLE_PREFIX)) {
            strTypeName = strTypeName.substring(TABLE_PREFIX.length(), tableName.length());
        }
        TableInfo tableInfo = (TableInfo) m_tblName2tblInfo.get(strTypeName);
        // && binds tighter than ||. Unknown tables always fail, and application-provided tables
        // fail only when a table guid is not being requested, so getTableStringGuid also serves
        // those tables.
        if (null == tableInfo || tableInfo.isObjidAppProvided() && !getTableGuid) {
            // Unknown table, or the objids are provided by the application.
            throw err(session, ERR_BAD_TABLE, tableName);
        } else if (tableInfo.isStringObjid() || getTableGuid) {
            // Generating Unique String Objids.
            for (int i = 0; i < arrObjId.length; i++) {
                String strInnerId = getObjidInnerId();
                // The form is inner id "(" generator id ")" database id "~" type id. Type 42 gives
                // a suffix of "~0000042".
                arrObjId[i] = strInnerId + "(" + m_strGeneratorId + ")" + m_strDatabaseId + "~" + tableInfo.getStrTypeId();
            }
        } else {
            for (int iCount = 0; iCount < count; iCount++) {
                arrObjId[iCount] = tableInfo.next(session);
            }
        }

        return arrObjId;
    }

    public String[] next(CoreSession session, int tableTypeId, int count) {
        String strTableName = (String) m_tblTypeId2tblName.get(new Integer(tableTypeId));
        if (null == strTableName) {
            throw err(session, ERR_BAD_TABLE, Integer.toString(tableTypeId));
        }
        return next(session, strTableName, count);
    }

    /**
     * Converts the passed in long number into 8 base 64 digits, lowest digit
     * first
     * 
     * @param number
     *            The number that needs to be converted
     * @return The base 64 form of the low 48 bits of the number
     */
    private String convertBase64(long number) {
        String strNum = "";
        // The 64 digits of base 64
        String str64Chars = "0123456789abcdefghijklmnopqrstuvwxyz-_ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        int nextChar = 0;
        for (int i = 0; i < 8; i++) {
            // Each step takes the low 6 bits as one digit, lowest digit first, and uses an
            // unsigned shift. Eight digits cover the low 48 bits. For example, 65 gives
            // "11000000".
            nextChar = (int) (number & 63l);
            number = number >>> 6l;
            strNum += String.valueOf(str64Chars.charAt(nextChar));
        }
        return strNum;
    }

    /**
     * @return an 8 character base 64 number from the inner counter.
     */
    private String getObjidInnerId() {

        long number = m_innerId.getAndIncrement();
        return convertBase64(number);
    }
    
    /**
     * Returns a connection in a transaction, unless one is given
     * 
     * @param conn
     *            connection to use, may be null
     * @return given, if not null. Else, a new one from dataSrc with auto commit off
     */
    private Connection getConnStartTxn(CoreSession session, Connection conn) throws Exception {
        if (conn != null) {
            return conn;
        }
        Connection retConn = m_dataSrc.getConnection();
        retConn.setAutoCommit(false);
        return retConn;
    }

    /**
     * Close the statement and hand the connection back to the data source.
     * Errors are only logged.
     * 
     * @param dataSrc
     *            the data source of the connection
     * @param conn
     *            the connection to release, may be null
     */
    private static void release(CoreSession session, ObjidDataSource dataSrc, Statement stmt, Connection conn) {
        try {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } finally {
                if (conn != null) {
                    dataSrc.closeConnection(conn);
                }
            }
        } catch (Exception e) {
            LOGGER.log(LogLevel.WARNING, LStr.make(ERR_SQL, e.toString()));
        }
    }

    /**
     * @param conn
     *            the connection to commit
     */
    private static void commitTxn(CoreSession session, ObjidDataSource dataSrc, Statement stmt, Connection conn)
            throws Exception {
        conn.commit();
    }

    /**
     * @param conn
     *            the connection to roll back, may be null
     */
    private static void rollbackTxn(CoreSession session, Connection conn) throws Exception {
        if (null != conn) {
            conn.rollback();
        }
    }

    /**
     * Save the unused ranges to adp_tbl_oid_unused and detach from the data
     * source. Does nothing if already done.
     */
    private synchronized void destroyNoRemove(CoreSession session) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        StringBuffer errBuf = new StringBuffer();

        if (null == m_dataSrc) {
            // already destroyed
            return;
        }
        try {
            conn = getConnStartTxn(session, null);
            stmt = prepareStatement(
                conn,
                "insert into adp_tbl_oid_unused (type_id, min_obj, num_obj) values( ?, ?, ? )",
                errBuf);

            Iterator iter = m_tblName2tblInfo.values().iterator();
            while (iter.hasNext()) {
                TableInfo tblInfo = (TableInfo) iter.next();
                if (tblInfo.isStringObjid()) {
                    //  Nothing to be saved for a String Objid.
                    synchronized (tblInfo) {
                        tblInfo.m_objidGen = null;
                    }
                } else {
                    synchronized (tblInfo) {
                        synchronized (tblInfo.m_reserveLockObj) {
                            if (tblInfo.m_numIds > 0) {
                                // m_lastUsedId is saved as min_obj in the same one-below-first
                                // convention. getRangeFromOidUnused puts it back into
                                // m_lastUsedIdRsrv unchanged.
                                tblInfo.addToRepatriateStmt(stmt, tblInfo.m_lastUsedId, tblInfo.m_numIds, errBuf);
                                tblInfo.m_numIds = 0;
                            }
                            if (tblInfo.m_numIdsRsrv > 0) {
                                tblInfo.addToRepatriateStmt(
                                    stmt,
                                    tblInfo.m_lastUsedIdRsrv,
                                    tblInfo.m_numIdsRsrv,
                                    errBuf);
                                tblInfo.m_numIdsRsrv = 0;
                            }

                            //  This data is no longer important
                            // However for the sake of robustness nullify it.
                            tblInfo.m_lastUsedIdRsrv = -4242;
                            tblInfo.m_lastUsedId = -4242;
                            // With no generator, any later next() on this TableInfo throws
                            // OBJID_GEN_DESTROYED.
                            tblInfo.m_objidGen = null;
                        }
                    }
                }
            }
            executeBatch(session, stmt, errBuf);
            commitTxn(session, m_dataSrc, stmt, conn);
        } catch (Exception e) {
            rollbackTxn(session, conn);
            throw e;
        } finally {
            // m_dataSrc is cleared even when saving fails, so a later call returns at the null
            // check without saving again.
            ObjidDataSource ds = m_dataSrc;
            m_dataSrc = null;
            release(session, ds, stmt, conn);
        }
    }

    /**
     * Destroy this generator, saving its unused ranges
     */

    public void destroy(CoreSession session) {
        JobQueue.runSyncJob(session, new DestroyJob(this));
    }

    private void doDestroy(CoreSession session) throws Exception {
        synchronized (ObjidGenerator.class) {
            // The generator is destroyed only if it was still in the map, so a second destroy does
            // nothing. A later get() for the same data source builds a new generator.
            if (m_dataSrc2ObjidGen.remove(m_dataSrc) != null) {
                destroyNoRemove(session);
            } // else it was destroyed already
        }
    }

    /**
     * Destroy all cached ObjidGenerators
     */
    public static void destroyAll(CoreSession session) {
        JobQueue.runSyncJob(session, new DestroyAllJob());
    }

    /**
     * This is static synchronized, so it holds the same lock as get() and doDestroy. A generator
     * cannot be created for a data source while the map is being emptied.
     */
    private synchronized static void doDestroyAll(CoreSession session) throws Exception {
        LOGGER.log(LogLevel.INFO, LStr.make(LOG_ALL_DS_DESTROYED));
        Iterator iter = m_dataSrc2ObjidGen.values().iterator();
        while (iter.hasNext()) {
            ObjidGenerator objidGen = (ObjidGenerator) iter.next();
            objidGen.destroyNoRemove(session);
        }
        m_dataSrc2ObjidGen.clear();
    }

    /**
     * Read the site id and flags, and for databases with string objids the
     * database id and a new generator id.
     * 
     * @throws SQLException
     *             SQL error
     */
    private void getDatabaseInformation(CoreSession session) throws SQLException {
        PreparedStatement stmt = null;
        Connection conn = null;
        StringBuffer errBuf = new StringBuffer();

        ResultSet rs = null;
        try {
            String sql = "select " + SITE_ID + ", " + FLAGS + " from " + ADPHEADER_TABLENAME;
            conn = m_dataSrc.getConnection();
            
            stmt = prepareStatement(conn, sql, errBuf);
            rs = executeQuery(session, stmt, errBuf);
            // The table must have a row, and only the first row is read.
            boolean rowsExist = rs.next();
            if (false == rowsExist) {
                throw err(session, ERR_SQL_NO_ROWS, sql);
            }
			m_siteId = rs.getInt(SITE_ID);

            // handle Traveler case
            int iFlags = rs.getInt(FLAGS);
            m_isTravelerEnabled = (TRAVELER_FLAG == (iFlags & TRAVELER_FLAG));
            m_is64BitObjidDbEnabled = (iFlags & DBFLAGS_64BIT_OBJID) != 0;

            try {
                if (this.quietlyCheckForStringIdEnabledDb(session, conn)) {
                    //  Read the generator_id and database_id.
                    //  The generator_id is incremented every time we come here.
                    //  The autoCommit flag is restored afterwards.
                    getConnStartTxn(session, conn);
                    // getConnStartTxn returns conn unchanged because it is not null. Auto commit
                    // is switched off here and restored after the commit, so the increment and the
                    // read form one transaction.
                    boolean connAutoCommit = conn.getAutoCommit();
                    conn.setAutoCommit(false);
                    // The generator id is incremented before it is read, so each generator built
                    // on this database reads its own value.
                    sql = "update " + ADPHEADER_TABLENAME + " set " + GENERATOR_ID + "=" + GENERATOR_ID + "+1";
                    rs.close();
                    stmt.close();
                    stmt = prepareStatement(conn, sql, errBuf);
                    executeUpdate(session, stmt, errBuf);
                    sql = "select " + DATABASE_ID + ", " + GENERATOR_ID + " from " + ADPHEADER_TABLENAME;
                    stmt.close();
                    stmt = prepareStatement(conn, sql, errBuf);
                    LOGGER.log(LogLevel.DEBUG, LStr.make(LOG_STMT, errBuf.toString()));
                    rs = stmt.executeQuery();
                    rs.next();
                    m_strDatabaseId = rs.getString(DATABASE_ID);
                    
                    // The generator id is kept as an 8 character base 64
                    // number, used for string objid generation.
                    m_strGeneratorId = convertBase64(rs.getLong(GENERATOR_ID));

                    commitTxn(session, m_dataSrc, stmt, conn);
                    conn.setAutoCommit(connAutoCommit);
                }
            } catch (CoreIllegalStateException e) {
                    // an SQL error here means string objids are not supported
                    if (!(e.getCause() instanceof SQLException)) {
                        throw e;
                    }
            } catch (Exception e) {
                try {
                    rollbackTxn(session, conn);
                } catch (Exception ex) {
                    // ignored, the original error is reported
                }
                throw err(session, ERR_SQL, e);
            }
        } finally {
            if (null != rs) {
                rs.close();
            }
            release(session, m_dataSrc, stmt, conn);
        }
    }

    /**
     * Check whether the header table has the database_id and generator_id
     * columns, without throwing on SQL errors.
     * 
     * @param con
     *            data source connection
     * @return true if the query on database_id and generator_id succeeds
     */
    private boolean quietlyCheckForStringIdEnabledDb(CoreSession session, Connection con) {
        boolean bResult = false;
        PreparedStatement stmt = null;
        StringBuffer errBuf = new StringBuffer();
        try {
            String sql = "select " + DATABASE_ID + ", " + GENERATOR_ID + " from " + ADPHEADER_TABLENAME;

            stmt = prepareStatement(con, sql, errBuf);

            LOGGER.log(LogLevel.DEBUG, LStr.make(LOG_STMT, errBuf.toString()));
            stmt.executeQuery();
            bResult = true;
        } catch (SQLException e) {
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                // ignored
            }
        }
        return bResult;
    }

    /**
     * Read the table types from adp_object and build the lookup maps.
     * 
     * @throws SQLException
     *             SQL error
     */
    private void getTableMapInformation(CoreSession session) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        StringBuffer errBuf = new StringBuffer();
        TableInfo tblInfo = null;

        try {
            conn = m_dataSrc.getConnection();
            // only types with bit 1 of type_flags set
            stmt = prepareStatement(conn,
                "select " + TYPE_ID + ", " + TYPE_NAME + ", " + TYPE_FLAGS
                + " from adp_object where "
                + "(FLOOR(" + TYPE_FLAGS + "/4)*2 <> FLOOR(" + TYPE_FLAGS + "/2))", errBuf);
            rs = executeQuery(session, stmt, errBuf);
            while (rs.next()) {
                int typeId = rs.getInt(TYPE_ID);
            	int typeFlags = rs.getInt(TYPE_FLAGS);
            	String strTypeName = rs.getString(TYPE_NAME).toLowerCase();
                tblInfo = new TableInfo(this, strTypeName, typeId, typeFlags);
                m_tblName2tblInfo.put(strTypeName, tblInfo);
                m_tblTypeId2tblName.put(new Integer(typeId), strTypeName);
            }

            // type ids without an entry in adp_object, named by their number
            int[] noNameTypeIds = { 1000001, 1000002 };
            for (int i = 0; i < noNameTypeIds.length; i++) {
                String strTypeName = Integer.toString(noNameTypeIds[i]);
                // These entries have flags 0, so they use 32 bit numeric objids and are found by
                // their number as a string.
                m_tblName2tblInfo.put(strTypeName, new TableInfo(this, strTypeName, noNameTypeIds[i], 0));
                m_tblTypeId2tblName.put(new Integer(noNameTypeIds[i]), strTypeName);
            }

        } finally {
            if (null != rs) {
                rs.close();
            }
            release(session, m_dataSrc, stmt, conn);
        }
    }

    /**
     * Queue of jobs run by the worker thread, or run directly on the caller's
     * session when there is no worker thread
     */
    private static class JobQueue implements CoreSessionRunnable {
        private static List m_jobs = null;
        /** Wakes each waiting job of the list, if any, with the given failure. */
        private static void failJobs(List jobs, Throwable t) {
            if (jobs != null) {
                for (int j = 0, numJ = jobs.size(); j < numJ; j++) {
                    Job job = (Job) jobs.get(j);
                    synchronized (job) {
                        job.setThrowable(t);
                        job.notify();
                    }
                }
            }
        }
        private static void addJob(CoreSession session, Job job) {
            synchronized (JobQueue.class) {
                if (m_jobs != null) {
                    m_jobs.add(job);
                    // The worker waits only while the list is empty, so a notify is needed only
                    // when the first job arrives.
                    if (m_jobs.size() <= 1) {
                        JobQueue.class.notify();
                    }
                    // queued
                    return;
                }
            }
            // do it ourself without the queue
            try {
                job.doIt(session);
                return;
            } catch (CoreIllegalStateException e) {
                throw e;
            } catch (SQLException e) {
                throw err(session, ERR_SQL, e);
            } catch (Exception e) {
                throw err(session, ERR_ALLOC_FAILED, e);
            }
        }
        static void runSyncJob(CoreSession session, Job job) {
            // The caller holds the job's monitor from before the job is queued until it waits. The
            // worker needs the same monitor to run the job, so its notify cannot be sent before
            // this caller waits.
            synchronized (job) {
                addJob(session, job);
                if (m_jobs == null) {
                    // it has been done without the queue
                    return;
                }
                // wait() can return without a notify, so the loop leaves only when the done flag
                // is set or an error was recorded.
                for (;;) {
                    try {
                        job.wait();
                    } catch (InterruptedException e) {
                        throw err(session, ERR_INTERUPTED, e);
                    }
                    Throwable throwable = job.getThrowable();
                    if (throwable != null) {
                        if (throwable instanceof CoreIllegalStateException) {
                            throw (CoreIllegalStateException) throwable;
                        }
                        throw err(session, ERR_ALLOC_FAILED, throwable);
                    }
                    if (job.isJobDone()) {
                        break;
                    }
                }
            }
        }
        @Override
        public void run(CoreSession session) {
            List jobs = null;

            Thread.currentThread().setName("ObjidGenerator");
            LOGGER.log(LogLevel.INFO, LStr.make(LOG_THREAD_START));
            for (;;) {
                synchronized (JobQueue.class) {
                    while (m_jobs.size() < 1) {
                        try {
                            JobQueue.class.wait();
                        } catch (InterruptedException e) {
                            LOGGER.log(LogLevel.INFO, LStr.make(LOG_THREAD_END));
                            failJobs(jobs, e);
                            // With m_jobs null, later addJob calls run jobs directly on the
                            // caller's session, and hasThreadProvider returns false.
                            m_jobs = null;
                            return;
                        }
                    }
                    // The batch is swapped out so the jobs run without the JobQueue lock. Callers
                    // can queue new jobs into the fresh list while the batch runs.
                    jobs = m_jobs;
                    m_jobs = new ArrayList();
                }
                for (int j = 0, numJ = jobs.size(); j < numJ; j++) {
                    Job job = (Job) jobs.get(j);
                    synchronized (job) {
                        try {
                            job.doIt(session);
                        } catch (Throwable t) {
                            job.setThrowable(t);
                        } finally {
                            job.setJobIsDone();
                            job.notify();
                        }
                    }
                }
            }
        }
    }

    /**
     * A unit of work for the JobQueue
     */
    private static abstract class Job {
        private Throwable m_throwable;
        private boolean m_jobDone;
        abstract void doIt(CoreSession session) throws Exception;
        boolean isJobDone() {
            return m_jobDone;
        }
        void setJobIsDone() {
            m_jobDone = true;
        }
        private Throwable getThrowable() {
            return m_throwable;
        }
        void setThrowable(Throwable t) {
            m_throwable = t;
        }
    }

    /**
     * Fills the reserve range of a table
     */
    private static class FillReserveJob extends Job {
        private TableInfo m_tableInfo;

        FillReserveJob(TableInfo tableInfo) {
            m_tableInfo = tableInfo;
        }

        @Override
        void doIt(CoreSession session) throws Exception {
            m_tableInfo.fillReserve(session);
        }
    }

    /**
     * Destroys all generators
     */
    private static class DestroyAllJob extends Job {
        private DestroyAllJob() {
        }

        @Override
        void doIt(CoreSession session) throws Exception {
            doDestroyAll(session);
        }
    }

    /**
     * Destroys one generator
     */
    private static class DestroyJob extends Job {
        private ObjidGenerator m_objidGen;

        DestroyJob(ObjidGenerator objidGen) {
            m_objidGen = objidGen;
        }

        @Override
        void doIt(CoreSession session) throws Exception {
            m_objidGen.doDestroy(session);
        }
    }

    /**
     * Per table type state: the current range of objids and the reserve range.
     */
    private static class TableInfo {
        private ObjidGenerator m_objidGen;
        private String m_tableName;
        private int m_typeId;
        private String m_strTypeId;
        private int m_typeFlags;
        private int m_CrossedOverFlags;
        private boolean m_bIsStringObjid;
        private boolean m_bIs64bitsObjid;
        private boolean m_bIsApplicationProvided;

        private long m_lastUsedId = -17;
        private int m_numIds = 0;

        /**
         * The reserve range, taken over when the current range is used up
         */
        private long m_lastUsedIdRsrv = -17;
        private int m_numIdsRsrv = 0;
        private int m_numGot = 0;
        private int m_numWanted = 0;

        private Object m_reserveLockObj = new Object();

        private int m_timesFilled = 0;

        private long m_millisWhenRangeBecameAvail;

        private TableInfo(ObjidGenerator objidGen, String tableName, int typeId, int typeFlags) {
            m_objidGen = objidGen;
            m_tableName = tableName;
            m_typeId = typeId;
            m_typeFlags = typeFlags;

            // flag set means the objid is provided by the application
            m_bIsApplicationProvided = ((m_typeFlags & TABLE_FLAGS_APP_OBJID) != 0);
            m_bIsStringObjid = ((m_typeFlags & TABLE_FLAGS_STR_OBJID) != 0);
            m_bIs64bitsObjid = ((m_typeFlags & TABLE_FLAGS_64BIT_OBJID) != 0);

            m_CrossedOverFlags = (int) (typeFlags | TABLE_FLAGS_CROSS_OVER_64BIT);

            String strId = Integer.toString(typeId);
            String zero = "0";
            // Type ids are zero-padded to 7 digits, so 42 becomes "0000042". Ids of 7 or more
            // digits, such as 1000001, are unchanged.
            while (strId.length() < 7) {
                strId = zero + strId;
            }
            m_strTypeId = strId;
        }

        private ObjidGenerator getObjidGen(CoreSession session) {
            if (m_objidGen == null) {
                throw err(session, ERR_OBJIDGEN_DESTROYED);
            }
            return m_objidGen;
        }

        private boolean isObjidAppProvided() {
            return m_bIsApplicationProvided;
        }

        private boolean isStringObjid() {
            return m_bIsStringObjid;
        }

        /**
         * Returns if the objid is 64bit
         */
        private boolean is64bitsObjid() {
            return m_bIs64bitsObjid;
        }

        /**
         * Returns the TypeId padded to 7 digits
         */
        private String getStrTypeId() {
            return m_strTypeId;
        }

        /*
         * add an unused range to the batch for adp_tbl_oid_unused
         */
        private void addToRepatriateStmt(PreparedStatement stmt, long lastUsedId, int numIds,
            StringBuffer sb) throws SQLException {

            sb.append("(");
            setInt(stmt, 1, m_typeId, sb);
            setLong(stmt, 2, lastUsedId, sb);
            setInt(stmt, 3, numIds, sb);
            sb.append(") ");
            stmt.addBatch();

        }

        /**
         * Take a saved range from adp_tbl_oid_unused as reserve.
         * 
         * @return true if a range was taken
         */
        private boolean getRangeFromOidUnused(CoreSession session) throws Exception {
            ResultSet rs = null;
            PreparedStatement stmt = null;
            PreparedStatement delStmt = null;
            Connection conn = null;
            long rsMinId = 0;
            int rsNumIds = 0;
            StringBuffer errBuf = new StringBuffer();
            ObjidGenerator objidGen = getObjidGen(session);
            try {
                conn = objidGen.getConnStartTxn(session, null);
                stmt = prepareStatement(conn,
                    "select " + MIN_OBJ + ", " + NUM_OBJ + " from adp_tbl_oid_unused where type_id = ?",
                    errBuf);
                setInt(stmt, 1, m_typeId, errBuf);

                rs = executeQuery(session, stmt, errBuf);
                while (rs.next()) {
                    rsMinId = rs.getLong(MIN_OBJ);
                    rsNumIds = rs.getInt(NUM_OBJ);

                    // claim the record by deleting it
                    delStmt = prepareStatement(conn,
                        "delete from adp_tbl_oid_unused where type_id = ? and min_obj = ?",
                        errBuf);
                    setInt(delStmt, 1, m_typeId, errBuf);
                    setLong(delStmt, 2, rsMinId, errBuf);

                    int numAffectedRows = executeUpdate(session, delStmt, errBuf);
                    // Deleting the row is what claims it. If the row is already gone, the delete
                    // affects no rows and the next row is tried. Only a successful delete is
                    // committed and taken as the reserve.
                    if (numAffectedRows > 0) {
                        commitTxn(session, objidGen.m_dataSrc, delStmt, conn);
                        m_lastUsedIdRsrv = rsMinId;
                        m_numIdsRsrv = rsNumIds;
                        return true;
                    }
                }
            } catch (Exception e) {
                // Failures here are logged and rolled back, not rethrown. The caller then falls
                // back to reserving from adp_tbl_oid.
                LOGGER.log(LogLevel.SEVERE, LStr.make(ERR_SQL, ""), e);
                rollbackTxn(session, conn);
            } finally {
                release(session, null, delStmt, null);
                release(session, getObjidGen(session).m_dataSrc, stmt, conn);
            }
            return false;
        }

        /**
         * Reserve a new range from adp_tbl_oid, wrapping around or crossing
         * over to 64 bit objids where allowed.
         */
        private void getRangeFromOid(CoreSession session, int desiredRangeLength) throws Exception {
            PreparedStatement stmt = null;
            PreparedStatement firstStmt = null;
            PreparedStatement queryStmt = null;
            ResultSet rs = null;
            Connection conn = null;
            StringBuffer errBuf = new StringBuffer();
            ObjidGenerator objidGen = getObjidGen(session);
            try {
                long topNumber = 0;
                conn = objidGen.getConnStartTxn(session, null);

                // increment obj_num
                firstStmt = prepareStatement(conn,
                    "update adp_tbl_oid set " + OBJ_NUM + " = " + OBJ_NUM + " + ? where type_id = ?",
                    errBuf);
                setInt(firstStmt, 1, desiredRangeLength, errBuf);
                setInt(firstStmt, 2, m_typeId, errBuf);
                executeUpdate(session, firstStmt, errBuf);

                queryStmt = prepareStatement(conn, "select " + OBJ_NUM + " from adp_tbl_oid where type_id = ?", errBuf);
                setInt(queryStmt, 1, m_typeId, errBuf);
                rs = executeQuery(session, queryStmt, errBuf);
                rs.next();
                topNumber = rs.getLong(OBJ_NUM);

                if (objidGen.m_isTravelerEnabled || 0 != (objidGen.m_siteId)) {
                    // no wrap around with travelers or a nonzero site id
                    if (topNumber >= MAX_TOPNUM) {
                        // The rollback undoes the obj_num increment, so an exhausted table keeps
                        // its counter where it was.
                        conn.rollback();
                        throw err(session, ERR_TABLE_EXHAUSTED, m_tableName);
                    }
                } else {
                    if (!objidGen.m_is64BitObjidDbEnabled && !m_bIs64bitsObjid) {
                        // this objid is 32bit objid
                        if (topNumber >= MAX_TOPNUM) {
                            // start over from min value
                            topNumber = MIN_TOPNUM + desiredRangeLength;
                            stmt = prepareStatement(conn, "update adp_tbl_oid set " + OBJ_NUM + " = " + topNumber
                                + " where type_id = ?", errBuf);
                            setInt(stmt, 1, m_typeId, errBuf);
                            executeUpdate(session, stmt, errBuf);
                        } else {
                            // back around at zero after wrapping: exhausted
                            if (topNumber > -1000 && topNumber < desiredRangeLength - 1) {
                                conn.rollback();
                                throw err(session, ERR_TABLE_EXHAUSTED, m_tableName);
                            }
                        }
                    } else {
                        // this objid is 64bit objid
                        if (topNumber >= MAX_TOPNUM && MAX_TOPNUM >= topNumber - desiredRangeLength) {
                            // start over from min value
                            topNumber = MIN_TOPNUM + desiredRangeLength;
                            stmt = prepareStatement(conn, "update adp_tbl_oid set " + OBJ_NUM + " = " + topNumber
                                + " where type_id = ?", errBuf);
                            setInt(stmt, 1, m_typeId, errBuf);
                            executeUpdate(session, stmt, errBuf);
                        } else if (topNumber > -1000 && topNumber < desiredRangeLength - 1) {
                            // 32 bit range used up: cross over to 64 bit objids
                            topNumber = START_64_BIT_TOPNUM + desiredRangeLength;
                            stmt = prepareStatement(conn, "update adp_tbl_oid set " + OBJ_NUM + " = " + topNumber
                                + " where type_id = ?", errBuf);
                            setInt(stmt, 1, m_typeId, errBuf);
                            executeUpdate(session, stmt, errBuf);
                            // also change the type flags in adp_object
                            stmt.close();
                            stmt = prepareStatement(conn, "update adp_object set " + TYPE_FLAGS + " = "
                                + m_CrossedOverFlags + " where type_id = ?", errBuf);
                            setInt(stmt, 1, m_typeId, errBuf);
                            executeUpdate(session, stmt, errBuf);
                            // record the cross over in adp_comment
                            String strComments = "Object type = " + Integer.toString(m_typeId) + " has crossed over to 64 bit objid";
                            Timestamp updTimestamp = new Timestamp(System.currentTimeMillis());
                            stmt.close();
                            stmt = prepareStatement(conn, "insert into adp_comment (comments, comment_date) values( ?, ?)", errBuf);
                            setString(stmt, 1, strComments, errBuf);
                            setTimestamp(stmt, 2, updTimestamp, errBuf);
                            executeUpdate(session, stmt, errBuf);
                        } else if (topNumber >= MAX_64_BIT_TOPNUM) {
                            // start over from the 64bit min value
                            topNumber = MIN_64_BIT_TOPNUM + desiredRangeLength;
                            stmt = prepareStatement(conn, "update adp_tbl_oid set " + OBJ_NUM + " = " + topNumber
                                + " where type_id = ?", errBuf);
                            setInt(stmt, 1, m_typeId, errBuf);
                            executeUpdate(session, stmt, errBuf);
                        } else if (topNumber > MIN_TOPNUM - 1 && topNumber < MIN_TOPNUM + desiredRangeLength) {
                            // back at the 32 bit min value after wrapping: exhausted
                            conn.rollback();
                            throw err(session, ERR_TABLE_EXHAUSTED, m_tableName);
                        }
                    }
                }
                // now the range is allocated, so commit
                commitTxn(session, objidGen.m_dataSrc, stmt, conn);
                // Computed after the commit, so the reserve is only set when the reservation is
                // stored. The range is topNumber-length+1 .. topNumber.
                m_lastUsedIdRsrv = topNumber - desiredRangeLength;
                m_numIdsRsrv = desiredRangeLength;
            } catch (Exception e) {
                    LOGGER.log(LogLevel.SEVERE, LStr.make(ERR_SQL, ""), e);
                rollbackTxn(session, conn);
                throw e;
            } finally {
                try {
                    try {
                        firstStmt.close();
                    } finally {
                        queryStmt.close();
                    }
                } catch (Exception ex) {
                    LOGGER.log(LogLevel.SEVERE, LStr.make(ERR_SQL, ""), ex);
                }
                release(session, objidGen.m_dataSrc, stmt, conn);
            }
        }

        /** 
         * Fill the reserve, from adp_tbl_oid_unused every m_ckOidUnusedModulo
         * fills if reuse is on, else from adp_tbl_oid
         */
        private void fillReserveWithNum(CoreSession session, int numWanted) throws Exception {
            // The conditions short-circuit, so adp_tbl_oid_unused is read only when reuse is on
            // and m_timesFilled is a multiple of m_ckOidUnusedModulo. m_timesFilled advances only
            // when a range comes from adp_tbl_oid, so after a saved range is reused the next fill
            // checks the saved ranges again. A modulo of 0 makes the % throw ArithmeticException.
            if (m_timesFilled % m_ckOidUnusedModulo != 0 || !m_bReuseObjidCache || !getRangeFromOidUnused(session)) {
                m_timesFilled++;
                getRangeFromOid(session, numWanted);
            }

            // m_numGot is what was actually obtained, which can differ from numWanted when a saved
            // range was reused. Both values feed the next size computation.
            m_numGot = m_numIdsRsrv;
            m_numWanted = numWanted;
        }

        /**
         * Fill the reserve if it is empty. The size requested depends on how
         * fast the last range was used up. Retries once after resetting the
         * connection if the data source allows it.
         */
        private void fillReserve(CoreSession session) throws Exception {
            boolean recoveryRetry = true;
            boolean bSuccess = false;
            while (!bSuccess) {
                try {
                    synchronized (m_reserveLockObj) {
                        // Both an asynchronous fill and a synchronous fill can be queued for the
                        // same table. The second one sees a filled reserve and returns without
                        // reserving.
                        if (m_numIdsRsrv <= 0) {
                            // With nothing used yet (m_numGot 0), the first request is for 20 ids.
                            int newNumToRequest = 20;
                            if (m_numGot > 0) {
                                long now = System.currentTimeMillis();
                                // The added 1 keeps the divisor above zero when a range is used up
                                // within the same millisecond it became available.
                                float timeToExhaustRange = 1 + now - m_millisWhenRangeBecameAvail;
                                // size that would last m_goalMillisToExhaustRange at the current rate
                                newNumToRequest = (int) (m_numGot * m_goalMillisToExhaustRange / timeToExhaustRange);
                                newNumToRequest = Math.min(newNumToRequest, m_numWanted * m_growthFactor);
                                newNumToRequest = Math.max(newNumToRequest, m_numWanted / m_growthFactor);
                                // at least 2 ids every time
                                newNumToRequest = Math.max(newNumToRequest, 2);

                                newNumToRequest = Math.min(newNumToRequest, m_maxObjidCacheSize);

                            }
                            fillReserveWithNum(session, newNumToRequest);
                            bSuccess = true;
                        } else {
                            // another caller already filled the reserve
                            return;
                        }
                    }
                } catch (Exception err) {
                    Exception saveErr = err;
                    LOGGER.log(LogLevel.SEVERE, LStr.make(ERR_SQL, ""), saveErr);
                    // The connection is reset at most once per fillReserve call, and the loop
                    // retries. A second failure, or a failed reset, is rethrown.
                    if (recoveryRetry && m_objidGen.m_dataSrc instanceof ResettableObjidDataSource) {
                        // reset the connection and try once more
                        recoveryRetry = false;
                        ResettableObjidDataSource dataSrc = (ResettableObjidDataSource) m_objidGen.m_dataSrc;
                        try {
                            dataSrc.resetConnection(err);
                            saveErr = null;
                        } catch (Exception error) {
                            saveErr = error;
                            LOGGER.log(LogLevel.SEVERE, LStr.make(ERR_SQL, ""), saveErr);
                        }
                    }
                    if (null != saveErr) {
                        throw saveErr;
                    }
                }
            }
        }

        /** Returns the next numeric objid, refilling the ranges as needed */
        private String next(CoreSession session) {
            boolean doFillReserveAsync = false;
            boolean doFillReserveSync = false;
            boolean bCacheHit = true;
            for (;;) {
                if (doFillReserveSync) {
                    doFillReserveSync = false;
                    JobQueue.runSyncJob(session, new FillReserveJob(this));
                }
                long id;
                synchronized (this) {
                    ObjidGenerator objidGen = getObjidGen(session);
                    // The lock order is this TableInfo first, then m_reserveLockObj, the same as
                    // in destroyNoRemove. Keep that order in both places.
                    if (m_numIds == 0) {
                        synchronized (m_reserveLockObj) {
                            if (m_numIdsRsrv != 0) {
                                m_lastUsedId = m_lastUsedIdRsrv;
                                m_numIds = m_numIdsRsrv;

                                m_lastUsedIdRsrv = -777;
                                m_numIdsRsrv = 0;
                                // fillReserve measures how fast this range is used from this time.
                                m_millisWhenRangeBecameAvail = System.currentTimeMillis();
                                // Taking over the reserve starts an asynchronous fill, so a new
                                // reserve is usually ready before the current range runs out.
                                doFillReserveAsync = true;
                            } else {
                                doFillReserveSync = true;
                                bCacheHit = false;
                                // The loop goes back and runs the fill before the TableInfo lock
                                // is taken again, so other callers of this table are not blocked
                                // while the fill runs.
                                continue;
                            }
                        }
                    }
                    m_numIds--;
                    // m_lastUsedId is one below the next id to hand out, so a range covers
                    // lastUsedId+1 .. lastUsedId+numIds. For example, obj_num moving from 1000 to
                    // 1020 stores 1000 and hands out 1001..1020.
                    id = ++m_lastUsedId;
                    // add the site id into the high bits
                    id += ((long) objidGen.m_siteId) << 28;
                    }
                if (doFillReserveAsync) {
                    Job job = new FillReserveJob(this);
                    JobQueue.addJob(session, job);
                }
                // bCacheHit is false when this call had to wait for a synchronous fill.
                ObjidGenStats.incrementStats(m_tableName, 1, bCacheHit);
                return Long.toString(id);
            }
        }
    }

}
