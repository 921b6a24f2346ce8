package com.tormerio.contacts.cache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.tormerio.app.framework.b;
import com.tormerio.contacts.PhoneContact;
import com.tormerio.contacts.api.IPhoneContact.HSContactContent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The phone's address book as contacts with their numbers and addresses; a starred contact is a favourite. */
public class HSContactCacheManager {

    private static final HSContactCacheManager instance = new HSContactCacheManager();

    public static HSContactCacheManager getInstance() {
        return instance;
    }

    /** Every contact by name, each with its numbers (contents of type 0) and e-mail addresses (type 1). */
    public List<PhoneContact> getContacts() {
        ContentResolver resolver = b.a().getContentResolver();
        Map<Long, PhoneContact> contacts = new LinkedHashMap<Long, PhoneContact>();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED}, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        while (cursor != null && cursor.moveToNext()) {
            contacts.put(cursor.getLong(0), new PhoneContact(cursor.getString(0), cursor.getString(1), 0, null, false, cursor.getInt(2) == 1));
        }
        close(cursor);
        Uri[] uris = {ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTENT_URI};
        for (int type = 0; type < 2; type++) {
            cursor = resolver.query(uris[type], new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                PhoneContact contact = contacts.get(cursor.getLong(0));
                if (contact != null) {
                    contact.addContent(new HSContactContent(type, cursor.getString(1), contact.getDisplayName()));
                    if (contact.getPhoneNumber() == null && type == 0) {
                        contact.setPhoneNumber(cursor.getString(1));
                    }
                }
            }
            close(cursor);
        }
        return new ArrayList<PhoneContact>(contacts.values());
    }

    /** Stars the contact in the address book, or takes its star away. */
    public void setContactHidden(long contactId, boolean hidden) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.STARRED, hidden ? 1 : 0);
        b.a().getContentResolver().update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), values, null, null);
    }

    private static void close(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
