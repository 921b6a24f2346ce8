/*
 * Mirrors the device's system contacts into the app's local_contacts, local_raw_contacts and
 * all_contacts tables, and repoints contacted_numbers rows at all_contacts entries.
 * syncLocalContacts does a full copy inside one transaction, while insertLocalContact,
 * deleteLocalContact and updateLocalContact apply single-contact changes and keep all_contacts in
 * step with each contact's has_phone_number flag. In all_contacts, rows written here use
 * contact_type 2 with related_id holding the system contact id; the type 1 rows made by
 * PhoneNumberIds stand for bare numbers instead. Database work goes through the shared
 * StatusConstants.dbHelper or through a SQLiteDatabase the caller passes in.
 */
package com.belrino.gvphone.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.tormerio.util.HSLog;
import com.belrino.gvphone.R;
import com.belrino.gvphone.common.CallDirection;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.data.DatabaseHelper;
import com.belrino.gvphone.data.StatusConstants;

public class LocalContactSync {
	
	/**
	 * links the contacted number to its contact id in the contacted_numbers table.
	 * */
	public static void saveContactedNumber(ContentValues values, String filteredNumber) {
		// Gets the type 1 all_contacts id for this number, formatted as an incoming number, and
		// creates that row when none exists yet.
		long contact_id = PhoneNumberIds.getOrCreateContactId(filteredNumber, CallDirection.InComing);
		// The caller's ContentValues is reused as scratch space and cleared before and after, so
		// anything it held is lost.
		values.clear();
		values.put("contact_id", contact_id);
		StatusConstants.dbHelper.updateRows("contacted_numbers", values, "contacted_number=?", new String[] { filteredNumber }, null);
		values.clear();
	}
	/**
	 * Moves a contacted number from prevContactId to currentContactId. The update matches the
	 * number after normalizeNumber, whereas saveContactedNumber matches the number exactly as
	 * given.
	 */
	public static void updateContactedNumber(ContentValues values, String filteredNumber, long prevContactId, long currentContactId) {
		Cursor c1 = StatusConstants.dbHelper.query("all_contacts", null, "_id="+prevContactId, 
				null, null, null, null);
		HSLog.d("belrino","pre_contact_id" + prevContactId);
		// delete the previous contact unless it comes from the local contacts (type 2).
		if(null != c1){
			// If prevContactId has no all_contacts row, nothing is deleted, but the contacted
			// number is still repointed below.
			if(c1.moveToFirst()){
				int prev_contact_type = c1.getInt(c1.getColumnIndex("contact_type"));
				if(prev_contact_type != 2){
					StatusConstants.dbHelper.deleteRows("all_contacts", "_id="+prevContactId, (String[])null, (Intent) null);
				}
			}
			c1.close();
			
			// The repoint runs only when the query returned a cursor; a null cursor skips both the
			// delete and the update.
			values.clear();
			values.put("contact_id", currentContactId);
			StatusConstants.dbHelper.updateRows("contacted_numbers", values, "contacted_number=?", new String[] { PhoneNumberIds.normalizeNumber(filteredNumber)},null);
			values.clear();
		}
	}
	
	
	/**
	 * add local contacts to localContacts table.
	 */
	public static void syncLocalContacts(Context context)
	{
		long start_time = System.currentTimeMillis();
		// The column order fixes the indexes read below: 0 id, 1 display name, 2 photo id, 3 sort
		// key, 4 has-phone flag, 5 lookup key.
		String[] PROJECTION = { Phone._ID, Phone.DISPLAY_NAME, Contacts.PHOTO_ID, Contacts.SORT_KEY_PRIMARY, Contacts.HAS_PHONE_NUMBER,
			 Contacts.LOOKUP_KEY};
		
		Cursor c = context.getContentResolver()
		.query(Contacts.CONTENT_URI, PROJECTION, null, null, null);
		
		GVoiceSettings.unreadCount = c.getCount();
		try {
			// The contact pass and the raw-contact pass share this one transaction.
			// setTransactionSuccessful is reached only after both loops finish, so an exception in
			// either one skips it.
			StatusConstants.dbHelper.beginTransaction();
			try {
			SQLiteDatabase indb = DatabaseHelper.getInstance(context).getWritableDatabase();
			SQLiteStatement sql = null;
			HSLog.d("ihsdata", "paser raw data start time  is " + System.currentTimeMillis());
			
			while(c.moveToNext()){
				// OR REPLACE makes a row that hits a uniqueness constraint overwrite the old row
				// instead of failing, which lets the sync be run again over existing data.
				sql = indb.compileStatement("INSERT OR REPLACE INTO local_contacts(_id,display_name,photo_id,has_phone_number,lookup_uri) VALUES (?, ?, ?, ?, ?)");
				String contact_id = c.getString(0);
				int has_phone_number = c.getInt(4);
				sql.bindString(1, contact_id);
				// A null display name falls back to the noName string resource, and a null photo
				// id is stored as "-1".
				sql.bindString(2, c.getString(1) != null ? c.getString(1) : context.getResources().getString(R.string.noName));
				sql.bindString(3, c.getString(2) != null ? c.getString(2) : "-1");
				sql.bindLong(4, has_phone_number);
				sql.bindString(5, c.getString(5));
				sql.executeInsert();
				sql.clearBindings();
				
				// Only contacts with a phone number get an all_contacts entry. It is typed 2,
				// points back through related_id, uses account 0, and falls back to "#" when there
				// is no sort key.
				if(has_phone_number == 1){
					sql = indb.compileStatement("INSERT OR REPLACE INTO all_contacts (related_id,display_name,contact_type,sort_key,account_id) VALUES (?, ?, ? , ?, ?)");
					sql.bindString(1, contact_id);
					sql.bindString(2, c.getString(1) != null ? c.getString(1) : context.getResources().getString(R.string.noName));
					sql.bindLong(3, 2);
					sql.bindString(4, c.getString(3) != null ?c.getString(3):"#");
					sql.bindLong(5,0);
					sql.executeInsert();
					sql.clearBindings();
				}

			}
			
	        // The second pass copies each raw contact's id, parent contact id and version into
	        // local_raw_contacts.
	        String[] PROJECTION2= { RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.VERSION };
			Cursor  c2 = context.getContentResolver().query(
	        		 RawContacts.CONTENT_URI, PROJECTION2, null, null, null);
	        try {
	        while(c2.moveToNext()){
	        	sql = indb.compileStatement("INSERT OR REPLACE INTO local_raw_contacts(_id,local_contact_id,raw_version  ) VALUES (?, ?, ? )");
	        	int _id = c2.getInt(0);
	        	int contact_id = c2.getInt(1);
	        	int version = c2.getInt(2);
				sql.bindLong(1, _id);
				sql.bindLong(2, contact_id);
				sql.bindLong(3, version );
				sql.executeInsert();
				sql.clearBindings();
			}
	        } finally {
				c2.close();
	        }
			StatusConstants.dbHelper.setTransactionSuccessful();
			if (sql != null) {
				sql.close();
			}
			} finally {
				StatusConstants.dbHelper.endTransaction();
			}
		} catch (SQLException e) {
			// An SQLException ends the sync with only a stack trace. By this point the inner
			// finally has already closed the transaction without marking it successful.
			e.printStackTrace();
		}
		// The system contacts cursor stays open until the whole transaction has finished.
		c.close();
		HSLog.i("belrino", "addlocalcontacttime:" + (System.currentTimeMillis() - start_time));
		Cursor cs = context.getContentResolver().query(
				 Data.CONTENT_URI,  new String[]{Email._ID, Email.DATA}, "mimetype='vnd.android.cursor.item/email_v2'", null, null);
        while(cs.moveToNext()){
        	GVoiceSettings.selectedTab++;
        	String  email = cs.getString(cs.getColumnIndex("data1"));
			if(email.contains("gmail")){
        		GVoiceSettings.filterMode++;
        	}	
        }
        cs.close();
	}
	
	/**
	 * Adds one system contact to local_contacts, and also to all_contacts when it has a phone
	 * number. It does so only when the contact still exists in the system and has no
	 * local_contacts row yet; an existing row is left untouched, and changes go through
	 * updateLocalContact. Unlike syncLocalContacts, it writes no lookup_uri and uses the literal
	 * "No Name" as the fallback for both the name and the sort key.
	 */
	public static void insertLocalContact(Context context, SQLiteDatabase indb, String contactId)
	{
		
		// Same column indexes as in syncLocalContacts, without the lookup key: 0 id, 1 name, 2
		// photo id, 3 sort key, 4 has-phone flag.
		String[] PROJECTION = { Phone._ID, Phone.DISPLAY_NAME, Contacts.PHOTO_ID,
				Contacts.SORT_KEY_PRIMARY,  Contacts.HAS_PHONE_NUMBER};
		
		Cursor  c = context.getContentResolver()
		.query(Contacts.CONTENT_URI, PROJECTION, "_id="+contactId, null, null);
		SQLiteStatement sql = null;
		//if the given contactId exists in the system contacts
		if(c.moveToFirst()){
			Cursor c1 = StatusConstants.dbHelper.query("local_contacts",
					new String[]{"has_phone_number"}, "_id="+contactId, null,
					null, null, null);
			//if no "_id"==contactId in local_contacts db
			if(!c1.moveToFirst()){
				int has_phone_number = c.getInt(4);
				sql = indb.compileStatement("INSERT OR REPLACE INTO local_contacts(_id,display_name,photo_id,has_phone_number) VALUES (?, ?, ?, ?)");
				sql.bindString(1, contactId);
				sql.bindString(2, c.getString(1) != null ? c.getString(1) : "No Name");
				sql.bindString(3, c.getString(2) != null ? c.getString(2) : "-1");
				sql.bindLong(4, has_phone_number);
				sql.executeInsert();
				sql.clearBindings();
				
				if(has_phone_number == 1){
					sql = indb
							.compileStatement("INSERT OR REPLACE INTO all_contacts(display_name,related_id,sort_key,contact_type,account_id) VALUES (?, ?, ?, ?, ?)");
					sql.bindString(1,c.getString(1)!=null? c.getString(1):"No Name");
					sql.bindString(2,contactId);
					sql.bindString(3,c.getString(3)!=null?c.getString(3):"No Name");
					sql.bindLong(4, 2);// 2 for contact type
					sql.bindLong(5,0);
					sql.executeInsert();
					sql.clearBindings();
				}
			}
			c1.close();
		}
		c.close();
		if (sql != null) {
			sql.close();
		}
	}
	
	/**
	 * Removes a contact's local_contacts row and, if its stored flag says it had a phone number,
	 * its type 2 all_contacts row. The flag has to be read first because the local_contacts row is
	 * gone afterwards.
	 */
	public static void deleteLocalContact(SQLiteDatabase indb, String contactId)
	{		
		Cursor c = StatusConstants.dbHelper.query("local_contacts",
				new String[]{"has_phone_number"}, "_id="+contactId, null,
				null, null, null);
		// A contact missing from local_contacts keeps this at 0, so only the local_contacts delete
		// runs, and it matches nothing.
		int has_phone_number = 0;
		if(c != null){
			if(c.moveToFirst()){
				has_phone_number = c.getInt(0);
			}
			c.close();
			if(has_phone_number == 1){
				StatusConstants.dbHelper.deleteRows("all_contacts", "related_id=? and contact_type=?", new String[]{String.valueOf(contactId),String.valueOf(2)}, null);
			}
			StatusConstants.dbHelper.deleteRows("local_contacts", "_id=?", new String[]{String.valueOf(contactId)}, null);
		}
	}
	
	/**
	 * Refreshes one contact from the system and reconciles all_contacts by comparing the stored
	 * has_phone_number with the current one. 0→1 inserts or updates the type 2 row, 1→1 updates
	 * its name and sort key, 1→0 deletes it, and 0→0 leaves all_contacts alone. If the contact is
	 * no longer in the system, nothing is written.
	 */
	public static void updateLocalContact(Context context, SQLiteDatabase indb, String contactId)
	{		
		Cursor c = StatusConstants.dbHelper.query("local_contacts",
				new String[]{"has_phone_number"}, "_id="+contactId, null,
				null, null, null);
		// Stays 0 when the contact has no local_contacts row, so a contact that now has a phone
		// number follows the 0→1 path.
		int prev_has_phone_number = 0;
		if(c.moveToFirst()){
			prev_has_phone_number = c.getInt(0);
		}
		c.close();
		
		String[] PROJECTION = { Phone._ID, Phone.DISPLAY_NAME, Contacts.PHOTO_ID,
				Contacts.SORT_KEY_PRIMARY,  Contacts.HAS_PHONE_NUMBER};
		
		Cursor  c2 = context.getContentResolver()
		.query(Contacts.CONTENT_URI, PROJECTION, "_id="+contactId, null, null);
		
		SQLiteStatement sql;
		if(c2.moveToFirst()){
			int has_phone_number = c2.getInt(4);
			//update local contact
			sql = indb.compileStatement("UPDATE local_contacts SET display_name =?, photo_id =?, has_phone_number =?" + " WHERE _id =? ");
			sql.bindString(1, c2.getString(1) != null ? c2.getString(1) : "No Name");
			sql.bindString(2, c2.getString(2) != null ? c2.getString(2) : "-1");
			sql.bindLong(3, has_phone_number);
			sql.bindString(4, contactId);
			sql.execute();
			sql.clearBindings();
			//if current has_phone_number = 1 and pre hasPhone = 0
			if(has_phone_number == 1 && prev_has_phone_number == 0){

				// Checks for an existing type 2 row first, so a row that is already present gets
				// updated rather than inserted again.
				Cursor c1 = StatusConstants.dbHelper.query("all_contacts", null, "related_id="+contactId+" and contact_type=2", null, null, null, null);
				if(!c1.moveToFirst()){
					//insert a new contact
					sql = indb.compileStatement("INSERT OR REPLACE INTO all_contacts(display_name,related_id,sort_key,contact_type,account_id) VALUES (?, ?, ?, ?, ?)");
					sql.bindString(1,c2.getString(1)!=null? c2.getString(1):"No Name");
					sql.bindString(2,contactId);
					sql.bindString(3,c2.getString(3)!=null?c2.getString(3):"No Name");
					sql.bindLong(4, 2);
					sql.bindLong(5,0);
					sql.executeInsert();
					sql.clearBindings();	
				}
				else
				{
					sql = indb.compileStatement("UPDATE all_contacts SET display_name =? ,sort_key =?"
							+ " WHERE related_id =? and contact_type =? ");
					sql.bindString(1, c2.getString(1) != null ? c2.getString(1) : "No Name");
					sql.bindString(2,c2.getString(3)!=null?c2.getString(3):"No Name");
					sql.bindString(3, contactId);
					sql.bindLong(4, 2);
					sql.execute();
					sql.clearBindings();	
				}
			}
			//if current has_phone_number = 1 and pre hasPhone = 1
			else if(has_phone_number == 1 && prev_has_phone_number == 1){
				sql = indb.compileStatement("UPDATE all_contacts SET display_name =? ,sort_key =?"
						+ " WHERE related_id =? and contact_type =? ");
				sql.bindString(1, c2.getString(1) != null ? c2.getString(1) : "No Name");
				sql.bindString(2,c2.getString(3)!=null?c2.getString(3):"No Name");
				sql.bindString(3, contactId);
				sql.bindLong(4, 2);
				sql.execute();
				sql.clearBindings();	
			}
			//if current has_phone_number = 0 and pre hasPhone = 1, delete in all_contacts
			else if(has_phone_number == 0 && prev_has_phone_number == 1){
				StatusConstants.dbHelper.deleteRows("all_contacts", "related_id=? and contact_type=?", new String[]{contactId,String.valueOf(2)}, null);
				sql = indb.compileStatement("DELETE FROM all_contacts WHERE related_id =? and contact_type =? ");
				sql.bindString(1, contactId);
				sql.bindLong(2, 2);
				sql.execute();
				sql.clearBindings();
			}
		}
		c2.close();
	}
	
}
