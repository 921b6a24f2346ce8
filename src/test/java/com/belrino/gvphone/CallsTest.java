package com.belrino.gvphone;

import static com.belrino.testing.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.gvphone.callstaff.CallLauncher;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.gvphone.contacts.ContactsHelper;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.ui.CallRatingDialogActivity;
import com.belrino.gvphone.ui.CallingActivity;
import com.belrino.gvphone.ui.ContactInfoActivity;
import com.belrino.gvphone.ui.GuideActivity;
import com.belrino.testing.Screens;
import com.google.standin.Google;
import com.tellenix.XMPPSessionManager;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.GoogleSession;
import org.jivesoftware.smackx.packet.GoogleSessionCandidate;
import org.jivesoftware.smackx.packet.GoogleSessionDescription;
import org.jivesoftware.smackx.packet.GoogleSessionPayload;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The keypad, Talk and Voice calls, the call screen, the call log and the alerts after a call. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallsTest {
    private Google google;
    private Talk bob;

    @Before
    public void setUp() throws Exception {
        google = GoogleStandIns.start();
        google.addAccount("alice@gmail.com", "secret");
        google.addAccount("bob@gmail.com", "hunter2");
        google.talk.befriend("alice@gmail.com", "bob@gmail.com");
        bob = new Talk(GoogleStandIns.client(google, "bob@gmail.com", "hunter2"));
        bob.connection.sendPacket(new Presence(Presence.Type.available));
    }

    @After
    public void tearDown() throws Exception {
        XMPPSessionManager.instance.Hangup();
        GVoiceSettings.displayName = null;
        GoogleStandIns.stop(google);
        bob.connection.disconnect();
    }

    @Test
    public void callingAFriendRingsHimHisAnswerConnectsItAndHangingUpEndsItIntoTheLog() throws Exception {
        CallingActivity call = callBob();
        GoogleSession initiate = bob.await("initiate");
        assertEquals("PCMU", payload(initiate));
        bob.answer(initiate, "accept");
        awaitConnected(call);
        assertEquals("", text(call, R.id.tx_callstatehint));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        call.findViewById(R.id.iv_call_end).performClick();
        assertEquals(initiate.getSessionId(), bob.await("terminate").getSessionId());
        Screens.close(call);
        Activity log = Screens.follow(call);
        View row = row(log, 0);
        assertEquals("bob", text(row, R.id.tv_contact_name_log));
        assertEquals(R.drawable.monkey_contact_outgoing_icon, icon(row, R.id.iv_in_out_0));
        ((AdapterView<?>) log.findViewById(R.id.lv_calllog_list)).performItemClick(row, 0, 0);
        Activity details = Screens.follow(log);
        View call0 = Screens.row(details, R.id.lv_contactinfo_calllogs, 0);
        assertEquals("Outgoing Call", text(call0, R.id.tv_calllog_type));
        assertEquals("0 mins 5 secs", text(call0, R.id.tv_calllog_duration));
    }

    @Test
    public void keypadDigitsShowAndDeleteAndItsCallGoesToTheNumberThroughGoogleVoice() throws Exception {
        Activity home = GoogleStandIns.home();
        home.findViewById(R.id.iv_Keypad).performClick();
        Activity keypad = Screens.follow(home);
        dial(keypad, "4156");
        assertEquals("415-6", text(keypad, R.id.tv_dialnumbers_display));
        keypad.findViewById(R.id.delete).performClick();
        assertEquals("415", text(keypad, R.id.tv_dialnumbers_display));
        dial(keypad, "5550123");
        keypad.findViewById(R.id.dial).performClick();
        CallingActivity call = (CallingActivity) Screens.follow(keypad);
        awaitConnected(call);
        assertEquals(Arrays.asList("+14155550123"), google.talk.jingle.voiceCalls);
        call.findViewById(R.id.iv_call_end).performClick();
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return google.talk.jingle.voiceEnded.size() == 1;
            }
        });
    }

    @Test
    public void theCallScreensButtonsAndSmallKeypadReachTheCall() throws Exception {
        final CallingActivity call = callBob();
        bob.answer(bob.await("initiate"), "accept");
        awaitConnected(call);
        tap(call.findViewById(R.id.call_mute));
        tap(call.findViewById(R.id.call_hold));
        tap(call.findViewById(R.id.call_speaker));
        tap(call.findViewById(R.id.call_keypad));
        assertEquals(View.VISIBLE, call.findViewById(R.id.smallkeypad_content).getVisibility());
        tap(call.findViewById(R.id.small_keypad5));
        assertEquals("5", text(call, R.id.tv_tele_number));
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                String media = XMPPSessionManager.instance.fetchMediaStat();
                return media.contains("mute=1") && media.contains("hold=1") && media.contains("dtmf=5")
                        && text(call, R.id.tv_mediastats).length() > 0;
            }
        });
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        tap(call.findViewById(R.id.call_favorite));
        assertTrue(ContactsHelper.isFavorite("bob@gmail.com"));
    }

    @Test
    public void aPhoneCallRingingDuringATalkCallHoldsIt() throws Exception {
        CallingActivity call = callBob();
        bob.answer(bob.await("initiate"), "accept");
        awaitConnected(call);
        shadowOf((TelephonyManager) call.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+16505550100");
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return XMPPSessionManager.instance.fetchMediaStat().contains("hold=1");
            }
        });
    }

    @Test
    public void theCallScreenOpenedWithoutACallClosesItself() throws Exception {
        Activity home = GoogleStandIns.home();
        CallLauncher.instance.reset(); // the last call is over
        ActivityController<CallingActivity> screen = Robolectric.buildActivity(CallingActivity.class,
                new Intent(home, CallingActivity.class)).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void bobsCallOpensTheIncomingScreenWhereDeclineTurnsHimDownAndTheLogKeepsIt() throws Exception {
        Activity home = GoogleStandIns.home();
        String session = bob.call(alice());
        CallingActivity call = (CallingActivity) awaitScreen("CallingActivity");
        assertEquals(View.VISIBLE, call.findViewById(R.id.rl_incomming_call).getVisibility());
        assertFalse(call.findViewById(R.id.rl_sixcircle_content).isShown() || call.findViewById(R.id.rl_sixcirclebottom).isShown());
        assertEquals("bob", text(call, R.id.tv_tele_number));
        call.findViewById(R.id.rl_decline_content).performClick();
        assertEquals(session, bob.await("reject").getSessionId());
        Screens.close(call);
        home.findViewById(R.id.iv_Calllogs).performClick();
        Activity log = Screens.follow(home);
        assertEquals(R.drawable.monkey_contact_misscalling_icon, icon(row(log, 0), R.id.iv_in_out_0));
    }

    @Test
    public void anUnansweredCallGivesAMissedCallNotificationOpeningTheLogWhichCallsBackAndClears() throws Exception {
        GoogleStandIns.home();
        String session = bob.call(alice());
        CallingActivity call = (CallingActivity) awaitScreen("CallingActivity");
        bob.send(alice(), session, bob.connection.getUser(), "terminate");
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return notification() != null;
            }
        });
        Screens.close(call);
        notification().contentIntent.send();
        Activity log = awaitScreen("CallLogsActivity");
        GoogleStandIns.showing(log);
        View missed = row(log, 0);
        assertEquals("bob", text(missed, R.id.tv_contact_name_log));
        assertEquals(R.drawable.monkey_contact_misscalling_icon, icon(missed, R.id.iv_in_out_0));

        missed.findViewById(R.id.iv_showdetail).performClick();
        Intent back = shadowOf(log).getNextStartedActivity();
        assertEquals(CallingActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("bob@gmail.com", CallLauncher.instance.getNumber());

        log.findViewById(R.id.iv_status).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((AdapterView<?>) log.findViewById(R.id.lv_calllog_list)).getAdapter().getCount());
    }

    @Test
    public void afterALongCallAnIntermediateAccountIsAskedToSetUpAndAnotherIsAskedToRateIt() throws Exception {
        CallingActivity call = callBob();
        RemoteSettings.accumulatedCallTime = 0;
        RemoteSettings.inviteMinCallTime = 0;
        RemoteSettings.callRatingMinCallTime = 0;
        RemoteSettings.callRatingProbability = 100;
        level(GVoiceSettings.levelIntermediate);
        talkAndHangUp(call);
        Activity alert = Screens.follow(call);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(alert.getString(R.string.call_setup), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GuideActivity.class.getName(), shadowOf(alert).getNextStartedActivity().getComponent().getClassName());

        level(GVoiceSettings.levelPrimary);
        Activity info = Screens.start(new Intent(call, ContactInfoActivity.class).putExtra("contact_id",
                ContactsHelper.findContactId("bob@gmail.com", "alice@gmail.com")));
        ((AdapterView<?>) info.findViewById(R.id.lv_contactinfo_google)).performItemClick(null, 0, 0);
        info.findViewById(R.id.iv_contact_call).performClick();
        CallingActivity again = (CallingActivity) Screens.follow(info);
        talkAndHangUp(again);
        Activity rating = Screens.follow(again);
        assertEquals(CallRatingDialogActivity.class, rating.getClass());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_qa_level2).performClick();
        assertTrue(rating.isFinishing() && !dialog.isShowing());
    }

    @Test
    public void aNumberThatIsNoPhoneNumberCannotBeTextedAndItsCallGivesTheNetworkProblemAlert() throws Exception {
        Activity home = GoogleStandIns.home();
        home.findViewById(R.id.iv_Keypad).performClick();
        Activity keypad = Screens.follow(home);
        dial(keypad, "123");
        keypad.findViewById(R.id.message).performClick();
        assertEquals(keypad.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        keypad.findViewById(R.id.dial).performClick();
        assertEquals(CallingActivity.class, Screens.start(shadowOf(keypad).getNextStartedActivity()).getClass());
        awaitScreen("CallingAlertActivity");
        assertEquals(keypad.getString(R.string.network_problem),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, XMPPSessionManager.instance.getCurrentSession());
    }

    /** Alice signs in from the launcher, opens bob's contact info from the contact list and calls him. */
    private CallingActivity callBob() throws Exception {
        final Activity list = GoogleStandIns.open(R.id.iv_Contacts);
        final AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.lv_contact_list);
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter() != null && rows.getAdapter().getCount() > 0;
            }
        });
        rows.performItemClick(null, 0, 0);
        Activity info = Screens.follow(list);
        ((AdapterView<?>) info.findViewById(R.id.lv_contactinfo_google)).performItemClick(null, 0, 0);
        info.findViewById(R.id.iv_contact_call).performClick();
        CallingActivity call = (CallingActivity) Screens.follow(info);
        GoogleStandIns.showing(call);
        return call;
    }

    /** Bob answers the call, they talk five seconds and alice hangs up. */
    private void talkAndHangUp(CallingActivity call) throws Exception {
        GoogleStandIns.showing(call);
        bob.answer(bob.await("initiate"), "accept");
        awaitConnected(call);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(500);
        call.findViewById(R.id.iv_call_end).performClick();
        bob.await("terminate");
        Screens.close(call);
    }

    private static void level(int level) {
        ContentValues values = new ContentValues();
        values.put("type", level);
        StatusConstants.dbHelper.update("gmail_accountInfos", values, null, null, null);
    }

    private static void dial(Activity keypad, String digits) {
        int[] keys = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven,
                R.id.eight, R.id.nine };
        for (char digit : digits.toCharArray()) keypad.findViewById(keys[digit - '0']).performClick();
    }

    /** Alice's address with her client's resource, as her friend bob sees it. */
    private String alice() throws Exception {
        final Roster roster = bob.connection.getRoster();
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return roster.getPresence("alice@gmail.com").isAvailable();
            }
        });
        return roster.getPresence("alice@gmail.com").getFrom();
    }

    private static Notification notification() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(110);
    }

    /** The screen the app opens by itself (from a receiver or a notification), once it is opened. */
    private static Activity awaitScreen(final String name) throws Exception {
        final ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] found = new Intent[1];
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent next; found[0] == null && (next = phone.getNextStartedActivity()) != null;) {
                    if (next.getComponent() != null && next.getComponent().getClassName().endsWith(name)) found[0] = next;
                }
                return found[0] != null;
            }
        });
        return Screens.start(found[0]);
    }

    /** The call screen once media flows (the timer runs, mute and hold can be used), and alice's relay candidate has
     * reached the other end, so that no reply is still awaited when the call ends. */
    private void awaitConnected(final CallingActivity call) throws Exception {
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return call.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE
                        && call.findViewById(R.id.call_mute).isClickable()
                        && (google.talk.jingle.voiceCandidates.contains("relay") || bob.relayed());
            }
        });
    }

    private static String payload(GoogleSession session) {
        GoogleSessionDescription description = (GoogleSessionDescription) session.getExtension(
                GoogleSessionDescription.ELEMENTNAME, GoogleSessionDescription.NAMESPACE);
        return ((GoogleSessionPayload) description.getPayloads().get(0)).getName();
    }

    private static View row(Activity screen, int position) {
        return Screens.row(screen, R.id.lv_calllog_list, position);
    }


    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Someone's Google Talk client taking voice calls: it answers each session IQ, keeps them, and can answer,
     * call or hang up itself. */
    static final class Talk {
        final XMPPConnection connection;
        final List<GoogleSession> received = new CopyOnWriteArrayList<GoogleSession>();

        Talk(final XMPPConnection connection) {
            this.connection = connection;
            connection.addPacketListener(new PacketListener() {
                public void processPacket(Packet packet) {
                    GoogleSession session = (GoogleSession) packet;
                    if (session.getType() != IQ.Type.SET) return;
                    received.add(session);
                    IQ result = new IQ() {
                        public String getChildElementXML() {
                            return null;
                        }
                    };
                    result.setType(IQ.Type.RESULT);
                    result.setPacketID(session.getPacketID());
                    result.setTo(session.getFrom());
                    connection.sendPacket(result);
                }
            }, new PacketTypeFilter(GoogleSession.class));
        }

        GoogleSession await(final String type) throws Exception {
            final GoogleSession[] found = new GoogleSession[1];
            GoogleStandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    for (GoogleSession session : received) {
                        if (found[0] == null && session.getSessionType().name().equalsIgnoreCase(type)) found[0] = session;
                    }
                    return found[0] != null && received.remove(found[0]);
                }
            });
            return found[0];
        }

        boolean relayed() {
            for (GoogleSession session : received) {
                GoogleSessionCandidate candidate = (GoogleSessionCandidate) session.getExtension(
                        GoogleSessionCandidate.ELEMENTNAME, GoogleSessionCandidate.NAMESPACE);
                if (candidate != null && candidate.getType() == GoogleSessionCandidate.Type.relay) return received.remove(session);
            }
            return false;
        }

        /** Calls a Talk address: a new session's initiate. */
        String call(String to) {
            String id = UUID.randomUUID().toString();
            send(to, id, connection.getUser(), "initiate");
            return id;
        }

        /** Sends a session IQ of this type in the session, with a payload and a candidate as a call's parts. */
        void answer(GoogleSession session, String type) {
            send(session.getFrom(), session.getSessionId(), session.getInitiator(), type);
        }

        void send(String to, String id, String initiator, String type) {
            GoogleSession candidates = session(to, id, initiator, GoogleSession.Type.CANDIDATES);
            candidates.addExtension(new GoogleSessionCandidate().setAddress("127.0.0.1").setPort(6000).setName("rtp")
                    .setUsername("bob").setPassword("pw").setPreference(1.0f).setProtocol("udp").setGeneration(0)
                    .setNetwork("en0").setType(GoogleSessionCandidate.Type.local));
            GoogleSession session = session(to, id, initiator, GoogleSession.Type.valueOf(type.toUpperCase()));
            GoogleSessionDescription description = new GoogleSessionDescription();
            description.addPayLoad(new GoogleSessionPayload().setAudioID(0).setName("PCMU").setClockrate(8000));
            session.addExtension(description);
            connection.sendPacket(session);
            connection.sendPacket(candidates);
        }

        private GoogleSession session(String to, String id, String initiator, GoogleSession.Type type) {
            GoogleSession session = new GoogleSession();
            session.setPacketID(UUID.randomUUID().toString());
            session.setTo(to);
            session.setSessionId(id);
            session.setInitiator(initiator);
            session.setSessionType(type);
            return session;
        }
    }
}
