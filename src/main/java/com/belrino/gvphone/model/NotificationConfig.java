/*
 * Holds notification settings: priority, timeout, tag, title, subtitle, message and an enabled
 * flag. Each setter returns this so a configuration can be built in one chained expression. Unset
 * fields read as 0, null or false.
 */
package com.belrino.gvphone.model;

public class NotificationConfig {

	private int priority;

	/**
	 * Stored as given; no unit is applied or checked.
	 */
	private long timeout;

	private String tag;
	
	private String title;
	
	private String subtitle;
	
	private String message;
	
	private boolean enabled;
	
	public NotificationConfig setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public NotificationConfig setTimeout(long timeout) {
		this.timeout = timeout;
		return this;
	}

	public NotificationConfig setTitle(String title) {
		this.title = title;
		return this;
	}

	public NotificationConfig setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public NotificationConfig setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		return this;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public NotificationConfig setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public NotificationConfig setTag(String tag) {
		this.tag = tag;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getPriority() {
		return priority;
	}

	public long getTimeout() {
		return timeout;
	}

	public String getTag() {
		return tag;
	}

}
