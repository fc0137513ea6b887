/*
 * Immutable record of one licence entry: an id, a name and a start date. The constructor
 * normalises the date, and equals and hashCode compare all three fields null-safely, so instances
 * behave as values in sets and maps.
 */
package mellano.core.bbbptracker.notification;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class License {

	private String m_bbbpid;
	
	private String m_bbbpName;
	
	private Date m_since;

	public License(String bbbpid, String bbbpName, Date since) {
		super();
		m_bbbpid = bbbpid;
		m_bbbpName = bbbpName;
		// Timestamp.equals matches only other Timestamps, so a Timestamp is copied into a plain
		// Date with the same milliseconds; otherwise a License built from a Timestamp would never
		// equal one built from a Date for the same instant. Any other Date is stored as given.
		if(since instanceof Timestamp)
			m_since = new Date(since.getTime());
		else
			m_since = since;
	}

	/**
	 * @return the bbbpid
	 */
	public String getBbbpId() {
		return m_bbbpid;
	}

	/**
	 * @return the bbbpName
	 */
	public String getBbbpName() {
		return m_bbbpName;
	}

	/**
	 * @return the since
	 */
	public Date getSince() {
		return m_since;
	}
	
	public String getSince(String format) {
		// A new SimpleDateFormat is built on each call, so no formatter instance is shared between
		// callers.
		return new SimpleDateFormat(format).format(m_since);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_bbbpName == null) ? 0 : m_bbbpName.hashCode());
		result = prime * result + ((m_bbbpid == null) ? 0 : m_bbbpid.hashCode());
		result = prime * result + ((m_since == null) ? 0 : m_since.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		License other = (License) obj;
		if (m_bbbpName == null) {
			if (other.m_bbbpName != null)
				return false;
		} else if (!m_bbbpName.equals(other.m_bbbpName))
			return false;
		if (m_bbbpid == null) {
			if (other.m_bbbpid != null)
				return false;
		} else if (!m_bbbpid.equals(other.m_bbbpid))
			return false;
		if (m_since == null) {
			if (other.m_since != null)
				return false;
		} else if (!m_since.equals(other.m_since))
			return false;
		return true;
	}
}
