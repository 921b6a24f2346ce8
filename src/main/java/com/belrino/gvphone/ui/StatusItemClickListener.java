/*
 * Applies the choice made in StatusDialog; positions 0 to 3 mean Online, Busy, Offline and Logout,
 * in the order buildStatusItems creates them. The three status choices store the chosen StatusInfo
 * type name under current_status, clear the activity's pendingChange flag, and update the status
 * text and icon. Logout only clears a per-user preference and shows a tip. Every handled position
 * dismisses the dialog.
 */
package com.belrino.gvphone.ui;

import android.view.View;
import android.widget.AdapterView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.chatlib.ChatLogin;
import com.tormerio.chatlib.MeStatus;
import com.tormerio.chatlib.domain.StatusInfo;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.GVoiceSettings;

class StatusItemClickListener implements AdapterView.OnItemClickListener {
    
    final StatusDialog dialog;
    
    StatusItemClickListener(StatusDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position,
            long id) {
        switch (position) {
        case 0:
            HSAnalytics.sharedAnalytics().logEvent("Settings_Account_StatusAvailable_Clicked");
            dialog.activity.prefs.putString("current_status", StatusInfo.Type.ONLINE.name());
            dialog.activity.pendingChange = false;
            GVoiceSettings.callRinging = false;
            // When MeStatus is OFFLINE, the choice is only saved: the screen shows connecting and
            // MainActivity.checkLogin is started instead of setting the status directly. While the
            // status is already CONNECTING, the same display appears but no new login starts. Only
            // in any other state is MeStatus.setStatus called right away.
            if (MeStatus.MyStatus == StatusInfo.Type.OFFLINE) {
                dialog.activity.statusText.setText(R.string.LoginConnecting);
                dialog.activity.statusIcon.setVisibility(View.GONE);
                MainActivity.getInstance().checkLogin();
            } else if (MeStatus.MyStatus == StatusInfo.Type.CONNECTING) {
                dialog.activity.statusText.setText(R.string.LoginConnecting);
                dialog.activity.statusIcon.setVisibility(View.GONE);
            } else {
                dialog.activity.statusIcon.setVisibility(View.VISIBLE);
                dialog.activity.statusText.setText(R.string.Online);
                MeStatus.setStatus(StatusInfo.Type.ONLINE, null);
                dialog.activity.statusIcon.setBackgroundResource(R.drawable.monkey_android_main_status_call_online);
            }
            GVoiceSettings.callRinging = false;
            dialog.dismiss();
            break;
        case 1:
            HSAnalytics.sharedAnalytics().logEvent("Settings_Account_StatusBusy_Clicked");
            dialog.activity.prefs.putString("current_status", StatusInfo.Type.BUSY.name());
            dialog.activity.pendingChange = false;
            GVoiceSettings.callRinging = false;
            // Same three-way decision as the Online case, but with BUSY and its do-not-disturb
            // icon.
            if (MeStatus.MyStatus == StatusInfo.Type.OFFLINE) {
                dialog.activity.statusText.setText(R.string.LoginConnecting);
                dialog.activity.statusIcon.setVisibility(View.GONE);
                MainActivity.getInstance().checkLogin();
            } else if (MeStatus.MyStatus == StatusInfo.Type.CONNECTING) {
                dialog.activity.statusText.setText(R.string.LoginConnecting);
                dialog.activity.statusIcon.setVisibility(View.GONE);
            } else {
                dialog.activity.statusIcon.setVisibility(View.VISIBLE);
                dialog.activity.statusText.setText(R.string.Busy);
                MeStatus.setStatus(StatusInfo.Type.BUSY, null);
                dialog.activity.statusIcon.setBackgroundResource(R.drawable.monkey_android_main_status_call_donotdisturb);
            }
            GVoiceSettings.callRinging = false;
            dialog.dismiss();
            break;
        case 2:
            HSAnalytics.sharedAnalytics().logEvent("Settings_Account_StatusOffline_Clicked");
            dialog.activity.prefs.putString("current_status", StatusInfo.Type.OFFLINE.name());
            dialog.activity.pendingChange = false;
            dialog.activity.statusIcon.setVisibility(View.VISIBLE);
            dialog.activity.statusText.setText(R.string.Offline);
            // Offline is the only choice that sets callRinging to true. The status is set to
            // OFFLINE before ChatLogin.logout is called, and the icon is shown whatever the
            // current state is.
            GVoiceSettings.callRinging = true;
            MeStatus.setStatus(StatusInfo.Type.OFFLINE, null);
            dialog.activity.statusIcon.setBackgroundResource(R.drawable.monkey_android_main_status_call_offline);
            ChatLogin.logout();
            dialog.dismiss();
            break;
        case 3:
            HSAnalytics.sharedAnalytics().logEvent("Settings_Account_StatusLogout_Clicked");
            dialog.dismiss();
            // The preference key is the stored avatar name with welcome_show appended, so avatar
            // user1 gives user1welcome_show, and with no avatar stored the key is just
            // welcome_show. The presence status itself is not changed here.
            String userName = dialog.activity.prefs.getString("avatar", "");
            dialog.activity.prefs.putString(userName + "welcome_show", "");
            dialog.activity.showMessage(R.string.logout_tips);
            break;
        // Positions beyond the four rows are ignored and leave the dialog open.
        default:
            break;
        }
    }

}
