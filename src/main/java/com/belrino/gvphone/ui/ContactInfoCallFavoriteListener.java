/*
 * Handles the two-item dialog offered for a contact number. Choosing item 0 saves the number as a
 * call favorite together with the activity's avatar path, and choosing item 1 dismisses the
 * dialog. Before saving, a source tag is written to the shared GVoiceSettings.selectedContactId;
 * the tag is chosen from the extras of the intent that opened the contact-info screen. Both items
 * end by hiding the activity's menu.
 */
package com.belrino.gvphone.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.contacts.ContactsHelper;

class ContactInfoCallFavoriteListener implements DialogInterface.OnClickListener {
    final ContactInfoActivity activity;
    private final Bundle extras;
    private final String number;

    ContactInfoCallFavoriteListener(ContactInfoActivity activity, Bundle extras, String number) {
        this.activity = activity;
        this.extras = extras;
        this.number = number;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // With null extras nothing is saved, but the menu is still hidden below.
                if (this.extras != null) {
                    String initAdd = this.extras.getString("init_add");
                    String from = this.extras.getString("from");
                    // An "init_add" extra takes precedence over "from". This path also finishes
                    // the info screen and the contact list, and hideMenu still runs afterwards.
                    if (initAdd != null) {
                        GVoiceSettings.selectedContactId = "Favorites";
                        ContactsHelper.addCallFavorite(this.number, this.activity.avatarPath);
                        this.activity.finish();
                        ContactListActivity.instance.finish();
                    } else if (from != null) {
                        // A "from" value containing neither marker saves nothing.
                        if (from.contains("MessagesInfo")) {
                            GVoiceSettings.selectedContactId = "MessagesInfo";
                            ContactsHelper.addCallFavorite(this.number, this.activity.avatarPath);
                        } else if (from.contains("CallLogsInfo")) {
                            GVoiceSettings.selectedContactId = "CallLogsInfo";
                            ContactsHelper.addCallFavorite(this.number, this.activity.avatarPath);
                        }
                    } else {
                        GVoiceSettings.selectedContactId = "ContactInfo";
                        ContactsHelper.addCallFavorite(this.number, this.activity.avatarPath);
                    }
                }
                this.activity.hideMenu();
                return;
            case 1:
                dialog.dismiss();
                this.activity.hideMenu();
                return;
            default:
                return;
        }
    }
}
