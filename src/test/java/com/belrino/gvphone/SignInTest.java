package com.belrino.gvphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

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

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest {
    private Google google;

    @Before
    public void setUp() throws Exception {
        google = GoogleStandIns.start();
        google.addAccount("alice@gmail.com", "secret");
        google.addAccount("bob@gmail.com", "pw");
        google.talk.befriend("alice@gmail.com", "bob@gmail.com");
    }

    @After
    public void tearDown() throws Exception {
        GoogleStandIns.stop(google);
    }

    @Test
    public void signingInShowsTheLevelPageWithAliceOnlineAndHerRosterSaved() throws Exception {
        final Activity login = Screens.launch();
        ((EditText) login.findViewById(R.id.editText1)).setText("alice");
        ((EditText) login.findViewById(R.id.editText2)).setText("secret");
        login.findViewById(R.id.bt_login).performClick();
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(google.talk.isOnline("alice@gmail.com"));
        android.database.Cursor roster = StatusConstants.dbHelper.query("gmail_contacts", new String[] {"bare_jid"}, null, null, null, null, null);
        assertTrue(roster.moveToFirst());
        assertEquals("bob@gmail.com", roster.getString(0));
        System.out.println(Screens.describe(Screens.start(next)));
    }
}
