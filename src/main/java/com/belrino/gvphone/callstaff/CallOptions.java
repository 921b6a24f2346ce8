/*
 * Bundles a level, an enabled flag and a timestamp. Each setter returns this so the values can be
 * chained in one expression. Unset values read as 0 or false.
 */
package com.belrino.gvphone.callstaff;

public class CallOptions {

	private int level;

	private boolean enabled;

	private long timestamp;

	public CallOptions setLevel(int level) {
		this.level = level;
		return this;
	}

	public CallOptions setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public CallOptions setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getLevel() {
		return level;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
