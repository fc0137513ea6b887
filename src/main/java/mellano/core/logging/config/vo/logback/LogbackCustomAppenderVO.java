/*
 * Custom appender settings: the base class reads the shared appender fields, then init reads a
 * class name, builds encoder, layout, rolling-policy and triggering-policy settings from four
 * child nodes, and collects extra parameters. Each nested object is created and filled in the same
 * step, so its getter returns null only before init runs.
 */
package mellano.core.logging.config.vo.logback;

import mellano.core.logging.config.vo.AbstractAppenderVO;
import mellano.core.logging.config.vo.CustomParametersListVO;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class LogbackCustomAppenderVO extends AbstractAppenderVO 
{
	private static final String CLASS_NAME_NODE_NAME    			= "className";
	private static final String CUSTOM_ENCODER_NODE_NAME                    = "encoder";
	private static final String CUSTOM_LAYOUT_NODE_NAME                     = "layout";
	private static final String CUSTOM_ROLLING_POLICY_NODE_NAME             = "rollingPolicy";
	private static final String CUSTOM_TRIGGERING_POLICY_NODE_NAME          = "triggeringPolicy";
	
	private String 									m_className				= null;
	private LogbackCustomEncoderVO  				m_custEncoder 			= null;
	private LogbackCustomLayoutVO 	    						m_custLayout		    = null;
	private LogbackCustomRollingPolicyVO     		m_custRollingPolicy		= null;
	private LogbackCustomTriggeringPolicyVO			m_custTriggeringPolicy  = null; 
	private CustomParametersListVO 					m_additionalParamsList  = null;

	@Override
	public void init(CNode cnode) throws ConfigException 
	{
		super.init(cnode);

		m_className = cnode.getString(CLASS_NAME_NODE_NAME);
		m_custEncoder = new LogbackCustomEncoderVO();
		// Each child node is handed straight to the nested init, which reads its own keys from it;
		// the encoder child carries its own nested layout, separate from the appender-level layout
		// built next.
		m_custEncoder.init(cnode.getNode(CUSTOM_ENCODER_NODE_NAME));
                m_custLayout = new LogbackCustomLayoutVO();
                m_custLayout.init(cnode.getNode(CUSTOM_LAYOUT_NODE_NAME));
                m_custRollingPolicy = new LogbackCustomRollingPolicyVO();
                m_custRollingPolicy.init(cnode.getNode(CUSTOM_ROLLING_POLICY_NODE_NAME));
                m_custTriggeringPolicy = new LogbackCustomTriggeringPolicyVO();
                m_custTriggeringPolicy.init(cnode.getNode(CUSTOM_TRIGGERING_POLICY_NODE_NAME));
		m_additionalParamsList = new CustomParametersListVO();
		// Extra parameters come from the appender node itself, so they sit beside className and
		// the four child nodes rather than under one of them.
		m_additionalParamsList.init(cnode);
	}

	public String getClassName() {
		return m_className;
	}

	public LogbackCustomEncoderVO getCustEncoder() {
		return m_custEncoder;
	}

	public LogbackCustomLayoutVO getCustLayout() {
	        return m_custLayout;
        }

        public LogbackCustomRollingPolicyVO getCustRollingPolicy() {
                return m_custRollingPolicy;
        }

        public LogbackCustomTriggeringPolicyVO getCustTriggeringPolicy() {
                return m_custTriggeringPolicy;
        }

        public CustomParametersListVO getAdditionalParams() {
		return m_additionalParamsList;
	}
}
