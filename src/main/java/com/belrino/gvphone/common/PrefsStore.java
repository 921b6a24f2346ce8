/*
 * Wraps one private SharedPreferences file for reading and writing strings. Every write method
 * ends in putString2, which commits synchronously. Reads fall back to the first optional default,
 * or to "" when none is given.
 */
package com.belrino.gvphone.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The shared preference store.
 */
public class PrefsStore {
    private SharedPreferences prefs;
    private Context context;

    public PrefsStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("belrino_share_pref", Context.MODE_PRIVATE);
    }

    public String getString(String key, String... defValue) {
        // Only the first varargs value is used as the default; any further values are ignored.
        if (defValue.length > 0) {
            return prefs.getString(key, defValue[0]);
        }

        return prefs.getString(key, "");
    }

    public void release() {
        // Only the context reference is cleared; the preferences object still works after this.
        context = null;
    }

    public void putString2(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void putString(String key, String value) {
        putString2(key, value);
    }

    public void saveString(String key, String value) {
        putString2(key, value);
    }
}
