package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.strings.LocalizableString;

import java.io.BufferedReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class JdbcPathInfo
{
    private static final Logger LOGGER = Logger.getLogger("mellano.core.datapath.jdbc");
    

    /**
     * JDBC attributes 
     */
    private static Class    m_clobClass = null;
    private static Method   m_getLengthMethod = null;
    private static Method   m_getCharacterStreamMethod = null;

    /**
     * Set once the Clob reflection methods have been loaded by initialize().
     */
    private boolean m_bInitialized = false;

/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Attribute data
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////  

    private Map                 m_UpdateFields;     // Map of field names, values and FieldInfo pointers to update
    private String              m_StartTable;       // The table of the focus, such as SERV or SERV_EXT
    private String              m_EndTable;         // The table at the final path level. If this is the path "SERV:Details" this will be the SERV_DETAILS table.
    private DbPathFilterInfo    m_StartFilter;      // The filter to apply at the top of the path stack.
    private DbPathRelInfo[]     m_RelInfo;          // The relation path. If the path was SERV:Details!IMEI, this will be Details.
    private CoreSession                 m_Session;   // The session to use for resolving context object info
    private Connection          m_Conn;             // The JDBC Connection to use
    private int                 m_CreateFlag = CoreDataPath.CREATE_NEVER;   // 1 If the field should be created if not exists.
                                                    // 0 if the field should be updated, and created if no row exists.
                                                    // 2 if the field should be updated and the row must exist.

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/// Overrides
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("FocusTable: " + m_StartTable + ",FocusFilter: " + m_StartFilter + ",RelPath: ");
        for (int i = 0; i < m_RelInfo.length; i++)
            sb.append("[" + m_RelInfo[i] + "]");
        sb.append(",UpdateFields:" + m_UpdateFields.keySet());
        return sb.toString();
    }

    private void throwPathError(String code) throws Exception
    {
        throw new CoreRuntimeException(LStr.make(code, toString()));
    }

    /** Write this path */
    void writePath() throws Exception
    {
        if (m_RelInfo.length == 0)
        {
            writeFocusTable();
            return;
        }

        ArrayList   bindList = new ArrayList();
        int         crFlag = m_CreateFlag;

        DbPathRelInfo       lastRelInfo = m_RelInfo[m_RelInfo.length - 1];
        String              table = lastRelInfo.m_TableName;

        if (crFlag == CoreDataPath.CREATE_AS_NEEDED)
        {
            Map dataMap = runSelectStmt(/* bForUpdate */ true, /* includeLastRel */ true, bindList, /* oneOrZeroRows */ true);

            bindList.clear();
            if (dataMap == null)
                crFlag = CoreDataPath.CREATE_ALWAYS;
            else
                updateData(table, dataMap, m_UpdateFields, /* bInsert */ false);
        }

        Map dataMap = null;

        // Handle the update
        bindList.clear();
        if (crFlag == CoreDataPath.CREATE_NEVER)
        {
            dataMap = runSelectStmt(/* bForUpdate */ true, /* includeLastRel */ true, bindList, /* one row only */ true);
            if (dataMap == null)
                throwPathError("DP_JDBC_UPDATE_ROW_NOT_FOUND");
            updateData(table, dataMap, m_UpdateFields, /* bInsert */ false);
        }
        else if ((crFlag & 0x1) == 1)
        {
            Map map = runSelectStmt(/* bForUpdate */ true, /* includeLastRel */ false, bindList, /* one row only */ true);
            if (map == null)
                throwPathError("DP_JDBC_INSERT_REL_NOT_FOUND");

            // Build cross reference field values
            dataMap = new HashMap();
            for (int i = 0; i < lastRelInfo.m_FromFields.length; i++)
            {
                String fromField = lastRelInfo.m_FromFields[i].toLowerCase();
                if (map.containsKey(fromField))
                    dataMap.put(lastRelInfo.m_ToFields[i], map.get(fromField));
            }
            updateData(table, dataMap, m_UpdateFields, /* bInsert */ true);
        }
    }

    /** Writes the focus fields - just a simple update, since there are no relations */
    private void writeFocusTable() throws Exception
    {
        int         crFlag = m_CreateFlag;

        if (crFlag == CoreDataPath.CREATE_AS_NEEDED || crFlag == CoreDataPath.CREATE_NEVER)
        {
            ArrayList   bindList = new ArrayList();
            String      sqlStmt = buildUpdateStatement(m_StartTable, m_StartFilter.m_FilterMap, m_StartFilter.m_FilterString, m_UpdateFields, bindList);
            int         affectedRows = execUpdateSql(sqlStmt, bindList);

            if (crFlag == CoreDataPath.CREATE_AS_NEEDED && affectedRows <= 0)
                crFlag = CoreDataPath.CREATE_ALWAYS;
            else if (crFlag == CoreDataPath.CREATE_NEVER && affectedRows <= 0)
                throwPathError("DP_JDBC_UPDATE_ROW_NOT_FOUND");
            else if (affectedRows > 1)
                throwPathError("DP_JDBC_UPDATE_MANY_ROWS_FOUND");
        }
        
        if ((crFlag & 0x1) == 1)
            updateData(m_StartTable, m_StartFilter.m_FilterMap, m_UpdateFields, /* bInsert */ true);
    }

    /** Runs sql to set the field values.
     * @param table The table to update the fields at
     * @param searchMap Map of field names to filter the row by. If this is an update, these will be the filters. If this is an insert, these will be the cross reference field names
     * @param updateFields Map of fields to update
     * @param bInsert true to insert instead of update
     */
    void updateData(String table, Map searchMap, Map updateFields, boolean bInsert) throws Exception
    {
        HashMap     fieldMap = new HashMap();

        if (bInsert)
            putStringMap(fieldMap, searchMap);

        // Update field list
        putStringMap(fieldMap, updateFields);
        
        // Run the update clause
        ArrayList   bindList = new ArrayList();
        String      stmt;

        if (bInsert)
            stmt = buildInsertStatement(table, fieldMap, bindList);
        else
            stmt = buildUpdateStatement(table, searchMap, null, fieldMap, bindList);

        int affectedRows = execUpdateSql(stmt, bindList);
        if (!bInsert && affectedRows > 1)
            throwPathError("DP_JDBC_UPDATE_MANY_ROWS_FOUND");
    }

    /** Builds the Insert Statement */
    private String buildInsertStatement(String table, Map fieldMap, ArrayList bindList)
    {
        StringBuffer        sb = new StringBuffer("INSERT INTO " + table + " (");
        StringBuffer        valueSb = new StringBuffer(") VALUES (");
        Iterator            itr = fieldMap.entrySet().iterator();
        Map.Entry           entry;

        for (int i = 0 ; itr.hasNext() ; i++)
        {
            entry = (Map.Entry)itr.next();

            // Add the field update
            if (i > 0)
            {
                sb.append(",");
                valueSb.append(",");
            }
            sb.append((String)entry.getKey());
            valueSb.append("?");

            if (entry.getValue() instanceof JdbcFieldInfo)
                bindList.add(((JdbcFieldInfo)entry.getValue()).m_Val);
            else
                bindList.add(entry.getValue());
        }
        
        return sb.toString() + valueSb.toString() + ")";
    }

    /** Builds the Update Statement
     * @param table The table to update
     * @param searchMap Map of fields to search for. If the field value is the String "null" then the search string will have a comparison to null.
    */
    private String buildUpdateStatement(String table, Map searchMap, String filter, Map fieldMap, ArrayList bindList) throws Exception
    {
        StringBuffer        sb = new StringBuffer("UPDATE " + table + " SET ");
        Iterator            itr = fieldMap.entrySet().iterator();
        Map.Entry           entry;
        int                 i;

        // Setup the update field names and update field values
        for (i = 0 ; itr.hasNext() ; i++)
        {
            entry = (Map.Entry)itr.next();

            // Add the field update
            if (i > 0)
                sb.append(",");
            sb.append((String)entry.getKey() + "= ?");
            bindList.add(((JdbcFieldInfo)entry.getValue()).m_Val);
        }

        // Setup the filter values
        if (searchMap != null && searchMap.size() > 0)
        {
            for (itr = searchMap.entrySet().iterator(), i = 0 ; itr.hasNext() ; i++)
            {
                entry = (Map.Entry)itr.next();
                
                // Add AND if more than one row to filter
                if (i > 0)
                    sb.append(" AND ");
                else
                    sb.append(" WHERE ");

                // Check whether the field has a null value
                Object value = entry.getValue();
                if (value != null && value instanceof String && value.equals("null"))
                {
                    sb.append(entry.getKey() + " is null");
                }
                else
                {
                    // Add field name with question mark (QMark)
                    sb.append(entry.getKey() + "= ?");
                    bindList.add(value);
                }
            }
        }
        else if (filter != null && filter.length() > 0)
        {
            String str = buildQualifiedFilterString("", filter, bindList);
            sb.append(" WHERE ").append(str);
        }
        else
            throwPathError("DP_JDBC_UNCONSTRAINED_UPDATE");

        return sb.toString();
    }

    /** Puts a map of strings into another map with lower case key names. 
    * The value Object is untouched.
    * If value is null, no operation occurs
    * @param source Source map to put () the value string
    * @param value The Map of key/value objects to add.
    */
    private void putStringMap (Map source, Map value)
    {
        if (value == null || value.size() == 0)
            return;

        Iterator            itr = value.entrySet().iterator();
        Map.Entry           entry;

        while (itr.hasNext())
        {
            entry = (Map.Entry)itr.next();
            source.put(((String)entry.getKey()).toLowerCase(), entry.getValue());
        }
    }

    /** Reads the value of a path into an array */
    void readPath(Object[] out, int[] flags) throws Exception
    {
        ArrayList   bindList = new ArrayList();
        Map         dataMap = runSelectStmt(/* bForUpdate */false, /* includeLastRel */true, bindList);

        // If no data was returned - do nothing
        if (dataMap == null)
            return;
        Iterator        itr = dataMap.entrySet().iterator();
        Map.Entry entry;
        
        // Run on the result map and find values to fill the output array
        while (itr.hasNext())
        {
            entry = (Map.Entry)itr.next();
            String fieldName = ((String)entry.getKey()).toLowerCase();
            JdbcFieldInfo fieldInfo = (JdbcFieldInfo)m_UpdateFields.get(fieldName);
            if (fieldInfo == null)
                continue;
            int k, indx;
            for ( k = 0 ; k < fieldInfo.m_PathIndexArr.length  ; k++)
            {
                indx = fieldInfo.m_PathIndexArr[k];
                if (indx >= out.length)
                    continue;
        
                // Copy value - since this is an list, use the first element
                List    value = (List)entry.getValue();
                int     size = value.size(); 
                
                if (!fieldInfo.m_bEndsInRelationOrTable)
                {
                    if (size > 0)
                    {
                        Result r = (Result)value.get(0);
                        Object fldVal = r.m_FieldValue;

                        // null flag
                        int fldType = r.m_FieldType;
                        if (fldVal == null && flags != null && (flags[indx] & CoreDataPath.DISTINGUISH_NULL_COLUMNS) ==  CoreDataPath.DISTINGUISH_NULL_COLUMNS )
                        {
                            fldVal = new NullColumnValue(fldType);
                        }
                        out[indx] = fldVal;
                    }    
                }
                else 
                {
                    for (int i = 0; i < size; i++)
                        out[fieldInfo.m_PathIndexArr[k]] = (Result[])value.toArray(new Result[size]);
                }
            }
        }
    }

    /** Runs the select stmt and returns the first row as a map of lower case column names to values
     * @param bForUpdate true if this is for updating, false if for reading - false will include all relations in the execution.
     * @param includeLastRel true to include the last relation in the select
     */
    private Map runSelectStmt(boolean bForUpdate, boolean includeLastRel, ArrayList bindList, boolean oneOrZeroRows) throws CoreRuntimeException
    {
        PreparedStatement   pstmt = null;
        ResultSet           rs = null;
        HashMap             dataMap = null;
        String              stmt = null;

        try
        {
            // Run the select stmt
            stmt = buildSelectStmt(bForUpdate, includeLastRel, bindList);
            pstmt = execSql(stmt, bindList);

            // Get the result set
            rs = pstmt.getResultSet();

            // Get the data
            if (rs.next())
            {
                dataMap = new HashMap();
                ResultSetMetaData rsm = rs.getMetaData();

                for (int i = 0; i < rsm.getColumnCount(); i++)
                    dataMap.put(rsm.getColumnName(i+1).toLowerCase(), rs.getObject(i+1));

                // Check for one or zero rows to return
                if (oneOrZeroRows && rs.next())
                    throwPathError("DP_JDBC_UPDATE_MANY_ROWS_FOUND");
            }
        }    
        catch (CoreRuntimeException e)
        {
            throw e;
        }
        catch (Exception e) 
        {
            LocalizableString ls = null; 
            try
            {
                String info = stmt + bindList;
                ls = LStr.make("DP_JDBC_SQLEXEC_FAILED", info, e.toString(), toString());
                LOGGER.log(LogLevel.SEVERE, ls, e);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            throw new CoreRuntimeException(ls, e);
        }
        finally
        {
            try
            {
                if (rs != null)    
                    rs.close();
                if (pstmt != null) 
                    pstmt.close();
            }
            catch (java.sql.SQLException ex)
            {
                ex.printStackTrace();
            }
        }
        return dataMap;
    }

   

    /** Runs the select stmt and returns a map of lower case column names to lists of row values
     * @param bForUpdate true if this is for updating, false if for reading - false will include all relations in the execution.
     * @param includeLastRel true to include the last relation in the select
     */
    private Map runSelectStmt(boolean bForUpdate, boolean includeLastRel, ArrayList bindList) throws CoreRuntimeException
    {
        PreparedStatement   ps = null;
        HashMap dataMap = new HashMap();
        String sql = null;
        try
        {
            // Run the select stmt
            sql = buildSelectStmt(bForUpdate, includeLastRel, bindList);
            ps = execSql(sql, bindList);
            ResultSet               rs = ps.getResultSet();
            ResultSetMetaData       md = rs.getMetaData();
            int colCnt = md.getColumnCount();
        
            // Get the data
            while (rs.next())
            {
                for (int i = 1; i <= colCnt; i++)
                {
                    String key = md.getColumnName(i).toLowerCase();
                    List rows = (List)dataMap.get(key);
                    if (rows == null)
                        rows = new LinkedList();
                    rows.add(getData(md, rs, i));
                    dataMap.put(key, rows);
                }
            }
        }    
        catch (CoreRuntimeException e)
        {
            throw e;
        }
        catch (Exception e) 
        {
            LocalizableString ls = null; 
            try
            {
                String info = sql + bindList;
                ls = LStr.make("DP_JDBC_SQLEXEC_FAILED", info, e.toString(), toString());
                LOGGER.log(LogLevel.SEVERE, ls, e);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            throw new CoreRuntimeException(ls, e);
        }
        finally
        {
            try
            {
                if (ps != null) 
                    ps.close();
            }
            catch (java.sql.SQLException ex)
            {
                ex.printStackTrace();
            }
        }

        dataMap.keySet();

        return dataMap;
    }


    /** Executes an sql statement 
     * @param stmt sql stmt text
     * @return Returns the executed statement; the caller must close it
     */
    private PreparedStatement execSql(String stmt, ArrayList bindList) throws Exception
    {       
        PreparedStatement pstmt = null;
        try
        {
            pstmt = m_Conn.prepareStatement(stmt);
            if (bindList != null && bindList.size() > 0)
                for (int i = 0 ; i < bindList.size() ; i++)
                    pstmt.setObject(i+1, bindList.get(i));
    
            if (LOGGER.isLoggable(LogLevel.INFO)) LOGGER.log(LogLevel.INFO, "JDBC stmt: " + stmt + bindList);

            pstmt.execute();
            return pstmt;
        }
        catch (Exception e) 
        {
            LocalizableString ls = null; 
            try
            {
                String info = stmt + bindList;
                ls = LStr.make("DP_JDBC_SQLEXEC_FAILED", info, e.toString(), toString());
                LOGGER.log(LogLevel.SEVERE, ls, e);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                try
                {
                    if (pstmt != null) 
                        pstmt.close();
                }
                catch (java.sql.SQLException ex)
                {
                    ex.printStackTrace();
                }
            }
            throw new CoreRuntimeException(ls, e);
        }
    }

    /** Executes an sql update statement 
     * @param stmt sql stmt text
     * @return Returns the number of rows affected in the update
     */
    private int execUpdateSql(String stmt, ArrayList bindList) throws Exception
    {       
        PreparedStatement pstmt = null;
        int rowsAffected = 0;

        try
        {
            pstmt = m_Conn.prepareStatement(stmt);
            if (bindList != null && bindList.size() > 0)
                for (int i = 0 ; i < bindList.size() ; i++)
                    pstmt.setObject(i+1, bindList.get(i));
    
            rowsAffected = pstmt.executeUpdate();

            if (LOGGER.isLoggable(LogLevel.INFO)) LOGGER.log(LogLevel.INFO, "JDBC stmt: " + stmt + bindList + ",Affected Rows=" + rowsAffected);
        }
        catch (Exception e) 
        {
            LocalizableString ls = null; 
            try
            {
                String info = stmt + bindList;
                ls = LStr.make("DP_JDBC_SQLEXEC_FAILED", info, e.toString(), toString());
                LOGGER.log(LogLevel.SEVERE, ls, e);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            throw new CoreRuntimeException(ls, e);
        }
        finally
        {
            try
            {
                if (pstmt != null) 
                    pstmt.close();
            }
            catch (java.sql.SQLException ex)
            {
                ex.printStackTrace();
            }
        }
        
        return rowsAffected;
   }

    /** Builds the update clause.
    */
    private String buildUpdateClause(ArrayList bindList) throws Exception
    {
        StringBuffer        sb = new StringBuffer("UPDATE  " + m_StartTable + " SET ");
        Iterator            itr = m_UpdateFields.entrySet().iterator();
        Map.Entry           entry;

        // Read each single select
        for (int i = 0 ; itr.hasNext() ; i++)
        {
            // Add the select
            if (i > 0)
                sb.append(",");

            entry = (Map.Entry)itr.next();
            JdbcFieldInfo fi = (JdbcFieldInfo)entry.getValue();
            sb.append(fi.m_FieldName + "= ?");
            bindList.add(fi.m_Val);
        }

        return sb.toString();
    }

    /** Builds the SELECT statement
     * @param bForUpdate Set to true if this is meant for running as part of an update. The SELECT clause will include all the update fields
    */
    private String buildSelectStmt(boolean bForUpdate, boolean includeLastRel, ArrayList bindList) throws Exception
    {
        if (!bForUpdate)
            includeLastRel = true;

        String              strWhere = buildJoinAndFilter(includeLastRel, bindList);
        SelectClauseMetaData md = buildSelectClause(bForUpdate, includeLastRel);
        String              stmt = md.m_strSql + buildFromClause(includeLastRel); 

        // Filter values for each table      
        if (strWhere != null && strWhere.length() > 0)
            stmt += " WHERE " + strWhere;

        return stmt;
    }

    private SelectClauseMetaData buildSelectClause(boolean bForUpdate, boolean includeLastRel) throws Exception
    {
        StringBuffer        sb = new StringBuffer("SELECT ");
        int                 relIndex = m_RelInfo.length - 1;
        int                 tableId = 1;
        m_EndTable = m_StartTable;

        // Adjust relIndex if not including last relation
        if (bForUpdate && !includeLastRel)
            relIndex--;

        String[]            selectFields = null;

        // Get the last table id with the fields for building the select clause
        if (bForUpdate)
        {
            if (relIndex >= 0)
            {
                selectFields = m_RelInfo[relIndex].m_ToFields;
                tableId = m_RelInfo[relIndex].m_TableId;
                m_EndTable = m_RelInfo[relIndex].m_TableName;
            }
            else
            {
                selectFields = m_StartFilter.getFieldList();
                if (selectFields == null)
                    selectFields = new String[0];           // empty list, validated below
                tableId = 1;
            }

            // Add the field lists if not including the last relation
            if (!includeLastRel && relIndex + 1 < m_RelInfo.length)
            {
                HashMap         map = new HashMap();
                int             i;
                for (i = 0 ; i < selectFields.length ; i++)
                    map.put(selectFields[i], null);

                selectFields = m_RelInfo[relIndex + 1].m_FromFields;
                for (i = 0 ; i < selectFields.length ; i++)
                    map.put(selectFields[i], null);

                selectFields = (String[])map.keySet().toArray(new String[map.size()]);
            }

            if (selectFields == null || selectFields.length == 0)
                throwPathError("DP_JDBC_UPDATE_NO_REL_NO_FOCUS");
        }
        else
        {
            selectFields = (String[])m_UpdateFields.keySet().toArray(new String[m_UpdateFields.size()]);

            if (relIndex >= 0)
            {
                tableId = m_RelInfo[relIndex].m_TableId;
                m_EndTable = m_RelInfo[relIndex].m_TableName;
            }
            else
                tableId = 1;
        }

        // Build the select clause
        if (selectFields == null || selectFields.length == 0)
            throwPathError("DP_JDBC_EMPTY_SELECTLIST");
            
        for (int i = 0 ; i < selectFields.length ; i++)
        {
            if (i > 0)
                sb.append(",");
            sb.append("T" + tableId + "." + selectFields[i]);
        }
        SelectClauseMetaData md = new SelectClauseMetaData(sb.toString(),m_EndTable,false);
        return md;
    }

    private String buildFromClause(boolean includeLastRel)
    {
        StringBuffer        sb = new StringBuffer(" FROM " + m_StartTable + " T1");

        // Read each single relation
        int count = m_RelInfo.length;
        if (!includeLastRel) 
            count--;

        for (int i = 0 ; i < count ; i++)
            sb.append("," + m_RelInfo[i].m_TableName + " T" + m_RelInfo[i].m_TableId);
        return sb.toString();
    }

    /** Builds the where clause including the joins and the filters */
    private String buildJoinAndFilter(boolean includeLastRel, ArrayList bindList)
    {
        int         count = m_RelInfo.length;
        String      str;

        // Read each single relation
        if (!includeLastRel)
            count--;

        StringBuffer        sb = new StringBuffer();
        int                 i;

        for (i = 0 ; i < count ; i++)
        {
            if (i > 0)
                sb.append(" AND ");
            sb.append(m_RelInfo[i].getJoinClause());
        }

        for (i = 0 ; i < count ; i++)
        {
            str = m_RelInfo[i].m_Filter;
            if (str != null && str.length() > 0)
            {
                str = buildQualifiedFilterString("T" + m_RelInfo[i].m_TableId, str, bindList);
                sb.append(" AND " + str);
            }
        }
        str = m_StartFilter.getFilterString(bindList);
        if (str != null)
        {
            if (sb.length() > 0)
                sb.append(" AND ");
            sb.append(str);
        }
        return sb.toString();
    }

/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/// Static Run/Factory methods
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** Parses a merged path.
     * @param path Canonical path, such as PORT:ierValue where the focus is PORT, SERV.LINE:CIRCUIT, etc. The relation name must be followed by a !. SERV!LINE or SERV.LINE!CIRCUIT.
     */
    private static JdbcPathInfo addAbsPath(CoreSession session, JdbcFocusObject focus, String path, int flags, Object val, Map pathMap, int pathIndex) throws Exception
    {
        boolean bEndsInRelationOrTable = false;        
        // Skip past the balanced parentheses of the table filter
        
        int len = path.length();
        int closedCount = 0;
        int openCount = 0;
        int iInd;

        for (iInd = 0; iInd < len; iInd++)
        {
            if (path.charAt(iInd) == ':' && openCount == 0)
                break;                  // the table has no filter

            if (path.charAt(iInd) == '(')
                openCount++;

            if (path.charAt(iInd) == ')')
                closedCount++;

            if (closedCount > 0 && closedCount - openCount == 0)
                break;
        }

        iInd = path.indexOf(':', iInd);
        String relPath;
            
        if (iInd <= 0)
        {
            iInd = path.indexOf('!');
            if (iInd > 0)
            {
                relPath = path.substring(iInd);
            }
            else
            {
                iInd = path.length();
                relPath = "objid";
                bEndsInRelationOrTable = true;
    
            }
        }        
        else
        {
            relPath = path.substring(iInd + 1);        
        }

        String temp = path.substring(0, iInd);

        String  table = temp;
        String  filter = null;       
        iInd = temp.indexOf('(');

        if (iInd > 0)
        {
            table = temp.substring(0, iInd);
            filter = temp.substring(iInd);
        }
           
        return addPath(session, focus, relPath, flags, val, table, new DbPathFilterInfo(filter, 1, focus.getDBType(session)), pathMap, pathIndex, bEndsInRelationOrTable);
    }

    /** Parses the path for a focus object.
     * @param path Shadow local level path - can start with an exclamation mark meaning a local relation path is required.
     */
    private static JdbcPathInfo addFocusPath(CoreSession session, JdbcFocusObject focus, String path, int flags, Object val, Map pathMap, int pathIndex) throws Exception
    {
        return addPath(session, focus, path, flags, val, focus.getTableName(), new DbPathFilterInfo(focus.getFilter(), 1, focus.getDBType(session)), pathMap, pathIndex, false);
    }
       
    private static JdbcPathInfo addPath(CoreSession session, JdbcFocusObject focus, String path, int flags, Object val, String startTable, DbPathFilterInfo startFilter, Map pathMap, int pathIndex, boolean bEndsInRelationOrTable) throws Exception
    {        
        String      relPath = path;
        String      updField = null;   
        JdbcPathInfo  retVal = null;

        if (startTable == null)
            throw new CoreRuntimeException(LStr.make("DP_JDBC_EMPTY_TABLENAME", path));

        // If the path starts with !, this means the relative path computed must start from the local focus, so add the relation name
        if (path.length() > 0 && path.charAt(0) == '!')
        {
            relPath = focus.findPropName(startTable, path.substring(1));
            if (relPath == null)
                throw new CoreRuntimeException(LStr.make("DP_JDBC_PROPNAME_NOT_FOUND", path.substring(1), startTable, path));
        }

        // Extract the update field from the relative path
        int index = relPath.lastIndexOf(':');
        if (index >= 0)
        {
            if (relPath.indexOf('/', index + 1) > 0)
            {
                updField = "objid";
                bEndsInRelationOrTable = true;

            }
                
            else
            {
                updField = relPath.substring(index + 1).trim();
                relPath = relPath.substring(0, index);
            }
        }
        else
        {
            index = relPath.indexOf('/');
            if (index > 0)
            {
                updField = "objid";
                bEndsInRelationOrTable = true;

            }
            else
            {
                updField = relPath.trim();
                relPath = null;
            }
        }

        JdbcPathInfo   jp = null;
        String          pathKey = startTable + ":";
        
        if (relPath != null)
            pathKey = pathKey + relPath;
        
        // Find the path for the path string or create a new one
        jp = (JdbcPathInfo)pathMap.get(pathKey);
                
        if (jp == null || jp.m_StartTable.compareTo(startTable) != 0 || !jp.m_StartFilter.compareFilter(startFilter)) 
        {
            jp = new JdbcPathInfo();
            jp.m_Session = session;
            jp.m_CreateFlag = flags;
            retVal = jp;
            pathMap.put(pathKey, jp);

            jp.m_StartTable = startTable;                     
            jp.m_StartFilter = startFilter;

            jp.m_UpdateFields = new HashMap();
            
            if (relPath != null)
                jp.m_RelInfo = DbPathRelInfo.parseRelPath(focus, startTable, relPath);
            else
                jp.m_RelInfo = new DbPathRelInfo[0];
            jp.m_Conn = focus.getConnection(session);
            if (jp.m_Conn == null)
                throw new CoreRuntimeException(LStr.make("DP_JDBC_CONNECTION_INIT"));
        }
        else if (jp.m_CreateFlag != flags)
            if ((flags & 0x1) == 1 || ((flags & 0x0) == 0 && (jp.m_CreateFlag & 0x1) != 1))
                jp.m_CreateFlag = flags;
        
        jp.addUpdateField(updField, val, pathIndex, bEndsInRelationOrTable);
        return retVal;
    }

    /** Adds a field to the update fields.
     * @param updField Property name to add to the update field list.
     * @param val Value to assign to the property
     * @param pathIndex Index of the path for which the field belong to.
     */
    private void addUpdateField(String updField, Object val, int pathIndex, boolean bEndsInRelationOrTable)
    {
        // Find the field, or add it        
        JdbcFieldInfo   fi = (JdbcFieldInfo)m_UpdateFields.get(updField.toLowerCase());     
        if (fi != null)
        {
            // If the field already exists, replace its value with the latest one
            fi.m_Val = val;
            int[] arr = new int[fi.m_PathIndexArr.length + 1];
            int i;

            for (i = 0 ; i < fi.m_PathIndexArr.length ; i++)
                arr[i] = fi.m_PathIndexArr[i];
            arr[i] = pathIndex;
            fi.m_PathIndexArr = arr;
        }                    
        else
            m_UpdateFields.put(updField.toLowerCase(), new JdbcFieldInfo(updField, val, pathIndex, bEndsInRelationOrTable));
    }

    /** Build a filter string, replacing literal values with bind markers and prefixing all fields with the table Alias + '.'
     * @param tableAlias Alias of table to prefix to all fields found in an alias and to add. To skip table alias prefix, set this value to an empty string.
     * @param filter Filter string to qualify
     * @param bindList list of valies to add a value at a "?" string
     */
    static String buildQualifiedFilterString(String tableAlias, String filter, ArrayList bindList)
    {
        ArrayList               tokens = new ArrayList();
        StringBuffer            sb = new StringBuffer();
        String                  tmp, nextTok;
        String                  fld;
        int                     endIndex, startIndex = 0;

        // First, get all tokens from the filter
        while (startIndex < filter.length())
        {
            // Compute the next token
            endIndex = nextFilterTokIndexEx(filter, startIndex);
            tmp = filter.substring(startIndex, endIndex).trim();

            if (tmp.length() == 0)
                tokens.add(" ");            // add white space
            else
                tokens.add(tmp);
            startIndex = endIndex;
        }

        for (int i = 0 ; i < tokens.size() ; i++)
        {
            fld = (String)tokens.get(i);

            // Find the next tokens, use the next one to test the current one is a valid field name dor described above
            nextTok = (i + 1 < tokens.size()) ? (String)tokens.get(i + 1) : null;

            if (bindList != null && !isSqlFieldName(fld, nextTok))
            {
                Object value = getValue(fld);
                if (value != null)
                {
                    sb.append("?");
                    bindList.add(value);
                } 
                else 
                    sb.append(fld);
            }
            else
            {
                // append the tab alias and add to string builder
                fld = (tableAlias.length() > 0) ? (tableAlias + "." + fld) : fld;
                sb.append(fld);
            }
        }
        return sb.toString();
    }

    private static Object getValue(String fld)
    {       
        char c = fld.charAt(0);
        
        if (c == '\'' && fld.endsWith("'"))
            return fld.substring(1, fld.length() - 1);
        else if ((c == '.') || Character.isDigit(c))
        {
            try
            {
                Integer intVal = Integer.parseInt(fld);
                return intVal; 
            }
            catch (Exception e) 
            {
                // not an int, parse as Double
                try
                {
                    Double dblVal = Double.parseDouble(fld);
                    return dblVal;
                }
                catch(Exception e1) 
                {
                }
            }
        }
        return null;
    }

    /** Returns the index at the end of the next token for a filter */
    private static int nextFilterTokIndex(String filter, int startIndex)
    {
        char        c = filter.charAt(startIndex++);

        // Find the boundary for the token
        if (c == '\'' || c == '\"')
        {
            // Find the matching quote, while also checking for a doubled quote inside the quote
            for ( ; startIndex < filter.length() ; startIndex++)
                if (filter.charAt(startIndex) == c)
                {
                    if (startIndex + 1 < filter.length() && filter.charAt(startIndex + 1) == c)
                        startIndex++;
                    else
                    {
                        startIndex++;
                        break;
                    }
                }
        }
        else if (isSqlNameStartChar(c))
        {
            while (startIndex < filter.length() && isSqlNameChar(filter.charAt(startIndex)))
                startIndex++;
        }
        else
        {
            for ( ; startIndex < filter.length() ; startIndex++)
            {
                c = filter.charAt(startIndex);
                if (c == '\'' || c == '\"' || isSqlNameStartChar(c))
                    break;
            }
        }
        return startIndex;
    }

    /** Returns the index at the end of the next token for a filter */
    private static int nextFilterTokIndexEx(String filter, int startIndex)
    {
        char        c = filter.charAt(startIndex++);

        // Find the boundary for the token
        if (c == '\'' || c == '\"')
        {
            // Find the matching quote, while also checking for a doubled quote inside the quote
            for ( ; startIndex < filter.length() ; startIndex++)
                if (filter.charAt(startIndex) == c)
                {
                    if (startIndex + 1 < filter.length() && filter.charAt(startIndex + 1) == c)
                        startIndex++;
                    else
                    {
                        startIndex++;
                        break;
                    }
                }
       }
       else if (c == '(' || c == ')'|| c == '=' || c == '!' || c == '<' || c == '>')
       {
           // A comparison operation char alone
       }
        else if (isSqlNameStartChar(c))
        {
            while (startIndex < filter.length() && isSqlNameChar(filter.charAt(startIndex)))
                startIndex++;
        }
        else
        {
            for ( ; startIndex < filter.length() ; startIndex++)
            {
                c = filter.charAt(startIndex);
                if (c == '\'' || c == '\"' || c == '(' || c == ')'|| c == '=' || c == '!' || c == '<' || c == '>' || isSqlNameStartChar(c)|| Character.isWhitespace(c))
                    break;
            }
        }
        return startIndex;
    }

    /** 
     * Returns true if the char is a legal name char 
     */
    private static boolean isSqlNameChar(char c)
    {
        return Character.isJavaIdentifierPart(c) || c == '.';
    }

    /** 
     * Returns true if the char is a legal name start char
     */
    private static boolean isSqlNameStartChar(char c)
    {
        return Character.isJavaIdentifierStart(c);
    }
    
    /** List of reserved key word that can never be a field name */
    private static final String[]   SQL_TOKENS = new String[] { "AND", "OR" , "LIKE", "IS", "NOT", "NULL", "BETWEEN", "IN", "EXISTS" };

    private static boolean isSqlFieldName(String fld, String nextTok)
    {
        // false if empty, quoted, numeric, not starting with a name char or already qualified
        if (fld.length() == 0 || fld.charAt(0) == '\"' || fld.charAt(0) == '\'' || Character.isDigit(fld.charAt(0)) || !isSqlNameChar(fld.charAt(0)) || fld.indexOf('.') >= 0)     
            return false;

        // False if a keyword
        int j;
        for (j = 0 ; j < SQL_TOKENS.length ; j++)
            if (SQL_TOKENS[j].compareToIgnoreCase(fld) == 0)
                return false;

        if (nextTok != null)
        {
            j = nextTok.indexOf('(');
            if (j >= 0)
            {
                while (j > 0)
                {
                    j--;
                    if (!Character.isWhitespace(nextTok.charAt(j)))
                        return true;
                }
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Builds the path infos for the given object property paths.
     * @param paths Array of property paths to read from the ctx response
     * @return Array of the newly created path infos
     */
    public static JdbcPathInfo[] makeItemPaths(CoreSession session, String[] paths, Object[] jdbcCtx, int[] flags, Object[] vals) throws Exception
    {   
        if (paths == null || paths.length == 0)
            return new JdbcPathInfo[0];

        ArrayList       pathInfo = new ArrayList();
        HashMap         pathMap = new HashMap();      // Map of path key to JdbcPathInfo

        for (int i = 0 ; i < paths.length ; i++)
        {
            if (jdbcCtx[i] == null)
                continue;

            JdbcPathInfo           info;
            if (((JdbcFocusObject)jdbcCtx[i]).isAbsPath() )
                info = JdbcPathInfo.addAbsPath(session, (JdbcFocusObject)jdbcCtx[i], paths[i], (flags != null ? flags[i] : CoreDataPath.CREATE_AS_NEEDED), (vals != null ? vals[i] : null), pathMap, i);
            else
                info = JdbcPathInfo.addFocusPath(session, (JdbcFocusObject)jdbcCtx[i], paths[i], (flags != null ? flags[i] : CoreDataPath.CREATE_AS_NEEDED), (vals != null ? vals[i] : null), pathMap, i);

            if (info != null)
                pathInfo.add(info);
        }
        
        return (JdbcPathInfo[])pathInfo.toArray(new JdbcPathInfo[pathInfo.size()]);   
    }

    private Result getData(ResultSetMetaData md, ResultSet rs, int nCol) throws SQLException
    {
        try 
        {
            Object result = null;
            Object colValue = null;
            int     type = md.getColumnType(nCol);
            
            switch (type)
            {
                case java.sql.Types.DATE:
                case java.sql.Types.TIMESTAMP:
                    colValue = rs.getTimestamp(nCol, Calendar.getInstance());
                    if (colValue != null) 
                    {
                        // Convert java.sql.Timestamp type to java.sql.Date
                        result = new Date(((Timestamp)colValue).getTime());
                    }
                    break;

                case java.sql.Types.CLOB:
                    colValue = rs.getObject(nCol);
                    if (colValue == null)
                    {
                        result = null;
                        break;
                    }

                    if (!m_bInitialized)
                        initialize();
                                                            
                    // Buffer sized to the clob length
                    int nBufSize = ((Long) m_getLengthMethod.invoke(colValue, (Object[]) null)).intValue();
                    if (nBufSize == 0)
                    {
                        result = "";
                        break;
                    }

                    BufferedReader reader = null;
                    char[] buffer = new char[nBufSize];
                    try 
                    {
                        // Get character stream from the Object

                        reader = new BufferedReader((Reader)m_getCharacterStreamMethod.invoke(colValue, (Object[]) null));
                        int length = -1;
                        StringBuffer strBuf = new StringBuffer(1024);

                        while ( ( length = reader.read( buffer, 0, nBufSize) ) != -1 )
                        {
                            strBuf.append( buffer, 0, length );
                        }
                        result = strBuf.toString();
                    }
                    finally 
                    {
                        try
                        {
                            if ( reader != null ) 
                                reader.close();
                        } 
                        catch(Exception ioExc)
                        {
                            throw new CoreRuntimeException(LStr.make("DP_JDBC_FAILED_POSTPROCESS", md.getColumnName(nCol), md.getColumnTypeName(nCol)), ioExc); 
                        }
                    }
                    break;
                 default:
                    result = rs.getObject(nCol);
                    break;
            }
            return new Result(m_EndTable, md.getColumnName(nCol), result, type);
        }
        catch (Exception e) 
        {
            throw new CoreRuntimeException(LStr.make("DP_JDBC_FAILED_POSTPROCESS", md.getColumnName(nCol), md.getColumnTypeName(nCol)), e); 
        }
    }

    /** A single column value read from a result row */
    class Result
    {
        String      m_TableName;
        String      m_FieldName;
        Object      m_FieldValue;
        int         m_FieldType;

        Result (String table, String fld, Object val, int type)
        {
            m_TableName = table;
            m_FieldName = fld;
            m_FieldValue = val;
            m_FieldType = type;
        }
    }

    class SelectClauseMetaData
    {
        String m_strTableName;
        String m_strSql;
        boolean m_bIsRelation;

        SelectClauseMetaData (String sql,String tableName, boolean isRelation)
        {
            m_strSql = sql;
            m_strTableName = tableName;
            m_bIsRelation = isRelation;
        }

        boolean isRelation()
        {
            return m_bIsRelation;
        }
    }
    /****************************
     * JdbcFieldInfo - Information used in the update or insert stmt
     ***********************/
    class JdbcFieldInfo
    {
        /** Name of the field to update at the last table in the relation, or at the focus table if no relation exists */
        String      m_FieldName;
        /** Value to assign to the field */
        Object      m_Val;
        /** Array of all path indices that use this field. */
        int[]       m_PathIndexArr;

        /** set to true if the path ends in a relation or table rather than a field */
        boolean     m_bEndsInRelationOrTable;

        JdbcFieldInfo(String name, Object val, int pathIndex, boolean bEndsInRelationOrTable)     
        {
            m_FieldName = name;          
            m_Val = val;
            m_PathIndexArr = new int[] { pathIndex } ;                        
            m_bEndsInRelationOrTable = bEndsInRelationOrTable;
        }
    }

    protected void initialize() 
    {
        if (m_bInitialized)
            return;

        try 
        {
            m_clobClass = Class.forName("java.sql.Clob");
            m_getLengthMethod = m_clobClass.getMethod("length", null);
            m_getCharacterStreamMethod = m_clobClass.getMethod("getCharacterStream", null);
            m_bInitialized = true;
        } 
        catch(Throwable t) 
        {
            // Wrap the Throwable instance with a runtime exception.
            throw new CoreRuntimeException(t);
        }
    }
}
