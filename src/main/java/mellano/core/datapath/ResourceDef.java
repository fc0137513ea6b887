package mellano.core.datapath;

import com.mellano.config.CNode;

/**
 * The ResourceDef is placed along with a ResourceBase class into
 * the list of available resources to be used by the connectivity
 * manager.
 */
public class ResourceDef
{

	/**
	 * Copies type, description and class name from a template. The name and config come from the
	 * arguments.
	 */
	ResourceDef(ResourceDef source, String name, CNode config)
	{
		m_ResourceTypeName = source.m_ResourceTypeName;
		m_Description = source.m_Description;
		m_ClassName = source.m_ClassName;

		m_ResourceName = name;
		m_EnvConfig = (config != null) ? config : null;
	}
	
	ResourceDef(ResourceDef source)
	{
		this(source, source.getResourceName(), source.getEnvConfig());
	}

	/**
	 * Template form used for the known resource types; name and config stay null until it is
	 * copied into a named definition.
	 */
	ResourceDef(String typeName, String Description, String className)
	{
		m_ResourceTypeName = typeName;
		m_Description = Description;
		m_ClassName = className;

		m_ResourceName = null;
		m_EnvConfig = null;
	}

	/** Creates a ResourceDef supporting Resource Definitions 
	 *  when CNode is unavailable.
	 *
	 *  @param resourceName
	 *  @param typeName
	 */
	public ResourceDef(String resourceName, String typeName) {

		// Description, class name and config stay null with this constructor.
		m_ResourceName = resourceName;
		m_ResourceTypeName = typeName;
	}
	
	
    public String getResourceName() {
        return m_ResourceName;
    }
    
	public String getResourceTypeName()
	{
		return m_ResourceTypeName;
	}

	CNode getEnvConfig()
	{
		return m_EnvConfig;
	}

	public String getClassName()
	{
		return m_ClassName;
	}

	public String getDescription()
	{
		return m_Description;
	}

	public String toString()
	{
		StringBuffer str = new StringBuffer();

		// Shows only name and type; description and class name are left out.
		str.append("Name=" + getResourceName() + ",Type=" + m_ResourceTypeName);
		return str.toString();
	}

	private String m_ResourceName;
	private String m_ResourceTypeName;
	private String m_Description;
	private String m_ClassName;
	private CNode m_EnvConfig;
}
