package com.tormerio.contacts.provider;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.tormerio.app.framework.b;
import com.tormerio.contacts.api.IPhoneContact.HSContactContent;

import java.util.ArrayList;

/** Reads the phone's address book. */
public class ContactsProvider {

    private static final ContactsProvider instance = new ContactsProvider();

    public static ContactsProvider getInstance() {
        return instance;
    }

    /** Every number (type 0) or e-mail address (type 1) in the address book. */
    public ArrayList<HSContactContent> getContactContents(int type) {
        Uri uri = type == 0 ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI : ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String column = type == 0 ? ContactsContract.CommonDataKinds.Phone.NUMBER : ContactsContract.CommonDataKinds.Email.ADDRESS;
        ArrayList<HSContactContent> contents = new ArrayList<HSContactContent>();
        Cursor cursor = b.a().getContentResolver().query(uri, new String[]{column, ContactsContract.Data.DISPLAY_NAME}, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            contents.add(new HSContactContent(type, cursor.getString(0), cursor.getString(1)));
        }
        if (cursor != null) {
            cursor.close();
        }
        return contents;
    }
}
