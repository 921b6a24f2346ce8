package com.belrino.gvphone;

import static com.belrino.testing.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.ui.ContactInfoActivity;
import com.belrino.gvphone.ui.ContactListActivity;
import com.belrino.gvphone.ui.FavoritesActivity;
import com.belrino.standin.InviteServer;
import com.belrino.testing.AddressBook;
import com.belrino.testing.Screens;
import com.google.standin.Google;

import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Contacts, presence, friend requests, contact info and favourites, from GV Phone's home screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContactsTest {
    private Google google;
    private XMPPConnection bob;
    private AddressBook phone;

    @Before
    public void setUp() throws Exception {
        AddressBook.beforeStart("Carol", "+14155550123"); // on the phone before GV Phone's first start copies it
        google = GoogleStandIns.start();
        google.addAccount("alice@gmail.com", "secret");
        google.addAccount("bob@gmail.com", "hunter2");
        google.addAccount("dave@gmail.com", "pw");
        google.talk.befriend("alice@gmail.com", "bob@gmail.com");
        bob = GoogleStandIns.client(google, "bob@gmail.com", "hunter2");
        Presence lunch = new Presence(Presence.Type.available);
        lunch.setStatus("at lunch");
        bob.sendPacket(lunch);
        phone = GoogleStandIns.addressBook();
    }

    @After
    public void tearDown() throws Exception {
        GoogleStandIns.stop(google);
        bob.disconnect();
    }

    @Test
    public void theListShowsFriendsWithPresenceAndPhoneContactsFilteredAndSearched() throws Exception {
        final ContactListActivity list = GoogleStandIns.open(R.id.iv_Contacts);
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

    @Test
    public void aFriendsTalkPhotoShowsOnHisRow() throws Exception {
        final byte[] photo = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
                Base64.DEFAULT);
        VCard card = new VCard(); // bob's Talk client puts a photo in his vCard, which Google Talk keeps
        card.setAvatar(photo);
        card.save(bob);
        final ContactListActivity list = GoogleStandIns.open(R.id.iv_Contacts);
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                Drawable shown = ((ImageView) row(list, 0).findViewById(R.id.iv_contact_icon_item)).getDrawable();
                return shown != null && Arrays.equals(photo, shadowOf(((BitmapDrawable) shown).getBitmap()).getCreatedFromBytes());
            }
        });
    }

    @Test
    public void addingAFriendSendsTheRequestAndHisAcceptanceShowsHim() throws Exception {
        ContactListActivity list = GoogleStandIns.open(R.id.iv_Contacts);
        await(list, "bob", "Carol");
        addFriend(list, "alice");
        assertEquals(list.getString(R.string.addself), ShadowToast.getTextOfLatestToast());
        addFriend(list, "bob@gmail.com");
        assertEquals(list.getString(R.string.addsame_friend, "bob@gmail.com"), ShadowToast.getTextOfLatestToast());
        addFriend(list, "dave@gmail.com");
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                RosterItem asked = google.talk.contact("alice@gmail.com", "dave@gmail.com");
                return asked != null && asked.getAskSubscriptionType() == AskSubscriptionType.ASK_SUBSCRIBE;
            }
        });
        google.talk.accept("dave@gmail.com", "alice@gmail.com");
        await(list, "bob", "Carol", "dave");
    }

    @Test
    public void aPendingRequestTappedInTheTalkListIsCancelled() throws Exception {
        ContactListActivity list = GoogleStandIns.open(R.id.iv_Contacts);
        await(list, "bob", "Carol");
        filter(list, 1);
        addFriend(list, "dave@gmail.com");
        await(list, "bob", "dave");
        ((AdapterView<?>) list.findViewById(R.id.lv_contact_list)).performItemClick(null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(list, "bob");
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return google.talk.contact("alice@gmail.com", "dave@gmail.com") == null;
            }
        });
    }

    @Test
    public void aFriendRequestOpensItsScreenWhereRefuseTellsHimNoAndAcceptAddsHimWithHisPresence() throws Exception {
        final ContactListActivity list = GoogleStandIns.open(R.id.iv_Contacts);
        await(list, "bob", "Carol");
        XMPPConnection dave = GoogleStandIns.client(google, "dave@gmail.com", "pw");
        PacketCollector refusals = dave.createPacketCollector(new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Presence && ((Presence) packet).getType() == Presence.Type.unsubscribed;
            }
        });
        dave.sendPacket(presence(Presence.Type.subscribe, "alice@gmail.com"));
        answerRequest(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("bob", "Carol"), names(list));
        assertEquals("alice@gmail.com", refusals.nextResult(20000).getFrom());
        dave.sendPacket(presence(Presence.Type.subscribe, "alice@gmail.com"));
        answerRequest(DialogInterface.BUTTON_NEGATIVE);
        await(list, "bob", "Carol", "dave");
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return icon(row(list, 2)) == R.drawable.monkey_android_main_online_nocall;
            }
        });
        dave.disconnect();
    }

    @Test
    public void presenceAndPhoneContactChangesShowOnTheOpenList() throws Exception {
        final ContactListActivity list = GoogleStandIns.open(R.id.iv_Contacts);
        await(list, "bob", "Carol");
        bob.sendPacket(new Presence(Presence.Type.available, "in a meeting", 0, Presence.Mode.dnd));
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return icon(row(list, 0)) == R.drawable.monkey_android_main_busy_nocall;
            }
        });
        phone.add("Erin", "+14155550199");
        await(list, "bob", "Carol", "Erin");
    }

    @Test
    public void aFriendOnTwoDevicesShowsOfflineOnceBothLeave() throws Exception {
        final ContactListActivity list = GoogleStandIns.open(R.id.iv_Contacts);
        await(list, "bob", "Carol");
        XMPPConnection tablet = GoogleStandIns.client(google, "bob@gmail.com", "hunter2");
        tablet.sendPacket(new Presence(Presence.Type.available, "on the tablet", 0, Presence.Mode.available));
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return text(row(list, 0), R.id.tv_contact_define).equals("on the tablet");
            }
        });
        tablet.sendPacket(new Presence(Presence.Type.unavailable));
        bob.sendPacket(new Presence(Presence.Type.unavailable));
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return icon(row(list, 0)) != R.drawable.monkey_android_main_online_nocall;
            }
        });
        tablet.disconnect();
    }

    @Test
    public void contactInfoShowsAPhoneContactsNumberItsActionsOncePickedAndHerCalls() throws Exception {
        ContactListActivity list = GoogleStandIns.open(R.id.iv_Contacts);
        await(list, "bob", "Carol");
        ((AdapterView<?>) list.findViewById(R.id.lv_contact_list)).performItemClick(null, 1, 0);
        Activity info = Screens.follow(list);
        assertEquals("Carol", ((TextView) info.findViewById(R.id.gtalk_name)).getText().toString());
        assertTrue(Screens.texts(info, R.id.lv_contactinfo_number, R.id.tv_contact_item_number).get(0).contains("415"));
        int[] actions = {R.id.iv_contact_call, R.id.iv_contact_message, R.id.iv_contact_favorites};
        for (int action : actions) assertFalse(info.findViewById(action).isShown());
        ((AdapterView<?>) info.findViewById(R.id.lv_contactinfo_number)).performItemClick(null, 0, 0);
        for (int action : actions) assertTrue(info.findViewById(action).isShown());

        long now = System.currentTimeMillis();
        call(now - 60000, 90000, 1);
        call(now - 30000, -1, 0);
        Intent fromCallLog = new Intent(info, ContactInfoActivity.class).putExtra("contact_id", info.getIntent()
                .getLongExtra("contact_id", -1)).putExtra("from", "CallLogsInfo").putExtra("start_time", now - 60000)
                .putExtra("end_time", now).putExtra("number", "+14155550123");
        Activity calls = Screens.start(fromCallLog);
        assertEquals(Arrays.asList("Incoming Call", "Outgoing Call"), Screens.texts(calls, R.id.lv_contactinfo_calllogs, R.id.tv_calllog_type));
        assertEquals("missed", Screens.texts(calls, R.id.lv_contactinfo_calllogs, R.id.tv_calllog_duration).get(0));
    }

    @Test
    public void aPhoneContactsEmailIsInvitedThroughTheInviteServer() throws Exception {
        final InviteServer invites = new InviteServer(GVoiceSettings.joinSegments());
        phone.add("Erin", "erin@example.com");
        ContactListActivity list = GoogleStandIns.open(R.id.iv_Contacts);
        RemoteSettings.inviteServer = invites.url();
        await(list, "bob", "Carol", "Erin");
        ((AdapterView<?>) list.findViewById(R.id.lv_contact_list)).performItemClick(null, 2, 0);
        tap(Screens.follow(list).findViewById(R.id.gtalk_invite));
        try {
            GoogleStandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    return invites.invited().equals(Arrays.asList("alice@gmail.com -> erin@example.com"));
                }
            });
        } finally {
            invites.stop();
        }
    }

    @Test
    public void aFriendMadeFavouriteShowsInTheGridCallsFromItAndIsGoneOnceDeleted() throws Exception {
        Activity favorites = GoogleStandIns.open(R.id.iv_Favorites);
        tap(favorites.findViewById(R.id.iv_init_add));
        ContactListActivity picker = (ContactListActivity) Screens.follow(favorites);
        await(picker, "bob", "Carol");
        ((AdapterView<?>) picker.findViewById(R.id.lv_contact_list)).performItemClick(null, 0, 0);
        Activity info = Screens.follow(picker);
        ((AdapterView<?>) info.findViewById(R.id.lv_contactinfo_google)).performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(info.isFinishing() && picker.isFinishing());

        Activity grid = Screens.start(new Intent(info, FavoritesActivity.class));
        assertEquals("bob", Screens.texts(grid, R.id.gv_favorites, R.id.tv_favorites_name).get(0));
        AdapterView<?> tiles = (AdapterView<?>) grid.findViewById(R.id.gv_favorites);
        tiles.performItemClick(null, 0, 0);
        Intent calling = shadowOf(grid).getNextStartedActivity();
        assertEquals("com.belrino.gvphone.ui.CallingActivity", calling.getComponent().getClassName());
        assertEquals(grid.getString(R.string.number_type_gtalk), calling.getStringExtra("number_type"));
        tiles.getOnItemLongClickListener().onItemLongClick(tiles, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        grid = Screens.start(new Intent(info, FavoritesActivity.class));
        assertEquals(0, ((AdapterView<?>) grid.findViewById(R.id.gv_favorites)).getAdapter().getCount());
    }

    private static void addFriend(Activity list, String address) {
        list.findViewById(R.id.iv_add_contact).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(address);
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the friend-request screen that the request opens (positive: refuse, negative: accept). */
    private static void answerRequest(int button) throws Exception {
        final ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return phone.peekNextStartedActivity() != null;
            }
        });
        Activity request = Screens.start(phone.getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("dave@gmail.com"));
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(request.isFinishing());
    }

    private static Presence presence(Presence.Type type, String to) {
        Presence presence = new Presence(type);
        presence.setTo(to);
        return presence;
    }

    /** A call as the call screen keeps it in the call log. */
    private static void call(long start, long duration, int outgoing) {
        ContentValues row = new ContentValues();
        row.put("number", "+14155550123");
        row.put("start_time", start);
        row.put("duration", duration);
        row.put("is_outgoing", outgoing);
        StatusConstants.dbHelper.insert("calllogs", null, row, null);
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
        return Screens.row(list, R.id.lv_contact_list, position);
    }

    private static List<String> names(Activity list) {
        return Screens.texts(list, R.id.lv_contact_list, R.id.tv_contact_name);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The presence icon of a row, 0 while it has none. */
    private static int icon(View row) {
        Drawable icon = ((ImageView) row.findViewById(R.id.iv_show_sta)).getDrawable();
        return icon == null ? 0 : shadowOf(icon).getCreatedFromResId();
    }
}
