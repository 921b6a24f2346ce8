/*
 * Reacts to a tap on a row of the contact's email list by reading the row's "data1" column and
 * branching on the launching intent's extras. An "invite_gtalk" extra sends an invite and logs an
 * analytics event, and an "isFromCalling" extra closes the contact list. With neither extra, a
 * three-option dialog is shown, and its ContactInfoEmailOptionListener receives the same event map
 * and value.
 */
package com.belrino.gvphone.ui;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tormerio.HSAnalytics.HSAnalytics;
import com.belrino.gvphone.R;
import com.belrino.gvphone.contacts.AccountUtils;

import java.util.HashMap;
import java.util.Map;

class ContactInfoEmailItemClickListener implements AdapterView.OnItemClickListener {
    final ContactInfoActivity activity;

    ContactInfoEmailItemClickListener(ContactInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Map eventParams = new HashMap();
        Cursor c = (Cursor) this.activity.emailAdapter.getItem(position);
        String number = c.getString(c.getColumnIndex("data1"));
        Bundle extras = this.activity.getIntent().getExtras();
        // Without extras the tap does nothing.
        if (extras != null) {
            String isInvite = extras.getString("invite_gtalk");
            if (isInvite != null) {
                AccountUtils.sendInvite(number, this.activity.avatarPath);
                eventParams.put("From", "InviteFriends");
                HSAnalytics.sharedAnalytics().logEvent("Friends_Invitation_WillSent", eventParams);
            }
            String isFromCalling = extras.getString("isFromCalling");
            if (isFromCalling != null) {
                ContactListActivity.instance.finish();
            } else if (isInvite == null && isFromCalling == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setTitle(number);
                builder.setItems(new String[]{this.activity.getString(R.string.addfriend), this.activity.getString(R.string.inviteToMo), this.activity.getString(R.string.Cancel)}, new ContactInfoEmailOptionListener(this, eventParams, number));
                // The dialog is recorded in the activity's dialogs list before it is shown.
                this.activity.dialogs.add(builder.create());
                builder.show();
            }
        }
    }
}
