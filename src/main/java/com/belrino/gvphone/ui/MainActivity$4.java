package com.belrino.gvphone.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.tormerio.chatlib.Data;
import com.tormerio.util.HSLog;
import com.tormerio.version.HSVersionControl;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.CallControlBase;
import com.belrino.gvphone.contacts.GmailContactStore;
import com.belrino.gvphone.contacts.MessageUtils;

class MainActivity$4
  extends BroadcastReceiver
{
  final MainActivity activity;
  
  MainActivity$4(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    HSLog.d("ihsinvitate", "onreceive entranced, action is " + intent.getAction());
    if (intent.getAction().equals("com.belrino.gvphone.updatecalllogs"))
    {
      int callCount = CallControlBase.getUnreadCallCount();
      if ((callCount > 0) && (callCount < 10))
      {
        this.activity.callLogBadge.setVisibility(0);
        this.activity.callLogBadge.setText(String.valueOf(callCount));
        this.activity.callLogBadge.setBackgroundResource(R.drawable.monkey_android_badge_single);
      }
      else if ((callCount >= 10) && (callCount < 100))
      {
        this.activity.callLogBadge.setVisibility(0);
        this.activity.callLogBadge.setText(String.valueOf(callCount));
        this.activity.callLogBadge.setBackgroundResource(R.drawable.monkey_android_badge_double);
      }
      else if (callCount >= 100)
      {
        this.activity.callLogBadge.setVisibility(0);
        this.activity.callLogBadge.setText("...");
      }
      else
      {
        this.activity.callLogBadge.setVisibility(4);
      }
    }
    else if (intent.getAction().equals("com.belrino.gvphone.updatesms"))
    {
      int msgCount = MessageUtils.getUnreadMessageCount();
      if ((msgCount > 0) && (msgCount < 10))
      {
        this.activity.messageBadge.setVisibility(0);
        this.activity.messageBadge.setText(String.valueOf(msgCount));
        this.activity.messageBadge.setBackgroundResource(R.drawable.monkey_android_badge_single);
      }
      else if ((msgCount >= 10) && (msgCount < 100))
      {
        this.activity.messageBadge.setVisibility(0);
        this.activity.messageBadge.setText(String.valueOf(msgCount));
        this.activity.messageBadge.setBackgroundResource(R.drawable.monkey_android_badge_double);
      }
      else if (msgCount >= 100)
      {
        this.activity.messageBadge.setVisibility(0);
        this.activity.messageBadge.setText("...");
      }
      else
      {
        this.activity.messageBadge.setVisibility(4);
      }
    }
    else if (intent.getAction().equals(Data.Action.GtalkConClosed))
    {
      if (!HSVersionControl.sharedVersionControl().firstTimeLaunchApp())
      {
        this.activity.handleConnectionChange(context);
      }
    }
    else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
    {
      if (intent.getBooleanExtra("noConnectivity", false)) {
        GmailContactStore.resetPresenceStatus();
        CommonUtils.sendActionBroadcast(context, "com.belrino.gvphone.updatecontact");
      }
      this.activity.handleConnectionChange(context);
    }
    else if (intent.getAction().equals("com.belrino.gvphone.homekey_user_login"))
    {
      if (CommonUtils.isAppInForeground(context)) {
        Toast.makeText(context, R.string.conn_gtalk, 0).show();
      }
      this.activity.updateStatusIcon();
    }
    else if (intent.getAction().equals("com.belrino.gvphone.homekey_user_logout"))
    {
      if (CommonUtils.isAppInForeground(context)) {
        this.activity.updateStatusIcon();
      }
    }
    else if (intent.getAction().equals("com.belrino.gvphone.updateUserGrade"))
    {
      int grade = AccountUtils.getAccountLevel(this.activity.account);
      GVoiceSettings.selectedPresence = grade;
      if (grade == GVoiceSettings.levelAdvanced) {
        this.activity.settingTipsText.setVisibility(4);
      } else {
        if ((grade != GVoiceSettings.levelPrimary) && (grade != GVoiceSettings.levelUnknown)) {
          this.activity.settingTipsText.setText("1");
        } else {
          this.activity.settingTipsText.setText("2");
        }
        this.activity.settingTipsText.setVisibility(0);
      }
    }
  }
}
