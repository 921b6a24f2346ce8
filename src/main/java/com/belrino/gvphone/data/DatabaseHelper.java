package com.belrino.gvphone.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrino.gvphone.common.CommonUtils;
import com.belrino.gvphone.common.GVoiceSettings;

/**
 * One shared helper and one static database handle per process. Every write helper returns -1, and
 * every query helper returns null, until open() has run.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static DatabaseHelper instance;
	private static SQLiteDatabase database;
	private Context context;
	private DatabaseHelper(Context context) {
		// Schema version 1. Raising it runs onUpgrade, which alters nothing, so changed CREATE
		// statements only take effect on a fresh database.
		super(context, "android_belrino.db", null, 1);
		this.context = context;
	}

	/**
	 * Synchronized so only one instance is ever built. The first context passed is kept, and later
	 * ones are ignored.
	 */
	public static final synchronized DatabaseHelper getInstance(Context context) {

		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;
	}
	

	/**
	 * Returns the count of changed rows. A broadcast goes out only if at least one row changed,
	 * the intent is non-null and the app is in the foreground.
	 */
	public int updateRows(String table, ContentValues values,String whereClause,
			String[] whereArgs,Intent intent){
		if(database==null) return -1;
		int updateRows = database.update(table, values, whereClause, whereArgs);
		if(updateRows > 0 && intent != null && CommonUtils.isAppInForeground(context)){
			context.sendBroadcast(intent);
		}
		return updateRows;
	}

	public int deleteRows(String table, String whereClause,
			String[] whereArgs,Intent intent){
		if(database==null) return -1;
		int deleteRows = database.delete(table, whereClause, whereArgs);
		if(deleteRows > 0 && intent != null && CommonUtils.isAppInForeground(context)){
			context.sendBroadcast(intent);
		}
		return deleteRows;
	}
	
	/**
	 * insert returns -1 on failure, and that also suppresses the broadcast.
	 */
	public long insertRow(String table, String nullColumnHack,
			ContentValues values,Intent intent){
		if(database==null) return -1;
		long insertRows = database.insert(table, nullColumnHack, values);
		if(insertRows != -1 && intent != null && CommonUtils.isAppInForeground(context)){
			context.sendBroadcast(intent);
		}
		return insertRows;
	}
	
	public long insert(String table, String nullColumnHack, ContentValues values, Intent intent) {
		return insertRow(table, nullColumnHack, values, intent);
	}

	public int delete(String table, String whereClause, String[] whereArgs, Intent intent) {
		return deleteRows(table, whereClause, whereArgs, intent);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs, Intent intent) {
		return updateRows(table, values, whereClause, whereArgs, intent);
	}

	/** One transaction around a run of writes (the phone contacts' sync). */
	public void beginBatchUpdate() {
		beginTransaction();
	}

	/**
	 * Always marks the transaction successful before ending it, so every write since
	 * beginBatchUpdate is committed. There is no rollback path through this pair.
	 */
	public void endBatchUpdate() {
		setTransactionSuccessful();
		endTransaction();
	}

	/** Drops the cached avatars, which belong to contacts that may have changed. */
	public void refreshCache() {
		if (GVoiceSettings.imageCache != null)
			GVoiceSettings.imageCache.evictAll();
	}

	public Cursor rawQuery(String sql,String[] selectionArgs){
		
		if(database == null) return null;
		return database.rawQuery(sql, selectionArgs);
		
	}
	
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy){
		if(database == null) return null;
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		
	}
	

	/**
	 * getInstance must have run first, since instance is dereferenced here. Sets the static handle
	 * that all the helpers use.
	 */
	public void open() {
		database = instance.getWritableDatabase();
	}
	public void beginTransaction(){
		if(database !=null)database.beginTransaction();
	}
	public void setTransactionSuccessful(){
		if(database !=null)database.setTransactionSuccessful();
	}
	@Override
	public synchronized void close(){
		// Closes the shared handle before the helper's own close.
		if(database != null && database.isOpen()) database.close();
		super.close();
	}
	public void endTransaction(){
		if(database !=null)database.endTransaction();
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// All tables are created in one transaction. On an exception the trace is printed and the
		// transaction ends without success, so none of the tables are kept. IF NOT EXISTS keeps
		// reruns from failing on tables that already exist.
		db.beginTransaction();
		try{
		db.execSQL("CREATE TABLE IF NOT EXISTS all_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,related_id INTEGER,account_id INTEGER,contact_type INTEGER,display_name TEXT,sort_key TEXT,data1 TEXT,data2 TEXT,data3 TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS gmail_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,display_name TEXT,nick_name TEXT,bare_jid TEXT,is_monkey_user INTEGER DEFAULT 0,is_pending INTEGER DEFAULT 0,account_id INTEGER,presence_status INTEGER DEFAULT 0,data1 TEXT,data2 TEXT,data3 TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS vcard_temps (_id INTEGER PRIMARY KEY AUTOINCREMENT,jidStr TEXT,formatted_name TEXT,photo_hash TEXT,photo_data BLOB,data1 TEXT,data2 TEXT,data3 TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,number_id INTEGER,timestamp INTEGER,body TEXT,is_outgoing INTEGER,is_read INTEGER DEFAULT 0,state INTEGER,account_id INTEGER,content_type INTEGER DEFAULT 0,content_type_str TEXT,xmpp_type INTEGER DEFAULT 0,received_date INTEGER,number TEXT,data1 TEXT,data2 TEXT,data3 TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT,account TEXT,account_type INTEGER,account_first_login INTEGER,data1 TEXT,data2 TEXT,data3 TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS messages_threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,number_id INTEGER,latest_message_time INTEGER,latest_message_body TEXT,account_id INTEGER,unread_count INTEGER  DEFAULT 0,latest_message_content_type INTEGER  DEFAULT 0,number TEXT,data1 TEXT,data2 TEXT,data3 TEXT);");
		// Plain INTEGER PRIMARY KEY without AUTOINCREMENT, so ids supplied by the caller are
		// stored as given.
		db.execSQL("CREATE TABLE IF NOT EXISTS local_contacts (_id INTEGER PRIMARY KEY,display_name TEXT,lookup_uri TEXT,has_phone_number INTEGER,photo_id INTEGER,data1 TEXT,data2 TEXT,data3 TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS local_raw_contacts (_id INTEGER PRIMARY KEY,raw_version INTEGER,local_contact_id INTEGER,data1 TEXT,data2 TEXT,data3 TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS contacted_numbers (number_id INTEGER PRIMARY KEY ,contact_id INTEGER,contacted_number TEXT,data1 TEXT,data2 TEXT,data3 TEXT);");
		// Rows inserted without a duration get -1.
		db.execSQL("CREATE TABLE IF NOT EXISTS calllogs (_id INTEGER PRIMARY KEY AUTOINCREMENT,number_id INTEGER,start_time INTEGER,duration INTEGER DEFAULT -1,is_outgoing INTEGER,is_read INTEGER DEFAULT 0,account_id INTEGER ,content_type INTEGER DEFAULT 0,route_type INTEGER DEFAULT 0,state INTEGER,number TEXT,data1 TEXT,data2 TEXT,data3 TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS gmail_accountInfos (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id INTEGER ,last_received_sms_date INTEGER,phone_number TEXT,type INTEGER DEFAULT 0,rnr_se TEXT,data1 TEXT,data2 TEXT,data3 TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT,number_id INTEGER,account_id INTEGER,type INTEGER,number TEXT,data1 TEXT,data2 TEXT,data3 TEXT);");
		db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
		db.endTransaction();
		}
		

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
