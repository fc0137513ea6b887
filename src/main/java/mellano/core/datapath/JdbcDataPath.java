/*
 * Handles data paths whose context is a JdbcFocusObject, working only in batches: single-item
 * read, write and validate calls throw. readItems and writeItems both start with getInputValues,
 * which copies the slots named by a -1-terminated index array out of the DataPathContextVo and
 * expands $context:path references into quoted SQL literals through resolveNestedPaths. Each batch
 * then acquires the JDBC connections, builds JdbcPathInfo objects, reads or writes through them,
 * and returns the connections in a finally block. setOutputValues then writes one shared exception
 * and the results into the same slots and clears their path and context entries.
 */
package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.util.ConvertType;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class JdbcDataPath extends CoreDataPathContextHandler
{
	private static final Logger LOGGER = Logger.getLogger( "mellano.core.datapath.jdbc" );

	@Override
	public boolean isPathRecognized( CoreSession session, Object pathContext )
	{    
		boolean pathRecognized = false ;
		if( pathContext == null ) return pathRecognized;
		 
		try
		{
			Class contextClass = pathContext.getClass();
			Class<JdbcFocusObject> jdbcFocusObjCls = JdbcFocusObject.class;
			if( jdbcFocusObjCls.isAssignableFrom( contextClass ) )
				pathRecognized = true ;
		}
		catch ( Throwable e )
		{
		}
		
		return pathRecognized;
	}
	
	/* (non-Javadoc)
	 * @see mellano.core.datapath.CoreDataPathContextHandler#isContextSwitchSupported()
	 */
	@Override
	public boolean isContextSwitchSupported()
	{
		return false;
	}

    @Override
    public Object readItem( CoreSession session, Object pathContext, String tokenToEvaluate, boolean finalToken )
    {
    	// Only the batched readItems and writeItems are supported, so any single-item read fails
    	// with a localized error.
    	throw new CoreRuntimeException( LStr.make( "DP_READ_SUPPORT", "Jdbc" ) );
    }

    @Override
    public Object writeItem( CoreSession session, Object pathContext, String path, Object fldValue, int writeFlag, boolean bFinalToken )
    {
    	throw new CoreRuntimeException( LStr.make( "DP_WRITE_SUPPORT", "Jdbc" ) );
    }
    
	@Override
	public void readItems(CoreSession session, int[] indexes, DataPathContextVo dpCtxVo ) {
    	
    	// The index array is terminated by -1, so a leading -1 means an empty batch and nothing is
    	// acquired or written back.
    	if( indexes[0] == -1 )
    		return;
    	
    	Exception exception = null;
    	
	       /* Parameter arrays */
        String[] paths = new String[indexes.length-1];
        // Precondition: indexes ends with the -1 terminator, since these arrays are one shorter
        // and entry i pairs with indexes[i].
        Object[] jdbcCtxObjects = new Object[indexes.length-1];
        int[] flags = dpCtxVo.getFlagsArray();

        Object[] retValues = null;
        
        try {
            // Passing null for the field values skips copying them, since a read has nothing to
            // write.
            getInputValues( session, dpCtxVo, indexes, paths, jdbcCtxObjects, null );
            try {
            	// Connections are acquired only after every path is resolved, so a failure in
            	// getInputValues never opens one and lands in the outer catch.
            	dpCtxVo.acquireJdbcConnection( session, indexes );
            	if( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
                    LOGGER.log( LogLevel.DEBUG, LStr.make( "DP_JDBC_CONN_ACQUIRED" ) );
                }
            	 /* Process each item path, traversing the tree */
                JdbcPathInfo[] pathInfo = JdbcPathInfo.makeItemPaths(session, paths, jdbcCtxObjects, null, null);
                // One result per path, filled in place by readPath; an entry holds either a single
                // value or a JdbcPathInfo.Result array, which setOutputValues tells apart.
                retValues = new Object[paths.length] ;
                for ( int i = 0; i < pathInfo.length ; i++ )
                    pathInfo[i].readPath( retValues, flags );
            } catch ( Exception e ) {
            	// The exception is wrapped if needed and stored, not rethrown, so every slot of
            	// the batch later receives it.
            	if( !(e instanceof CoreRuntimeException))
                    e = new CoreRuntimeException(LStr.make( "DP_JDBC_ERROR", e.toString()), e );
            	exception = e;
            } finally {
                // Runs whether or not the read failed, handing back the connections with the
                // stored exception and a rollback flag of true.
                dpCtxVo.returnJdbcConnections(session, indexes, exception, true );
                if( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
                    if( exception != null )
                        LOGGER.log( LogLevel.DEBUG, LStr.make( "DP_JDBC_CONN_ROLLBACK" ) );
                    LOGGER.log( LogLevel.DEBUG, LStr.make( "DP_JDBC_CONN_RETURNED" ) );
                }
            }
        }
        catch ( Exception e )
        {
            // Reached by failures outside the inner block, such as from getInputValues or
            // returnJdbcConnections; these are not wrapped and replace any exception stored
            // earlier.
            exception = e;
            LOGGER.log( LogLevel.SEVERE, e.getLocalizedMessage(), e );
        }
        
        // set the return values
        setOutputValues( session, dpCtxVo, indexes, jdbcCtxObjects, retValues, exception );
    }
	
    /**
     * Walks indexes up to the -1 terminator: every slot gets the same batch exception (null on
     * success), and entry i of retValues goes to slot indexes[i]. Path and context entries are
     * cleared afterwards.
     */
    private void setOutputValues( CoreSession session, DataPathContextVo dpCtxVo, int[] indexes, Object[] jdbcCtxObjects, Object[] retValues, Exception exception ) {
    	
    	Object[] contextObjArray = dpCtxVo.getContextObjArray();
    	Object[] pathArray = dpCtxVo.getPathObjArray();
    	Object[] outputArray = dpCtxVo.getOutputObjArray();
    	Object[] exceptionArray = dpCtxVo.getExceptionArray();

    	// set the return values
        for( int i = 0; i < indexes.length ; i++ ) {
        	// get the index
        	int index = indexes[ i ];
            if( index == -1 )
                break;
            
            // check for errors
            exceptionArray[ index ] = exception;
        	
            // set the return value
            if (retValues != null && retValues[i] != null)
            {
                // see if the value is an array
                if (retValues[i].getClass().isArray())
                {
                    // An array result lists matched rows; each becomes a CoreJdbcFocusObjectImpl
                    // over its table, lower-cased field name and field value.
                    JdbcPathInfo.Result[] res = (JdbcPathInfo.Result[]) retValues[i];
                    JdbcFocusObject[] focus = new JdbcFocusObject[res.length];
                    for (int j = 0; j < res.length; j++)
                    {
                        // build the BO resource name
                        String resName = (( JdbcFocusObject )jdbcCtxObjects[i]).getResourceName();
                        // Drops everything up to and including the first dot, e.g. "db.orders"
                        // becomes "orders"; with no dot indexOf gives -1 and the whole name is
                        // kept.
                        resName = resName.substring(resName.indexOf('.')+1);
                        focus[j] = new CoreJdbcFocusObjectImpl( null, res[j].m_TableName, res[j].m_FieldName.toLowerCase(), res[j].m_FieldValue, resName);
                    	outputArray[ index ] = focus;
                    }
                }
                else
                    outputArray[ index ] = retValues[i];
            }
            else
            	outputArray[index] = null;
            
            // reset items
            pathArray[index] = null;
            contextObjArray[index] = null;
    	}
    }
    
    /**
     * Copies each slot's path and context into position i, skipping slots where either is null,
     * which leaves that path entry null. When fldValues is non-null, Date and Calendar values
     * become java.sql.Timestamp with the same millisecond time; other values pass through.
     */
    private void getInputValues( CoreSession session, DataPathContextVo dpCtxVo, int[] indexes, Object[] paths, Object[] jdbcCtxObjects, Object[] fldValues ) {
    	
        Object[] contextObjArray = dpCtxVo.getContextObjArray();
        Object[] pathArray = dpCtxVo.getPathObjArray(); 
        Object[] fldValueArray = dpCtxVo.getFldValueArray();
        
        // walk through all the paths
        for( int i = 0; i < indexes.length ; i++ ) {
        	// get the index
        	int index = indexes[ i ];
            if( index == -1 )
                break;
            
            // make sure data is valid
            if( contextObjArray[ index ] == null || pathArray[ index ] == null )
            	continue;
            
            // resolve nested paths
            paths[ i ] = resolveNestedPaths( session, ( String )pathArray[ index ], dpCtxVo.getContextMap() );
        	
        	// set the items
            jdbcCtxObjects[ i ] = contextObjArray[ index ];
            if( fldValues != null ) {
            	Object val = fldValueArray[ index ];  
            	if( val instanceof Date )
                    val = new Timestamp(((Date )val).getTime());
                else if( val instanceof Calendar )
                    val = new Timestamp(((Calendar )val).getTimeInMillis());
            	fldValues[ i ] = val;
            }
        }
    }

     /**
     * This method resolves nested context paths in between $ and :.
     * For a path like '$ctx_name:$path', each nested context path is read through
     * CoreDataPath.readItem using the context map, converted to a string and
     * substituted as a quoted literal into the main path.
     */
    private String resolveNestedPaths(CoreSession session, String path, Map ctxtMap) {
        String strUnnestedPath = path;
        
        // check to see that the path is legitimate
        int nBegIndx = path.lastIndexOf( '$' );
        // Works from the last '$' leftwards; each later search starts before the '$' just handled.
        while( nBegIndx >= 0 ) {
            // see if the context qualifier exists
            int nCtxIndx = path.indexOf( ':', nBegIndx + 1 );
            // A '$' with no ':' after it ends the whole scan, leaving any earlier '$' references
            // as they are.
            if( nCtxIndx < 1 )
                break;
            
            // see if the '$' is a litteral
            String strCtxt = path.substring( nBegIndx, nCtxIndx );
            // Checks the nearest non-whitespace character before the '$'; if it is a single quote,
            // as in "name = '$abc:x'", the context is blanked so nothing is substituted and the
            // next search starts before the quote.
            for( int nLitIndx = nBegIndx - 1 ; nLitIndx >= 0; nLitIndx-- )
                if( Character.isWhitespace(path.charAt(nLitIndx)))
                    continue;
                else {
                    if (path.charAt(nLitIndx) == '\'' )
                    {
                        nBegIndx = nLitIndx;
                        strCtxt = "";
                    }
                    break;
                }
            
            // first check if the context object is valid
            if( strCtxt.length() > 2 && (strCtxt.compareToIgnoreCase( "$DB" ) == 0 || ctxtMap.containsKey( strCtxt.substring(1) ) ) ) {
                // find the extent of the nested path
                int closedCount = 0;
                // Substitution needs a name of at least two characters after '$' that is "DB" in
                // any case or a key of the context map. The scan from ':' ends at whitespace once
                // parentheses balance, or just before a ')' opened outside it: for "id in
                // ($ctx:ids)" the ')' makes the difference 1 and the nested path is "$ctx:ids".
                int openCount = 0;
                int len = path.length();
                int i;
                for (i = nCtxIndx; i < len && !(Character.isWhitespace(path.charAt(i)) && (openCount == 0 || closedCount - openCount == 0)) ; i++) {
                    if (path.charAt(i) == '(')
                        openCount++;
                    if (path.charAt(i) == ')')
                        closedCount++;
                    if (closedCount - openCount == 1)
                        break;
                }
                                
                // get the nested path substring
                String strNestedPath = path.substring( nBegIndx, i );
    
                // now call back to read the nested value
                Object nestedVal = null; //will hold the value of the nested path from context
                try{
                    // call readItem on valid context 
                     nestedVal = CoreDataPath.readItem( session, ctxtMap, "", strNestedPath, CoreDataPath.CREATE_AS_NEEDED );
    
                     // set the substituted value
                     String strVal = (String) ConvertType.convert(session, nestedVal, Class.forName("java.lang.String"));
                     // Single quotes inside the value are doubled and the result is wrapped in
                     // quotes, e.g. ab'c becomes 'ab''c', so it stands as an SQL string literal.
                     strVal = "'" + (strVal == null ? null : strVal.replace("'", "''")) + "'";
                     
                     StringBuffer strTemp = new StringBuffer( strUnnestedPath );
                     // Replaces the first occurrence of the nested path text in the working string
                     // with the quoted literal.
                     strTemp.replace( strUnnestedPath.indexOf( strNestedPath ), strUnnestedPath.indexOf( strNestedPath ) + strNestedPath.length(), strVal ); 
                     strUnnestedPath = new String(strTemp);
                }
                catch( ClassNotFoundException t )
                {
                    // Only Class.forName declares ClassNotFoundException here; failures from the
                    // nested read or the conversion reach the caller unchanged.
                    String nestedType = "";
                    
                    // see if the returned value is not null
                    if( nestedVal != null )
                        // get the context object name
                        nestedType = nestedVal.getClass().getName();
                    
                    throw new CoreRuntimeException( LStr.make( "DP_JDBC_NESTED_PATH_INVALID", strNestedPath, nestedType ) );
                }
            }
            
            // Searches the updated string from just before the '$' or quote handled this round; at
            // position 0 the start is -1 and the loop ends.
            nBegIndx = strUnnestedPath.lastIndexOf( '$', nBegIndx - 1);
            path = strUnnestedPath;
        }
        return strUnnestedPath;
    }
    
    /**
     * Same batch shape as readItems but carrying values: a write or commit failure sets bRollback,
     * while a failed acquisition only records the exception. Connections are returned in finally
     * with both, and setOutputValues gets null results, so every slot's output is cleared.
     */
    @Override
    public void writeItems( CoreSession session, int[] indexes, DataPathContextVo dpCtxVo ) {
    	
    	if( indexes[0] == -1 )
    		return;

    	Exception exception = null;
    	boolean bRollback = false;
    	
        Object[] jdbcCtxObjects = new Object[indexes.length-1];
        Object[] fldValues = new Object[indexes.length-1];
        String[] paths = new String[indexes.length-1];
        int[] flags = dpCtxVo.getFlagsArray();
        
        try {
        	getInputValues( session, dpCtxVo, indexes, paths, jdbcCtxObjects, fldValues );
            try
            {
                dpCtxVo.acquireJdbcConnection( session, indexes );
                if( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
                    LOGGER.log( LogLevel.DEBUG, LStr.make( "DP_JDBC_CONN_ACQUIRED" ) );
                }
            }
            catch ( Exception e )
            {
                // The failure is recorded, not rethrown; the exception checks below then skip
                // writing and committing, and bRollback stays false.
                LOGGER.log( LogLevel.SEVERE, e.getLocalizedMessage(), e );
                exception = e;
            }
            
            try
            {
            	if( exception == null ) {
                    JdbcPathInfo[] pathInfo = JdbcPathInfo.makeItemPaths( session, paths, jdbcCtxObjects, flags, fldValues);
                    for ( int i = 0; i < pathInfo.length; i++ )
                        pathInfo[i].writePath();
                    if( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
                        LOGGER.log( LogLevel.DEBUG, LStr.make( "DP_JDBC_CONN_WRITTEN" ) );
                    }
					}
            }
            catch ( Exception e )
            {
                LOGGER.log( LogLevel.SEVERE, LStr.make( "DP_JDBC_ERROR", e.toString()), e );
            	// Any failed write marks the batch for rollback and skips the commit.
            	bRollback = true ;
            	exception = e ;
            }
            
            try
            {
            	if( exception == null ) {
	                // One commit for the whole batch, made only when acquisition and all writes
	                // succeeded.
	                dpCtxVo.commitJdbcConnections( session, indexes );
	                if( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
	                    LOGGER.log( LogLevel.DEBUG, LStr.make( "DP_JDBC_CONN_COMMITTED" ) );
	                }
            	}
            }
            catch ( Exception e )
            {
                LOGGER.log( LogLevel.SEVERE, e.getLocalizedMessage(), e );
            	// A failed commit also asks for rollback when the connections are returned.
            	bRollback = true ;
            	exception = e ;
            }
        }
        catch ( Exception e )
        {
            // Catches failures from getInputValues, before any connection is acquired; bRollback
            // is still false here.
            exception = e;
        }
        finally {
            try
            {
                // An exception thrown while returning connections replaces the one recorded so
                // far.
                dpCtxVo.returnJdbcConnections( session, indexes, exception, bRollback );
                if( LOGGER.isLoggable( LogLevel.DEBUG ) ) {
                    if( bRollback ) LOGGER.log( LogLevel.DEBUG, LStr.make( "DP_JDBC_CONN_ROLLBACK" ) );
                    else LOGGER.log( LogLevel.DEBUG, LStr.make( "DP_JDBC_CONN_RETURNED" ) );
                }
            }
            catch ( Exception e )
            {
                LOGGER.log( LogLevel.SEVERE, e.getLocalizedMessage(), e );
                exception = e;
            }
        }

        // process the exception type
        if( exception != null && !(exception instanceof CoreRuntimeException) )
            exception = new CoreRuntimeException( LStr.make( "DP_JDBC_ERROR", exception.toString() ), exception );
        
        // set the return values
        setOutputValues( session, dpCtxVo, indexes, jdbcCtxObjects, null, exception );
    }
    
    /* (non-Javadoc)
	 * @see mellano.core.datapath.CoreDataPathContextHandler#validatePath(mellano.core.CoreSession, java.lang.Object, java.lang.String)
	 */
	@Override
	public Object validatePath( CoreSession session, Object pathContext, String path )
	{
		// Path validation is not offered for JDBC contexts, so this unconditionally throws.
		throw new CoreRuntimeException( LStr.make( "DP_VALIDATE_SUPPORT", "Jdbc" ) );
	}
}
