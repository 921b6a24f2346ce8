/*
 * Keeps local copies of the device's contacts in step with the system contacts provider. onChange
 * either starts a ContactSyncTask or, while a sync or app loading is in progress, just raises
 * hasPendingChange, which ContactSyncTask checks when it finishes. syncContacts takes id maps of
 * raw contacts and contacts from both the provider and the local tables, plus the
 * contacted_numbers table. Inside one batch update and transaction it diffs raw contacts, then
 * contacts, then re-resolves contacted numbers. It then refreshes the helper's cache and
 * broadcasts com.belrino.gvphone.updatecontact.
 */
package com.belrino.gvphone.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.provider.ContactsContract;

import com.tormerio.util.HSLog;
import com.belrino.gvphone.common.DebugLog;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.TaskExecutor;
import com.belrino.gvphone.contacts.LocalContactSync;
import com.belrino.gvphone.contacts.PhoneNumberIds;
import com.belrino.gvphone.data.DatabaseHelper;
import com.belrino.gvphone.data.StatusConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContactObserver extends ContentObserver {
    /**
     * Application context that ContactSyncTask passes back into syncContacts.
     */
    Context appContext;
    /**
     * Column order here matches the index constants: _id 0, display_name 1, photo_id 2, sort_key
     * 3; queryContactIds still looks columns up by name.
     */
    final String[] contactProjection;
    final int displayNameIndex = 1;
    final int idIndex = 0;
    /**
     * Set true by ContactSyncTask for the length of one syncContacts call; onChange reads it to
     * avoid starting a second run.
     */
    AtomicBoolean isSyncing;
    Handler handler;
    /**
     * Replaced with a new list at the start of every sync, so it holds only the raw contact ids
     * that this run upserted.
     */
    private ArrayList changedRawContactIds;
    /**
     * Set by onChange when a change arrives that cannot start a sync at once; ContactSyncTask
     * clears it and queues one more run.
     */
    AtomicBoolean hasPendingChange;
    final int photoIdIndex = 2;
    final int sortKeyIndex = 3;

    public ContactObserver(Handler handler, Context appContext) {
        super(handler);
        this.contactProjection = new String[] { "_id", "display_name", "photo_id", "sort_key", "has_phone_number" };
        this.isSyncing = new AtomicBoolean(false);
        this.hasPendingChange = new AtomicBoolean(false);
        this.appContext = appContext;
        this.handler = handler;
    }
    
    /**
     * Builds a number-to-contact_id map from contacted_numbers, skipping any number containing
     * "@". A number that appears twice keeps the contact_id of its last row. Returns null when the
     * query gives no cursor.
     */
    public static Map getContactedNumbers() {
        final Map pendingNumbers = new HashMap();
        final Cursor cursor = StatusConstants.dbHelper.query("contacted_numbers", (String[])null, (String)null, (String[])null, (String)null, (String)null, (String)null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final String number = cursor.getString(cursor.getColumnIndex("contacted_number"));
                final long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
                if (!number.contains("@")) {
                    pendingNumbers.put(number, contactId);
                }
            }
            cursor.close();
            return pendingNumbers;
        }
        return null;
    }
    
    // Compares the system contacts with the local copies and updates the local tables.
    void syncContacts(final Context context) {
        // Fresh list per run, so ids from an earlier sync are not carried over.
        this.changedRawContactIds = new ArrayList();
        final long currentTimeMillis = System.currentTimeMillis();
        final long currentTimeMillis2 = System.currentTimeMillis();
        // All five snapshots are taken before the transaction opens, so the comparisons below work
        // on fixed copies even as rows are written.
        final HashMap queryRawContactVersions = this.queryRawContactVersions(context);
        HSLog.d("belrino", new StringBuilder("查询程序raw_id结束： ").append(System.currentTimeMillis() - currentTimeMillis2).toString());
        final long currentTimeMillis3 = System.currentTimeMillis();
        final HashMap queryContactIds = this.queryContactIds(context);
        HSLog.d("belrino", new StringBuilder("查询程序contact_id结束： ").append(System.currentTimeMillis() - currentTimeMillis3).toString());
        final long currentTimeMillis4 = System.currentTimeMillis();
        final HashMap localContactIds = this.getLocalContactIds();
        HSLog.d("belrino", new StringBuilder("查询手机contact_id结束 ：").append(System.currentTimeMillis() - currentTimeMillis4).toString());
        final long currentTimeMillis5 = System.currentTimeMillis();
        final HashMap localRawContactVersions = this.getLocalRawContactVersions();
        HSLog.d("belrino", new StringBuilder("查询手机raw_id结束： ").append(System.currentTimeMillis() - currentTimeMillis5).toString());
        final long currentTimeMillis6 = System.currentTimeMillis();
        final Map contactedNumbers = getContactedNumbers();
        HSLog.d("belrino", new StringBuilder("查询程序number表：").append(System.currentTimeMillis() - currentTimeMillis6).toString());
        // Batch mode and the transaction wrap all three update steps, so they are committed
        // together at setTransactionSuccessful.
        StatusConstants.dbHelper.beginBatchUpdate();
        final SQLiteDatabase writableDatabase = DatabaseHelper.getInstance(context).getWritableDatabase();
        writableDatabase.beginTransaction();
        final long currentTimeMillis7 = System.currentTimeMillis();
        // Raw contacts are diffed before contacts, and both before numbers, so updateNumbers sees
        // the contact rows written in this run.
        this.compareRawContactIds(context, queryRawContactVersions, localRawContactVersions, writableDatabase);
        HSLog.d("belrino", new StringBuilder("遍历比对raw_id：").append(System.currentTimeMillis() - currentTimeMillis7).toString());
        final long currentTimeMillis8 = System.currentTimeMillis();
        this.compareContactIds(context, queryContactIds, localContactIds, writableDatabase);
        HSLog.d("belrino", new StringBuilder("遍历比对contact_id：").append(System.currentTimeMillis() - currentTimeMillis8).toString());
        final long currentTimeMillis9 = System.currentTimeMillis();
        this.updateNumbers(contactedNumbers);
        HSLog.d("belrino", new StringBuilder("比对更新callog和messages： ").append(System.currentTimeMillis() - currentTimeMillis9).toString());
        // Commit, close the batch, then refresh the cache; refreshing earlier would reload rows
        // from before the commit.
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
        StatusConstants.dbHelper.endBatchUpdate();
        StatusConstants.dbHelper.refreshCache();
        // Tells listeners the local contact tables have changed, sent after the cache refresh.
        context.sendBroadcast(new Intent().setAction("com.belrino.gvphone.updatecontact"));
        // The snapshot maps are emptied once the run is done.
        queryRawContactVersions.clear();
        queryContactIds.clear();
        localRawContactVersions.clear();
        localContactIds.clear();
        contactedNumbers.clear();
        HSLog.d("belrino", new StringBuilder("查询花费时间：").append(System.currentTimeMillis() - currentTimeMillis).toString());
    }
    
    /**
     * Re-reads version and contact_id for raw contact s from the provider, so the stored row
     * matches the provider now rather than the snapshot. If the provider no longer has the id,
     * nothing is written. A null contact_id is stored as "-1": raw id "12" at version 5 with no
     * contact gives row (12, 5, "-1").
     */
    public static void upsertLocalRawContact(final Context context, final SQLiteDatabase sqLiteDatabase, final String s, final Integer n) {
        final String[] array = { "_id", "version", "contact_id" };
        final Cursor query = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, array, "_id=" + s, (String[])null, (String)null);
        SQLiteStatement sqLiteStatement = null;
        if (query.moveToFirst()) {
            final int version = query.getInt(1);
            final String contactId = query.getString(2);
            final Cursor localCursor = StatusConstants.dbHelper.query("local_raw_contacts", (String[])null, "_id=" + s, (String[])null, (String)null, (String)null, (String)null);
            // No local row yet, so a new row is inserted; otherwise the existing row is updated in
            // place.
            if (!localCursor.moveToFirst()) {
                SQLiteStatement sqLiteStatement2;
                if (contactId != null) {
                    sqLiteStatement2 = sqLiteDatabase.compileStatement("INSERT OR REPLACE INTO local_raw_contacts(raw_version,local_contact_id,_id) VALUES (?, ?, ?)");
                }
                else {
                    sqLiteStatement2 = sqLiteDatabase.compileStatement("INSERT OR REPLACE INTO local_raw_contacts(raw_version,local_contact_id,_id) VALUES (?, ?, ?)");
                }
                sqLiteStatement = sqLiteStatement2;
                sqLiteStatement.bindLong(1, (long)version);
                String bindString = "-1";
                if (null != contactId) {
                    bindString = contactId;
                }
                sqLiteStatement.bindString(2, bindString);
                sqLiteStatement.bindString(3, s);
                sqLiteStatement.executeInsert();
                sqLiteStatement.clearBindings();
            }
            else {
                sqLiteStatement = sqLiteDatabase.compileStatement("UPDATE local_raw_contacts SET raw_version =? ,local_contact_id =? WHERE _id =? ");
                sqLiteStatement.bindLong(1, (long)version);
                String bindString2 = "-1";
                if (null != contactId) {
                    bindString2 = contactId;
                }
                sqLiteStatement.bindString(2, bindString2);
                sqLiteStatement.bindString(3, s);
                sqLiteStatement.execute();
                sqLiteStatement.clearBindings();
            }
            localCursor.close();
        }
        query.close();
        // One statement at most is compiled per call; it is closed here after both cursors.
        if (sqLiteStatement != null) {
            sqLiteStatement.close();
        }
    }
    
    /**
     * Removes the local_raw_contacts row whose _id is s, through the shared helper.
     */
    public static void deleteLocalRawContact(final Context context, final String s, final SQLiteDatabase sqLiteDatabase) {
        StatusConstants.dbHelper.delete("local_raw_contacts", "_id=" + s, (String[])null, (Intent)null);
    }
    
    /**
     * Both maps hold contact id to has_phone_number. An id only in the provider map is inserted
     * locally, an id in both with differing values is updated, and an id only in the local map is
     * deleted. A null provider map, from a failed query, skips the whole pass, so local rows are
     * not deleted.
     */
    private void compareContactIds(final Context context, final HashMap map, final HashMap map2, final SQLiteDatabase sqLiteDatabase) {
        if (map != null) {
            for (final Map.Entry<String, Integer> entry : (Set<Map.Entry<String, Integer>>) map.entrySet()) {
                final String s = entry.getKey();
                if (map2.containsKey(s)) {
                    if (map2.get(s) != entry.getValue()) {
                        HSLog.d("belrino", new StringBuilder(String.valueOf(s)).append(" is change!==contact_id").toString());
                        LocalContactSync.updateLocalContact(context, sqLiteDatabase, s);
                    }
                }
                else {
                    HSLog.d("belrino", "add new contact contact_id :" + s);
                    LocalContactSync.insertLocalContact(context, sqLiteDatabase, s);
                }
            }
            HSLog.d("belrino", "遍历手机结束 " + System.currentTimeMillis());
            for (final Map.Entry<String, Integer> entry2 : (Set<Map.Entry<String, Integer>>) map2.entrySet()) {
                final String s2 = entry2.getKey();
                if (!map.containsKey(s2)) {
                    HSLog.d("belrino", "delete old contact contact_id :" + s2);
                    LocalContactSync.deleteLocalContact(sqLiteDatabase, s2);
                }
                else {
                    if (map2.get(s2) == entry2.getValue()) {
                        continue;
                    }
                    HSLog.d("belrino", new StringBuilder(String.valueOf(s2)).append("phone is change!").toString());
                }
            }
        }
    }
    
    /**
     * Both maps hold raw contact id to version. Example: provider {"7":3, "8":1}, local {"7":2,
     * "9":1}: "7" is upserted for its version change, "8" is upserted as new, both are added to
     * changedRawContactIds, and "9" is deleted. A null provider map skips all changes.
     */
    private void compareRawContactIds(final Context context, final Map map, final Map map2, final SQLiteDatabase sqLiteDatabase) {
        if (map == null) {
            return;
        }
        for (final Map.Entry<String, Integer> entry : (Set<Map.Entry<String, Integer>>) map.entrySet()) {
            final String s = entry.getKey();
            final Integer n = entry.getValue();
            if (map2.containsKey(s)) {
                // Versions are compared with equals, so matching versions leave the row alone.
                if (!entry.getValue().equals(map2.get(s))) {
                    HSLog.d("belrino", new StringBuilder(String.valueOf(s)).append(" is change!==raw_contact_id").toString());
                    upsertLocalRawContact(context, sqLiteDatabase, s, n);
                    this.changedRawContactIds.add(s);
                }
            }
            else {
                HSLog.d("belrino", "add new contact raw_contact_id :" + s);
                upsertLocalRawContact(context, sqLiteDatabase, s, n);
                this.changedRawContactIds.add(s);
            }
        }
        for (final Map.Entry<String, Integer> entry2 : (Set<Map.Entry<String, Integer>>) map2.entrySet()) {
            final String s2 = entry2.getKey();
            if (!map.containsKey(s2)) {
                HSLog.d("belrino", "delete old contact raw_contact_id :" + s2);
                deleteLocalRawContact(context, s2, sqLiteDatabase);
            }
            else {
                if (map2.get(s2) == entry2.getValue()) {
                    continue;
                }
                HSLog.d("belrino", new StringBuilder(String.valueOf(s2)).append("phone is change!").toString());
            }
        }
    }
    
    /**
     * Re-resolves each contacted number against current contacts. A lookup of -1 means the number
     * no longer matches a contact and saveContactedNumber is called. A different contact id calls
     * updateContactedNumber with the old and new ids. A matching id is skipped. Example: number
     * stored with 4 that now resolves to 8 gives update(4 to 8).
     */
    private void updateNumbers(final Map map) {
        if (map != null) {
            for (final Map.Entry<String, Long> entry : (Set<Map.Entry<String, Long>>) map.entrySet()) {
                final String s = entry.getKey();
                final long longValue = entry.getValue();
                final long lookupContactIdByPhone = PhoneNumberIds.lookupContactIdByPhone(s);
                final ContentValues contentValues = new ContentValues();
                if (lookupContactIdByPhone == -1L) {
                    DebugLog.w("belrino", "从已知到未知：update number:" + s);
                    LocalContactSync.saveContactedNumber(contentValues, s);
                }
                else {
                    if (lookupContactIdByPhone == longValue) {
                        continue;
                    }
                    DebugLog.w("belrino", "从未知到已知：update number:" + s);
                    LocalContactSync.updateContactedNumber(contentValues, s, longValue, lookupContactIdByPhone);
                }
            }
        }
    }
    
    /**
     * Local raw contact id to stored raw_version, used as the old side of compareRawContactIds.
     */
    private HashMap getLocalRawContactVersions() {
        final HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        final Cursor cursor = StatusConstants.dbHelper.query("local_raw_contacts", new String[] { "_id", "raw_version" }, (String)null, (String[])null, (String)null, (String)null, (String)null);
        while (cursor.moveToNext()) {
            hashMap.put(cursor.getString(0), cursor.getInt(cursor.getColumnIndex("raw_version")));
        }
        cursor.close();
        return hashMap;
    }
    
    /**
     * Provider contact id to has_phone_number; null when the query returns no cursor, which makes
     * compareContactIds do nothing.
     */
    private HashMap queryContactIds(final Context context) {
        final HashMap<String, Integer> hashMap = null;
        final HashMap<String, Integer> hashMap2 = new HashMap<String, Integer>();
        final Cursor query = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, this.contactProjection, (String)null, (String[])null, (String)null);
        if (query != null) {
            while (query.moveToNext()) {
                hashMap2.put(query.getString(query.getColumnIndex("_id")), query.getInt(query.getColumnIndex("has_phone_number")));
            }
            query.close();
            return hashMap2;
        }
        return hashMap;
    }
    
    /**
     * Local contact id to has_phone_number, read by column position from the two-column
     * projection.
     */
    private HashMap getLocalContactIds() {
        final HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        final Cursor cursor = StatusConstants.dbHelper.query("local_contacts", new String[] { "_id", "has_phone_number" }, (String)null, (String[])null, (String)null, (String)null, (String)null);
        while (cursor.moveToNext()) {
            hashMap.put(cursor.getString(0), cursor.getInt(1));
        }
        cursor.close();
        return hashMap;
    }
    
    /**
     * Provider raw contact id to version; contact_id is in the projection but only columns 0 and 1
     * are read. Null when there is no cursor.
     */
    private HashMap queryRawContactVersions(final Context context) {
        final HashMap<String, Integer> hashMap = null;
        final HashMap<String, Integer> hashMap2 = new HashMap<String, Integer>();
        final Cursor query = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "_id", "version", "contact_id" }, (String)null, (String[])null, (String)null);
        if (query != null) {
            while (query.moveToNext()) {
                hashMap2.put(query.getString(0), query.getInt(1));
            }
            query.close();
            return hashMap2;
        }
        return hashMap;
    }
    
    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }
    
    @Override
    public void onChange(final boolean b) {
        super.onChange(b);
        HSLog.e("belrino", "联系人数据发生变化" + b);
        // During app loading no sync is started here; the pending flag is acted on when a
        // ContactSyncTask finishes.
        if (GVoiceSettings.loadingFlag != null && GVoiceSettings.loadingFlag.get()) {
            this.hasPendingChange.set(true);
            return;
        }
        if (!this.isSyncing.get()) {
            // The sync runs on TaskExecutor, not on the observer's handler.
            TaskExecutor.getInstance().execute(new ContactSyncTask(this));
            return;
        }
        // A sync is already running, so one more pass is requested for after it.
        this.hasPendingChange.set(true);
    }
}
