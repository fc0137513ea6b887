package mellano.core.bbbptracker.notification;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The time span a report covers. Both dates are stored as passed, without checks or copying.
 */
public class Period {

	private final Date from;
	private Date to;

	public Period(Date from, Date to) {
		this.from = from;
		this.to = to;
	}

	public Date getFrom() {
		return from;
	}

	public Date getTo() {
		return to;
	}

	public void setTo(Date to) {
		this.to = to;
	}

	/**
	 * @return the start formatted with the SimpleDateFormat pattern
	 */
	public String getFrom(String pattern) {
		return new SimpleDateFormat(pattern).format(from);
	}

	/**
	 * @return the end formatted with the SimpleDateFormat pattern
	 */
	public String getTo(String pattern) {
		return new SimpleDateFormat(pattern).format(to);
	}
}
