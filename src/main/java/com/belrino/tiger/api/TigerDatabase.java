package com.belrino.tiger.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The SDK's store on the phone: the call log and the messages of the signed-in account. */
class TigerDatabase extends SQLiteOpenHelper {

    TigerDatabase(Context context) {
        super(context, "tiger.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE call_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id TEXT UNIQUE, number TEXT,"
                + " time INTEGER, duration INTEGER, status INTEGER, incoming INTEGER, route_type INTEGER, is_new INTEGER)");
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id TEXT UNIQUE, local_number TEXT,"
                + " remote_number TEXT, route_type INTEGER, outgoing INTEGER, content TEXT, time INTEGER, status INTEGER,"
                + " read INTEGER, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
