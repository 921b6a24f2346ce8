package com.belrino.gvphone.contacts;

import android.content.ContentValues;
import android.database.Cursor;

import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.data.StatusConstants;

/** Call control and the call log (table calllogs). */
public abstract class CallControlBase {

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
