/*
 * Handles a two-item dialog that saves one number as a message favorite. Item 0 hides the menu,
 * sets the shared GVoiceSettings.selectedContactId to a source tag chosen from the launching
 * intent's extras, and saves through ContactsHelper.addMessageFavorite with the avatar path. Item
 * 1 dismisses the dialog and hides the menu.
 */
package com.belrino.gvphone.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.contacts.ContactsHelper;

class ContactInfoMessageFavoriteListener implements DialogInterface.OnClickListener {
    final ContactInfoActivity activity;
    private final Bundle extras;
    private final String number;

    ContactInfoMessageFavoriteListener(ContactInfoActivity activity, Bundle extras, String number) {
        this.activity = activity;
        this.extras = extras;
        this.number = number;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String from;
        switch (which) {
            case 0:
                // Unlike the dismiss item, this one hides the menu before saving. The menu is
                // therefore hidden even when null extras or an unmatched "from" value lead to no
                // save.
                this.activity.hideMenu();
                if (this.extras != null) {
                    String initAdd = this.extras.getString("init_add");
                    from = this.extras.getString("from");
                    // An "init_add" extra is checked before "from", and it is the only branch that
                    // also finishes the info screen and the contact list.
                    if (initAdd != null) {
                        GVoiceSettings.selectedContactId = "Favorites";
                        ContactsHelper.addMessageFavorite(this.number, this.activity.avatarPath);
                        this.activity.finish();
                        ContactListActivity.instance.finish();
                        return;
                    } else if (from != null) {
                        if (from.contains("MessagesInfo")) {
                            GVoiceSettings.selectedContactId = "MessagesInfo";
                            ContactsHelper.addMessageFavorite(this.number, this.activity.avatarPath);
                            return;
                        } else if (from.contains("CallLogsInfo")) {
                            GVoiceSettings.selectedContactId = "CallLogsInfo";
                            ContactsHelper.addMessageFavorite(this.number, this.activity.avatarPath);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        // Neither extra is present, so the favorite is tagged "ContactInfo".
                        GVoiceSettings.selectedContactId = "ContactInfo";
                        ContactsHelper.addMessageFavorite(this.number, this.activity.avatarPath);
                        return;
                    }
                }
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
