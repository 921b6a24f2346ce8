// Stand-in for Play services' GoogleSignIn (obfuscated): the client, and the sign-in's outcome: no Play sign-in answers here.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class a_2 {

    public static c a(Activity activity, GoogleSignInOptions options) {
        return new c();
    }

    public static Result a(Intent data) {
        return new Result();
    }

    public static class Result {
        public <T extends Exception> GoogleSignInAccount a(Class<T> failure) throws T {
            try {
                throw failure.newInstance();
            } catch (InstantiationException e) {
                throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
