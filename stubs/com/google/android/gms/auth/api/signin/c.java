// Stand-in for Play services' Google sign-in client (obfuscated): a() is the sign-in Intent, b() signs out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class c {

    private final Activity activity;

    c(Activity activity) {
        this.activity = activity;
    }

    public Intent a() {
        return new Intent(activity, SignInHubActivity.class);
    }

    public void b() {
    }
}
