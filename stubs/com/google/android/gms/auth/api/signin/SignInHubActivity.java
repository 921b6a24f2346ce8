// Stand-in for Play services' Google sign-in screen: it signs in with the phone's Google account, answering with its
// address and a server auth code that Google's token endpoint (the MoPlus server stand-in's) exchanges for tokens.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            String code = "4/" + Base64.encodeToString(accounts[0].name.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            setResult(RESULT_OK, new Intent().putExtra("email", accounts[0].name).putExtra("server_auth_code", code));
        }
        finish();
    }
}
