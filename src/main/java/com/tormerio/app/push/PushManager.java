package com.tormerio.app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tormerio.app.framework.b;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.utils.NotificationBundle;

import java.util.UUID;

/** The token the push server knows this install by; a push that arrives is handed to the app as MSG_RECEIVED. */
public class PushManager extends BroadcastReceiver {

    public static String getDeviceToken() {
        SharedPreferences prefs = b.a().getSharedPreferences("push", Context.MODE_PRIVATE);
        if (!prefs.contains("token")) {
            prefs.edit().putString("token", UUID.randomUUID().toString()).commit();
        }
        return prefs.getString("token", null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationBundle bundle = new NotificationBundle();
        bundle.put("MSG_INTENT", intent);
        NotificationCenter.post("hs.app.push.MSG_RECEIVED", bundle);
    }
}
