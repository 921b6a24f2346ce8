package com.belrino.gvphone.callstaff;

import android.app.Activity;
import android.content.Intent;

import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.contacts.ContactsHelper;
import com.belrino.gvphone.ui.CallingActivity;

/** The call under way: its number, direction and time. An outgoing call goes on to the call screen. */
public class CallLauncher {
	public static final CallLauncher instance = new CallLauncher();
	public static final CallLauncher launcher = instance;
	public static final CallLauncher current = instance;
	public static final CallLauncher currentCall = instance;

	private String number;
	private CallDirection direction = CallDirection.Ended;
	private long time;
	private boolean phoneInCall;
	private long startTime;
	private long duration = -1;
	private boolean failed;

	public void setNumber(String number) {
		this.number = number;
	}

	public void call(String number) {
		setNumber(number);
	}

	public void callNumber(String number) {
		setNumber(number);
	}

	public String getNumber() {
		return number;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public void setDirection(CallDirection direction) {
		this.direction = direction;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setPhoneInCall(boolean phoneInCall) {
		this.phoneInCall = phoneInCall;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/** How long the call talked (ms), or -1 while it is not connected. */
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/** Whether the call could not go through: the phone was already in a call of its own when it began. */
	public boolean isFailed() {
		return failed;
	}

	/** The call screen takes the call up. */
	public void init() {
		duration = -1;
		failed = CommonUtils.isPhoneInCall();
	}

	/** The call is over; its length stays for the reports after it. */
	public void reset() {
		direction = CallDirection.Ended;
		number = null;
		failed = false;
	}

	/** Calls the number set, from the named screen: the call screen opens and places the call. */
	public void callFrom(Activity activity, String source) {
		direction = CallDirection.DialOut;
		time = System.currentTimeMillis();
		activity.startActivity(new Intent(activity, CallingActivity.class)
				.putExtra("number_type", ContactsHelper.getNumberTypeLabel(activity, number)));
	}

	public void launchCall(Activity activity, String source) {
		callFrom(activity, source);
	}
}
