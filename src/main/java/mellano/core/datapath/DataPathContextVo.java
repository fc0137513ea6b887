package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.logging.LogLevel;
import mellano.core.util.VoUtil;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.StringHolder;

/**
 * Holds the per-path state of one readItems or writeItems call. Slot i of every array belongs to
 * paths[i], and JDBC connections are shared by all entries that name the same resource.
 */
public class DataPathContextVo {

	private Object[] contextObjArray = null; // Array to hold pointers to the data path handlers( or an object in each handler) - in the
												// same order as the paths array input to readItems or writeItems method
	private Object[] outputObjArray = null; // Used to store values read from each context
	private Object[] purePathArray = null; // Used to stores the actual readable paths, without names and context prefixes and delimiters
	Object[] fldValuesArray = null; // array to store values to be written or flags indicating read preference.
	int[] flagsArray = null;
	Exception[] ExceptionArray = null; // CoreRuntimeException[]

	/**
	 * These three maps are keyed by resource name, so several paths on one resource use one
	 * connection, one cached commit decision and one database type.
	 */
	private Map jdbcResConnectionMap = Collections.synchronizedMap(new HashMap()); // <String, Connection>
	private Map jdbcResCommitMap = Collections.synchronizedMap(new HashMap()); // <String, Boolean>
	private Map jdbcResDBTypeMap = Collections.synchronizedMap(new HashMap()); // <String, JdbcBaseConnection.DatabaseType>
	private Map dpCtxtMap = null;

	public Object[] getFldValueArray() {
		return fldValuesArray;
	}

	public int[] getWriteFlagArray() {
		return flagsArray;
	}

	public int[] getFlagsArray() {
		return flagsArray;
	}

	public Object[] getContextObjArray() {
		return contextObjArray;
	}

	public Object[] getPathObjArray() {
		return purePathArray;
	}

	public Object[] getOutputObjArray() {
		return outputObjArray;
	}

	public Exception[] getExceptionArray() {
		return ExceptionArray;
	}

	// p_ExceptionThrown is null if no exception was thrown. If non-null - will cause a rollback
	void returnJdbcConnections(CoreSession session, int[] jdbcIndexArray, Exception p_ExceptionThrown, boolean bRollback) {

		Connection con = null;
		Boolean bCanCommit = null;
		String resourceName = null;
		try {
			// When bRollback is false this loop does nothing, but the finally block still hands
			// back every connection.
			for (int i = 0; i < jdbcIndexArray.length && bRollback; i++) {
				int index = jdbcIndexArray[i]; // object pointing to the index of a JdbcFocusObject

				if (index == -1)
					continue; // this entry was not processed as jdbc

				if (contextObjArray[index] == null || !(contextObjArray[index] instanceof JdbcFocusObject))
					continue; // wrong object type

				resourceName = ((JdbcFocusObject) contextObjArray[index]).getResourceName();
				if (resourceName == null || resourceName.length() <= 0)
					continue; // not a jdbcFocusObject

				con = (Connection) jdbcResConnectionMap.get(resourceName);

				if (con != null) {
					if (p_ExceptionThrown == null) {
						bCanCommit = (Boolean) jdbcResCommitMap.get(resourceName);
						if (bCanCommit == null) {
							bCanCommit = canCommit(session, ((JdbcFocusObject) contextObjArray[index]));
							jdbcResCommitMap.put(resourceName, bCanCommit);
						}
					}
					if ((p_ExceptionThrown != null) || (bCanCommit)) {
						// rollback the transaction.
						con.rollback();
					}
				}
			}
		} catch (Throwable t) {
			// resourceName names the entry being processed when the failure happened.
			throw new CoreRuntimeException(LStr.make("DP_JDBC_ROLLBACK_FAILED", resourceName), t);
		} finally {
			// return all connections,
			for (int i = 0; i < jdbcIndexArray.length; i++) {
				// Runs even when a rollback throws, so each connection is handed back before the
				// exception propagates. All map entries for the resource are cleared, so a later
				// acquire starts fresh.
				int index = jdbcIndexArray[i]; // object pointing to the index of a jdbcFocusObject

				if (index == -1)
					continue; // this entry was not processed as jdbc

				if (contextObjArray[index] == null || !(contextObjArray[index] instanceof JdbcFocusObject))
					continue; // wrong object type

				resourceName = ((JdbcFocusObject) contextObjArray[index]).getResourceName();
				((JdbcFocusObject) contextObjArray[index]).returnConnection_(session, p_ExceptionThrown);
				jdbcResConnectionMap.remove(resourceName);
				jdbcResCommitMap.remove(resourceName);
				jdbcResDBTypeMap.remove(resourceName);
			}
		}
	} // end returnJdbcConnections

	/**
	 * Returns null for a null focus object; commitJdbcConnections treats null as no commit.
	 */
	private Boolean canCommit(CoreSession session, JdbcFocusObject focus) {
		Boolean bCanCommit = null;
		if (focus != null)
			bCanCommit = focus.canCommit_();
		return bCanCommit;
	}

	/**
	 * The commit decision is asked of the focus object only the first time a resource is seen,
	 * then reused from jdbcResCommitMap. The first failure stops the loop, so later resources are
	 * not committed.
	 */
	void commitJdbcConnections(CoreSession session, int[] jdbcIndexArray) {
		Connection con = null;
		for (int i = 0; i < jdbcIndexArray.length; i++) {
			int index = jdbcIndexArray[i]; // object pointing to the index of a JdbcFocusObject

			if (index == -1)
				continue; // this entry was not processed as jdbc

			if (contextObjArray[index] == null || !(contextObjArray[index] instanceof JdbcFocusObject))
				continue; // wrong object type

			String resourceName = ((JdbcFocusObject) contextObjArray[index]).getResourceName();
			if (resourceName == null || resourceName.length() <= 0)
				continue; // not a jdbcFocusObject

			con = (Connection) jdbcResConnectionMap.get(resourceName);
			try {
				if (con != null) {
					Boolean bCanCommit = (Boolean) jdbcResCommitMap.get(resourceName);
					if (bCanCommit == null) {
						// Not in the Map yet. Check with the Resource itself.
						bCanCommit = canCommit(session, ((JdbcFocusObject) contextObjArray[index]));
						jdbcResCommitMap.put(resourceName, bCanCommit);
					}
					if (bCanCommit != null && (bCanCommit.booleanValue())) {
						// commit the transaction.
						con.commit();
					}
				}
			} catch (Throwable t) {
				throw new CoreRuntimeException(LStr.make("DP_JDBC_COMMIT_FAILED", resourceName), t);
			}
		}
	} // end commitJdbcConnections

	/**
	 * The first entry for a resource acquires a connection and switches autocommit off, so work is
	 * held until commit or rollback. Later entries for the same resource get that connection and
	 * its cached database type.
	 */
	void acquireJdbcConnection(CoreSession session, int[] jdbcIndexArray) throws Exception {

		Connection con = null;
		for (int i = 0; i < jdbcIndexArray.length; i++) {

			int index = jdbcIndexArray[i]; // object pointing to the index of a jdbcFocusObject

			if (index == -1)
				continue; // this entry was not processed as jdbc

			if (contextObjArray[index] == null || !(contextObjArray[index] instanceof JdbcFocusObject))
				continue; // wrong object type

			String resourceName = ((JdbcFocusObject) contextObjArray[index]).getResourceName();
			if (resourceName == null || resourceName.length() <= 0)
				continue; // not a jdbcFocusObject

			con = (Connection) jdbcResConnectionMap.get(resourceName);
			if (con == null) {
				// first time - set in in the connection, with autocommit=false
				con = ((JdbcFocusObject) contextObjArray[index]).acquireConnection_(session);
				// A null connection is not cached, so the next entry with the same resource tries
				// to acquire again.
				if (con != null) {
					con.setAutoCommit(false);
					jdbcResConnectionMap.put(resourceName, con);
					jdbcResDBTypeMap.put(resourceName, ((JdbcFocusObject) contextObjArray[index]).getDBType(session));
				}
			} else {
				// already in the map - set the connection in the jdbcFocusObject
				((JdbcFocusObject) contextObjArray[index]).setConnection_(con);
				((JdbcFocusObject) contextObjArray[index]).setDBType_(
						(JdbcBaseConnection.DatabaseType) jdbcResDBTypeMap.get(resourceName));
			}
		} // end for i
	} // end acquireJdbcConnection

	/**
	 * Returns the path without its leading '$', e.g. "$ctx:a" gives "ctx:a". It returns null when
	 * '$' is not the first character outside quotes, e.g. "ctx:a".
	 */
	private String getPath(String pathWithContextName) {
		String strPath = null;

		// Get the index of the data path prefix operator in the path
		int nIndex = indexOfCharIgnoreInsideQuotes(pathWithContextName, '$');
		if ((nIndex >= 0) && (nIndex == 0))
			strPath = pathWithContextName.substring(1);
		return strPath;
	}

	/** Gets the context map
	 * @return Map
	 */
	public Map getContextMap() {
		return dpCtxtMap;
	}

	/** Use private method to populate this class' arrays.
	 * 
	 * @param session
	 * @param contextMap
	 * @param paths
	 * @param fldValues
	 * @param flags
	 * @param defContextName
	 * @param errors
	 * @param g_ExternHandler
	 */

	protected void populateArrays(CoreSession session, Map contextMap, String[] paths, Object[] fldValues, int[] flags, String defContextName,
			CoreRuntimeException[] errors, DataPathHandler g_ExternHandler) {

		String strPurePath = null;
		String strFullPath = null;
		String strPath = null;
		Object contextObject = null;

		// Arrays are sized to paths.length. flags must match that length or have at most one
		// element. A single flag is not copied per slot, and a value above 2 only logs a warning.
		dpCtxtMap = contextMap;
		contextObjArray = new Object[paths.length]; // all elements initialized to null
		outputObjArray = new Object[paths.length];
		purePathArray = new Object[paths.length]; // all elements initialized to null
		if (fldValues != null) {
			fldValuesArray = new Object[paths.length];
		}
		if (flags != null) {
			if (flags.length == paths.length) {
				flagsArray = new int[paths.length];
			} else {
				if (flags.length > 1) {
					throw new IllegalArgumentException("flags and path arrays should have the same length");
				} else {
					flagsArray = null;
					if (flags.length == 1 && flags[0] > 2) {
						CoreDataPath.LOGGER.log(LogLevel.WARNING, LStr.make("DP_READ_BAD_INPUT", Integer.valueOf(flags[0])));
					}
				}
			}
		}
		// The caller's errors array is used directly and is written by path index, so it needs at
		// least paths.length slots.
		ExceptionArray = errors;

		for (int i = 0; i < paths.length; i++) {

			strPath = null;
			strFullPath = null;
			outputObjArray[i] = null;
			if (fldValues != null) {
				fldValuesArray[i] = fldValues[i];
			}
			if (flags != null && flagsArray != null) {
				flagsArray[i] = flags[i];
			}

			try {
				if (paths[i] != null) {
					strPath = getPath(paths[i]);
					strFullPath = paths[i];
				}
	
				// check if context starts with a reference so then resolve this reference
				if (strPath != null) {
					int nIndex = indexOfCharIgnoreInsideQuotes(strPath, '$');
					// Check if the reference is in the beginning,
					// we will not replace inside paths.
					if (nIndex == 0) {
						// Uses flags[i] when present, so a one-element flags array applies only to
						// index 0 here.
						int flag = (flags != null && flags.length >i)?flags[i]:CoreDataPath.CREATE_AS_NEEDED;
						Object resolvedPath = CoreDataPath.readItem(session, contextMap, defContextName, strPath, flag);
						strPath = getPath((String) resolvedPath);
						strFullPath = (String) resolvedPath;
					}
				}
			} catch (CoreRuntimeException cre) {
				ExceptionArray[i] = cre;
				contextObjArray[i] = null;
				purePathArray[i] = null;
				continue;
			}

			// A path without a '$' prefix has no context name. When a default context is given,
			// the whole string becomes the pure path under that context.
			String strContextName = getContextName(strFullPath); // use full path here
			if (strPath == null && strContextName == null && defContextName != null) {
				// Propagate default context name. Do not propagate to people using new
				// context format
				strPurePath = strFullPath;
				strContextName = defContextName;
			}

			if (strContextName == null) {
				// The anonymous subclass empties logThis; the message is logged through
				// CoreDataPath.LOGGER below.
				ExceptionArray[i] = new CoreRuntimeException(LStr.make("DP_CONTEXT_NAME_NOT_FOUND", strFullPath)) {
					protected void logThis() {
					}
				};
				CoreDataPath.LOGGER.log(LogLevel.WARNING, LStr.make("DP_CONTEXT_NAME_NOT_FOUND", strFullPath));
				contextObjArray[i] = null;
				purePathArray[i] = null;
				continue;
			}

			// The context name and its separator are stripped, e.g. "ctx:a.b" gives "a.b". A '!'
			// or '@' separator is kept, e.g. "ctx!x" gives "!x". A path that is only the context
			// name gives null.
			if (strPath != null) {
				int nIndex = strContextName.length();
				if (strPath.length() == nIndex) {
					strPurePath = null;
				} else if (strPath.charAt(nIndex) == '!' || strPath.charAt(nIndex) == '@'){ // this is an XML super path, nested XML path or jdbc filter
					strPurePath = strPath.substring(nIndex);
				}  else {
					strPurePath = strPath.substring(nIndex + 1);
				}
			}

			// Lookup order is DBABS or SESSION (case-insensitive), then contextMap, then JDBC
			// resources, then the external handler. The first non-null result wins.
			contextObject = null;
			if (strContextName.compareToIgnoreCase(DataPathConst.PATH_TYPE_DBABS) == 0)
				contextObject = new CoreDummyDbContext();
			else if (strContextName.compareToIgnoreCase(DataPathConst.PATH_TYPE_SESSION) == 0)
				contextObject = session;

			if (contextObject == null && contextMap != null)
				contextObject = contextMap.get(strContextName);

			if (contextObject == null)
				contextObject = checkJdbcResource(session, strContextName);

			if (contextObject == null && g_ExternHandler != null) {
				contextObject = g_ExternHandler.getContextObj(session, strContextName);
			}

			if (contextObject == null) {
				ExceptionArray[i] = new CoreRuntimeException(LStr.make("DP_CONTEXT_OBJ_NULL", strContextName)) {
					protected void logThis() {
					}
				};

				CoreDataPath.LOGGER.log(LogLevel.WARNING, LStr.make("DP_CONTEXT_OBJ_NULL", strContextName));
				strPurePath = null;
				contextObjArray[i] = null;
				purePathArray[i] = null;
			}

			contextObjArray[i] = contextObject;
			purePathArray[i] = strPurePath;
		} // end for i
	}

	/**
	 * Returns true only when every slot of contextObjArray is null.
	 */
	protected boolean getAllPathsResolved() {
		Object[] ctxObjarray = contextObjArray;
		boolean allPathsResolved = true;
		for (int i = 0; i < ctxObjarray.length; i++) {
			if (ctxObjarray[i] != null) {
				allPathsResolved = false;
				break;
			}
		}
		return allPathsResolved;
	}

	/**
	 * Returns the leading token of currPath and puts the remainder in front of newPath. When the
	 * split is at the reference operator, refPathString becomes "True". A remainder after a
	 * delimited token must start with the reference operator or ':', otherwise DP_TOKEN_INVALID is
	 * thrown.
	 */
	protected static String getNextTokenAndPath(String currPath, java.lang.StringBuffer newPath, java.lang.StringBuffer refPathString) {
		String tokenToEvaluate = null;
		StringHolder srcString = new StringHolder(currPath);
		tokenToEvaluate = VoUtil.getDelimtingString(srcString);
		// check if token now is the same as delimter string
		if (tokenToEvaluate != null && !tokenToEvaluate.equals(currPath)) {
			// check if the rest of srcString starts with a reference operator or a :
			if (srcString.value.startsWith(DataPathConst.PATH_REFERENCE_OPTR)) {
				newPath.insert(0, srcString.value.substring(DataPathConst.PATH_REFERENCE_OPTR.length()));
				refPathString.replace(0, refPathString.length(), "True");
			} else if (srcString.value.length() > 0 && srcString.value.charAt(0) == ':') {
				newPath.insert(0, srcString.value.substring(1));
			} else if (srcString.value.length() != 0) {
				throw new CoreRuntimeException(LStr.make("DP_TOKEN_INVALID", currPath));
			} else {
				newPath = null;
			}
		} else if (tokenToEvaluate != null && tokenToEvaluate.equals(currPath)) {
			// Splits at whichever comes first, the ':' outside quotes or the reference operator. A
			// match at index 0 does not split.
			int nIndex = indexOfCharIgnoreInsideQuotes(currPath, ':');
			int refIndex = currPath.indexOf(DataPathConst.PATH_REFERENCE_OPTR);
			if ((nIndex > 0) && (refIndex == -1 || nIndex < refIndex)) {
				tokenToEvaluate = currPath.substring(0, nIndex);
				//get the the path without the context
				newPath.insert(0, currPath.substring(nIndex + 1));
			} else if (refIndex > 0 && (nIndex == -1 || refIndex < nIndex)) {
				tokenToEvaluate = currPath.substring(0, refIndex);
				newPath.insert(0, currPath.substring(refIndex + DataPathConst.PATH_REFERENCE_OPTR.length()));
				refPathString.replace(0, refPathString.length(), "True");
			} else if (nIndex <= 0) {
				//we cannot split any token
				tokenToEvaluate = currPath;
				newPath = null;
			}
		}

		return tokenToEvaluate;
	}

	/**
	 * Needs a '$' prefix; otherwise returns null. The name ends at the first ':', else '@', else
	 * '!', all outside quotes. "$ctx:a" gives "ctx", and "$ctx" gives "ctx". A separator at index
	 * 0 counts as absent.
	 */
	public String getContextName(String strPath) {
		String path = getPath(strPath);
		String strContextName = null;

		if (path == null)
			return null;

		// Get the index of the relation operator in the path
		int nIndex = indexOfCharIgnoreInsideQuotes(path, ':');
		if (nIndex <= 0) {
			nIndex = indexOfCharIgnoreInsideQuotes(path, '@');
			if (nIndex <= 0) {
				nIndex = indexOfCharIgnoreInsideQuotes(path, '!');
				if (nIndex <= 0) {
					nIndex = indexOfCharIgnoreInsideQuotes(path, '!');
					if (nIndex <= 0) {
						strContextName = path;
						return strContextName;
					}
				}
			}
		} else {
			if (path.charAt(nIndex) == '@')
				//check if contains the reference indicator and then ignore them
				path = path.substring(0, nIndex) + path.substring(nIndex + 1);
		}

		strContextName = path.substring(0, nIndex);
		return strContextName;
	}

	/**
	 * Only a '$' outside quotes triggers stripping. "$ctx:a.b" gives "a.b", and "$ctx!x" gives
	 * "!x" with the separator kept. A path with no separator is returned unchanged, '$' included.
	 */
	public static String removePathContext(String strPath) {
		String strNewPath = null;

		// Get the index of the data path prefix operator in the path
		int nIndex = indexOfCharIgnoreInsideQuotes(strPath, '$');
		if (nIndex >= 0) {
			// Get the index of the relation operator in the path
			nIndex = indexOfCharIgnoreInsideQuotes(strPath, ':');
			if (nIndex <= 0) {
				nIndex = indexOfCharIgnoreInsideQuotes(strPath, '@');
				if (nIndex <= 0) {
					nIndex = indexOfCharIgnoreInsideQuotes(strPath, '!');
					if (nIndex <= 0) {
						nIndex = indexOfCharIgnoreInsideQuotes(strPath, '!');
						if (nIndex <= 0) {
							// this is not a hierarchical db path, hence nothing to check
							strNewPath = strPath;
							return strNewPath;
						}
					}
				}
				strNewPath = strPath.substring(nIndex);
			} else {
				strNewPath = strPath.substring(nIndex + 1);
			}
		} else
			strNewPath = strPath;

		return strNewPath;
	}

	/**
	 * Returns true when the handler recognizes none of the non-null context objects.
	 */
	public boolean getAllExternalPathsResolved(CoreSession session, DataPathHandler handler) {
		Object[] ctxObjectArray = contextObjArray;
		boolean allPathsResolved = true;
		for (int i = 0; i < ctxObjectArray.length; i++) {
			if (ctxObjectArray[i] != null) {
				if (handler.isPathRecognized(session, ctxObjectArray[i])) {
					allPathsResolved = false;
					break;
				}
			}
		}
		return allPathsResolved;
	}

	/**
	 * Collects the indexes of the context objects recognized by the handler.
	 * @param session
	 * @param handler
	 * @return array of indexes, terminated by -1
	 */
	public int[] getDataPathIndexes(CoreSession session, CoreDataPathContextHandler handler) {
		// Sized length + 1 so the -1 terminator fits even when every slot matches. Callers must
		// stop at -1, not at the array length. Null slots are passed to the handler too.
		Object[] dpArray = contextObjArray;
		int[] indexes = new int[dpArray.length + 1];
		int j = 0;
		for (int i = 0; i < dpArray.length; i++) {
			if (handler.isPathRecognized(session, dpArray[i])) {
				indexes[j++] = i;
			}
		}
		indexes[j] = -1;
		return indexes;
	}

	/** Returns the index in a string of the first occurrence of the specified
	 * character, ignoring any text enclosed in single or double quotes
	 * @param src
	 * @param charToFind
	 * @return int Index of found character in string; -1 if search char is not found
	 */
	public static int indexOfCharIgnoreInsideQuotes(String src, char charToFind) {
		int nIndex = -1;
		if (src == null)
			return nIndex;
		for (int i = 0; i < src.length(); i++) {
			char chr = src.charAt(i);
			if (chr == '"') {
				// skip to the closing double quote
				int j;
				for (j = i + 1; j < src.length(); j++) {
					chr = src.charAt(j);
					if (chr == '"')
						break;
				}
				i = j;
			} else {
				if (chr == '\'') {
					// skip to the closing single quote
					int j;
					for (j = i + 1; j < src.length(); j++) {
						chr = src.charAt(j);
						if (chr == '\'')
							break;
					}
					i = j;
					continue;
				}
				if (chr == charToFind) {
					nIndex = i;
					return nIndex;
				}
			}
		}
		return nIndex;
	}

	/**
	 * Check if the context is a jdbc resource name - search each of the resource type fo find match
	 * @param session
	 * @param pathContextName context name to look for
	 * @return jdbcFocusObject if found, NULL if not
	 */
	private JdbcFocusObject checkJdbcResource(CoreSession session, String pathContextName) {
		// Tries "<resource type>.<context name>" for each resource type in order, and the first
		// one that resolves wins. Lookup exceptions are treated as not found.
		ResourceDesc res = null;
		for (int i = 0; res == null && i < ResourceMgr.m_ResourceTypes.length; i++) {
			String qualifiedName = ResourceMgr.m_ResourceTypes[i].getResourceTypeName() + "." + pathContextName;
			try {
				res = CoreDataPath.getResource(session, qualifiedName);
			} catch (Throwable t) { // exception will be thrown if unrecognized resource
			}
			if (res != null)
				return new CoreJdbcFocusObjectImpl(session, qualifiedName);
		}
		return null; // not found
	}
} //end DataPathContextVo
