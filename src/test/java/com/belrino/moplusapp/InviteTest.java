package com.belrino.moplusapp;

import static com.belrino.testing.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.invite.InformActivity;
import com.belrino.moplusapp.invite.InviteActivity;
import com.belrino.moplusapp.util.AppConfig;
import com.belrino.testing.AddressBook;
import com.belrino.testing.Screens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Inviting friends from the home screen of a signed-in account, against the MoPlus server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest extends WithServer {

    @Test
    public void aContactInvitedBySmsGetsTheInvitationSms() throws Exception {
        signIn("TEL", "+16505550123");
        AddressBook.install().add("Bob Stone", "+16505550199");
        final Activity invite = open(open(Screens.launch(), R.id.iv_invite), R.id.bt_invite_sms);
        assertTrue(invite instanceof InviteActivity);
        ListView contacts = listed(invite, R.id.lv_invite_list, 1);
        contacts.performItemClick(null, 0, 0);
        tap(invite.findViewById(R.id.bt_invite));
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:+16505550199;"), sms.getData());
        assertEquals("I use Mo+ for free calls and messages. Get it and call me!", sms.getStringExtra("sms_body"));
        assertTrue(invite.isFinishing());
    }

    @Test
    public void theServerSendsEmailInvitationsUpToItsLimit() throws Exception {
        final JSONObject account = signIn("GOOGLE", "ann.lee@gmail.com");
        AddressBook friends = AddressBook.install();
        for (int i = 0; i < 21; i++) {
            friends.add("Friend " + i, "friend" + i + "@example.com");
        }
        final Activity invite = open(open(Screens.launch(), R.id.iv_invite), R.id.bt_invite_email);
        ListView contacts = listed(invite, R.id.lv_invite_list, 21);
        tap(invite.findViewById(R.id.bt_inform_select_all));
        tap(invite.findViewById(R.id.bt_invite));
        assertEquals(app.getString(R.string.invite_limit, 20), ShadowToast.getTextOfLatestToast());
        contacts.performItemClick(null, 20, 20);
        tap(invite.findViewById(R.id.bt_invite));
        await(finishing(invite));
        assertEquals(app.getString(R.string.invite_success), ShadowToast.getTextOfLatestToast());
        List<JSONObject> sent = server.invitations();
        assertEquals(20, sent.size());
        assertEquals("friend0@example.com", sent.get(0).getString("address"));
        assertEquals(account.getString("id"), sent.get(19).getString("from"));

        Activity again = open(open(Screens.launch(), R.id.iv_invite), R.id.bt_invite_email);
        listed(again, R.id.lv_invite_list, 21).performItemClick(null, 20, 20);
        tap(again.findViewById(R.id.bt_invite));
        await(finishing(again));
        assertEquals(app.getString(R.string.invite_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(20, server.invitations().size());
    }

    @Test
    public void friendsFoundOnTheServerAreToldOfTheNewUser() throws Exception {
        JSONObject account = signIn("GOOGLE", "ann.lee@gmail.com");
        server.createAccount("Bob Stone", "GOOGLE", "bob@example.com");
        AddressBook friends = AddressBook.install();
        friends.add("Bob Stone", "bob@example.com");
        friends.add("Carl Diaz", "carl@example.com");
        final Activity inform = Screens.start(new Intent(app, InformActivity.class)
                .putExtra("previous_function", AppConfig.PreviousFunction.PROVISION));
        listed(inform, R.id.lv_inform_list, 1);
        tap(inform.findViewById(R.id.bt_inform));
        await(finishing(inform));
        assertEquals(app.getString(R.string.send_inform_msg_success), ShadowToast.getTextOfLatestToast());
        List<JSONObject> sent = server.invitations();
        assertEquals(1, sent.size());
        assertEquals("bob@example.com", sent.get(0).getString("address"));
        assertEquals(account.getString("id"), sent.get(0).getString("from"));
    }

    private static ListView listed(Activity screen, int list, int count) throws Exception {
        ListView contacts = (ListView) screen.findViewById(list);
        await(rows(contacts, count));
        return contacts;
    }
}
