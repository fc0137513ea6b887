package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;

import java.util.Map;

/**
 * Base class for one kind of focus. The bulk methods drive a subclass one token per pass, keeping
 * per-path state in dpCtxVo's parallel arrays, which are indexed by path position.
 */
public abstract class CoreDataPathContextHandler
{
    //--- Recognition and context methods
    
    /** Checks whether this context handler can deal with paths over the given context object
     *
     * Implementation of this method must not mess up with the referenced pathContext, just make sure someone else can work with it later
     * 
     * @param session current core session
     * @param pathContext the context object
     * @return true if this handler knows how to access the given object, false otherwise
     *   
     */
    public abstract boolean isPathRecognized(CoreSession session, Object pathContext);

	   /**
	    * When true, the bulk loops split off one token at a time. When false, the whole remaining
	    * path is passed as a single token.
	    */
	   public abstract boolean isContextSwitchSupported();
	   
    
    //--- Operation with values 
    
    /*
     * Reads the value of the item specified by this token in the given context
     * @param session current core session
     * @param pathContext the context object
     * @param tokenToEvaluate token to evaluate within the context
     * @param finalToken indicates whether this token is the last one in the data path, and if the switching context is supported,
     * then whether we should read just this context, or we should switch context.
     * @return depending on the finalToken, this method can be expected to return:
     * 
     * 1) if a value is found for this path within the context, must return that, or a wrapper object that is appropriate as the focus. 
     * This case only happens in two cases: (a) if finalToken==true, and "context switching" is not supported, (B) if this token represents a final 
     * value at the end of the chain (like in JDBC)
     * 2) if a new pathContext is found that 'this' context handler doesn't know how to work with should be returned. This context is to be 
     * processed further (presumably later in the chain), and if nobody else can parse it, then it will be returned back as the final result.
     * *or* in other words, 2) is appropriate if finalToken==false, and the context_switching is supported.
     * *or* 2) must also be returned if there is no value for the path that seems applicable, so that someone else will get this path and
     * its context object and be able to further process it.
     * 
     */
    public abstract Object readItem(CoreSession session, Object pathContext, String tokenToEvaluate, boolean finalToken);
    
    /*
     * Reads the value of the item specified by this token in the given context
     * @param session current core session
     * @param pathContext the context object
     * @param tokenToEvaluate token to evaluate within the context
     * @param finalToken indicates whether this token is the last one in the data path, and if the switching context is supported,
     * then whether we should read just this context, or we should switch context.
	   * @param contextMap the context map object
     * @return depending on the finalToken, this method can be expected to return:
     * 
     * 1) if a value is found for this path within the context, must return that, or a wrapper object that is appropriate as the focus. 
     * This case only happens in two cases: (a) if finalToken==true, and "context switching" is not supported, (B) if this token represents a final 
     * value at the end of the chain (like in JDBC)
     * 2) if a new pathContext is found that 'this' context handler doesn't know how to work with should be returned. This context is to be 
     * processed further (presumably later in the chain), and if nobody else can parse it, then it will be returned back as the final result.
     * *or* in other words, 2) is appropriate if finalToken==false, and the context_switching is supported.
     * *or* 2) must also be returned if there is no value for the path that seems applicable, so that someone else will get this path and
     * its context object and be able to further process it.
     * 
     */
    public Object readItem(CoreSession session, Object pathContext, String tokenToEvaluate, boolean finalToken, Map contextMap)
    {
    	// The default ignores the context map, so a handler that needs the map overrides this or a
    	// longer overload.
    	return readItem(session, pathContext, tokenToEvaluate, finalToken);
    }
    
    /*
    * Reads the value of the item and the new focus specified by this token in the given context.
	 * This is the method which should be overriden in the context switching handlers.
    * This method must return a new context that will be evaluated later for remaining tokens in this path
    * Implementation of this method should simply null "newPath" if it was the last token to read;
    * in that case if this is the last token then this method will return the value; otherwise the new context is expected to be 
    * returned back for further processing.
    * @param session current core session
    * @param pathContext the context object
    * @param tokenToEvaluate token to evaluate within the context
    * @param newPath  used by the caller to pass existing new path and also to pass outbound remainder of path
    * @param finalToken indicates whether this token is the last one in the data path, and if the switching context is supported,
    * then whether we should read just this context, or we should switch context.
    * @param contextMap the context map object
    * @return depending on the finalToken, this method can be expected to return:
    * 
    * 1) if a value is found for this path within the context, must return that, or a wrapper object that is appropriate as the focus. 
    * This case mostly happens at the end of the path.
    * 2) if a new pathContext is found that 'this' context handler doesn't know how to work with should be returned. This context is to be 
    * processed further (presumably later in the chain), and if nobody else can parse it, then it will be returned back as the final result.
    * *or* in other words, 2) is appropriate if finalToken==false, and the context_switching is supported.
    * *or* 2) must also be returned if there is no value for the path that seems applicable, so that someone else will get this path and
    * its context object and be able to further process it.
    * 
    */
   public Object readItem(CoreSession session, Object pathContext, String tokenToEvaluate, StringBuffer newPath, boolean finalToken
                                 , Map contextMap)
   {
       //this method may be overriden by the descendants.
       return readItem(session, pathContext, tokenToEvaluate, finalToken, contextMap);
   }
   
   /*
    * Reads the value of the item and the new focus specified by this token in the given context.
	    * This is the method which should be overriden in the context switching handlers.
    * This method must return a new context that will be evaluated later for remaining tokens in this path
    * Implementation of this method should simply null "newPath" if it was the last token to read;
    * in that case if this is the last token then this method will return the value; otherwise the new context is expected to be 
    * returned back for further processing.
    * @param session current core session
    * @param pathContext the context object
    * @param tokenToEvaluate token to evaluate within the context
    * @param newPath  used by the caller to pass existing new path and also to pass outbound remainder of path
    * @param readFlag flags that determine the behavior of reading this path 
    * @param finalToken indicates whether this token is the last one in the data path, and if the switching context is supported,
    * then whether we should read just this context, or we should switch context.
    * @param contextMap the context map object
    * @return depending on the finalToken, this method can be expected to return:
    * 
    * 1) if a value is found for this path within the context, must return that, or a wrapper object that is appropriate as the focus. 
    * This case mostly happens at the end of the path.
    * 2) if a new pathContext is found that 'this' context handler doesn't know how to work with should be returned. This context is to be 
    * processed further (presumably later in the chain), and if nobody else can parse it, then it will be returned back as the final result.
    * *or* in other words, 2) is appropriate if finalToken==false, and the context_switching is supported.
    * *or* 2) must also be returned if there is no value for the path that seems applicable, so that someone else will get this path and
    * its context object and be able to further process it.
    * 
    */
   public Object readItem(CoreSession session, Object pathContext, String tokenToEvaluate, StringBuffer newPath,
   		int readFlag, boolean finalToken
                                 , Map contextMap)
   {
       //this method may be overriden by the descendants.
       return readItem(session, pathContext, tokenToEvaluate, newPath, finalToken, contextMap);
   }

    /**
     * Executes a bulk of items reading from the array that is part of the given context.
     * @param session - Core session insures session-specific handling of datapath.
     * @param indexes - Array of indexes in the context, for which this processor can be applied.
     * @param dpCtxVo - Contains the array of existing constructed contexts, processed contexts, paths, and flags if there are any.
     * Therefore, it also provides all the needed info to perform the actual read or write operation.
     * Also a place holder for the result.
     */
    public void readItems(CoreSession session, int[] indexes, DataPathContextVo dpCtxVo)
    {
    	// Read mode; the existence result is discarded.
    	readItems(session, indexes, dpCtxVo, false);
    }

    // Reads the items, or in validate mode checks the existence of the final tokens instead of reading them.
    private boolean readItems(CoreSession session, int[] indexes, DataPathContextVo dpCtxVo, boolean bValidateMode)
    {
    	//path expressions
    	String 	newPath=null, tokenToEvaluate=null;
        boolean	bExists = false;
    	// getNextTokenAndPath marks a reference token through this buffer. It is reset to "False"
    	// for every index so a mark never carries over from the previous path. Boolean.valueOf
    	// accepts only "true", ignoring case.
    	StringBuffer	refPathString = new StringBuffer ("False");
    	boolean		bContextSwitchSupported = isContextSwitchSupported();

        Object [] contextObjArray=null;
        Object [] pathArray=null;
        contextObjArray = dpCtxVo.getContextObjArray();
        pathArray=dpCtxVo.getPathObjArray();
        Object newCtxObj;
        Object      currContextObj;

    	
        for (int i=0; i<indexes.length && indexes[i]!=-1 ;i++)
        {
        	int		index = indexes[i];
       	
            refPathString.replace(0, refPathString.length(), "False");

            //if already resolved, then copy value from context to focus array.
            if (contextObjArray[index] != null  && pathArray[index]==null) 
            {
            	// A null remaining path means the context slot already holds the final value. It
            	// is moved to the output and the slot cleared; an index with a null context is
            	// skipped by both branches.
            	dpCtxVo.getOutputObjArray()[index] = contextObjArray[index];
            	contextObjArray[index] = null;
            }
            //otherwise evaluate the next token of the path in the current context.
            else if (contextObjArray[index] != null && pathArray[index] != null)
            {
	            //Process path from the current context-path pair.
	            String     	currPath = pathArray[index].toString ();
	            currContextObj = contextObjArray[index];
	            StringBuffer    newPathBuffer = new StringBuffer ();
	            boolean         finalToken = false;
	            //if flag is not initialized, default flag will be set to 0
	            int[] flagArray=dpCtxVo.getFlagsArray();
	            // Without a flags array every path is read with CREATE_AS_NEEDED (0).
	            int readFlag = (flagArray == null) ? CoreDataPath.CREATE_AS_NEEDED : flagArray[index];
	        	
	            if (bContextSwitchSupported)
	            {
	            	tokenToEvaluate = DataPathContextVo.getNextTokenAndPath (currPath, newPathBuffer, refPathString);
	            	newPath = newPathBuffer.toString();
		        	// final token is reached, when context switch supported, if newPath is null
		        	if ((newPath == null) || (newPath.length () == 0))
			            finalToken = true;
	            }
	            else
	            {
	            	tokenToEvaluate = currPath;
	            	newPath = null;
	            }
	            try
	            {
	            	newCtxObj=null;
	            	// In validate mode only the last token, or the whole path for a non-switching
	            	// handler, is checked for existence. Earlier tokens are still read so the next
	            	// context can be reached. An existence check leaves newCtxObj null and the
	            	// buffer unchanged.
	            	if (bValidateMode  && (bContextSwitchSupported == false  ||  finalToken == true))
	            	{
	        	    	//if the handler cannot switch from one focus to another, or this is the last token,
	        	    	//check the existence instead of reading the value.
	            		bExists = validatePathExists(session, currContextObj, tokenToEvaluate);
	            	}
	            	else
	            	{
	            		// The bulk loop always calls the longest readItem overload. The overloads
	            		// chain down to the four-argument abstract form, so a handler may override
	            		// whichever level it needs.
	            		newCtxObj = readItem(session, currContextObj, tokenToEvaluate, newPathBuffer, readFlag, finalToken
	            			, dpCtxVo.getContextMap());
	            	}
		            // Whatever the handler leaves in newPathBuffer becomes the remainder for the
		            // next pass. For a non-switching handler the buffer starts empty, so the path
		            // ends here unless the handler fills it.
		            newPath = newPathBuffer.toString ();
		        	
		        	//final token is reached, when context switch not supported or newPath is null
		        	if ((newPath == null) || (newPath.length () == 0))
		            	finalToken = true;
			        else
			            finalToken = false;
		            
		            // The remainder is stored even when empty. Clearing the context slot for an
		            // empty remainder is what takes the index out of later passes.
		            pathArray[index]=newPath;
		            if (newPath == null  ||  newPath.length () == 0) 		//final token reached within the handler
		            {
		            	// The final value may be null; the output slot then holds null.
		            	dpCtxVo.getOutputObjArray()[index] = newCtxObj;
		            	contextObjArray[index] = null;
		            }
		            else		                        			//try to switch to new context
		            {
		            	//if the token was marked as a reference, wrap the new context in a focus holder
		            	//(JDBC focus objects are kept as they are).
	                    if (Boolean.valueOf (refPathString.toString ()).booleanValue ())
	                    {
		            		// A null new context stays null with a non-empty remainder, so this
		            		// loop skips that index in later passes.
		            		if (newCtxObj != null && newCtxObj instanceof JdbcFocusObject == false)
		            		{
			            		CoreFocusHolder focusObj = new CoreFocusHolder (newCtxObj);
			            		contextObjArray[index] = focusObj;
		            		}
		            		else
		            		{
		            			contextObjArray[index] = newCtxObj;
		            		}
	                    }
	                    else
	                    {
	                    	contextObjArray[index] = newCtxObj; 
	                    }
		            }
		        }catch (Exception e)
		        {
					// The exception is recorded against this index only, and other indexes
					// continue. Clearing the path and context stops further work on it; other
					// exceptions are wrapped into CoreRuntimeException.
					dpCtxVo.getExceptionArray()[index]= (e instanceof CoreRuntimeException) ? (CoreRuntimeException)e :
						new CoreRuntimeException(e);
		            pathArray[index] = null;
		            contextObjArray[index] = null;
				}

            }
        }
        // In validate mode this is the result of the last index that reached an existence check;
        // earlier results are overwritten.
        return bExists;
    }
   
    /**
     * Writes one token. The bulk loop reaches it through the eight-argument overload and then the
     * contextMap overload, which drops newPath and the context map.
     */
    public abstract Object writeItem(CoreSession session, Object pathContext, String tokenToEvaluate, Object fldValue, int writeFlag, boolean finalToken);
    
    /**
     * Writes the value for the given token in the given context.
     * 
     * @param session the core session
     * @param pathContext the context object
     * @param tokenToEvaluate the token to evaluate within the given context
     * @param fldValue new value for the path.
     * @param writeFlag target flag
     * @param finalToken true if this is the last token in the data path
	   * @param contextMap the map object
     * @return the new context object, or the value of this field if this is the last token.
     */
    public Object writeItem(CoreSession session, Object pathContext, String tokenToEvaluate, Object fldValue, int writeFlag, boolean finalToken
                                    , Map contextMap)
    {
        //this method may be overriden by the descendants.
        return writeItem(session, pathContext, tokenToEvaluate, fldValue, writeFlag, finalToken);
    }
    
    /**
     * Delegates to the contextMap overload, dropping newPath, so overriding the contextMap variant
     * also affects writeItems. A handler that changes the remainder must override this overload.
     */
    public Object writeItem(CoreSession session, Object pathContext, String tokenToEvaluate, StringBuffer newPath, Object fldValue,
    				int writeFlag, boolean finalToken
                                    , Map contextMap)
    {
        //this method may be overriden by the descendants.
        return writeItem(session, pathContext, tokenToEvaluate, fldValue, writeFlag, finalToken, contextMap);
    }

    /**
     * Executes a bulk of items writing to the array that is part of the given context.
     * @param session - Core session insures session-specific handling of datapath.
     * @param indexes - Array of indexes in the context, for which this processor can be applied.
     * @param dpCtxVo - Contains the array of existing constructed contexts, processed contexts, paths, and flags if there are any.
     * Therefore, it also provides all the needed info to perform the actual read or write operation.
     * Also a place holder for the result.
     */
    public void writeItems(CoreSession session, int[] indexes, DataPathContextVo dpCtxVo)
    {
    	//path expressions
    	String		newPath=null, tokenToEvaluate=null;
    	StringBuffer	refPathString = new StringBuffer ("False");
    	boolean		bContextSwitchSupported = isContextSwitchSupported();
        Object [] contextObjArray=null;
        Object [] pathArray=null;
        contextObjArray = dpCtxVo.getContextObjArray();
        pathArray=dpCtxVo.getPathObjArray();
        Object newCtxObj, currContextObj;
        
        for (int i=0; i<indexes.length && indexes[i]!=-1 ;i++)
        {
    		// Same per-index reset of the reference mark as in reading.
    		refPathString.replace(0, refPathString.length(), "False");
	    	int		index = indexes[i];

            //if already resolved, nothing needs to be done for this index.
            if (contextObjArray[index] == null  || pathArray[index]==null) 
		continue;                
            
            //Process path from the current context-path pair.
            String         currPath = pathArray[index].toString ();
            currContextObj = contextObjArray[index];
            StringBuffer    newPathBuffer = new StringBuffer ();
            boolean         finalToken = false;
            //if flag is not initialized, default flag will be set to 0
            int[] flagArray=dpCtxVo.getFlagsArray();
            // Without a flags array every path is written with CREATE_AS_NEEDED (0).
            int writeFlag = (flagArray == null) ? CoreDataPath.CREATE_AS_NEEDED : flagArray[index];


            if (bContextSwitchSupported)
            {
            	tokenToEvaluate = DataPathContextVo.getNextTokenAndPath (currPath, newPathBuffer, refPathString);
            	newPath = newPathBuffer.toString();
	        	// final token is reached, when context switch supported, if newPath is null
	        	if ((newPath == null) || (newPath.length () == 0))
		            finalToken = true;
            }
            else
            {
            	tokenToEvaluate = currPath;
            	newPath = null;
            }
            try
            {
                // The value for this index is passed with every token, not only the last, so
                // handlers use finalToken to decide whether to write or to navigate.
                newCtxObj = writeItem (session, currContextObj, tokenToEvaluate, newPathBuffer, dpCtxVo.getFldValueArray()[index], 
                		writeFlag, finalToken, dpCtxVo.getContextMap());
	            
	            newPath = newPathBuffer.toString ();
	        	//final token is reached, when context switch not supported or newPath is null
	        	if ((newPath == null) || (newPath.length () == 0))
	            	finalToken = true;
		        else
		            finalToken = false;
	            
	            // A null intermediate context is an error only for switching handlers. The
	            // exception is caught below and recorded for this index, not propagated.
	            if (newCtxObj == null && finalToken == false && bContextSwitchSupported == true)
	            {
	            	//if context switching supported then all intermediate objects that are part of the path must be non-null.
	            	throw new CoreRuntimeException (LStr.make ("DP_CONTEXT_OBJ_NULL", tokenToEvaluate));
	            }
	            
	            pathArray[index]=newPath;
	            if (newPath == null  ||  newPath.length () == 0) 		//final token reached within the handler
	            {
	            	// Writes produce no output value; clearing the context ends this index.
	            	contextObjArray[index] = null;
	            }
	            else		                        			//try to switch to new context
	            {
	            	//if the token was marked as a reference, wrap the new context in a focus holder
	            	//(JDBC focus objects are kept as they are).
                    if (Boolean.valueOf (refPathString.toString ()).booleanValue ())
                    {
		            		if (newCtxObj != null && newCtxObj instanceof JdbcFocusObject == false)
		            		{
			            		CoreFocusHolder focusObj = new CoreFocusHolder (newCtxObj);
			            		contextObjArray[index] = focusObj;
		            		}
		            		else
		            			contextObjArray[index] = newCtxObj;
                    }
                    else
                    {
                    	contextObjArray[index] = newCtxObj; 
                    }
	            }
	        }catch (Exception e)
	        {
				dpCtxVo.getExceptionArray()[index]= (e instanceof CoreRuntimeException) ? (CoreRuntimeException)e :
				new CoreRuntimeException(e);
	            pathArray[index] = null;
	            contextObjArray[index] = null;
			}
        }
    }
    
    /**
     * Executes a bulk of items validation for the existence of the array that is part of the given context.
     * @param session - Core session insures session-specific handling of datapath.
     * @param indexes - Array of indexes in the context, for which this processor can be applied.
     * @param dpCtxVo - Contains the array of existing constructed contexts, processed contexts, paths, and flags if there are any.
     * Therefore, it also provides all the needed info to perform the actual read or write operation.
     * Also a place holder for the result.
     */
    protected boolean validateItems(CoreSession session, int[] indexes, DataPathContextVo dpCtxVo)
    {
    	// Runs the read traversal in validate mode and returns its existence result.
    	return readItems(session, indexes, dpCtxVo, true);
    }
    
    //--- Special operations on the context
    
    public abstract Object validatePath(CoreSession session, Object pathContext, String tokenToEvaluate);
    
    // Handlers that support existence checks override this; by default it is not supported.
    protected boolean validatePathExists(CoreSession session, Object pathContext, String tokenToEvaluate)
    {
	// In the bulk loops this exception is caught and recorded as the path's error.
	throw new CoreRuntimeException (LStr.make ("DP_VALIDATE_SUPPORT", getClass ().getName ()));
    }

	 //Gives each handler a chance to perform any initialization when it is added to the data path.
	 //Returns true by default; a handler returning false is not added.
    protected boolean initialize()
    {
    	// Called once by addDataPathContextHandler.
    	return true;
    }

} // CoreDataPathContextHandler
