// Stand-in for Play services' Google sign-in options and their builder (obfuscated a_2).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions f = new GoogleSignInOptions();

    public static class a_2 {
        public a_2(GoogleSignInOptions defaults) {
        }

        public a_2 a(Scope... scopes) {
            return this;
        }

        public a_2 a(String serverClientId, boolean forceCodeForRefreshToken) {
            return this;
        }

        public a_2 b() {
            return this;
        }

        public a_2 c() {
            return this;
        }

        public GoogleSignInOptions d() {
            return new GoogleSignInOptions();
        }
    }
}
