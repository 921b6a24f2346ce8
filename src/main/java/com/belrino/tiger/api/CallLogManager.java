package com.belrino.tiger.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.tormerio.contacts.api.IContactBase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account's call log: fetched from the server into the phone's store, read from there. */
public class CallLogManager {

    /** The status the log keeps for a missed call. */
    public static final int STATUS_MISSED = 2;

    public interface CallLogListener {
        boolean onCallLogChanged(CallLogEvent event);

        void onCallLogRefresh();

        void refreshAccountState();
    }

    public static class CallRecord {
        public long id;
        public String number;
        public long time;
        public int status;
        public boolean incoming;
        public int routeType;
    }

    public static class CallLogEvent {
        public IContactBase contact;
        public CallRecord call;
        public String detail;
    }

    private final TigerManager tiger;
    private final List<CallLogListener> listeners = new CopyOnWriteArrayList<CallLogListener>();

    CallLogManager(TigerManager tiger) {
        this.tiger = tiger;
    }

    public void addListener(CallLogListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CallLogListener listener) {
        listeners.remove(listener);
    }

    /** Missed calls the user has not looked at yet. */
    public int getMissedCallCount() {
        Cursor cursor = tiger.database.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM call_log WHERE status = ? AND is_new = 1", new String[]{String.valueOf(STATUS_MISSED)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** The log's entries the condition picks, newest first; each with its contact, its length as detail. */
    private List<CallLogEvent> query(String where, String[] args) {
        List<CallLogEvent> events = new ArrayList<CallLogEvent>();
        Cursor cursor = tiger.database.getReadableDatabase().rawQuery(
                "SELECT _id, number, time, status, incoming, route_type, duration FROM call_log" + where + " ORDER BY time DESC", args);
        try {
            while (cursor.moveToNext()) {
                CallLogEvent event = new CallLogEvent();
                event.call = new CallRecord();
                event.call.id = cursor.getLong(0);
                event.call.number = cursor.getString(1);
                event.call.time = cursor.getLong(2);
                event.call.status = cursor.getInt(3);
                event.call.incoming = cursor.getInt(4) == 1;
                event.call.routeType = cursor.getInt(5);
                event.detail = DateUtils.formatElapsedTime(cursor.getLong(6) / 1000);
                event.contact = tiger.getContactManager().findContact(event.call.number, ContactManager.ContactLookupMode.BY_NUMBER);
                events.add(event);
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    /** The whole log, as the log screen shows it: its missed calls have now been seen. */
    public List<CallLogEvent> query() {
        tiger.database.getWritableDatabase().execSQL("UPDATE call_log SET is_new = 0");
        return query("", null);
    }

    /** Empties the log here and on the server, so that no sync brings it back: a sync under way ends first. */
    public synchronized void clear() {
        try {
            tiger.server.call("calllog/clear", new AccountService.Args());
        } catch (IOException e) {
            return;
        }
        tiger.database.getWritableDatabase().delete("call_log", null, null);
        refreshed();
    }

    /** Fetches the calls the server holds beyond those already here. */
    synchronized void sync() {
        SQLiteDatabase db = tiger.database.getWritableDatabase();
        try {
            JSONArray calls = tiger.server.call("calllog/sync", new AccountService.Args()).optJSONArray("calls");
            for (int i = 0; calls != null && i < calls.length(); i++) {
                JSONObject call = calls.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("server_id", call.getString("id"));
                values.put("number", call.getString("number"));
                values.put("time", call.getLong("time"));
                values.put("duration", call.optLong("duration"));
                values.put("status", call.getInt("status"));
                values.put("incoming", call.optBoolean("incoming") ? 1 : 0);
                values.put("route_type", call.optInt("route_type"));
                values.put("is_new", 1);
                long row = db.insertWithOnConflict("call_log", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (row != -1) {
                    changed(query(" WHERE _id = ?", new String[]{String.valueOf(row)}).get(0));
                }
            }
        } catch (IOException e) {
            return;
        } catch (org.json.JSONException e) {
            return;
        }
        refreshed();
    }

    /** A new entry goes to the screens showing the log, newest listener first, until one takes it. */
    private void changed(final CallLogEvent event) {
        tiger.main(new Runnable() {
            public void run() {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    if (listeners.get(i).onCallLogChanged(event)) {
                        break;
                    }
                }
            }
        });
    }

    private void refreshed() {
        for (final CallLogListener listener : listeners) {
            tiger.main(new Runnable() {
                public void run() {
                    listener.onCallLogRefresh();
                }
            });
        }
    }
}
