package com.belrino.testing;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The phone's address book, which Robolectric lacks, as its contacts provider serves it: contacts (starred or not),
 * raw contacts, their numbers and e-mail addresses, and the phone lookup of ContactsContract, over an in-memory database. */
public class AddressBook extends ContentProvider {
    /** The data rows with their contact's name, as ContactsContract's data, phones and e-mails show them. */
    private static final String DATA = "(select data.*, display_name from data join contacts on contacts._id = contact_id)";
    /** The contacts on the phone before the program's next start, by name, with their numbers or addresses. */
    private static final Map<String, String[]> beforeStart = new LinkedHashMap<String, String[]>();
    private SQLiteDatabase db;

    /**
     * The phone (Robolectric) puts its address book up as the application is created, before the program's own start
     * runs (robolectric.properties names this shadow of Application), holding the contacts it had before.
     */
    @Implements(Application.class)
    public static class OnThePhone extends ShadowApplication {
        @Implementation
        protected void onCreate() {
            AddressBook book = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
            for (Map.Entry<String, String[]> contact : beforeStart.entrySet())
                book.add(contact.getKey(), contact.getValue());
            beforeStart.clear();
        }
    }

    /** A contact already on the phone when the program starts (a test under @LazyApplication, before it starts). */
    public static void beforeStart(String name, String... numbers) {
        beforeStart.put(name, numbers);
    }

    /** The phone's address book. */
    public static AddressBook install() {
        return (AddressBook) ShadowContentResolver.getProvider(ContactsContract.Contacts.CONTENT_URI);
    }

    /** Adds a contact with mobile numbers (or e-mail addresses), as the phone's contacts app does; those watching hear
     * of it. Returns its id. */
    public long add(String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("sort_key", name);
        contact.put("has_phone_number", 1);
        contact.put("lookup", name);
        long id = db.insert("contacts", null, contact);
        db.execSQL("insert into raw_contacts (_id, contact_id, version) values (?, ?, 1)", new Object[] {id, id});
        for (String number : numbers)
            db.execSQL("insert into data (contact_id, mimetype, data1, data2) values (?, ?, ?, ?)",
                    new Object[] {id, number.contains("@") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE, number,
                            Phone.TYPE_MOBILE});
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return id;
    }

    public boolean isStarred(long contactId) {
        return db.compileStatement("select starred from contacts where _id = " + contactId).simpleQueryForLong() == 1;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table contacts (_id integer primary key, display_name text, photo_id integer, sort_key text,"
                + " has_phone_number integer, lookup text, starred integer default 0)");
        db.execSQL("create table raw_contacts (_id integer primary key, contact_id integer, version integer)");
        db.execSQL("create table data (_id integer primary key, contact_id integer, mimetype text, data1 text,"
                + " data2 integer, data3 text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("phone_lookup")) {
            return db.rawQuery("select contacts._id as _id, data1 as number, display_name, data2 as type, data3 as label"
                    + " from data join contacts on contacts._id = contact_id where mimetype = ? and data1 = ?",
                    new String[] {Phone.CONTENT_ITEM_TYPE, path.get(1)});
        }
        if (path.size() > 1) {
            String kind = path.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
            selection = "mimetype = '" + kind + "'" + (selection == null ? "" : " and (" + selection + ")");
        }
        return db.query(path.get(0).equals("data") ? DATA : path.get(0), projection, selection, args, null, null, order);
    }

    /** A contact starred or not (contacts/id). */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int updated = db.update("contacts", values, "_id = ?", new String[] {uri.getLastPathSegment()});
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return updated;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
