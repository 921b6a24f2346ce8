package com.tormerio.app.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerio.app.framework.b;

import java.util.UUID;

/** The token the push server knows this install by. */
public class PushManager {

    public static String getDeviceToken() {
        SharedPreferences prefs = b.a().getSharedPreferences("push", Context.MODE_PRIVATE);
        if (!prefs.contains("token")) {
            prefs.edit().putString("token", UUID.randomUUID().toString()).commit();
        }
        return prefs.getString("token", null);
    }
}
