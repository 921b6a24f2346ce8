package com.belrino.gvphone.ui;

import android.content.DialogInterface;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.util.HSLog;
import com.belrino.gvphone.contacts.AccountUtils;
import com.belrino.gvphone.contacts.GmailContactStore;

import java.util.Map;

class ContactInfoActivityClosure5OptionListener implements DialogInterface.OnClickListener {
    final ContactInfoActivityClosure5 outer;
    private final Map eventParams;
    private final String number;

    ContactInfoActivityClosure5OptionListener(ContactInfoActivityClosure5 contactInfoActivityClosure5, Map map, String str) {
        this.outer = contactInfoActivityClosure5;
        this.eventParams = map;
        this.number = str;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                GmailContactStore.addGtalkFriend(this.eventParams, this.outer.activity.avatarPath, this.outer.activity, this.number);
                return;
            case 1:
                AccountUtils.sendInvite(this.number, this.outer.activity.avatarPath);
                String isCallLogs = this.outer.activity.getIntent().getExtras().getString("from");
                if (isCallLogs == null) {
                    this.eventParams.put("From", "ContactInfo");
                } else {
                    this.eventParams.put("From", "CallLogs");
                }
                HSAnalytics.sharedAnalytics().logEvent("Friends_Invitation_WillSent", this.eventParams);
                HSLog.d("ihsflurry", "Friends_Invitation_WillSent = " + this.eventParams.toString());
                return;
            case 2:
                dialog.dismiss();
                return;
            default:
                return;
        }
    }
}
