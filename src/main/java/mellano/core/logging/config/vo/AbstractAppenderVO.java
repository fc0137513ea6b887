/*
 * Holds an appender's configured name, the short names of its filters, and a Logback appender
 * attached afterwards through the setter. A subclass calls init with the appender's config node,
 * which stores the name unchanged and keeps only the text after the last slash of each filter
 * entry's name; both stay null until init runs.
 */
package mellano.core.logging.config.vo;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAppenderVO {
  protected static final String APPENDER_NAME_NODE_NAME = "appenderName"; //$NON-NLS-1$
  protected static final String FILTERS_NODE_NAME = "filters"; //$NON-NLS-1$

  private String m_appenderName = null;
  
  private List<String> m_filterNamesList = null;

  protected void init(CNode cnode) throws ConfigException {
    m_appenderName = cnode.getString(APPENDER_NAME_NODE_NAME);
    m_filterNamesList = createStringsList(cnode.getNodes(FILTERS_NODE_NAME));
  }

  /**
   * @return the appenderName
   */
  public String getAppenderName() {
    return m_appenderName;
  }

  public List<String> getFilterNamesList() {
    return m_filterNamesList;
  }
  
  /**
   * Entries with no name are skipped, so the result may be shorter than nodes.
   */
  private List<String> createStringsList(List nodes) throws ConfigException {
    List<String> stringsList = new ArrayList<String>(nodes.size());
    for(Object cnode : nodes){
      String name = ((CNode)cnode).getString("name");
      if (name != null) {
        name = getShortName(name);
        stringsList.add(name);
      }
    }
    
    return stringsList;
  }
  
  /**
   * For "filters/console" lastIndexOf gives 7 and the result is "console"; with no slash it gives
   * -1 and the whole name is kept.
   */
  private String getShortName(String appenderName) {
    int lastSeperatorIndex = appenderName.lastIndexOf("/");
    String result = appenderName.substring(lastSeperatorIndex+1);
    return result;
  }
  
  private Appender<ILoggingEvent> logbackAppender;
public Appender<ILoggingEvent> getLogbackAppender() {
	return logbackAppender;
}

public void setLogbackAppender(Appender<ILoggingEvent> logbackAppender) {
	this.logbackAppender = logbackAppender;
}
}
