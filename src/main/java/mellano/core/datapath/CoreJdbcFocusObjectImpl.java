/*
 * Holds the focus of a JDBC data path, which is a resolved resource name plus an optional table
 * name and filter map, and lends out a database connection assigned by that resource. The
 * constructor resolves the resource, trying each registered resource type as a prefix when the
 * name has no dot, and throws if nothing resolves. acquireConnection_ gets a connection from the
 * resource once and caches both the wrapper and its SQL connection. returnConnection_ hands the
 * wrapper back and clears both fields, so the two calls are meant to be paired. findRelation and
 * findPropName look up names in the shared schema map, keyed by the resource's mapped name.
 */
package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.logging.Logger;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class CoreJdbcFocusObjectImpl implements JdbcFocusObject
{
	private static final Logger LOGGER = Logger.getLogger("mellano.core.datapath.jdbc");

	private JdbcBaseConnection m_Connection = null;
	private Connection m_SqlConnection = null;
	private HashMap m_Filter;
	private String m_ResourceName;
	private String m_TableName;
    private JdbcBaseConnection.DatabaseType m_dbType = JdbcBaseConnection.DatabaseType.UNKNOWN;

	public CoreJdbcFocusObjectImpl(CoreSession session, String resourceName)
	{
		m_ResourceName = resourceName;
		m_Filter = null;
		m_TableName = null;
		m_Connection = null;
		ResourceDesc res = null;

		try
		{
			// A dotted name is taken as already qualified. Otherwise each entry of
			// ResourceMgr.m_ResourceTypes is tried in order until one resolves, so "acct" becomes
			// "<type>.acct" for the first type that yields a resource; a failed lookup is
			// swallowed so the next type is still tried.
			if (resourceName.indexOf(".") != -1)
				res = CoreDataPath.getResource(session, resourceName);
			else
				for (int i = 0; res == null && i < ResourceMgr.m_ResourceTypes.length; i++)
				{
					String qualifiedName = ResourceMgr.m_ResourceTypes[i].getResourceTypeName() + "."
							+ resourceName;
					try
					{
						res = CoreDataPath.getResource(session, qualifiedName);
					}
					catch (Throwable e)
					{
                        // ignore
					}
					// Keeps the qualified name so that acquireConnection_ and returnConnection_
					// later look up this same resource.
					if (res != null)
						m_ResourceName = qualifiedName;
				}
		}
		catch(Throwable e)
		{
			// ignore if resource not found
		}

		// Any failure above leaves res null and ends here; if no qualified name matched, the
		// message shows the name as it was given.
		if (res == null)
			throw new CoreRuntimeException(LStr.make("DP_CFG_RSRC_NOT_FOUND", m_ResourceName));
	}

	public CoreJdbcFocusObjectImpl(CoreSession session, String tableName, HashMap filter, String resourceName)
	{
		this(session, resourceName);
		setFocusInfo(tableName, filter);
	}

	public CoreJdbcFocusObjectImpl(CoreSession session, String tableName, String[] fieldNames, Object[] fieldValues,
			String resourceName)
	{
		this(session, resourceName);
		setFocusInfo(tableName, fieldNames, fieldValues);
	}

	public CoreJdbcFocusObjectImpl(CoreSession session, String tableName, String fieldName, Object fieldValue, String resourceName)
	{
		this(session, resourceName);
		setFocusInfo(tableName, fieldName, fieldValue);
    }
    
	/**
	 * Sets the Jdbc focus with the table name and filter.
	 */
	public void setFocusInfo(String tableName, HashMap filter)
	{
		m_TableName = tableName;
		m_Filter = filter;
	}

	/**
	 * Sets the Jdbc focus with the table name and filter field and value arrays.
	 */
	public void setFocusInfo(String tableName, String[] fieldNames, Object[] fieldValues)
	{
		// Pairs are built only up to the shorter array, so with three names and two values the
		// third name is dropped. A fresh map replaces any earlier filter.
		int count = fieldNames.length;

		m_TableName = tableName;
		m_Filter = new HashMap();

		if (fieldValues.length < count)
			count = fieldValues.length;

		for (int i = 0; i < count; i++)
			m_Filter.put(fieldNames[i], fieldValues[i]);
	}

	public void setFocusInfo(String tableName, String fieldName, Object fieldValue)
	{
		setFocusInfo(tableName, new String[] { fieldName }, new Object[] { fieldValue });
	}


	public Connection getConnection(CoreSession session)
	{
		return m_SqlConnection;
    }
    
	public void setConnection_(Connection sqlConnection)
	{
		m_SqlConnection = sqlConnection;
	}

	/**
	 * Returns the connection that was associated with this object to its resource. Does not commit.
	 */
	public void returnConnection_(CoreSession session, Exception exception)
	{
		boolean bFailed = false;
		boolean bConnErr = false;

		// Without an assigned wrapper, only a connection set through setConnection_ can be held;
		// it is just forgotten here, not closed.
		if (m_Connection == null)
		{
			if (m_SqlConnection != null)
			{
				m_SqlConnection = null;
			}
			return;
		}

		if (m_Connection != null)
		{
			// A ConnectionError marks the connection as broken, any other exception marks the work
			// as failed, and a null exception reports success.
			if (exception != null && exception instanceof ConnectionError)
				bConnErr = true;
			else if (exception != null)
				bFailed = true;

			ResourceDesc res = CoreDataPath.getResource(session, m_ResourceName);

      // If the resource no longer resolves, both fields are kept and the connection stays held.
      if (res != null)
      {
				res.returnConnection(session, m_Connection, bFailed, bConnErr);
        m_Connection = null;
        m_SqlConnection = null;
      }

		}
	}

	public Connection acquireConnection_(CoreSession session)
	{
		// A connection already held, whether acquired or set directly, is reused without asking
		// the resource again.
		if (m_SqlConnection != null)
			return m_SqlConnection;

		if (m_Connection == null)
		{
			ResourceDesc res = CoreDataPath.getResource(session, m_ResourceName);
			m_Connection = (JdbcBaseConnection)res.assignConnection(session);
		}

		m_SqlConnection = m_Connection.getConnection();

		return m_SqlConnection;
	}

	public Boolean canCommit_()
	{
		// Null means no connection is assigned, which callers can tell apart from false.
		if (m_Connection == null)
			return null;

		return m_Connection.canCommit();
	}

	public JdbcBaseConnection.DatabaseType getDBType(CoreSession session)
	{
        // The type is read from the connection once and then cached; until a connection is
        // assigned, UNKNOWN is returned unless setDBType_ supplied a value.
        if((m_Connection != null) && (m_dbType == JdbcBaseConnection.DatabaseType.UNKNOWN))
            m_dbType = m_Connection.getDBType();

        return m_dbType;
    }
    
	public void setDBType_(JdbcBaseConnection.DatabaseType dbType)
	{
       m_dbType = dbType;
    }

	public String findRelation(String tableName, String relation)
	{
		//<Schema name="bill"><Table name="MVP_ACCT">
		//<Relations Count="4"><r pk="ACCT_NO" name="budget" fk="ACCT_NO" table="MVP_BUDGETS" /></Relations>

		Object rel = null;
		String strRelName = null;
		Map schemaMap = JdbcBaseConnection.getSchemaMap();
		Map rsrcMap = JdbcBaseConnection.getResourceMap();

		if (schemaMap != null)
		{
			/**
			 * form the proper lookup key
			 */
			String lookUpKey = "Schema."+rsrcMap.get(m_ResourceName) + ".Table."+
									tableName+ ".Relations.r."+ relation;
		    // For table MVP_ACCT and relation budget the key is "Schema.<mapped
		    // name>.Table.MVP_ACCT.Relations.r.budget"; a missing entry yields null.
		    rel =  schemaMap.get(lookUpKey);  // looking for DB NAME
		}
		if (rel != null)
        {
            strRelName = rel.toString();
        }
		return strRelName;
	}

	public String findPropName(String tableName, String propName)
	{
		Object prop = null;
		String strPropName = null;
		Map schemaMap = JdbcBaseConnection.getSchemaMap();
		Map rsrcMap = JdbcBaseConnection.getResourceMap();

		if (schemaMap != null)
		{
			/**
			 * form the proper lookup key
			 */
			String lookUpKey = "Schema."+rsrcMap.get(m_ResourceName) +
									".Table."	+tableName + ".Properties.p."+
									 propName;
		    // Same scheme as findRelation but under ".Properties.p.", and an absent entry returns
		    // null.
		    prop =  schemaMap.get(lookUpKey);  // looking for DB NAME
		}
		if (prop != null)
        {
            strPropName = prop.toString();
        }
		return strPropName;
	}

	public String getTableName()
	{
		return m_TableName;
	}

	public HashMap getFilter()
	{
		return m_Filter;
	}

	public boolean isAbsPath()
	{
		Map filter = getFilter();
        // The path is absolute when either the table name or the filter is missing or empty; only
        // when both are present is it a focus path.
        return (m_TableName == null || m_TableName.length() == 0)
					|| (filter == null || filter.size() == 0);
	}

	public String getResourceName()
	{
		return m_ResourceName;
	}

	public boolean isFocusPath()
	{
		// this is a focus path if both table name and filter are provided
		return !isAbsPath();
	}

}
