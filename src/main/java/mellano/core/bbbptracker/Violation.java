/*
 * Holds one unlicensed use: the BBBP id and name, the application and module, the caller's stack
 * trace as lines, the report time and a row id assigned at insert. Tracker builds one at validate
 * time without an id, or from a stored row with only key fields and trace, and compares instances
 * by key and stack trace.
 */
package mellano.core.bbbptracker;

import mellano.core.bbbptracker.notification.Reportable;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Violation implements Reportable {
	
	private String id;
	private Date reported;
	private String bbbpId;
	private String bbbpName;
	private String application;
	private String module;
	private List<String> stacktrace;
	
	/**
	 * A Timestamp is copied into a plain Date with the same milliseconds; other dates are stored
	 * as given.
	 */
	public Violation(String id, Date reported, String bbbpId,
			String bbbName, String application, String module,
			List<String> stacktrace) {
		this.id = id;
		if(reported instanceof Timestamp) {
			this.reported = new Date(reported.getTime());
		} else {
			this.reported = reported;
		}
		this.bbbpId = bbbpId;
		this.bbbpName = bbbName;
		this.application = application;
		this.module = module;
		this.stacktrace = stacktrace;
	}

	public Violation(Date reported, String bbbpId,
			String bbbName, String application, String module,
			List<String> stacktrace) {
		this(null, reported, bbbpId, bbbName, application, module, stacktrace);
	}
	
	/**
	 * Form used for rows read back: no id, report time or name.
	 */
	public Violation(String bbbpId, String application, String module,
			List<String> stacktrace) {
		this(null, bbbpId, null, application, module, stacktrace);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getReported() {
		return reported;
	}

	public void setReported(Date reported) {
		this.reported = reported;
	}

	public String getBbbpId() {
		return bbbpId;
	}

	public void setBbbpId(String bbbpId) {
		this.bbbpId = bbbpId;
	}

	public String getBbbpName() {
		return bbbpName;
	}

	/**
	 * Sets bbbpName despite the shorter method name.
	 */
	public void setBbbName(String bbbName) {
		this.bbbpName = bbbName;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public List<String> getStacktrace() {
		return stacktrace;
	}

	public void setStacktrace(List<String> stacktrace) {
		this.stacktrace = stacktrace;
	}

	public String getReported(String format) {
		return new SimpleDateFormat(format).format(reported);
	}
	
	@Override
	public String toString() {
		String result = "App: " + application + " BBB Name: " + bbbpName;
		return result;
	}

}
