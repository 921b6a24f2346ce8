package com.belrino.gvphone.contacts;

import android.content.ContentValues;
import android.database.Cursor;

import com.belrino.gvphone.callstaff.CallDirection;
import com.belrino.gvphone.callstaff.CallRecordBuilder;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.data.StatusConstants;

/** Call control and the call log (table calllogs). */
public abstract class CallControlBase {

    public abstract void placeCall(String number, String accountId);

    public abstract void answerCall(String accountId);

    public abstract void rejectCall(String accountId);

    public abstract void endCall(String accountId);

    /** Keeps a call in the log: id = number, tag = own account, code = direction, end time = how long it talked
     * (-1 if it never connected: a missed call when it came in). */
    public static void saveCallRecord(CallRecordBuilder record) {
        boolean outgoing = record.getCode() == CallDirection.DialOut.ordinal();
        ContentValues values = new ContentValues();
        values.put("number_id", PhoneNumberIds.resolveNumberId(record.getId(), record.getTag(),
                outgoing ? com.belrino.gvphone.common.CallDirection.OutGoing : com.belrino.gvphone.common.CallDirection.InComing));
        values.put("number", record.getId());
        values.put("start_time", record.getStartTime());
        values.put("duration", record.getEndTime());
        values.put("is_outgoing", outgoing ? 1 : 0);
        values.put("state", !outgoing && record.getEndTime() == -1 ? 2 : 1);
        values.put("account_id", AccountUtils.getAccountId(record.getTag(), 1));
        StatusConstants.dbHelper.insert("calllogs", null, values,
                new android.content.Intent("com.belrino.gvphone.updatecalllogs"));
    }

    public static long getMissedCount() {
        return getUnreadCallCount();
    }

    /** Signing out: Google Voice's held connections are let go. */
    public static void release() {
        GVoiceSettings.gvoice.releaseConnection();
    }

    /** Missed calls (state 2) not yet seen in the call log. */
    public static int getUnreadCallCount() {
        Cursor c = StatusConstants.dbHelper.rawQuery(
                "select count(*) from calllogs where state=2 and is_read=0", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The calls in the call log count as seen. */
    public static void markCallLogsRead() {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        StatusConstants.dbHelper.update("calllogs", values, "is_read=0", null,
                new android.content.Intent("com.belrino.gvphone.updatecalllogs"));
    }
}
