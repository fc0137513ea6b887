package mellano.core;

import mellano.core.bbbptracker.Tracker;
import mellano.core.config.CNodeAccessor;
import mellano.core.config.ConstantCNodeAccessor;
import mellano.core.datapath.CoreDataPath;
import mellano.core.logging.Logger;
import mellano.core.logging.LoggerFactory;

import com.mellano.config.CNode;

/**
 * Initializes modules provided by this package.
 */
public class CoreInitializer {
    private static final String LOGGING_NODE = "Logging"; //$NON-NLS-1$
    private static final String DATAPATH_NODE = "DataPath"; //$NON-NLS-1$
    private static final String BBBPTracker_NODE = "BBBP"; //$NON-NLS-1$

    /**
     * Static state is read and written only inside the synchronized initialize methods, under the
     * class lock.
     */
    private static boolean s_IsInitialized = false;
    private static String s_NodePath;

    /**
     * Initialize modules provided by this package with configuration found in the given
     * CNodeAccessor.
     * 
     * @param nodeAccessor The node from which to initialize this module.
     * @param checkInterval The interval between checks (in millis) this module should make on
     * the module's registered configuration object.
     */
    public static synchronized void initialize(CNodeAccessor nodeAccessor, long checkInterval) 
        throws AlreadyInitializedException
    {
        // Check if this module is being initialized with a new configuration.
        String nodePath = nodeAccessor.getNode().getPath();
        // Compared by node path only. The same path returns without reloading, even if its content
        // has changed, and a different path throws.
        if (s_IsInitialized) {
            if (nodePath.equals(s_NodePath)) {
                return;
            } else {
                throw new AlreadyInitializedException();
            }
        }
        try {
            // State is saved only after every module succeeds. A failed call leaves this class
            // uninitialized, so a retry starts again from CoreDataPath.
            CoreDataPath.initialize(new CoreCNodeAccessor(nodeAccessor, DATAPATH_NODE));
            Logger.initialize(new CoreCNodeAccessor(nodeAccessor, LOGGING_NODE), checkInterval);
            // check and initialize the BBBPTracker
            CoreCNodeAccessor bbbpNodeAccessor = new CoreCNodeAccessor(nodeAccessor, BBBPTracker_NODE);
            // The BBBP section is optional; the tracker is initialized only when the node exists.
            if (bbbpNodeAccessor.getNode() != null) {
                Tracker.initialize(bbbpNodeAccessor, checkInterval);
            }
        } catch (AlreadyInitializedException ale) {
            throw ale;
        } catch (Exception e) {
            throw new CoreRuntimeException(e);
        }
        // If all initializations were successful save state.
        s_NodePath = nodePath;
        s_IsInitialized = true;
    }

    /**
     * Initialize modules provided by this package with configuration found in the given
     * CNodeAccessor.
     * 
     * @param nodeAccessor The node from which to initialize this module.
     */
    public static synchronized void initialize(CNodeAccessor nodeAccessor)
        throws AlreadyInitializedException
    {
        initialize(nodeAccessor, -1);
    }

    /**
     * Initialize modules provided by this package with configuration found in the given
     * CNode.
     * 
     * @param node The node from which to initialize this module.
     */
    public static void initialize(CNode node) throws AlreadyInitializedException {
        initialize(new ConstantCNodeAccessor(node));
    }

    /**
     * Shutdown global threads and other resources within this framework.
     * <p>
     * This method is logically the opposite of <code>initialize()</code>.
     *
     */
    public static void shutdown() {
        // The initialized flag is not reset, so a later initialize with the same path does nothing
        // and one with a different path throws.
        Tracker.shutdown();
        LoggerFactory.unregisterMBean();
    }
}
