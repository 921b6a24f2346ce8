// Stand-in for Play services' GoogleSignIn (obfuscated): the client, and the account the sign-in screen answered with.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class a_2 {

    public static c a(Activity activity, GoogleSignInOptions options) {
        return new c(activity);
    }

    public static Result a(Intent data) {
        return new Result(data);
    }

    /** The sign-in's outcome: the account, or the failure as the exception asked for. */
    public static class Result {
        private final Intent data;

        Result(Intent data) {
            this.data = data;
        }

        public <T extends Exception> GoogleSignInAccount a(Class<T> failure) throws T {
            if (data == null || data.getStringExtra("email") == null) {
                try {
                    throw failure.newInstance();
                } catch (InstantiationException e) {
                    throw new IllegalStateException(e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            return new GoogleSignInAccount(data.getStringExtra("email"), data.getStringExtra("server_auth_code"));
        }
    }
}
