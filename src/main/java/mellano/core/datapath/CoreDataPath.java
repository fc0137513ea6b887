package mellano.core.datapath;

import mellano.core.AlreadyInitializedException;
import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.config.CNodeAccessor;
import mellano.core.config.ConstantCNodeAccessor;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.util.VoClass;

import com.mellano.config.CNode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This Data Path utility enables applications to read and write values from and to various objects, such as
 * JDBC, XML, HTTP, Map, NamedVo, NamedCollection, and VO, using a data path syntax. 
 */
public class CoreDataPath 
{
    //--- Constants 
    private CoreDataPath () {} // don't construct

    /**
     * {@link #writeItem(CoreSession, Map, String, String, Object, int)  Writes to an item}
     * will treat non-final context tokens as structures to be created as needed (default). 
     */
    public static final int CREATE_AS_NEEDED = 0;
    
    /**
     * Flag asking the focus handlers to create intermediate context tokens that don't exist.
     */
    public static final int CREATE_ALWAYS = 1;
    
    /**
     * Flag asking the focus handlers never to create intermediate context tokens that don't exist.
     * <p>
     * This is the mirror case of {@link #CREATE_ALWAYS}.
     */
    public static final int CREATE_NEVER = 2;
    
    //--- Reading Flags    
    /**
     * Read flag asking the focus handlers not to optimize reads.
     */
    public static final int UNOPTIMIZED = 4;
    
    /** 
     * Read flag passed through to the focus handlers for reading null database columns.
     */
    public static final int DISTINGUISH_NULL_COLUMNS = 8;
    
    static final String LOGGER_NAME = "mellano.core.datapath";
    
    static final String JDBC_LOGGER_NAME = "mellano.core.datapath.jdbc";
    
    static final Logger LOGGER = Logger.getLogger (LOGGER_NAME);
    
    //--- Static Data 
    private static List s_listDataPathHandlers = new ArrayList ();   
    private static HttpDataPath s_dpHttpHandler = new HttpDataPath ();
    private static JdbcDataPath s_dpJdbcHandler = new JdbcDataPath ();
    private static MapDataPath s_dpMapHandler = new MapDataPath ();
    private static NamedCollectionDataPath s_dpNamedCollHandler = new NamedCollectionDataPath ();
    private static NamedVoDataPath s_dpNamedVoHandler = new NamedVoDataPath ();
    private static VoDataPath s_dpVoHandler = new VoDataPath ();
    private static XmlDataPath s_dpXmlHandler = null;  // Set in the static block, if XML support is available
    /**
     * Single plug-in slot that runs before the core handlers on each pass.
     */
    private static DataPathHandler g_ExternHandler = null;
    /**
     * Created lazily by init, and only once s_ConfigNode is set.
     */
    private static ResourceMgr s_ResMgr = null;
    private static CNode s_ConfigNode;
    private static boolean s_bIsInitialized = false;
    private static String s_NodePath;
    
    //--- Initializer to be placed after the handlers
	
	//Do not let the system fail if the XML focus is not supported in a deployment:
	//a failure to create the XmlDataPath just leaves the XML handler out.
	static{
	    // Handlers are kept in registration order. Every resolution pass asks them for recognized
	    // indexes and then processes them in this order, so reordering these calls changes which
	    // handler acts first in a pass.
	    addDataPathContextHandler(s_dpHttpHandler);
	    addDataPathContextHandler(s_dpJdbcHandler);
	    addDataPathContextHandler(s_dpMapHandler);
	    addDataPathContextHandler(s_dpNamedCollHandler);
	    addDataPathContextHandler(s_dpNamedVoHandler);
	    addDataPathContextHandler(s_dpVoHandler);
	    
	    // Building or registering the XML handler may throw any Throwable, such as a linkage error
	    // when XML support classes are absent. Catching it keeps class initialization from
	    // failing, which would make CoreDataPath unusable. In that case XML paths simply have no
	    // handler, and s_dpXmlHandler may still hold an instance that was never registered.
	    try{
	    	s_dpXmlHandler = new XmlDataPath ();
		addDataPathContextHandler(s_dpXmlHandler);
	    }
	    catch(Throwable e){}
	}	
	
	
	//--- Construction
	/**Initializes the CoreDataPath using the CNodeAccessor that points to 
	 * the node where the connection information is described.
	 * @param 
	 *    <code>nodeAccessor</code> is an accessor for a node that contains 
	 * the Data Path configuration information.  
	 * @exception 
	 *    <code>AlreadyInitializedException</code> is thrown if the CoreDataPath was 
	 * already initialized to point to a different node.  
	 */
    public synchronized static void initialize (CNodeAccessor nodeAccessor) 
                throws AlreadyInitializedException 
    {
            String  nodePath = "";
            
            // Any failure to obtain the node or its path, including a null accessor or a null
            // node, makes initialize a no-op. The state stays uninitialized and nothing reaches
            // the caller.
            try
            {
            		nodePath = nodeAccessor.getNode ().getPath ();
            }
            catch (Exception e)
            {
                // no usable node: leave the data path unconfigured instead of failing
            	return;
            }
            
            // Re-initializing with the same node path is accepted silently, while a different path
            // throws. The configuration node is therefore set at most once per class load.
            if (s_bIsInitialized)
            {
                if (nodePath.equals (s_NodePath))
                    // initialization is redundant
                    return;
                else
                    throw new AlreadyInitializedException ();
            }
            // The node, path and flag are set together under the class lock, so a concurrent
            // initialize sees either none or all of them.
            s_ConfigNode = nodeAccessor.getNode ();
            s_NodePath = nodePath;
            s_bIsInitialized = true;
    }  // initialize()
    
    /**Initializes the CoreDataPath using the CNode containing 
     * the Data Path  configuration information.  
     * @param 
     *    <code>node</code> is a node that contains 
     * the Data Path  configuration information.  
     * @exception 
     *    <code>AlreadyInitializedException</code> is thrown if the CoreDataPath was 
     * already initialized to point to a different node.  
     */
    public static void initialize (CNode node) 
                throws AlreadyInitializedException 
    {
        initialize (new ConstantCNodeAccessor (node));
    }  // initialize()
    
    /**
     * Null until initialize succeeds.
     */
    public static CNode getConfigNode()
    {
        return s_ConfigNode;
    }
    
    /**
     * Builds the resource manager from the "Jdbc/Resources" child of the configuration node on
     * first use. It is synchronized so concurrent first calls build only one manager.
     */
    private synchronized static void init (CoreSession session)
    {
        if (s_ResMgr == null && s_ConfigNode != null)
        {
                String strNodeName = "Jdbc/Resources";
                
                try
                {
                        CNode node = s_ConfigNode.getNode (strNodeName);

                        ResourceMgr        resMgr = new ResourceMgr ();
                        resMgr.initialize (session, node);
                        // The manager is published only after its initialize succeeds. A failed
                        // setup leaves s_ResMgr null, so the next call retries.
                        s_ResMgr = resMgr;
                }   
                catch (Exception e)
                {
                        // Any failure, including a missing child node, is rethrown as a runtime
                        // error naming "Jdbc/Resources".
                        throw new CoreRuntimeException 
                        (
                                        LStr.make ("DP_JDBC_CONFIG_ERROR", strNodeName),
                                        e
                        );
                }
        }
    } // init()          
 
        
    /**
     * Returns the ResourceDesc associated with the specified resource name.
     * @param session CoreSession object that is used to maintain session  
     * specific state at the Core Business level
     * @param resourceName - name of the resource to be retrieved.
     * @return ResourceDesc The resultant ResourceDesc object that is 
     * cached at Core level.
     */
    public static ResourceDesc getResource (CoreSession session, String resourceName)
    {
        // Returns null when no configuration node was set, because init then leaves the manager
        // null. If a node was set but setup fails, init's exception propagates to the caller.
        if (s_ResMgr == null)
            init (session);
        if (s_ResMgr != null)
            return s_ResMgr.findResourceDesc (resourceName);
        return null;
    }  // getResource()
    
    
    
    /**
     * Sets the plugged-in handler of the DataPath utility. This handler will be used to read/write paths
     * in addition to the usual JDBC, XML, HTTP, and VO focuses.
     * @param hdl - Handler that must be absorbed by the data path utility.
     */
    public static void addDataPathHandler(DataPathHandler hdl)
    {
        // Only one plug-in handler is kept: a later call replaces the earlier one, and null
        // removes it.
        g_ExternHandler = hdl;
    }
    
    //--- internal workhorse methods - operate over entire VO
    private static void readCoreItems(CoreSession session, DataPathContextVo dpCtxVo)
    {
        // One resolution pass over all paths. Recognition for every handler runs before any
        // handler reads, so the index sets reflect the contexts as they stood at the start of the
        // pass, not as changed by earlier handlers in the same pass.
        CoreDataPathContextHandler          dpHandler;
        int[]                               arrRecognizedIndices = null;
        int                                 numHandlers = 0, i;
        
        // Called on every pass so JDBC resources exist before any handler runs; it does nothing
        // once the manager is built or while no configuration node is set.
        init(session);
        numHandlers = s_listDataPathHandlers.size ();
        int[][] arrAllRecognizedIndices = new int[numHandlers][];
        //first, run through all to populate contexts
        for (i=0; i<numHandlers; i++)
        {
            dpHandler = (CoreDataPathContextHandler) s_listDataPathHandlers.get(i);
            arrRecognizedIndices = dpCtxVo.getDataPathIndexes(session, dpHandler);
            arrAllRecognizedIndices[i] = arrRecognizedIndices;
        }
        //now that context is populated, read items
        
        for (i=0; i<numHandlers; i++)
        {
            dpHandler = (CoreDataPathContextHandler) s_listDataPathHandlers.get(i);
            // Index arrays end with -1, so a leading -1 means this handler recognized no path in
            // this pass. The handler loops also stop at the first -1.
            if (arrAllRecognizedIndices[i][0] != -1)
                dpHandler.readItems (session, arrAllRecognizedIndices[i], dpCtxVo);
        }
        
    }
    
    
    private static boolean validateCoreItems(CoreSession session, DataPathContextVo dpCtxVo)
    {
        // Same two-phase pass as readCoreItems, but checking existence. The result is the value
        // from the last handler in list order that had recognized paths; it is false when none
        // did.
        CoreDataPathContextHandler          dpHandler;
        int[]                               arrRecognizedIndices = null;
        int                                 numHandlers = 0, i;
        boolean                             bExists = false;
        
        init(session);
        numHandlers = s_listDataPathHandlers.size ();
        int[][] arrAllRecognizedIndices = new int[numHandlers][];
        //first, run through all to populate contexts
        for (i=0; i<numHandlers; i++)
        {
            dpHandler = (CoreDataPathContextHandler) s_listDataPathHandlers.get(i);
            arrRecognizedIndices = dpCtxVo.getDataPathIndexes(session, dpHandler);
            arrAllRecognizedIndices[i] = arrRecognizedIndices;
        }
        //now that context is populated, validate items
        
        for (i=0; i<numHandlers; i++)
        {
            dpHandler = (CoreDataPathContextHandler) s_listDataPathHandlers.get(i);
            if (arrAllRecognizedIndices[i][0] != -1)
                bExists = dpHandler.validateItems (session, arrAllRecognizedIndices[i], dpCtxVo);
        }
        return bExists;
        
    }
    
    private static void writeCoreItems(CoreSession session, Object [] fldValues, int [] writeFlags, DataPathContextVo dpCtxVo)
    {
        // Same two-phase pass as readCoreItems; handlers take the values and flags from dpCtxVo.
        CoreDataPathContextHandler          dpHandler;
        int[]                               arrRecognizedIndices = null;
        int                                 numHandlers = 0, i;
        
        init(session);
        numHandlers = s_listDataPathHandlers.size ();
        int[][] arrAllRecognizedIndices = new int[numHandlers][];
        //first, run through all to populate contexts
        for (i=0; i<numHandlers; i++)
        {
            dpHandler = (CoreDataPathContextHandler) s_listDataPathHandlers.get(i);
            arrRecognizedIndices = dpCtxVo.getDataPathIndexes(session, dpHandler);
            arrAllRecognizedIndices[i] = arrRecognizedIndices;
        }
        //now that context is populated, write items
        
        for (i=0; i<numHandlers; i++)
        {
            dpHandler = (CoreDataPathContextHandler) s_listDataPathHandlers.get(i);
            if (arrAllRecognizedIndices[i][0] != -1)
                dpHandler.writeItems (session, arrAllRecognizedIndices[i], dpCtxVo);
        }
        
    }
    
    
 
    //--- Read focus data ------------------------------------------------------
    /**
     * Reads the item corresponding to the specified dotted path and map.
     * @param session CoreSession object that is used to maintain session 
     * specific state at the Core Business level
     * @param contextMap Readonly Map that stores contexts and their values. 
     * Each string key for a value in the map must begin with '$' sign 
     * to be referred by paths (for example: $REQUEST.)
     * @param defaultContextName Specifies the default context for accessing items from the map (for example: REQUEST).
     * @param path Dotted path for accessing a particular context
     * @param readFlag Bit-length flags that determine the way an item is read.
     * (Valid values: CREATE_AS_NEEDED, CREATE_ALWAYS, CREATE_NEVER, UNOPTIMIZED, and DISTINGUISH_NULL_COLUMNS).
     * @return Object Resultant item at the path specified as the 
     * function argument.
     * @throws CoreRuntimeException if the path cannot be read.
     */
    public static Object readItem (
        CoreSession             session,
        Map                     contextMap,
        String                  defaultContextName,
        String                  path,
        int                     readFlag
    )
        throws CoreRuntimeException
    {
        
        
        //Read the data path.
        CoreRuntimeException [] errors={null};
        Object [] retVal;
        try
        {
            retVal = 
                readItems (
                    session,
                    contextMap,
                    defaultContextName,
                    new String [] { path, },                  
                    new int [] {readFlag, },
                    errors
                );
        }
        catch (Throwable t)
        {
            // An error the handler already recorded for this path is preferred over the thrown
            // Throwable, so the caller sees the path-level cause. Otherwise the throwable is
            // wrapped with the path in the message.
            if (errors[0] == null)
                errors[0]= new CoreRuntimeException (LStr.make ("DP_ERROR",path), t);
            throw errors[0];
        }
        // readItems records path failures instead of throwing them, so the recorded error is
        // rethrown here.
        if (errors [0] != null)
            throw errors[0];
        return retVal[0];
        
    } // readItem()
    
    
    /**
     * Reads Paths Objects from a ContextMap.
     *
     * @param session              an Core session object  
     * @param contextMap           contains a mapping of context identifiers 
     *                             to objects e.g. REQUEST -> HttpRequest
     * @param defaultContextName   context name to be used when path starts with .
     * @param paths                array of Paths Objects separated by . or [x] e.g. OSM_DS.getOrderParty[0].PartyId.value
     * @param readFlags            array of flags to indicate how each path should be read. These flags may not apply to all protocols.
     * @param errors               array of errors returned by the read method. This will be the same size as Paths Objects array. 
     *                             Each index in this array will have the error relating to the Paths Objects at the same index
     * 
     */
    public static Object [] readItems (
                                       CoreSession       session,
                                       Map               contextMap,
                                       String            defaultContextName,
                                       String []         paths,
                                       int []            readFlags,
                                       CoreRuntimeException [] errors
                                       )  {

        //--- Populate the context list array
        boolean                     bAllPathsResolved = false;
        DataPathContextVo           dpCtxVo = new DataPathContextVo();

        //Populate array of focus objects, paths and exceptions from the contextMap. Also initialize the flag array.
        dpCtxVo.populateArrays (
            session,
            contextMap,
            paths,
            null,
            readFlags,
            defaultContextName,
            errors,
            g_ExternHandler
        );

        //--- Continue resolving paths until exhausted or an exception occurs
        bAllPathsResolved = dpCtxVo.getAllPathsResolved();
        // Each pass advances every unresolved path by one step per handler that recognizes it. The
        // loop only ends when dpCtxVo reports all paths resolved, so every handler must either
        // consume part of a path or record an error that clears it.
        while (!bAllPathsResolved)
        {
            // first run every handler here in detail to give each chance at each path expression
            // handler will check all paths and process them as well
            if (g_ExternHandler != null)
                g_ExternHandler.readItems (session, null, dpCtxVo);

            CoreDataPath.readCoreItems(session, dpCtxVo);

            bAllPathsResolved = dpCtxVo.getAllPathsResolved();

            if (bAllPathsResolved == true)
                break;
        }

       
        // errors is indexed by path position, so it must hold at least paths.length entries.
        for (int i=0; i<paths.length; i++)
        { 
            if (errors[i] != null)
            {
                // errors are logged only; the caller finds them in the errors array
                LOGGER.log (LogLevel.WARNING,"",errors[i]);
            }
        }

        // Result positions match positions in paths.
        return dpCtxVo.getOutputObjArray();
    }  // readItems()
    
    
    //--- Write focus data ------------------------------------------------------
    /**
     * Writes the item corresponding to the specified dotted path and map.
     * @param session CoreSession object that is used to maintain session 
     * specific state at the Core Business level
     * @param contextMap Map that stores contexts and their values.
     * Each string key for a value in the map must begin with '$' sign 
     * to be referred by paths (for example: $REQUEST.)
     * @param defaultContextName Specifies the default context for accessing 
     * items from the map ( for example: REQUEST).
     * @param path Dotted path for accessing a particular context
     * @param fldValue String to be written
     * @param writeFlag Bit-length flags that determine the way an item is written.
     * (Valid values: CREATE_AS_NEEDED, CREATE_ALWAYS, and CREATE_NEVER).
     * @throws CoreRuntimeException if the path cannot be written.
     */
    public static void writeItem (
        CoreSession             session,
        Map                     contextMap,
        String                  defaultContextName,        
        String                  path,
        Object                  fldValue,
        int                     writeFlag
    )
        throws CoreRuntimeException
    {

        //Write the data path.
        CoreRuntimeException [] errors={null};

        
        // Unlike readItem, no recorded error is checked after this call, because writeItems throws
        // the first error itself. With WriteItemsDoNotThrowIfError set, a failed single write is
        // only logged.
        try
        {
            writeItems (
                session,
                contextMap,
                defaultContextName,
                new String [] { path, },                  
                new Object [] { fldValue ,},
                new int [] {writeFlag, },
                errors
                                    );
        }
        catch (Throwable t)
        {
            // The first error thrown by writeItems is also stored in errors[0], so it is rethrown
            // unchanged rather than wrapped again.
            if (errors[0] == null)
                errors[0] = new CoreRuntimeException (LStr.make ("DP_ERROR",path), t);
            throw errors[0];
        }
        
        
    } // writeItem()
    
    
    /**
     * Writes values of paths from an input array containing string representions into a 
     * ContextMap.
     * @param session an CoreSession object
     * @param contextMap contains a mapping of context identifiers to objects.
     * @param defaultContextName context name to be used when path starts with .
     * @param paths array of paths separated by . or [x] e.g. OSM_DS.getOrderParty[0].PartyId.value
     * @param fldValues - array of string values to be used to set at the corresponding paths.
     * @param writeFlags - array of flags to indicate how each path should be written.These flags may not apply to all protocols.
     * @param errors - array of errors returned by the write method. This will be the same size as values array. Each index in this array 
     *                 will have the error relating to the object at the same index in the values array.
     */
    public static void writeItems (
                                    CoreSession       session,
                                    Map               contextMap,
                                    String            defaultContextName,
                                    String []         paths,
                                    Object []             fldValues,
                                    int []            writeFlags,
                                    CoreRuntimeException [] errors
                                  ) 
    throws CoreRuntimeException
    {
        
        //--- Populate the context list array
        boolean                     bAllPathsResolved = false;
        DataPathContextVo           dpCtxVo = new DataPathContextVo ();
        
        //Populate array of focus objects, paths and exceptions from the contextMap.
        dpCtxVo.populateArrays (
            session, 
            contextMap, 
            paths,
            fldValues,
            writeFlags,
            defaultContextName,
            errors,
            g_ExternHandler
        );
        
        //--- Continue resolving paths until exhausted or an exception occurs
        bAllPathsResolved = dpCtxVo.getAllPathsResolved ();
        while (!bAllPathsResolved)
        {
            // first run every handler here in detail to give each chance at each path expression
            // handler will check all paths and process them as well
            if (g_ExternHandler != null)
                g_ExternHandler.writeItems(session, null, dpCtxVo);
            
            CoreDataPath.writeCoreItems(session, fldValues, writeFlags, dpCtxVo);
            
            bAllPathsResolved = dpCtxVo.getAllPathsResolved ();
            // All the paths have been resolved.
            if (bAllPathsResolved == true)
            {
                break;
            }
        }
        
        //Throw an exception for the first failed write path.
        CoreRuntimeException   firstError = null;
        
        // Every error is logged, but only the lowest-index one is thrown. For example, failures at
        // indexes 1 and 3 log both and throw the error for index 1.
        for (int i=0; i<paths.length; i++)
        {
            // Log all the errors, even those that are not thrown
            if (errors[i] != null)
            {
                if (firstError == null)
                    firstError = errors[i];   
                
                
                LOGGER.log (LogLevel.WARNING,"",errors[i]);
            }
        }
        
        if (firstError != null)
        {

            //the old behavior without the exception is preserved when configured.
            boolean bBackCompat = s_ConfigNode == null ? false: 
                                        s_ConfigNode.getBoolean("WriteItemsDoNotThrowIfError",false);
            
            if (!bBackCompat)
            {
                throw firstError;
            }
        }
    }  // writeItems()
    
    
    /**
     * Validates the format of the Paths Object using the data path parser. When an external
     * handler is plugged in and the path has a context, the handler validates the path instead.
     *
     * @param session an Core Session object
     * @param contextMap ContextMap containing context key and object to use for each context
     * @param defaultContextName Default context name
     * @param path Paths Object to validate
     *
     * @return the external handler's result, or true when the Paths Object format is valid.
     * Any failure in the format of the Paths Object throws CoreRuntimeException
     * @throws CoreRuntimeException
     */
    public static Object validatePath (
                                       CoreSession       session,
                                       Map               contextMap,
                                       String            defaultContextName,
                                       String            path
                                      ) 
    {
        
        Object              retObj=null;
        CoreRuntimeException     error = null;
        
        try
        {
            DatapathParser dbParser=null;
            DataPathContextVo   dpCtxVo = new DataPathContextVo ();
            CoreRuntimeException [] errors={null};
            
            // A leading "$$" is reduced to a single "$" before parsing; for example "$$X.a"
            // becomes "$X.a".
            if ((path != null) && (path.startsWith("$$")))
            {
                path = path.substring (1);
            }
            
            dpCtxVo.populateArrays (
                session,
                contextMap,
                new String [] { path, },
                null,
                null,
                defaultContextName,
                errors,
                g_ExternHandler
            );
            
            Object [] coreContextObArray = dpCtxVo.getContextObjArray();
            
            // The plug-in handler validates only when a context object was found for the path. A
            // non-null result from it is returned as is, and the parser is skipped.
            if ((coreContextObArray != null) &&
                (coreContextObArray[0] != null) &&
                (g_ExternHandler != null))
            {
                retObj = g_ExternHandler.validatePath (session, null,dpCtxVo);
            }
            
            if (retObj == null)
            {
                retObj = Boolean.TRUE;
                
                // without a path, validate the default context
                if (path == null)
                {
                    // If both the path and the default context are null or empty, path stays null.
                    // Building the StringReader then fails, which is reported as
                    // DP_VALIDATE_ERROR.
                    if ((defaultContextName != null) && (defaultContextName.length() > 0))
                    {
                        path = "$"+defaultContextName;
                    }
                }
                dbParser = new DatapathParser( new StringReader(path));
                dbParser.ValidateDataPath();
            }
        }
        catch (Throwable t)
        {
            // Every failure, including ones from populateArrays and the plug-in handler, surfaces
            // as one CoreRuntimeException naming the path.
            if (error == null)
                error = new CoreRuntimeException (LStr.make ("DP_VALIDATE_ERROR", path), t);
        }
            
            
        if (error != null)
            throw error;
        // Boolean.TRUE unless the plug-in handler returned its own object.
        return retObj;
        
    }
    
    /**
     * checks for existance of the Paths Object in the corresponding focus
     * Note: If format validation (using Parser) is desired, 
     * validatePath (..) can be used.
     *
     * @param session an Core Session object
     * @param contextMap ContextMap containing context key and object to use for each context
     * @param defaultContextName Default context name
     * @param path Paths Object to check for existence
     *
     * @return false when Paths Object is not found in the corresponding focus
     * (the method delegates the check to the corresponding Focus).
     */
    public static boolean validatePathExists (
        CoreSession         session,
        Map                 contextMap,
        String              defaultContextName,         
        String              path        
    )
    {
        // Only core handlers are asked here, never the plug-in handler. A handler without
        // existence support records an error instead of throwing, and the result stays false for
        // that pass.
        boolean retVal = false;
        
        //--- prepare for path extraction
        String[]                    paths = { path };
        CoreRuntimeException[]           errors = { null };
        
        
        
        //--- Populate the context list array
        boolean                     bAllPathsResolved = false;
        DataPathContextVo           dpCtxVo = new DataPathContextVo ();
        
        //Populate array of focus objects, paths and exceptions from the contextMap.
        dpCtxVo.populateArrays (
            session, 
            contextMap, 
            paths, 
            null,
            null,
            defaultContextName,
            errors,
            g_ExternHandler
        );
        
        //--- Continue resolving paths until exhausted or an exception occurs
        bAllPathsResolved = dpCtxVo.getAllPathsResolved ();
        while (!bAllPathsResolved)
        {
            		// Recorded errors are neither logged nor thrown; only the last pass's result
            		// is returned.
            		retVal = validateCoreItems(session, dpCtxVo);
            		bAllPathsResolved = dpCtxVo.getAllPathsResolved ();
        }
        
        return retVal;
    } // validatePathExists()    
    
    
    //--- Other high-level operations -------------------------------------------
    /**
     * Returns the leaf level VO class to which the Path points.
     *
     * @param startVo Starting VO class to search
     * @param path Path to search for within the Vo
     * @return the class of the leaf-level object 
     * pointed to by the path
     */
    public static Class validateVoPath (Class startVo, String path)
    {
        return validateVoPath (startVo, null, null, path);    
    } // validateVoPath() 

    /**
     * Returns the leaf level VO class to which the Path points.
     *
     * @param startVo Starting VO class to search
     * @param paramVals constructor arguments used to create a sample of the start VO
     * @param paramTypes constructor parameter types used to create a sample of the start VO
     * @param path Path to search for within the Vo
     * @throws CoreRuntimeException if the start class is not a recognized VO class
     * @return the class of the leaf-level object 
     * pointed to by the path
     */
    public static Class validateVoPath (Class startVo, Object [] paramVals, Class[] paramTypes, String path)
    {
        Class retType = null;
        if (startVo == null)
            return retType;
        
        //First create the object from its constructor.
        Object startVoObj = null;
        
        // A class that cannot be instantiated with these arguments is not rejected here, and the
        // check falls through to the class-based validation.
        try
        {
        	startVoObj = VoClass.newInstance(startVo, paramVals, paramTypes);
        }
        catch (Exception e) {}
        
        // Only an instance that was created and is not recognized by the VO handler causes a
        // rejection.
        if ((startVoObj != null)  && (!s_dpVoHandler.isPathRecognized (null, startVoObj)))
        {
            throw new CoreRuntimeException (
                LStr.make ("DP_VO_INVALID_CLASS",startVo.getName ()));
        }

        // The leaf type comes from class-level analysis; the sample instance serves only for the
        // recognition check above.
        retType = VoDataPath.validateVoPath(startVo, path);

        return retType;
    } // validateVoPath() 
    
    public static void prepareVoToWrite(CoreSession session, Object Vo, String path)
    {
        // Intermediate structures are always prepared with CREATE_AS_NEEDED. An object the VO
        // handler does not recognize is rejected with DP_VO_INVALID_CLASS.
        if(s_dpVoHandler.isPathRecognized (session, Vo))
            s_dpVoHandler.prepareVoToWrite(session, Vo, path, CREATE_AS_NEEDED);
        else
            throw new CoreRuntimeException (LStr.make ("DP_VO_INVALID_CLASS",
                    Vo.getClass ().getName ()));
    }  // prepareVoToWrite ()        
    

    /**
     * Splits a path into its tokens, in path order, by calling getNextTokenAndPath until no
     * remainder is left.
     */
    private List tokenize (String path)
    {
        String  token = null;
        StringBuffer    newPathBuffer = new StringBuffer ();
        StringBuffer    refPathString = new StringBuffer ();
        boolean         finalToken = false;
        
        ArrayList<String> list = new ArrayList<String>();
        
        do 
        {
            token = DataPathContextVo.getNextTokenAndPath (path, newPathBuffer, refPathString);
            String   newPath = newPathBuffer.toString ();
            
            list.add(token);
            
            // path will be null or zero at the end if not return value; else non-null and non-zero
            if ((newPath == null) || (newPath.length () == 0))
            {
                finalToken = true;
            }
            else
            {
                // continue with the rest of the path
                path = newPath;
                // newPath was already copied out of the buffer, so it is emptied before the next
                // call fills it.
                newPathBuffer.delete (0, newPathBuffer.length ());
            }
        } while (finalToken == false);
        
       return list;
    }

   
    
    /**
     * Check whether this is just a single element (it helps to check whether a conversion to string is needed).
     * @param path the path to check
     * @return true if the path does not start with '$' and contains neither ':' nor "->"
     */
    public static boolean isSingleTokenPath(String path)
    {
        // Throws on an empty or null path, because charAt(0) is read first. For example, "a.b"
        // gives true, while "$X.a" and "a->b" give false.
        return (path.charAt(0) != '$' && path.indexOf(':') <= -1 && path.indexOf("->") <= -1);
    }
    
    /**
     * Adds a path context handler to the CoreDataPath Utility. The handlers are used by the utility to recognize the paths and then
     * read/write values for that path. The method returns false to callers attempting to plug handlers
     * that are null or fail to initialize.
     * @param objHandler
     * @return Verification on whether the handler was added to the CoreDataPath or not.
     */
    public static boolean addDataPathContextHandler(CoreDataPathContextHandler objHandler)
    {
        boolean bAdded = false;
        
        if ( objHandler != null && CoreDataPathContextHandler.class.isInstance(objHandler) )
        {
            // Handler initialize is called once, at registration, including during this class's
            // static initialization. A handler returning false is dropped and never retried.
            // Adding the same handler twice registers it twice, so it is asked twice in each pass.
            if ( objHandler.initialize() )
            {
                s_listDataPathHandlers.add (objHandler);
                bAdded = true;
            }
        }
        
        return bAdded;
    } // addDataPathContextHandler
    
    
	/**
	 * Returns the live list rather than a copy, so changes made by callers affect every later
	 * resolution.
	 */
	public static List getCoreDataPathHandlers()
	{
		return s_listDataPathHandlers;
	}
    
} // CoreDataPath
