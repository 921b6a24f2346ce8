package com.belrino.gvphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belrino.gvphone.contacts.AlertHelper;
import com.belrino.gvphone.ui.MainActivity;
import com.belrino.gvphone.ui.StatusActivity;
import com.belrino.testing.Screens;
import com.google.standin.Google;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Presence and sign-out: the account screen (StatusActivity) the home's status panel opens, and StatusDialog. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StatusTest {
    private Google google;
    private MainActivity home;
    private StatusActivity status;

    @Before
    public void setUp() throws Exception {
        google = GoogleStandIns.start();
        google.addAccount("alice@gmail.com", "secret");
        google.addAccount("bob@gmail.com", "hunter2");
        google.addAccount("carol@gmail.com", "pw");
        google.talk.befriend("alice@gmail.com", "carol@gmail.com");
        BelriNoActivity login = (BelriNoActivity) Screens.launch();
        GoogleStandIns.signIn(login, "alice@gmail.com", "secret");
        Activity welcome = Screens.start(shadowOf(login).getNextStartedActivity());
        welcome.findViewById(R.id.bt_starttouse).performClick();
        home = (MainActivity) Screens.start(shadowOf(welcome).getNextStartedActivity());
    }

    @After
    public void tearDown() throws Exception {
        GoogleStandIns.stop(google);
    }

    @Test
    public void busyThenOfflineThenSigningOutBringsBackTheSignInScreenOnlyOnOk() throws Exception {
        openStatus();
        choose(1);
        assertEquals(R.drawable.monkey_android_main_status_call_donotdisturb, statusIcon());
        assertEquals(status.getString(R.string.Busy), statusText());
        awaitTalk("dnd", true);

        choose(2);
        assertEquals(R.drawable.monkey_android_main_status_call_offline, statusIcon());
        awaitTalk(null, false);

        choose(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class, Screens.launch().getClass());
        choose(3);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(status.getString(R.string.logout_tips), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BelriNoActivity.class, Screens.follow(status).getClass());
        assertFalse(google.talk.isOnline("alice@gmail.com"));
        assertEquals(BelriNoActivity.class, Screens.launch().getClass());
    }

    @Test
    public void onlineWhileOfflineAndTheGoOnlinePromptSignInAgain() throws Exception {
        openStatus();
        choose(2);
        awaitTalk(null, false);
        choose(0);
        assertEquals(status.getString(R.string.LoginConnecting), statusText());
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return status.getString(R.string.Online).equals(statusText());
            }
        });
        awaitTalk(null, true);

        choose(2);
        awaitTalk(null, false);
        AlertHelper.showGoOnlineDialog(home, R.string.go_online);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitTalk(null, true);
    }

    @Test
    public void anotherAccountSignedInAfterASignOutListsOnlyHisOwnFriends() throws Exception {
        google.talk.befriend("bob@gmail.com", "alice@gmail.com");
        openStatus();
        choose(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BelriNoActivity login = (BelriNoActivity) Screens.follow(status);
        GoogleStandIns.signIn(login, "bob@gmail.com", "hunter2");
        Activity welcome = Screens.follow(login);
        welcome.findViewById(R.id.bt_starttouse).performClick();
        Activity home = Screens.follow(welcome);
        home.findViewById(R.id.iv_Contacts).performClick();
        final Activity list = Screens.follow(home);
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return Screens.texts(list, R.id.lv_contact_list, R.id.tv_contact_name).equals(Arrays.asList("alice"));
            }
        });
    }

    private void openStatus() {
        home.findViewById(R.id.iv_status).performClick();
        home.findViewById(R.id.rl_status_panel).performClick();
        status = (StatusActivity) Screens.start(shadowOf(home).getNextStartedActivity());
        assertEquals("alice@gmail.com", ((TextView) status.findViewById(R.id.tv_account)).getText().toString());
        assertEquals(status.getString(R.string.Online), statusText());
    }

    /** Opens the status dialog and picks its item at this position (Online, Busy, Offline, Sign out). */
    private void choose(int position) {
        status.findViewById(R.id.rl_status).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = (ListView) dialog.findViewById(R.id.lv_status);
        items.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int statusIcon() {
        return shadowOf(status.findViewById(R.id.iv_status).getBackground()).getCreatedFromResId();
    }

    private String statusText() {
        return ((TextView) status.findViewById(R.id.tv_status)).getText().toString();
    }

    /** Waits until the Talk stand-in sees alice on (or gone), with this show when on. */
    private void awaitTalk(final String show, final boolean online) throws Exception {
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String shown = online ? google.talk.show("alice@gmail.com") : null;
                return google.talk.isOnline("alice@gmail.com") == online && (show == null ? shown == null : show.equals(shown));
            }
        });
    }
}
