package com.belrino.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/** The phone's address book as its contacts provider serves it: contacts, their numbers and addresses, starred or not. */
public class AddressBook extends ContentProvider {

    private SQLiteDatabase db;

    public static AddressBook install() {
        return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, mimetype TEXT,"
                + " data1 TEXT, starred INTEGER DEFAULT 0)");
        return true;
    }

    /** A contact with a number; returns its id. */
    public long add(String name, String number) {
        return add(name, Phone.CONTENT_ITEM_TYPE, number);
    }

    /** A contact with an e-mail address; returns its id. */
    public long addEmail(String name, String address) {
        return add(name, Email.CONTENT_ITEM_TYPE, address);
    }

    private long add(String name, String mimetype, String data) {
        long id = db.compileStatement("SELECT IFNULL(MAX(contact_id), 0) + 1 FROM data").simpleQueryForLong();
        ContentValues row = new ContentValues();
        row.put("contact_id", id);
        row.put("display_name", name);
        row.put("mimetype", mimetype);
        row.put("data1", data);
        db.insert("data", null, row);
        return id;
    }

    public boolean isStarred(long contactId) {
        return db.compileStatement("SELECT MAX(starred) FROM data WHERE contact_id = " + contactId).simpleQueryForLong() == 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        String table = path.startsWith("/contacts")
                ? "(SELECT contact_id AS _id, display_name, MAX(starred) AS starred FROM data GROUP BY contact_id)"
                : "(SELECT * FROM data WHERE mimetype = '" + (path.endsWith("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE) + "')";
        return db.query(table, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int updated = db.update("data", values, "contact_id = ?", new String[]{uri.getLastPathSegment()});
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return updated;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
