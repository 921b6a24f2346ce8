package com.tormerio.contacts.api;

import android.content.Context;

import com.tormerio.app.framework.b;

/** Whether the user lets the phone's contacts be matched on the server, and the upload when allowed. */
public class ContactsUploadManager {

    public static boolean isUploadEnabled() {
        return b.a().getSharedPreferences("contacts_upload", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    public static void setUploadEnabled(boolean enabled) {
        b.a().getSharedPreferences("contacts_upload", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).commit();
    }

    public static void uploadContacts() {
        if (isUploadEnabled()) {
            com.belrino.tiger.contact.upload.ContactUploader.start();
        }
    }
}
