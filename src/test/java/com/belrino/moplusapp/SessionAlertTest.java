package com.belrino.moplusapp;

import static com.belrino.moplusapp.CreditsTest.await;
import static com.belrino.moplusapp.SettingsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.prov.PushMessageAlertActivity;
import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.moplusserver.MoPlusServer;
import com.belrino.testing.Screens;
import com.belrino.tiger.api.TigerConfig;
import com.belrino.tiger.api.TigerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** The alerts that tell a signed-in user the session ended or a number went, raised by what the server says. */
@RunWith(RobolectricTestRunner.class)
public class SessionAlertTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MoPlusServer server;

    @Before
    public void startServer() throws Exception {
        server = MoPlusServer.start();
        TigerManager.getInstance().getConfig().set(TigerConfig.ConfigKey.CSCF_PROXY, server.address());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aKickOffPushedByTheServerShowsTheKickOffAlert() throws Exception {
        JSONObject account = signIn(server, "GOOGLE", "ann.lee@gmail.com");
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
        signIn(server, "GOOGLE", "ann.lee@gmail.com");
        server.revokeTalk("ann.lee@gmail.com");
        alert(Screens.launch(), "access_token_invalid");
        assertNull(TigerManager.getInstance().getAccountService().getAccount());
    }

    @Test
    public void aNumberUnboundOnTheServerIsNamedInItsAlert() throws Exception {
        JSONObject account = signIn(server, "GOOGLE", "ann.lee@gmail.com");
        account.getJSONArray("sub_accounts").put(new JSONObject().put("type", "TEL").put("address", "+16505550123"));
        app.getSharedPreferences("tiger", Context.MODE_PRIVATE).edit().putString("account", account.toString()).commit();
        alert(Screens.launch(), "subaccount_unbind");
        assertEquals(app.getString(R.string.sub_account_unbound_notification, "+16505550123"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, TigerManager.getInstance().getAccountService().getAccount()
                .getSubAccounts(com.belrino.tiger.api.Account2.AccountType.GOOGLE).size());
        assertTrue(TigerManager.getInstance().getAccountService().getAccount()
                .getSubAccounts(com.belrino.tiger.api.Account2.AccountType.TEL).isEmpty());
    }

    /** Waits for the app to start the alert of this type, and shows it. */
    private Activity alert(Activity shownFirst, String type) throws Exception {
        final Activity[] shown = {shownFirst};
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent next; !(shown[0] instanceof PushMessageAlertActivity)
                        && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (PushMessageAlertActivity.class.getName().equals(next.getComponent().getClassName())) {
                        shown[0] = Screens.start(next);
                    }
                }
                return shown[0] instanceof PushMessageAlertActivity;
            }
        });
        assertEquals(type, shown[0].getIntent().getStringExtra("activity_dialog_type"));
        return shown[0];
    }
}
