package com.belrino.moplusapp.prov;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/** Waits for the user's MMS with the verification code to leave the phone: found in the sent box, or timed out. */
public class MmsChecker {

    public enum CheckResult {
        SUCCESS, TIME_OUT
    }

    public interface CheckListener {
        void onCheckFinished(CheckResult result);
    }

    private static final MmsChecker instance = new MmsChecker();
    private static final long INTERVAL = 3000, TIMEOUT = 120000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String verifyCode;
    private Runnable check;

    public static MmsChecker getInstance() {
        return instance;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public boolean isChecking() {
        return check != null;
    }

    public void sendMms(final String targetAddress, String code, final Context context, final CheckListener listener) {
        cancel();
        verifyCode = code;
        final long requested = System.currentTimeMillis();
        final long deadline = requested + TIMEOUT;
        check = new Runnable() {
            @Override
            public void run() {
                if (sent(context, requested)) {
                    check = null;
                    listener.onCheckFinished(CheckResult.SUCCESS);
                } else if (System.currentTimeMillis() > deadline) {
                    check = null;
                    listener.onCheckFinished(CheckResult.TIME_OUT);
                } else {
                    handler.postDelayed(this, INTERVAL);
                }
            }
        };
        handler.postDelayed(check, INTERVAL);
    }

    public void cancel() {
        if (check != null) {
            handler.removeCallbacks(check);
            check = null;
        }
    }

    /** Whether an MMS left the phone since the request (the sent box dates in seconds). */
    private static boolean sent(Context context, long since) {
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/sent"), null, "date >= ?",
                new String[]{String.valueOf(since / 1000)}, null);
        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
