/*
 * A plain alert action of type 1. It has a message and a primary button label, and both button
 * clicks do nothing. Both values are stored in one Bundle, so writeToParcel and CREATOR carry the
 * whole state as a single bundle.
 */
package com.belrino.gvphone.callstaff;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.belrino.gvphone.R;

public class SimpleAlertAction implements Parcelable, AlertAction {

	Bundle extras = new Bundle();

	@Override
	public int getIconRes() {
		return R.drawable.ic_launcher;
	}

	public void setPosButtonName(int button) {
		this.extras.putInt("PosButtonName", button);

	}

	@Override
	public int getSecondaryTextRes() {
		// 0 means no secondary label resource.
		return 0;
	}

	@Override
	public int getTitleRes() {
		return R.string.app_name;
	}

	@Override
	public String getMessage() {
		return extras.getString("message");
	}

	public void setMessage(String msg) {
		this.extras.putString("message", msg);
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public int getPrimaryTextRes() {
		// Returns 0 if setPosButtonName was never called.
		return extras.getInt("PosButtonName");
	}

	@Override
	public void onPrimaryClick(Activity activity) {

	}

	@Override
	public void onSecondaryClick(Activity activity) {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(extras);
	}

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public SimpleAlertAction createFromParcel(Parcel in) {
			SimpleAlertAction action = new SimpleAlertAction();
			// Replaces the default empty Bundle with the parceled one.
			action.extras = in.readBundle();
			return action;
		}

		public SimpleAlertAction[] newArray(int size) {
			return new SimpleAlertAction[size];
		}
	};
}
