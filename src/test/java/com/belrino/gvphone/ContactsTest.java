package com.belrino.gvphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.gvphone.ui.ContactListActivity;
import com.belrino.testing.Screens;
import com.google.standin.Google;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Issue 5: contacts, presence, friend requests, contact info and favourites, from GV Phone's home screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactsTest {
    private Google google;
    private XMPPConnection bob;
    private PhoneContacts phone;

    @Before
    public void setUp() throws Exception {
        google = GoogleStandIns.start();
        google.addAccount("alice@gmail.com", "secret");
        google.addAccount("bob@gmail.com", "hunter2");
        google.addAccount("dave@gmail.com", "pw");
        google.talk.befriend("alice@gmail.com", "bob@gmail.com");
        bob = GoogleStandIns.client(google, "bob@gmail.com", "hunter2");
        Presence lunch = new Presence(Presence.Type.available);
        lunch.setStatus("at lunch");
        bob.sendPacket(lunch);
        phone = PhoneContacts.install();
        phone.add("Carol", "+14155550123");
    }

    @After
    public void tearDown() throws Exception {
        bob.disconnect();
        GoogleStandIns.stop(google);
    }

    @Test
    public void theListShowsFriendsWithPresenceAndPhoneContactsFilteredAndSearched() throws Exception {
        final ContactListActivity list = open(R.id.iv_Contacts);
        await(list, "bob", "Carol");
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return text(row(list, 0), R.id.tv_contact_define).equals("at lunch");
            }
        });
        assertEquals(R.drawable.monkey_android_main_online_nocall, icon(row(list, 0)));

        filter(list, 1);
        assertEquals(Arrays.asList("bob"), names(list));
        filter(list, 2);
        assertEquals(Arrays.asList("Carol"), names(list));
        filter(list, 0);
        ((EditText) list.findViewById(R.id.et_search)).setText("car");
        assertEquals(Arrays.asList("Carol"), names(list));
    }

    /** Signs alice in from the launcher as a new user, through the level page, to the home screen's tile. */
    private <T extends Activity> T open(int tile) throws Exception {
        BelriNoActivity login = (BelriNoActivity) Screens.launch();
        GoogleStandIns.signIn(login, "alice@gmail.com", "secret");
        Activity welcome = Screens.follow(login);
        GoogleStandIns.runStartedServices();
        welcome.findViewById(R.id.bt_starttouse).performClick();
        Activity home = Screens.follow(welcome);
        home.findViewById(tile).performClick();
        @SuppressWarnings("unchecked")
        T screen = (T) Screens.follow(home);
        GoogleStandIns.showing(screen);
        return screen;
    }

    private static void filter(ContactListActivity list, int position) {
        list.findViewById(R.id.rl_contact_select).performClick();
        AdapterView<?> types = (AdapterView<?>) list.findViewById(R.id.lv_contact_select);
        types.performItemClick(null, position, 0);
    }

    private static void await(final Activity list, final String... names) throws Exception {
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return names(list).equals(Arrays.asList(names));
            }
        });
    }

    private static View row(Activity list, int position) {
        AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.lv_contact_list);
        return rows.getAdapter().getView(position, null, rows);
    }

    private static List<String> names(Activity list) {
        List<String> names = new ArrayList<String>();
        AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.lv_contact_list);
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            names.add(text(row(list, i), R.id.tv_contact_name));
        }
        return names;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.iv_show_sta)).getDrawable()).getCreatedFromResId();
    }
}
