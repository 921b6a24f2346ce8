package com.belrino.gvphone.model;

/**
 * Plain call record. direction and state are unchecked ints, and number, contactName and id are
 * public fields.
 */
public class CallRecord {
	public String number;
	public String contactName;
	public long id;

	private long startTime;
	private long endTime;
	private int direction;
	private int state;

	/**
	 * @return the time
	 */

	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param d
	 *            the direction to set
	 */

	public void setDirection(int d) {
		direction = d;
	}

	/**
	 * @param time
	 *            the time to set
	 */

	public void setStartTime(long time) {
		startTime = time;
	}

	/**
	 * @return the timestamp when this call ended
	 */

	public long getEndTime() {
		return endTime;
	}

	/**
	 * @param s
	 *            the state to set
	 */

	public void setState(int s) {
		state = s;
	}

	/**
	 * @param time
	 *            the timestamp when this call ended
	 */

	public void setEndTime(long time) {
		endTime = time;
	}

	/**
	 * @return the call direction
	 */

	public int getDirection() {
		return direction;
	}

	/**
	 * @return the state
	 */

	public int getState() {
		return state;
	}
}
