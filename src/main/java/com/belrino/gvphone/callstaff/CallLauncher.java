package com.belrino.gvphone.callstaff;

import android.app.Activity;
import android.content.Intent;

import com.belrino.gvphone.contacts.ContactsHelper;

/** The call under way: its number, direction and time. An outgoing call goes on to the call screen. */
public class CallLauncher {
	public static final CallLauncher instance = new CallLauncher();
	public static final CallLauncher launcher = instance;

	private String number;
	private CallDirection direction = CallDirection.Ended;
	private long time;
	private boolean phoneInCall;

	public void setNumber(String number) {
		this.number = number;
	}

	public void call(String number) {
		setNumber(number);
	}

	public void callNumber(String number) {
		setNumber(number);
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

	/** Calls the number set, from the named screen: the call screen opens and places the call. */
	public void callFrom(Activity activity, String source) {
		direction = CallDirection.DialOut;
		time = System.currentTimeMillis();
		activity.startActivity(new Intent().setClassName(activity, "com.belrino.gvphone.ui.CallingActivity")
				.putExtra("number_type", ContactsHelper.getNumberTypeLabel(activity, number)));
	}

	public void launchCall(Activity activity, String source) {
		callFrom(activity, source);
	}
}
