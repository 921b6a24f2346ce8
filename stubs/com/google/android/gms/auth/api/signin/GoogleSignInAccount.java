// Stand-in for Play services' signed-in Google account: its address (c) and server auth code (i).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;
    private final String serverAuthCode;

    GoogleSignInAccount(String email, String serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String c() {
        return email;
    }

    public String i() {
        return serverAuthCode;
    }
}
