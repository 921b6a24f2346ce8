/*
 * An alert action offering an invite or upgrade step during a call. The level and message live in
 * a single Bundle, so writeToParcel and CREATOR move all state as one bundle. The secondary button
 * depends on the level: at levelAdvanced it opens the contact list in invite mode; otherwise it
 * sets static app flags and opens the guide screen. The primary "later" button does nothing.
 */
package com.belrino.gvphone.callstaff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.belrino.gvphone.R;
import com.belrino.gvphone.ui.ContactListActivity;
import com.belrino.gvphone.ui.GuideActivity;
import com.belrino.gvphone.ui.WelcomeActivity;
import com.belrino.gvphone.common.GVoiceSettings;

public class InviteOnCallTime implements Parcelable, AlertAction {

	Bundle extras = new Bundle();

	public void setLevel(int level) {
		this.extras.putInt("level", level);
	}

	public void setMessage(String msg) {
		this.extras.putString("msg", msg);
	}

	@Override
	public int getSecondaryTextRes() {
		return getLevel() == GVoiceSettings.levelAdvanced ? R.string.invite_now : R.string.get_it_now;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getLevel() {
		// An unset level reads as 0.
		return extras.getInt("level");
	}

	@Override
	public int getIconRes() {
		return R.drawable.ic_launcher;
	}

	@Override
	public int getTitleRes() {
		return R.string.app_name;
	}

	@Override
	public String getMessage() {
		return extras.getString("msg");
	}

	@Override
	public int getType() {
		// Type code 2; SimpleAlertAction uses 1.
		return 2;
	}

	@Override
	public int getPrimaryTextRes() {
		return R.string.later;
	}

	@Override
	public void onSecondaryClick(Activity activity) {
		if (getLevel() == GVoiceSettings.levelAdvanced) {
			Intent intent = new Intent(activity, ContactListActivity.class);
			intent.putExtra("IsInviteFriends", true);
			Bundle bundle = new Bundle();
			bundle.putString("invite_gtalk", "invite_gtalk");
			intent.putExtras(bundle);
			activity.startActivity(intent);
		} else {
			// These static flags and callState are set before the guide starts, so the guide sees
			// them when it opens.
			WelcomeActivity.mainLaunched = true;
			WelcomeActivity.isActive = true;
			GVoiceSettings.callState = GVoiceSettings.levelIntermediate;
			Intent intent = new Intent(activity, GuideActivity.class);
			intent.putExtra("showcancel", "true");
			activity.startActivity(intent);
			// Must follow startActivity to apply the fade to that transition.
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	public void onPrimaryClick(Activity activity) {

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(extras);
	}

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public InviteOnCallTime createFromParcel(Parcel in) {
			InviteOnCallTime action = new InviteOnCallTime();
			// Replaces the default empty Bundle wholesale with the one written by writeToParcel.
			action.extras = in.readBundle();
			return action;
		}

		public InviteOnCallTime[] newArray(int size) {
			return new InviteOnCallTime[size];
		}
	};
}
