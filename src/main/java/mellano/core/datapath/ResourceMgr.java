package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;

import com.mellano.config.CNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * The resource manager provides a global point for
 * allocating and utilizing resources.
 *
 * Currently only the JDBC resources are supported by the Resource Manager.
 */
public class ResourceMgr
{

    /**
     * Keyed by lower-cased "Type.Name". For example, a Local node named Main is stored as
     * "local.main".
     */
    private Hashtable m_ResourceMap = new Hashtable();
    private Class m_BaseClass;

	public static final String RES_JDBC_LOCAL 				= "Local";
	public static final String RES_JDBC_CONTAINER_MANAGED = "Container";
    public static final String RES_JDBC_CONNECTION_FACTORY = "ConnectionFactory";

	/**
	 * Specification of resources as recognized by the core framework.
	 */
    static final ResourceDef m_ResourceTypes[] = {
        new ResourceDef(RES_JDBC_CONTAINER_MANAGED,
                        "Jdbc Container Managed Service",
                        "mellano.core.datapath.ContainerManagedJdbcService"),
        new ResourceDef(RES_JDBC_LOCAL,
                        "Jdbc Local Service",
                        "mellano.core.datapath.LocalJdbcService"),
        new ResourceDef(RES_JDBC_CONNECTION_FACTORY, 
                        "Jdbc Connection Factory Service",
                        "mellano.core.datapath.ConnectionFactoryJdbcService")
	    };

    ResourceMgr()
    {
    }

	/**
	 * Initializing of the resource map is done by reviewing each
	 * child node of the configuration. A child whose name matches a
	 * resource type recognized by the class (see the m_ResourceTypes variable)
	 * describes one resource of that type. Each resource
	 * is identified by the 'Name' entry under its node.
	 *
	 * Two resources cannot be defined with the same name. Duplicates
	 * will simply not be initialized.
	 */
    void initialize(CoreSession session, CNode config)
    {
        try {
            // If this load fails, m_BaseClass stays null. createResourceDesc then returns null for
            // every type, so no resource is registered.
            m_BaseClass = Class.forName("mellano.core.datapath.ResourceBase");
        } catch (Throwable t) {
        }

        if(config != null)
        {
			try {
				String strKey;
				String strName;
				ResourceDesc resource;
				List       nodes =	config.getChildren();
				Iterator   itr   =	nodes.iterator();
					
				resource = null;
				while(itr.hasNext()){
					CNode node      = (CNode)itr.next();
					strKey = node.getName();
					// Nodes without a name are skipped.
					if(strKey == null || strKey.length() < 1)
						continue;

					int i = 0;
					// find the Resource which has the given resource type
					while(true){
						// Matches the node name case-insensitively against the known types.
						// Unknown node names are ignored.
						if(i >= m_ResourceTypes.length)
							break;
						if(strKey.compareToIgnoreCase(m_ResourceTypes[i].getResourceTypeName()) != 0)
							i++;
						else
							break;
					}

					if(i >= m_ResourceTypes.length)	// not found!
						continue;

					CNode typeConfig = node;
					if(typeConfig == null)
						continue;	// skip empty connection spec

					strName = typeConfig.getString("Name");
					// Names that are empty or do not start with a letter are skipped silently.
					if(strName == null || strName.length() < 1 || !Character.isLetter(strName.charAt(0)) )
						continue;

					// use Type . Name as unique index
					strName = m_ResourceTypes[i].getResourceTypeName() + "." + strName;

					// if duplicate name -> skip it
					if(m_ResourceMap.get(strName.toLowerCase()) != null)
						continue;

					// Keys compare case-insensitively, so nodes "Local"/Main and "LOCAL"/main
					// collide; the first one stays.
					try {
						resource = createResourceDesc(session, strName, m_ResourceTypes[i], typeConfig);
					} catch (Throwable t) {
						resource = null;
					}

					if(resource != null){
						m_ResourceMap.put(strName.toLowerCase(), resource);
					}
				}	// end of while for each component Type
			} catch (Exception e){
				// Any other exception, such as one from reading the config, is wrapped.
				throw new CoreRuntimeException(LStr.make("DP_JDBC_CONFIG_ERROR2"),e);
			}
		}

    }

    synchronized void shutdown()
    {
		Enumeration itr = m_ResourceMap.elements();
		while (itr.hasMoreElements()){
			ResourceDesc       res = (ResourceDesc) itr.nextElement();
			if(res != null)
				res.shutdown();
		}
        // The manager cannot be used after shutdown, because the map is dropped.
        m_ResourceMap = null;
    }

    public String toString()
    {
        StringBuffer str  = new StringBuffer();

        synchronized (this) {
			Enumeration itr = m_ResourceMap.elements();
			while (itr.hasMoreElements()){
				ResourceDesc res = (ResourceDesc) itr.nextElement();
				if(res != null)
					str.append("\n"+res.toString());
			}
		}
        return str.toString();
    }

    /**
     * Creates the Resource Descriptor for a specified named resource
     */
    private ResourceDesc createResourceDesc(CoreSession sess,String strName, ResourceDef resdef, CNode config) 
    {

        ResourceBase res = null;

        try {
			Class cls = Class.forName(resdef.getClassName());
			// The class must extend ResourceBase; otherwise the resource is skipped.
			if (!m_BaseClass.isAssignableFrom(cls))
				return null;

			res = (ResourceBase)cls.newInstance();
        } catch (Throwable t) {
			return null;
        }

        // open is outside this try, so an onOpen failure reaches the caller's catch and the
        // resource is dropped.
        res.open(sess, strName, resdef, null, config);

        // The descriptor keeps the template definition; the named one is reached through the
        // resource.
        return new ResourceDesc(resdef, res, config);
    }

    /**
     * Find a resource by name. The index should be the resource's
	 * Type + "." + the resource Name. Index is case insensitive
     */
    ResourceDesc findResourceDesc(String name)
    {
        // Case-insensitive lookup that returns null for an unknown key; name must be non-null.
        return (ResourceDesc)m_ResourceMap.get(name.toLowerCase());
    }
}
