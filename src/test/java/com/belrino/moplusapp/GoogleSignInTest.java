package com.belrino.moplusapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.testing.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MoPlus's code built under GV Phone's package (its own execution, see pom.xml): the welcome screen's Continue signs in
 * with Google through Play services, and the server takes the OAuth code's token.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest extends WithServer {

    @Test
    public void googleSignInReachesTheHomeScreen() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann.lee@gmail.com", "com.google"));
        server.addGoogleAccount("ann.lee@gmail.com", "secret", "Ann Lee");
        Activity welcome = Screens.launch();
        assertTrue(welcome instanceof WelcomeActivity);
        welcome.findViewById(R.id.bt_continue).performClick();
        Intent signInIntent = shadowOf(app).peekNextStartedActivity();
        Activity signIn = next();
        shadowOf(welcome).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        stepsToHome(next(), "ann.lee@gmail.com");
    }
}
