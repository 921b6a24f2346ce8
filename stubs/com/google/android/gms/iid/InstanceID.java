// Stand-in for Play services' instance ID: one token per sender and scope, kept for this install.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {

    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String senderId, String scope, Bundle options) {
        String key = senderId + "|" + scope;
        if (!tokens.contains(key)) {
            tokens.edit().putString(key, UUID.randomUUID().toString()).commit();
        }
        return tokens.getString(key, null);
    }
}
