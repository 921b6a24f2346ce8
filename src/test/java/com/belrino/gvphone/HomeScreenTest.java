package com.belrino.gvphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrino.gvphone.common.PrefsStore;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.ui.MainActivity;
import com.belrino.testing.Screens;
import com.google.ads.AdView;
import com.google.standin.Google;
import com.tormerio.chatlib.ChatLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** The home screen (MainActivity) and the sign-in it does by itself on the next start, with MainActivity.LoginAnswerHandler's answers. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeScreenTest {
    private Google google;

    @Before
    public void setUp() throws Exception {
        google = GoogleStandIns.start();
        google.addAccount("alice@gmail.com", "secret");
    }

    @After
    public void tearDown() throws Exception {
        GoogleStandIns.stop(google);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theNextStartSignsInByItselfAndTheHomeShowsStatusBadgesTilesAndAd() throws Exception {
        BelriNoActivity login = (BelriNoActivity) Screens.launch();
        GoogleStandIns.signIn(login, "alice@gmail.com", "secret");
        shadowOf(login).getNextStartedActivity();
        ChatLogin.logout();
        assertFalse(google.talk.isOnline("alice@gmail.com"));
        ContentValues row = new ContentValues();
        row.put("state", 2);
        StatusConstants.dbHelper.insert("calllogs", null, row, null);
        row.clear();
        row.put("is_outgoing", 0);
        StatusConstants.dbHelper.insert("messages", null, row, null);

        final MainActivity home = (MainActivity) Screens.launch();
        final View status = home.findViewById(R.id.iv_status);
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(status.getBackground()).getCreatedFromResId() == R.drawable.monkey_android_main_status_call_online;
            }
        });
        assertTrue(google.talk.isOnline("alice@gmail.com"));
        status.performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_status_panel).getVisibility());
        assertEquals(home.getString(R.string.Online), ((TextView) home.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.tv_newCalllog_num)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.tv_newMsg_num)).getText().toString());
        Screens.snapshot(home, new File("target/gvphone-home.png"));
        int[][] badges = {{R.id.tv_newCalllog_num, R.id.iv_Calllogs}, {R.id.tv_newMsg_num, R.id.iv_Messages},
                {R.id.tv_setting_tips, R.id.iv_Settings}};
        for (int[] badge : badges) {
            assertTrue(Rect.intersects(bounds(home.findViewById(badge[0])), bounds(home.findViewById(badge[1]))));
        }
        ViewGroup root = (ViewGroup) home.findViewById(R.id.rootview1);
        View ad = root.getChildAt(root.getChildCount() - 1);
        assertTrue(ad instanceof AdView && ((AdView) ad).isReady());
        assertEquals(View.VISIBLE, ad.getVisibility());

        int[] tiles = {R.id.iv_Contacts, R.id.iv_Calllogs, R.id.iv_Keypad, R.id.iv_Favorites, R.id.iv_Messages, R.id.iv_Settings};
        String[] screens = {"ContactListActivity", "CallLogsActivity", "KeypadDialerActivity", "FavoritesActivity",
                "MessagesActivity", "SettingActivity"};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            assertEquals("com.belrino.gvphone.ui." + screens[i],
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void eachAnswerToTheSignInByItselfIsHandled() throws Exception {
        google.addAccount("carol@gmail.com", "pw").disabled = true;
        google.addAccount("dave@gmail.com", "pw").webLoginRequired = true;
        Activity app = restart("alice@gmail.com", "wrong");
        assertEquals(app.getString(0x7f090017), refusal(app));
        assertEquals(BelriNoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(0x7f090017), refusal(restart("alice@gmail.com", "")));
        assertEquals(app.getString(R.string.account_disabled), refusal(restart("carol@gmail.com", "pw")));
        assertEquals(app.getString(R.string.suspiciousactivity), refusal(restart("dave@gmail.com", "pw")));

        final MainActivity home = (MainActivity) Screens.start(new Intent(app, MainActivity.class));
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(home).peekNextStartedActivity() != null;
            }
        });
        assertEquals(BelriNoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        google.stop();
        google = null;
        final MainActivity offline = restart("alice@gmail.com", "secret");
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return offline.statusTimer == null;
            }
        });
        assertEquals(app.getString(0x7f090015), ShadowToast.getTextOfLatestToast());
    }

    private static Rect bounds(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Starts the program again with this account saved as signed in. */
    private static MainActivity restart(String account, String password) {
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        prefs.putString("avatar", account);
        prefs.putString("password", password);
        ContentValues signedIn = new ContentValues();
        signedIn.put("account", account);
        signedIn.put("account_first_login", 1);
        StatusConstants.dbHelper.insert("accounts", null, signedIn, null);
        ShadowAlertDialog.reset();
        return (MainActivity) Screens.launch();
    }

    /** The message of the dialog the home screen shows; its OK goes back to signing in. */
    private static String refusal(final Activity home) throws Exception {
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }
}
