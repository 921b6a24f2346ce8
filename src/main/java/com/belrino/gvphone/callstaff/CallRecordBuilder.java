/*
 * Collects a call's id, tag, label, code and start and end times. Each setter returns this, so a
 * record can be built in one chained expression. Unset fields read as null or 0.
 */
package com.belrino.gvphone.callstaff;

public class CallRecordBuilder {

	/**
	 * Set through setId and read back with getId; stays null until set.
	 */
	private String id;

	private String tag;

	private String label;

	private long startTime;

	private long endTime;

	private int code;

	public long getStartTime() {
		return startTime;
	}

	public CallRecordBuilder setCode(int code) {
		this.code = code;
		return this;
	}

	public CallRecordBuilder setStartTime(long startTime) {
		this.startTime = startTime;
		return this;
	}

	public CallRecordBuilder setId(String id) {
		this.id = id;
		return this;
	}

	public String getId() {
		return id;
	}

	public int getCode() {
		return code;
	}

	public CallRecordBuilder setEndTime(long endTime) {
		this.endTime = endTime;
		return this;
	}

	public CallRecordBuilder setLabel(String label) {
		this.label = label;
		return this;
	}

	public long getEndTime() {
		return endTime;
	}

	public CallRecordBuilder setTag(String tag) {
		this.tag = tag;
		return this;
	}

	public String getTag() {
		return tag;
	}

}
