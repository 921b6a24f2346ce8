package com.belrino.gvphone;

import static com.belrino.testing.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.ui.ContactInfoActivity;
import com.belrino.gvphone.ui.MessagesActivity;
import com.belrino.gvphone.ui.ReplySmsActivity;
import com.belrino.testing.AddressBook;
import com.belrino.testing.Screens;
import com.google.standin.Google;
import com.google.standin.Sms;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Conversations, chats over Google Talk and SMS through Google Voice, from GV Phone's home screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessagingTest {
    private Google google;
    private XMPPConnection bob;
    private final BlockingQueue<String> bobGets = new LinkedBlockingQueue<String>();
    private AddressBook phone;

    @Before
    public void setUp() throws Exception {
        google = GoogleStandIns.start();
        Google.Account alice = google.addAccount("alice@gmail.com", "secret");
        alice.forwardingPhone = "+16505550123";
        alice.voiceNumber = "+14155550101";
        google.addAccount("bob@gmail.com", "hunter2");
        google.talk.befriend("alice@gmail.com", "bob@gmail.com");
        bob = GoogleStandIns.client(google, "bob@gmail.com", "hunter2");
        bob.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                if (((Message) packet).getBody() != null) bobGets.add(((Message) packet).getBody());
            }
        }, new PacketTypeFilter(Message.class));
        phone = GoogleStandIns.addressBook();
    }

    @After
    public void tearDown() throws Exception {
        bob.disconnect();
        GoogleStandIns.stop(google);
    }

    @Test
    public void aNewMessageToAFriendOpensTheChatWhereBothSidesShow() throws Exception {
        Activity list = GoogleStandIns.open(R.id.iv_Messages);
        tap(list.findViewById(R.id.iv_status));
        Activity chat = send(Screens.follow(list), "bob@gmail.com", "hello");
        assertEquals("hello", bobGets.poll(10, TimeUnit.SECONDS));
        tap(chat.findViewById(R.id.rl_send_sms));
        assertEquals(Arrays.asList("hello"), Screens.texts(chat, R.id.lv_sms_body, R.id.tv_sms_content));
        bobSays("hi");
        await(chat, R.id.lv_sms_body, R.id.tv_sms_content, "hello", "hi");
        write(chat, "how are you?");
        tap(chat.findViewById(R.id.rl_send_sms));
        assertEquals("how are you?", bobGets.poll(10, TimeUnit.SECONDS));
        await(chat, R.id.lv_sms_body, R.id.tv_sms_content, "hello", "hi", "how are you?");

        chat.findViewById(R.id.iv_sms_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent contact = shadowOf(chat).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(chat.getIntent().getLongExtra("thread_id", 0), contact.getLongExtra("contact_id", -1));
        chat.findViewById(R.id.iv_sms_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent calling = shadowOf(chat).getNextStartedActivity();
        assertEquals("com.belrino.gvphone.ui.CallingActivity", calling.getComponent().getClassName());
        assertEquals(chat.getString(R.string.number_type_gtalk), calling.getStringExtra("number_type"));
    }

    @Test
    public void aContactPickedForANewSmsGetsItThroughVoiceAndTheChatRepliesToTheNumberChosen() throws Exception {
        phone.add("Carol", "+16505550100", "+16505550102");
        Activity list = GoogleStandIns.open(R.id.iv_Messages);
        tap(list.findViewById(R.id.iv_status));
        Activity compose = Screens.follow(list);
        compose.findViewById(R.id.iv_contact_find).performClick();
        Activity contacts = Screens.follow(compose);
        await(contacts, R.id.lv_contact_list, R.id.tv_contact_name, "bob", "Carol");
        ((AdapterView<?>) contacts.findViewById(R.id.lv_contact_list)).performItemClick(null, 1, 0);
        Activity info = Screens.follow(contacts);
        ((AdapterView<?>) info.findViewById(R.id.lv_contactinfo_number)).performItemClick(null, 0, 0);
        Activity chat = send(Screens.follow(info), null, "see you");
        awaitSms("+16505550100", "see you" + RemoteSettings.messageSignatureContent);
        assertEquals("Carol", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());

        chat.findViewById(R.id.rl_sms_select).performClick();
        Dialog numbers = ShadowDialog.getLatestDialog();
        ((AdapterView<?>) numbers.findViewById(R.id.lv_status)).performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        write(chat, "or here");
        tap(chat.findViewById(R.id.rl_send_sms));
        awaitSms("+16505550102", "or here" + RemoteSettings.messageSignatureContent);
        await(chat, R.id.lv_sms_body, R.id.tv_sms_content, "see you", "or here");

        // opened again, the chat replies to the number last written to
        Activity again = Screens.start(new Intent(chat, ReplySmsActivity.class)
                .putExtra("thread_id", chat.getIntent().getLongExtra("thread_id", -1)).putExtra("number", "+16505550100"));
        GoogleStandIns.showing(again);
        write(again, "back");
        tap(again.findViewById(R.id.rl_send_sms));
        awaitSms("+16505550102", "back");
    }

    @Test
    public void aPhoneContactIsInvitedWithTheInviteTextByThePhonesOwnSms() throws Exception {
        phone.add("Carol", "+16505550100");
        Activity contacts = GoogleStandIns.open(R.id.iv_Contacts);
        await(contacts, R.id.lv_contact_list, R.id.tv_contact_name, "bob", "Carol");
        ((AdapterView<?>) contacts.findViewById(R.id.lv_contact_list)).performItemClick(null, 1, 0);
        Activity info = Screens.follow(contacts);
        tap(info.findViewById(R.id.gtalk_invite));
        Activity invite = Screens.follow(info);
        tap(invite.findViewById(R.id.rl_send_msg));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+16505550100", sms.getDestinationAddress());
        assertEquals(RemoteSettings.invitationContentViaSms, sms.getText());
        assertTrue(invite.isFinishing());
    }

    @Test
    public void anSmsSentWhileVoiceIsDownIsMarkedFailedAndResendingDeliversIt() throws Exception {
        Activity list = GoogleStandIns.open(R.id.iv_Messages);
        tap(list.findViewById(R.id.iv_status));
        google.sms.down = true;
        final Activity chat = send(Screens.follow(list), "+1 650 555 0100", "see you");
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return Screens.row(chat, R.id.lv_sms_body, 0).findViewById(R.id.iv_sms_retry).getVisibility() == View.VISIBLE;
            }
        });
        google.sms.down = false;
        Screens.row(chat, R.id.lv_sms_body, 0).findViewById(R.id.iv_sms_retry).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitSms("+16505550100", "see you");
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                View sent = Screens.row(chat, R.id.lv_sms_body, 0);
                return sent.findViewById(R.id.iv_sms_retry).getVisibility() != View.VISIBLE
                        && sent.findViewById(R.id.pb_send_sms).getVisibility() != View.VISIBLE;
            }
        });
    }

    @Test
    public void anSmsArrivingInTheBackgroundIsNotifiedAndTheNoticeOpensItsConversation() throws Exception {
        Activity list = GoogleStandIns.open(R.id.iv_Messages);
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) list.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(launcher));
        google.sms.receive("alice@gmail.com", "+16505550101", "are you there?");
        final NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(notifications).getNotification(111) != null;
            }
        });
        Notification notice = shadowOf(notifications).getNotification(111);
        assertTrue(notice.tickerText.toString().endsWith(":are you there?"));
        assertEquals("android.resource://com.belrino.gvphone/" + 0x7f050013, notice.sound.toString());
        assertEquals("raw", list.getResources().getResourceTypeName(0x7f050013));

        notice.contentIntent.send();
        final ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return phone.peekNextStartedActivity() != null;
            }
        });
        Activity chat = Screens.start(phone.getNextStartedActivity());
        assertEquals(Arrays.asList("are you there?"), Screens.texts(chat, R.id.lv_sms_body, R.id.tv_sms_content));
        Activity conversations = Screens.start(new Intent(chat, MessagesActivity.class));
        assertTrue(Screens.texts(conversations, R.id.lv_sms_session, R.id.tv_sms_name).get(0).contains("555-0101"));
    }

    @Test
    public void theChatShowsTheBannerAdExceptWhileWriting() throws Exception {
        Activity chat = chatWithBob();
        ViewGroup ads = (ViewGroup) chat.findViewById(R.id.re_ad_area);
        assertEquals(GVoiceSettings.searchKeyword, ads.getChildAt(0).getContentDescription());
        tap(chat.findViewById(R.id.et_sms_content));
        assertEquals(View.GONE, ads.getVisibility());
        write(chat, "ok");
        tap(chat.findViewById(R.id.rl_send_sms));
        assertEquals(View.VISIBLE, ads.getVisibility());
    }

    @Test
    public void aFriendsMessageShowsInTheListUnreadUntilOpenedAndDeletingRemovesIt() throws Exception {
        MessagesActivity list = GoogleStandIns.open(R.id.iv_Messages);
        bobSays("hi");
        await(list, R.id.lv_sms_session, R.id.tv_sms_snippet, "hi");
        assertEquals("1", Screens.texts(list, R.id.lv_sms_session, R.id.tv_newMsg_num).get(0));
        ((AdapterView<?>) list.findViewById(R.id.lv_sms_session)).performItemClick(null, 0, 0);
        Activity chat = Screens.follow(list);
        assertEquals(Arrays.asList("hi"), Screens.texts(chat, R.id.lv_sms_body, R.id.tv_sms_content));
        assertEquals(View.INVISIBLE, Screens.row(list, R.id.lv_sms_session, 0).findViewById(R.id.tv_newMsg_num).getVisibility());
        list.onContextItemSelected(pressed(R.id.msg_menu_delete, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(list, R.id.lv_sms_session, R.id.tv_sms_snippet);
    }

    @Test
    public void deletingAConversationRemovesTheOnePressed() throws Exception {
        google.addAccount("carol@gmail.com", "pw");
        google.talk.befriend("alice@gmail.com", "carol@gmail.com");
        XMPPConnection carol = GoogleStandIns.client(google, "carol@gmail.com", "pw");
        MessagesActivity list = GoogleStandIns.open(R.id.iv_Messages);
        bobSays("hi");
        await(list, R.id.lv_sms_session, R.id.tv_sms_snippet, "hi");
        Message hey = new Message("alice@gmail.com", Message.Type.chat);
        hey.setBody("hey");
        carol.sendPacket(hey);
        await(list, R.id.lv_sms_session, R.id.tv_sms_snippet, "hey", "hi");
        list.onContextItemSelected(pressed(R.id.msg_menu_delete, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(list, R.id.lv_sms_session, R.id.tv_sms_snippet, "hi");
        carol.disconnect();
    }

    /** The item of a row's context menu, as a long press on the row at that position gives it. */
    private static MenuItem pressed(int item, final int position) {
        return new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    /** Bob's message opened from the conversation list. */
    private Activity chatWithBob() throws Exception {
        Activity list = GoogleStandIns.open(R.id.iv_Messages);
        bobSays("hi");
        await(list, R.id.lv_sms_session, R.id.tv_sms_snippet, "hi");
        ((AdapterView<?>) list.findViewById(R.id.lv_sms_session)).performItemClick(null, 0, 0);
        Activity chat = Screens.follow(list);
        GoogleStandIns.showing(chat);
        return chat;
    }

    private void bobSays(String text) {
        Message message = new Message("alice@gmail.com", Message.Type.chat);
        message.setBody(text);
        bob.sendPacket(message);
    }

    private void awaitSms(final String number, final String text) throws Exception {
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                for (Sms.Message sms : google.sms.sent) {
                    if (sms.number.equals(number) && sms.text.equals(text)) return sms.account.email.equals("alice@gmail.com");
                }
                return false;
            }
        });
    }

    /** Writes a message on the new-message screen (to a number typed, or the one it has) and sends it; returns the chat
     * it opens. */
    private static Activity send(Activity compose, String to, String text) {
        if (to != null) type(compose, R.id.et_sms_number, to);
        type(compose, R.id.et_sms_content, text);
        tap(compose.findViewById(R.id.rl_send_msg));
        Activity chat = Screens.follow(compose);
        GoogleStandIns.showing(chat);
        return chat;
    }

    /** Taps the chat's input, which takes the focus (Robolectric leaves the window's focus to the test), and types. */
    private static void write(Activity chat, String text) {
        View input = chat.findViewById(R.id.et_sms_content);
        tap(input);
        shadowOf(chat).setCurrentFocus(input);
        ((EditText) input).setText(text);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static void await(final Activity screen, final int list, final int field, final String... texts) throws Exception {
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return Screens.texts(screen, list, field).equals(Arrays.asList(texts));
            }
        });
    }


}
