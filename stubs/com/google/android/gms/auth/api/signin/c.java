// Stand-in for Play services' Google sign-in client (obfuscated): a() is the sign-in Intent (no screen answers it here), b() signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class c {

    public Intent a() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public void b() {
    }
}
