/*
 * Holds a number, a Period and a list of Violation objects as one report value. Nothing is copied
 * or validated; the constructor's arguments are returned unchanged by the getters.
 */
package mellano.core.bbbptracker.notification;

import mellano.core.bbbptracker.Violation;

import java.util.List;

public class ViolationReport {
	
	private final int num;
	private final Period period;
	private final List<Violation> violations;

	public ViolationReport(int num, Period period, List<Violation> violations) {
		super();
		this.num = num;
		this.period = period;
		this.violations = violations;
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
	 * @return the violations
	 */
	public List<Violation> getViolations() {
		return violations;
	}

}
