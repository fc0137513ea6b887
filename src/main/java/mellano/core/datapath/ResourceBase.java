package mellano.core.datapath;

import mellano.core.CoreSession;

import com.mellano.config.CNode;

/**
 * This is the base class for all resources which can be loaded
 * by the ResourceMgr. The purpose of the ResourceMgr is
 * to provide a 'broker' for arbitrary purpose classes (something beyond
 * a simple JVM process 'singleton'). Each resource would
 * instantiate the class.
 */
public abstract class ResourceBase {

	protected ResourceDef m_ResourceDef = null;
	protected ResourceBase m_baseService = null;
	protected boolean m_bOpen = false;

	public final void open(
		CoreSession session,
		String strName,
		ResourceDef def,
		ResourceBase baseService,
		CNode config)
	{
		// A second open on an open resource is ignored and keeps the first definition.
		if (m_bOpen)
			return;
		m_ResourceDef = new ResourceDef(def, strName, config);
		m_baseService = baseService;
		// onOpen runs before the flag is set: if it throws, the resource stays closed and open can
		// be retried.
		onOpen(session);
		m_bOpen = true;

	}

	/** An alternative open() that does not rely on a CNode for retrieving the
	 *  a datapath resource definition.
	 *
	 *  @param resourceName
	 *  @param resourceType
	 */
	public final void open(String resourceName, String resourceType)
	{
		// This overload has no open-state guard, so calling it again rebuilds the definition and
		// reruns onOpen.
		m_ResourceDef = new ResourceDef(resourceName, resourceType);
		// Keep m_baseService = null
		onOpen(null);
		m_bOpen = true;
	}
	
	public boolean isOpen() {
		return (m_bOpen);
	}

	public void onOpen(CoreSession session)
	{
	}
	
	/** Create a ConnectionBase for this Resource
	 *  Only applicable to ResourceBase types where a ConnectionPool is required.
	 *
	 *  @param session
	 *  @return a new ConnectionBase for this Resource
	 */
	public ConnectionBase createServiceConnection(CoreSession session) {
		throw new UnsupportedOperationException("createServiceConnection "
			+ "has no base class implementation.");
	}


	public void onClose(CoreSession session)
	{
	}

	public final void close(CoreSession session)
	{
		if (!m_bOpen)
			return;

		// Failures in onClose are ignored so the state below is always reset. m_ResourceDef is
		// kept, so the name and type getters still work after close.
		try {
			onClose(session);
		} catch (Throwable t) {
		}
		m_baseService = null;
		m_bOpen = false;
	}
	
	public final String getResourceType()
	{
	    // Requires a prior open; m_ResourceDef is null until then.
	    return m_ResourceDef.getResourceTypeName();
	}

    public final String getResourceName(){
        return m_ResourceDef.getResourceName();
    }
	
    public final CNode getEnvConfig(){
    	return m_ResourceDef.getEnvConfig();
    }
	
	/** Will always return the entire ResourceDef. 
	 */
	public final ResourceDef getResourceDef() {
		return m_ResourceDef;
	}
	
}
