package com.belrino.tiger.presence;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrino.tiger.api.CallManager.AccountStatus;
import com.tormerio.app.framework.b;

/** The Talk presence the user chose, kept across starts. */
public class PresenceStateStore {

    private static PresenceStateStore instance;

    private final SharedPreferences prefs = b.a().getSharedPreferences("tiger_presence", Context.MODE_PRIVATE);

    public static synchronized PresenceStateStore getInstance() {
        if (instance == null) {
            instance = new PresenceStateStore();
        }
        return instance;
    }

    public AccountStatus getCurrentStatus() {
        return AccountStatus.valueOf(prefs.getString("status", AccountStatus.ONLINE.name()));
    }

    public void setCurrentStatus(AccountStatus status) {
        prefs.edit().putString("status", status.name()).commit();
    }
}
