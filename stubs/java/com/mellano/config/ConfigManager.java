/*
 * Stand-in for the configuration library that the framework imports but does not ship
 * (stubs/, see README): loads one XML configuration file into a tree of CNodes and reloads
 * it when the file changes.
 */
package com.mellano.config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.security.SecurityContext;

public class ConfigManager {
	private static final ConfigManager INSTANCE = new ConfigManager();

	private final SecurityContext m_SecurityContext = new SecurityContext();
	private URL m_RootXmlURI;
	private CNode m_Root;
	private long m_LastModified;

	public static ConfigManager getInstance() {
		return INSTANCE;
	}

	public static ConfigManager getIndependentInstance() {
		return new ConfigManager();
	}

	public void setRootXmlURI(URL url) {
		m_RootXmlURI = url;
	}

	public synchronized void initialize() throws ConfigException {
		m_LastModified = lastModified();
		m_Root = parse();
	}

	/** The current tree's root, null before initialize(). */
	public synchronized CNode getRoot() {
		return m_Root;
	}

	public SecurityContext getSecurityContext() {
		return m_SecurityContext;
	}

	/** Whether the file still has the last-modified time seen at the last load attempt. */
	synchronized boolean isFileUnchanged() {
		return lastModified() == m_LastModified;
	}

	/** Reloads once per change of the file; a failed parse keeps the current tree. */
	synchronized CNode refresh() throws ConfigException {
		if (!isFileUnchanged()) {
			m_LastModified = lastModified();
			m_Root = parse();
		}
		return m_Root;
	}

	private CNode parse() throws ConfigException {
		if (m_RootXmlURI == null) {
			throw new ConfigException("No configuration file is set");
		}
		try (InputStream in = m_RootXmlURI.openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			return new CNode(this, null, doc.getDocumentElement());
		} catch (Exception e) {
			throw new ConfigException("Cannot load the configuration " + m_RootXmlURI, e);
		}
	}

	private long lastModified() {
		if (m_RootXmlURI == null) {
			return 0;
		}
		try {
			if ("file".equals(m_RootXmlURI.getProtocol())) {
				return new File(m_RootXmlURI.toURI()).lastModified();
			}
			URLConnection conn = m_RootXmlURI.openConnection();
			return conn.getLastModified();
		} catch (Exception e) {
			return 0;
		}
	}
}
