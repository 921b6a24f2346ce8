package com.belrino.gvphone.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.belrino.gvphone.LoginResult;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.service.DataUpdateService;

class MainActivity$1 extends Handler {
	final MainActivity activity;

	MainActivity$1(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.statusIcon.setVisibility(0);
		LoginResult result = LoginResult.values()[msg.what];
		switch (result) {
		case LOGIN_MISSING_USERNAME:
			activity.clearActivitiesAndRestart(activity);
			break;
		case LOGIN_MISSING_PASS:
			if (CommonUtils.isAppInForeground(activity))
				activity.updateStatusIcon();
			activity.sendBroadcast(new Intent()
					.setAction("com.belrino.gvphone.homekey_user_logout"));
			activity.showMessageDialog(2131296279);
			break;
		case LOGIN_NETWORK_ERROR:
			if (CommonUtils.isAppInForeground(activity)) {
				activity.updateStatusIcon();
				CommonUtils.showToast(2131296277);
			}
			activity.sendBroadcast(new Intent()
					.setAction("com.belrino.gvphone.homekey_user_logout"));
			break;
		case LOGIN_SUCCESS:
			if (activity.statusTimer != null) {
				activity.statusTimer.cancel();
				activity.statusTimer = null;
			}
			activity.sendBroadcast(new Intent()
					.setAction("com.belrino.gvphone.homekey_user_login"));
			Intent initIntent = new Intent(activity, DataUpdateService.class);
			activity.startService(initIntent);
			activity.updateStatusIcon();
			break;
		case LOGIN_USER_OR_PASS_WRONG:
			if (CommonUtils.isAppInForeground(activity))
				activity.updateStatusIcon();
			activity.sendBroadcast(new Intent()
					.setAction("com.belrino.gvphone.homekey_user_logout"));
			activity.showMessageDialog(2131296279);
			break;
		case LOGIN_WEBLOGINREQUIRED:
			if (CommonUtils.isAppInForeground(activity)) {
				activity.updateStatusIcon();
				activity.showMessageDialog(R.string.suspiciousactivity);
			}
			activity.sendBroadcast(new Intent()
					.setAction("com.belrino.gvphone.homekey_user_logout"));
			break;
		case LOGIN_CANNOTCONNECTTOGOOGLE:
			if (CommonUtils.isAppInForeground(activity)) {
				activity.updateStatusIcon();
				CommonUtils.showToast(2131296277);
			}
			activity.sendBroadcast(new Intent()
					.setAction("com.belrino.gvphone.homekey_user_logout"));
			break;
		case LOGIN_ACCOUNTDISABLED:
			if (CommonUtils.isAppInForeground(activity)) {
				activity.updateStatusIcon();
				activity.showMessageDialog(R.string.account_disabled);
			}
			activity.sendBroadcast(new Intent()
					.setAction("com.belrino.gvphone.homekey_user_logout"));
			break;
		case LOGIN_INVALIDSECONDFACTOR:
			if (CommonUtils.isAppInForeground(activity)) {
				activity.updateStatusIcon();
				activity.showMessageDialog(R.string.InvalidSecondFactor);
			}
			activity.sendBroadcast(new Intent()
					.setAction("com.belrino.gvphone.homekey_user_logout"));
			break;
		default:
			break;
		}
	}
}
