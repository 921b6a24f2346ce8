package com.belrino.moplusapp;

import static com.belrino.testing.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.call.KeypadDialerActivity;
import com.belrino.moplusapp.calllog.CallLogActivity;
import com.belrino.moplusapp.contact.ContactListActivity;
import com.belrino.moplusapp.favorite.FavoritesActivity;
import com.belrino.moplusapp.invite.AddFriendActivity;
import com.belrino.moplusapp.message.MessageThreadActivity;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.testing.Screens;
import com.belrino.tiger.api.TigerManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The home screen of an account made on the MoPlus server stand-in and kept on the phone as signed in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends WithServer {

    private JSONObject account;

    @Before
    public void signInAnn() throws Exception {
        account = signIn("GOOGLE", "ann.lee@gmail.com");
    }

    @Test
    public void showsTheAccountsName() {
        Activity home = Screens.launch();
        assertTrue(home instanceof MainActivity);
        tap(home.findViewById(R.id.iv_public_header_status));
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_status_panel).getVisibility());
        assertEquals("Ann Lee", ((TextView) home.findViewById(R.id.set_status_username)).getText().toString());
    }

    @Test
    public void busyReachesTheServer() throws Exception {
        Activity home = Screens.launch();
        await(presenceIs(account, "XMPP_PHONE", "ONLINE"));
        tap(home.findViewById(R.id.iv_public_header_status));
        tap(home.findViewById(R.id.lv_status_busy));
        await(presenceIs(account, "XMPP_PHONE", "BUSY"));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.rl_status_panel).getVisibility());
    }

    @Test
    public void missedCallAndUnreadMessageShowTheirBadges() throws Exception {
        server.addCall(account.getString("id"), "+16505550100", true, 2);
        server.addCall(account.getString("id"), "+16505550101", false, 1);
        server.addMessage(account.getString("id"), "+16505550100", "Call me back");
        final Activity home = Screens.launch();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return shows(home, R.id.tv_newCalllog_num, "1").call() && shows(home, R.id.tv_newMsg_num, "1").call();
            }
        });
        assertTrue(home.findViewById(R.id.tv_newCalllog_num).getHeight() > 0); // the banner leaves the tiles their room
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.banner_view_ad)).getChildCount());

        await(rows((AdapterView<?>) open(home, R.id.iv_Calllogs).findViewById(R.id.lv_calllog_list), 2));
        Screens.back(home);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.tv_newCalllog_num).getVisibility() != View.VISIBLE;
            }
        });
    }

    @Test
    public void theBulletinBoardShowsOverTheWallpaper() {
        String shown = Screens.describe(Screens.launch()); // its texts in drawing order: the last drawn on top
        assertTrue(shown, shown.endsWith(app.getString(R.string.prov_verify_phone_number) + "\n  \u00d7\n"));
    }

    @Test
    public void eachTileStartsItsScreen() {
        Activity home = Screens.launch();
        int[] tiles = {R.id.iv_Keypad, R.id.iv_Calllogs, R.id.iv_Contacts, R.id.iv_Favorites, R.id.iv_Messages,
                R.id.iv_invite, R.id.iv_public_header_back, R.id.iv_public_header_credit};
        Class<?>[] screens = {KeypadDialerActivity.class, CallLogActivity.class, ContactListActivity.class,
                FavoritesActivity.class, MessageThreadActivity.class, AddFriendActivity.class, SettingActivity.class,
                EarnCreditActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            tap(home.findViewById(tiles[i]));
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            Activity screen = Screens.start(started);
            assertFalse(screens[i].getName(), screen.isFinishing());
        }
    }

    @Test
    public void anUnreachableServerLeavesTalkOffline() throws Exception {
        server.stop();
        final Activity home = Screens.launch();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE;
            }
        });
        assertEquals(R.drawable.monkey_android_main_status_offline,
                shadowOf(home.findViewById(R.id.iv_public_header_status).getBackground()).getCreatedFromResId());
    }

    @Test
    public void anAccountTheServerNoLongerKnowsIsSignedOut() throws Exception {
        store(new JSONObject(account.toString()).put("token", "revoked"));
        alert(Screens.launch(), "kick_off");
        assertEquals(null, TigerManager.getInstance().getAccountService().getAccount());
    }

    @Test
    public void anAccountOfAnOlderVersionIsUpgraded() throws Exception {
        app.getSharedPreferences("tiger", Context.MODE_PRIVATE).edit().clear().commit();
        String old = "{\"mainAccount\":{\"display_name\":\"Ann\"},\"subAccounts\":[{\"accountName\":\"+16505550123\",\"type\":\"tel\"}]}";
        app.getSharedPreferences("com.belrino.monkey.gv", Context.MODE_PRIVATE).edit()
                .putString("", Base64.encodeToString(old.getBytes("UTF-8"), Base64.DEFAULT)).commit();
        Activity home = Screens.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(home instanceof MainActivity);
        ProgressDialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) { // the contacts upload alert of a new install shows over it
            shown = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : shown;
        }
        final ProgressDialog upgrading = shown;
        assertEquals(app.getString(R.string.upgrading),
                shadowOf(upgrading).getMessage().toString());
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject upgraded = server.account("+16505550123");
                return !upgrading.isShowing() && upgraded != null && "Ann".equals(upgraded.optString("display_name"));
            }
        });
        assertFalse(app.getSharedPreferences("com.belrino.monkey.gv", Context.MODE_PRIVATE).contains(""));
        assertEquals("+16505550123", TigerManager.getInstance().getAccountService().getAccount()
                .getSubAccounts(com.belrino.tiger.api.Account2.AccountType.TEL).get(0).getAddress());
    }
}
