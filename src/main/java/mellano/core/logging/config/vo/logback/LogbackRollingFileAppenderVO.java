/*
 * Holds the settings of a rolling-file appender read from a configuration node: a layout pattern,
 * a file name, a file name pattern, a backup index limit and a file size limit. init fills these
 * once, after the base class has read its own part of the same node, and the getters then return
 * the stored values. Before init runs, the three strings are null and both numbers are 0.
 */
package mellano.core.logging.config.vo.logback;

import mellano.core.logging.config.vo.AbstractAppenderVO;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class LogbackRollingFileAppenderVO extends AbstractAppenderVO {

	private static final String LAYOUT_PATTERN_NODE_NAME = "layoutPattern";
	private static final String FILE_NAME_NODE_NAME = "fileName";
	private static final String FILE_NAME_PATTERN_NODE_NAME = "fileNamePattern";
	private static final String MAX_BACKUP_INDEX_NODE_NAME = "maxBackupIndex";
	private static final String MAX_FILE_SIZE_NODE_NAME = "maxFileSize";

	private String m_layoutPattern = null;

	private String m_fileName = null;

	private String m_fileNamePattern = null;

	private int m_maxBackupIndex;

	private int m_maxFileSize;

	/**
	 * CTOR
	 */
	public LogbackRollingFileAppenderVO() {

	}

	@Override
	public void init(CNode rollingAppenderNode) throws ConfigException {

		// Base-class fields are read first, so a ConfigException from the common part ends init
		// before any rolling-file value is assigned.
		super.init(rollingAppenderNode);

		m_layoutPattern = 
				rollingAppenderNode.getString(LAYOUT_PATTERN_NODE_NAME);

		m_fileName = 
				rollingAppenderNode.getString(FILE_NAME_NODE_NAME);

		m_fileNamePattern = 
				rollingAppenderNode.getString(FILE_NAME_PATTERN_NODE_NAME);

		m_maxBackupIndex = 
				rollingAppenderNode.getInt(MAX_BACKUP_INDEX_NODE_NAME);

		// Stored as a plain int with no unit conversion; getMaxFileSize returns it exactly as read
		// from the node.
		m_maxFileSize = 
				rollingAppenderNode.getInt(MAX_FILE_SIZE_NODE_NAME);

	}

	public String getLayoutPattern() {
		return m_layoutPattern;
	}

	public String getFileName() {
		return m_fileName;
	}

	public String getFileNamePattern() {
		return m_fileNamePattern;
	}

	public int getMaxBackupIndex() {
		return m_maxBackupIndex;
	}

	public int getMaxFileSize() {
		return m_maxFileSize;
	}

}
