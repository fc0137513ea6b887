/*
 * Pairs a number with a list of License entries; both are stored as given, and num is not derived
 * from the list size.
 */
package mellano.core.bbbptracker.notification;

import java.util.List;

public class LicenseReport {
	
	private final int num;
	private final List<License> m_licenses;
	
	public LicenseReport(int num, List<License> licenses) {
		super();
		this.num = num;
		this.m_licenses = licenses;
	}

	/**
	 * @return the num
	 */
	public int getNum() {
		return num;
	}

	/**
	 * @return the licenses
	 */
	public List<License> getLicenses() {
		return m_licenses;
	}	

}
