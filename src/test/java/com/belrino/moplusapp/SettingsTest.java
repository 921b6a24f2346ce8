package com.belrino.moplusapp;

import static com.belrino.testing.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.common.ThemeManager;
import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.moplusapp.setting.GmailAccountActivity;
import com.belrino.moplusapp.setting.TelAccountActivity;
import com.belrino.moplusapp.setting.WallPaperActivity;
import com.belrino.moplusapp.test.TestActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.testing.AddressBook;
import com.belrino.testing.Screens;
import com.belrino.tiger.api.ContactManager;
import com.belrino.tiger.api.TigerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The settings of a signed-in account, and the debug screen, against the MoPlus server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends WithServer {

    @Test
    public void aChosenWallpaperIsTheHomeBackgroundAfterARestart() throws Exception {
        signIn("GOOGLE", "ann.lee@gmail.com");
        Activity wallpapers = open(open(Screens.launch(), R.id.iv_public_header_back), R.id.rl_setting_wallpaper);
        assertTrue(wallpapers instanceof WallPaperActivity);
        GridView grid = (GridView) wallpapers.findViewById(R.id.gv_select_wallpaper);
        grid.performItemClick(null, 2, 2);
        assertTrue(open(wallpapers, R.id.iv_set_wallpaper) instanceof MainActivity);
        ThemeManager.init(app);
        Activity home = Screens.launch();
        BitmapDrawable background = (BitmapDrawable) home.findViewById(R.id.rootview).getBackground();
        assertEquals(R.drawable.bt_wallpaper_3, shadowOf(background.getBitmap()).getCreatedFromResId());
    }

    @Test
    public void presenceAndSignatureSetInTheGoogleAccountReachTheServer() throws Exception {
        final JSONObject account = signIn("GOOGLE", "ann.lee@gmail.com");
        Activity google = open(open(Screens.launch(), R.id.iv_public_header_back), R.id.rl_setting_gmail_account_touch_area);
        assertTrue(google instanceof GmailAccountActivity);
        tap(google.findViewById(R.id.rl_gmail_panel));
        ListView statuses = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_status);
        statuses.performItemClick(null, 1, 1);
        tap(google.findViewById(R.id.rl_setting_signature_touch_area));
        AlertDialog signature = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) signature.findViewById(R.id.setting_signature)).setText("Out fishing");
        signature.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject talk = server.account("ann.lee@gmail.com").getJSONArray("sub_accounts").getJSONObject(0);
                return presenceIs(account, "XMPP_PHONE", "BUSY").call() && "Out fishing".equals(talk.optString("signature"))
                        && "Free calls with Mo+".equals(talk.optString("status_message"));
            }
        });
    }

    @Test
    public void signingOutOfTheNumberReturnsToTheWelcomeScreen() throws Exception {
        signIn("TEL", "+16505550123");
        Activity settings = open(Screens.launch(), R.id.iv_public_header_back);
        assertEquals("(650) 555-0123", text(settings, R.id.tv_setting_tel_account));
        final Activity number = open(settings, R.id.rl_setting_tel_touch_area1);
        assertTrue(number instanceof TelAccountActivity);
        tap(number.findViewById(R.id.rl_tel_account_log_out));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(number).peekNextStartedActivity() != null;
            }
        });
        assertTrue(Screens.follow(number) instanceof WelcomeActivity);
        assertEquals(null, TigerManager.getInstance().getAccountService().getAccount());
    }

    @Test
    public void theDebugScreenOpensFromHomeInADebugBuildAndItsGetDeltaMatchesTheContacts() throws Exception {
        signIn("GOOGLE", "ann.lee@gmail.com");
        server.createAccount("Bob Ray", "TEL", "+16505550102");
        AddressBook.install().add("Bob Ray", "+16505550102");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Activity debug = Screens.follow(Screens.launch());
        tap(debug.findViewById(R.id.button_test));
        debug = Screens.start(shadowOf(debug).getNextStartedActivity());
        assertTrue(debug instanceof TestActivity);
        assertTrue(Screens.describe(debug).contains(com.tormerio.app.push.PushManager.getDeviceToken()));
        tap(debug.findViewById(R.id.bt_getDelta));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return TigerManager.getInstance().getContactManager().findContact("(650) 555-0102", ContactManager.ContactLookupMode.BY_NUMBER).isAppUser();
            }
        });
    }
}
