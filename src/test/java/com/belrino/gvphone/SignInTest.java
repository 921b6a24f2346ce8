package com.belrino.gvphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;

import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.ui.WelcomeActivity;
import com.belrino.testing.Screens;
import com.google.standin.Google;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and its first job: signing in on BelriNoActivity to Google Voice and Google Talk. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest {
    private Google google;

    @Before
    public void setUp() throws Exception {
        google = GoogleStandIns.start();
        google.addAccount("alice@gmail.com", "secret");
        google.addAccount("bob@gmail.com", "hunter2");
        google.talk.befriend("alice@gmail.com", "bob@gmail.com");
    }

    @After
    public void tearDown() throws Exception {
        GoogleStandIns.stop(google);
    }

    @Test
    public void theLauncherShowsSignInAndMovingToThePasswordCompletesTheGmailAddress() {
        BelriNoActivity login = (BelriNoActivity) Screens.launch();
        login.usernameEdit.requestFocus();
        login.usernameEdit.setText("alice");
        login.passwordEdit.requestFocus();
        assertEquals("alice@gmail.com", login.usernameEdit.getText().toString());
        assertEquals(R.drawable.monkey_android_login_line, shadowOf(login.usernameLine.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.monkey_android_login_line_click, shadowOf(login.passwordLine.getBackground()).getCreatedFromResId());
    }

    @Test
    public void signingInShowsTheLevelPageWithAliceOnlineAndHerRosterSaved() throws Exception {
        BelriNoActivity login = (BelriNoActivity) Screens.launch();
        GoogleStandIns.signIn(login, "alice", "secret");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice@gmail.com", next.getStringExtra("avatar"));
        assertTrue(google.talk.isOnline("alice@gmail.com"));
        Cursor roster = StatusConstants.dbHelper.query("gmail_contacts", new String[] {"bare_jid"}, null, null, null, null, null);
        assertTrue(roster.moveToFirst());
        assertEquals("bob@gmail.com", roster.getString(0));
        assertTrue(Screens.describe(Screens.start(next)).contains(login.getString(R.string.tip_item_1)));
    }

    @Test
    public void eachRefusalShowsItsMessage() throws Exception {
        google.addAccount("carol@gmail.com", "pw").disabled = true;
        google.addAccount("dave@gmail.com", "pw").webLoginRequired = true;
        BelriNoActivity login = (BelriNoActivity) Screens.launch();
        assertEquals(login.getString(0x7f090017), refusal(login, "alice@gmail.com", "wrong"));
        assertEquals(login.getString(R.string.login_missing_username), refusal(login, "", "secret"));
        assertEquals(login.getString(R.string.login_missing_password), refusal(login, "alice@gmail.com", ""));
        assertEquals(login.getString(R.string.account_disabled), refusal(login, "carol@gmail.com", "pw"));
        assertEquals(login.getString(R.string.suspiciousactivity), refusal(login, "dave@gmail.com", "pw"));
        google.stop();
        google = null;
        GoogleStandIns.signIn(login, "alice@gmail.com", "secret");
        assertEquals(login.getString(0x7f090015), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    private static String refusal(BelriNoActivity login, String account, String password) throws Exception {
        GoogleStandIns.signIn(login, account, password);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }
}
