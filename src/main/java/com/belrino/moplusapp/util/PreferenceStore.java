package com.belrino.moplusapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Small values MoPlus keeps between runs, chat drafts among them. */
public class PreferenceStore {

    private final SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences("belrino_share_pref", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public String getDraft(String contact) {
        return getString("drafts" + contact);
    }

    public void saveDraft(String contact, String draft) {
        putString("drafts" + contact, draft);
    }
}
