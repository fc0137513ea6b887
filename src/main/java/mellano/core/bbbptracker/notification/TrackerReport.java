/*
 * Groups a number, a Period and a list of Tracker objects into one value. All three are stored as
 * passed, without copying or checks, and are exposed through getters.
 */
package mellano.core.bbbptracker.notification;

import mellano.core.bbbptracker.Tracker;

import java.util.List;

public class TrackerReport {
	
	private final int num;
	private final Period period;
	private final List<Tracker> trackers;
	
	public TrackerReport(int num, Period period, List<Tracker> trackers) {
		super();
		this.num = num;
		this.period = period;
		this.trackers = trackers;
	}

	/**
	 * @return the num
	 */
	public int getNum() {
		return num;
	}

	/**
	 * @return the period
	 */
	public Period getPeriod() {
		return period;
	}

	/**
	 * @return the trackers
	 */
	public List<Tracker> getTrackers() {
		return trackers;
	}

}
