/*
 * Stand-in for the configuration library that the framework imports but does not ship
 * (stubs/, see README): one element of the configuration file. Its name is the element's
 * name, its value the element's own trimmed text, its children the child elements in order.
 * Paths step by child name ("a/b/c", every match followed); "//X" stands for any descendant
 * named X.
 */
package com.mellano.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.security.SecurityContext;

public class CNode {
	private static final int TYPE_ENCRYPTED = 7;

	private final ConfigManager m_Manager;
	private final CNode m_Root;
	private final String m_Name;
	private final String m_Value;
	private final String m_Path;
	private final int m_ValueType;
	private final List<CNode> m_Children = new ArrayList<CNode>();

	CNode(ConfigManager manager, CNode parent, Element element) {
		m_Manager = manager;
		m_Root = parent == null ? this : parent.m_Root;
		m_Name = element.getTagName();
		m_ValueType = "encrypted".equals(element.getAttribute("type")) ? TYPE_ENCRYPTED : 0;
		m_Path = (parent == null ? "" : parent.m_Path) + "/" + m_Name + position(element);
		StringBuilder text = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				m_Children.add(new CNode(manager, this, (Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(n.getNodeValue());
			}
		}
		m_Value = text.toString().trim();
	}

	/** "[n]" when the parent has several children of this name, else "". */
	private static String position(Element element) {
		Node parent = element.getParentNode();
		if (!(parent instanceof Element)) {
			return "";
		}
		int index = 0;
		int count = 0;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(element.getTagName())) {
				count++;
				if (n == element) {
					index = count;
				}
			}
		}
		return count > 1 ? "[" + index + "]" : "";
	}

	public String getName() {
		return m_Name;
	}

	public String getPath() {
		return m_Path;
	}

	public String getAbsolutePath() {
		return m_Path;
	}

	public ConfigManager getConfigManager() {
		return m_Manager;
	}

	public int getValueType() {
		return m_ValueType;
	}

	public String getString() throws ConfigException {
		return m_Value;
	}

	public String getString(String path) throws ConfigException {
		CNode node = getNode(path);
		return node == null ? null : node.m_Value;
	}

	public String getString(String path, String def) {
		List<CNode> nodes = select(path);
		return nodes.isEmpty() ? def : nodes.get(0).m_Value;
	}

	public boolean getBoolean(String path) throws ConfigException {
		return "true".equalsIgnoreCase(getString(path));
	}

	public boolean getBoolean(String path, boolean def) {
		String value = getString(path, null);
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		return "false".equalsIgnoreCase(value) ? false : def;
	}

	public int getInt(String path) throws ConfigException {
		String value = getString(path);
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConfigException("Not an integer at " + m_Path + "/" + path + ": " + value, e);
		}
	}

	public int getInt(String path, int def) {
		try {
			return Integer.parseInt(getString(path, null));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public long getLong(String path, long def) {
		try {
			return Long.parseLong(getString(path, null));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public CNode getNode(String path) throws ConfigException {
		List<CNode> nodes = select(path);
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	public CNode getChildNode(String name) throws ConfigException {
		for (CNode child : m_Children) {
			if (child.m_Name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	public List<CNode> getNodes(String path) throws ConfigException {
		return select(path);
	}

	public List<CNode> getArrayElements(String path) throws ConfigException {
		CNode node = getNode(path);
		return node == null ? new ArrayList<CNode>() : node.getChildren();
	}

	public List<CNode> getChildren() throws ConfigException {
		return Collections.unmodifiableList(m_Children);
	}

	public boolean isEncrypted() throws ConfigException {
		return isEncrypted(m_Manager.getSecurityContext());
	}

	public boolean isEncrypted(SecurityContext context) throws ConfigException {
		if (m_ValueType != TYPE_ENCRYPTED) {
			return false;
		}
		try {
			context.decrypt(m_Value);
			return true;
		} catch (ConfigException e) {
			return false;
		}
	}

	public String getDecryptedValue() throws ConfigException {
		return getDecryptedValue(m_Manager.getSecurityContext());
	}

	public String getDecryptedValue(SecurityContext context) throws ConfigException {
		return context.decrypt(m_Value);
	}

	public boolean isUpToDate() {
		return m_Manager.getRoot() == m_Root && m_Manager.isFileUnchanged();
	}

	public CNode getRefreshedNode() throws ConfigException {
		CNode node = m_Manager.refresh().find(m_Path);
		if (node == null) {
			throw new ConfigException("The node " + m_Path + " is no longer in the configuration");
		}
		return node;
	}

	private CNode find(String path) {
		if (m_Path.equals(path)) {
			return this;
		}
		for (CNode child : m_Children) {
			if (path.startsWith(child.m_Path)) {
				CNode found = child.find(path);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** All nodes at the path, in document order. */
	private List<CNode> select(String path) {
		List<CNode> current = new ArrayList<CNode>();
		current.add(this);
		int i = 0;
		while (i < path.length()) {
			boolean descendants = path.startsWith("//", i);
			i += descendants ? 2 : path.charAt(i) == '/' ? 1 : 0;
			int end = path.indexOf('/', i);
			end = end < 0 ? path.length() : end;
			String name = path.substring(i, end);
			i = end;
			if (name.isEmpty()) {
				continue;
			}
			List<CNode> next = new ArrayList<CNode>();
			for (CNode node : current) {
				node.collect(name, descendants, next);
			}
			current = next;
		}
		return current;
	}

	private void collect(String name, boolean descendants, List<CNode> into) {
		for (CNode child : m_Children) {
			if (child.m_Name.equals(name)) {
				into.add(child);
			}
			if (descendants) {
				child.collect(name, true, into);
			}
		}
	}
}
