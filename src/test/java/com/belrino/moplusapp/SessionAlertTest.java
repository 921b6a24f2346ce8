package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.testing.Screens;
import com.belrino.tiger.api.TigerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The alerts that tell a signed-in user the session ended or a number went, raised by what the server says. */
@RunWith(RobolectricTestRunner.class)
public class SessionAlertTest extends WithServer {

    @Test
    public void aKickOffPushedByTheServerShowsTheKickOffAlert() throws Exception {
        JSONObject account = signIn("GOOGLE", "ann.lee@gmail.com");
        Activity home = Screens.launch();
        assertTrue(home instanceof MainActivity);
        server.kickOff(account.getString("id"));
        for (String push : server.takePushes(account.getString("id"))) {
            Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", push);
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(gcm, 0)) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, gcm);
            }
        }
        Activity alert = alert(home, "kick_off");
        assertEquals(app.getString(R.string.kick_off_notification), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(TigerManager.getInstance().getAccountService().getAccount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Screens.follow(alert) instanceof WelcomeActivity);
    }

    @Test
    public void aTalkTokenTheServerNoLongerTakesSignsOutWithItsAlert() throws Exception {
        signIn("GOOGLE", "ann.lee@gmail.com");
        server.revokeTalk("ann.lee@gmail.com");
        alert(Screens.launch(), "access_token_invalid");
        assertNull(TigerManager.getInstance().getAccountService().getAccount());
    }

    @Test
    public void aNumberUnboundOnTheServerIsNamedInItsAlert() throws Exception {
        JSONObject account = signIn("GOOGLE", "ann.lee@gmail.com");
        account.getJSONArray("sub_accounts").put(new JSONObject().put("type", "TEL").put("address", "+16505550123"));
        store(account);
        alert(Screens.launch(), "subaccount_unbind");
        assertEquals(app.getString(R.string.sub_account_unbound_notification, "+16505550123"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, TigerManager.getInstance().getAccountService().getAccount()
                .getSubAccounts(com.belrino.tiger.api.Account2.AccountType.GOOGLE).size());
        assertTrue(TigerManager.getInstance().getAccountService().getAccount()
                .getSubAccounts(com.belrino.tiger.api.Account2.AccountType.TEL).isEmpty());
    }
}
