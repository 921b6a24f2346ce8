// Stand-in for Play services' signed-in Google account: its address (c) and server auth code (i); none signs in here.
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {

    public abstract String c();

    public abstract String i();
}
