package com.belrino.gvphone.contacts;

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
}
