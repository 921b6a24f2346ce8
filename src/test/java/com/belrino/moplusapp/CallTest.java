package com.belrino.moplusapp;

import static com.belrino.testing.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.call.CallActivity;
import com.belrino.moplusapp.call.CallContactListActivity;
import com.belrino.moplusapp.call.CallInviteAlertActivity;
import com.belrino.moplusapp.call.CallRatingDialogActivity;
import com.belrino.moplusapp.call.FirstCallActivity;
import com.belrino.moplusapp.call.KeypadDialerActivity;
import com.belrino.moplusapp.calllog.CallLogActivity;
import com.belrino.moplusapp.calllog.CalllogInfoActivity;
import com.belrino.moplusapp.message.MultiMediaChatActivity;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.moplusapp.ui.PreparedCallActivity;
import com.belrino.moplusapp.util.MessageSender;
import com.belrino.testing.Screens;
import com.belrino.tiger.api.Call;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.api.TigerManager;
import com.belrino.tiger.prov.KeepAliveService;
import com.belrino.tiger.prov.LionService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Calls between two accounts on the MoPlus server stand-in: Ann's is signed in on the phone, Bob's phone is played through the server. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends WithServer {

    private static final String ANN = "+16505550101", BOB = "+16505550102", SHOP = "+16505550199", DAN = "dan.ray@gmail.com";

    private JSONObject ann;
    private JSONObject bob;

    @Before
    public void signInAnn() throws Exception {
        ann = signIn("TEL", ANN);
        bob = server.createAccount("Bob Ray", "TEL", BOB);
    }

    @Test
    public void theKeypadDialsWithTonesDeletesMessagesAndShowsTheCredit() throws Exception {
        server.calls.setCredit(ann.getString("id"), 2.5);
        store(ann.put("credit", 2.5));
        Activity keypad = keypad();
        press(keypad, R.id.six, R.id.five, R.id.zero, R.id.nine);
        keypad.findViewById(R.id.delete).performClick();
        assertEquals("650", text(keypad, R.id.tv_dialnumbers_display));
        assertEquals(ToneGenerator.TONE_DTMF_6, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals("2.50", text(keypad, R.id.tv_credits));
        keypad.findViewById(R.id.message).performClick();
        Intent chat = started(MultiMediaChatActivity.class);
        assertEquals("650", chat.getStringExtra("remote_number"));
    }

    @Test
    public void dialingAnotherAccountRingsItItsAnswerConnectsAndHangingUpEndsItOnBothSides() throws Exception {
        final Activity call = dial(R.id.six, R.id.five, R.id.zero, R.id.five, R.id.five, R.id.five, R.id.zero, R.id.one, R.id.zero, R.id.two);
        JSONObject ringing = nextEvent(bob);
        assertEquals("RINGING", ringing.getString("state"));
        assertEquals(ANN, ringing.getString("remote"));
        bobDoes("call/answer", ringing.getString("id"));
        await(shows(call, R.id.tv_call_time, "00:00"));
        assertEquals(View.INVISIBLE, call.findViewById(R.id.iv_dail_circle).getVisibility());
        pass(61500);
        assertEquals("01:01", text(call, R.id.tv_call_time));

        tap(call.findViewById(R.id.iv_call_end));
        assertEquals("IDLE", nextEvent(bob).getString("state"));
        await(finishing(call));
        assertEquals(61, as(bob, "calllog/sync", new JSONObject())
                .getJSONArray("calls").getJSONObject(0).getLong("duration") / 1000);
        Activity log = Screens.start(new Intent(app, CallLogActivity.class));
        await(listShows(log, "01:01"));

        Activity rating = Screens.start(started(CallRatingDialogActivity.class));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_qa_level2).performClick();
        assertTrue(rating.isFinishing());
    }

    @Test
    public void anIncomingCallOpensTheCallScreenAndDeclineEndsIt() throws Exception {
        home();
        bobCallsAnn();
        Activity call = Screens.start(started(CallActivity.class));
        assertEquals(View.VISIBLE, call.findViewById(R.id.rl_incomming_call).getVisibility());
        assertEquals("(650) 555-0102", text(call, R.id.tv_tele_number));
        call.findViewById(R.id.rl_decline_content).performClick();
        JSONObject ended = nextEvent(bob);
        assertEquals("IDLE", ended.getString("state"));
        assertEquals(3, ended.getInt("code"));
        await(finishing(call));
    }

    @Test
    public void theCallScreenAnswersMutesHoldsSendsDigitsAndShowsContacts() throws Exception {
        home();
        String id = bobCallsAnn();
        final Activity call = Screens.start(started(CallActivity.class));
        call.findViewById(R.id.rl_answer_content).performClick();
        assertEquals("ACTIVE", nextEvent(bob).getString("state"));
        await(shows(call, R.id.tv_call_time, "00:00"));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        tap(call.findViewById(R.id.call_mute));
        assertTrue(TigerManager.getInstance().getCallManager().getActiveCall().isMuted());
        assertEquals(R.drawable.monkey_android_calling_mute_click, background(call, R.id.call_mute));
        tap(call.findViewById(R.id.call_speaker));
        assertTrue(audio.isSpeakerphoneOn());
        tap(call.findViewById(R.id.call_hold));
        assertEquals("HOLD", nextEvent(bob).getString("state"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return background(call, R.id.call_hold) == R.drawable.monkey_android_calling_hold_click;
            }
        });
        tap(call.findViewById(R.id.call_hold));
        assertEquals("ACTIVE", nextEvent(bob).getString("state"));
        tap(call.findViewById(R.id.call_favorite));
        assertEquals(R.drawable.monkey_android_calling_favorites_click, background(call, R.id.call_favorite));
        tap(call.findViewById(R.id.call_keypad));
        tap(call.findViewById(R.id.small_keypad5));
        assertEquals("5", nextEvent(bob).getString("dtmf"));
        tap(call.findViewById(R.id.rl_hideSmallKeypad));

        tap(call.findViewById(R.id.call_contact));
        Activity contacts = Screens.start(started(CallContactListActivity.class));
        assertFalse(contacts.isFinishing());
        bobDoes("call/hangup", id);
        await(finishing(call));
        assertTrue(contacts.isFinishing());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void aTalkAccountCallsAnAddressAndANumberByTalkAndIsRungAtItsAddress() throws Exception {
        JSONObject talk = signIn("GOOGLE", "ann.lee@gmail.com");
        JSONObject dan = server.createAccount("Dan Ray", "GOOGLE", DAN);
        server.calls.setCredit(talk.getString("id"), 1.0);
        home();
        as(dan, "call/make", new JSONObject().put("type", "XMPP_TO_XMPP").put("local", DAN).put("remote", "ann.lee@gmail.com"));
        Activity rung = Screens.start(started(CallActivity.class));
        rung.findViewById(R.id.rl_decline_content).performClick();
        assertEquals("IDLE", nextEvent(dan).getString("state"));

        new MessageSender(app, "Contacts").call(DAN, null);
        Activity call = Screens.start(started(CallActivity.class));
        await(shows(call, R.id.tx_callstatehint, app.getString(R.string.callingWithType, "GTalk")));
        JSONObject ringing = nextEvent(dan);
        assertEquals("ann.lee@gmail.com", ringing.getString("remote"));
        as(dan, "call/answer", new JSONObject().put("id", ringing.getString("id")));
        await(shows(call, R.id.tv_call_time, "00:00"));
        tap(call.findViewById(R.id.iv_call_end));
        await(finishing(call));

        call = dial(R.id.six, R.id.five, R.id.zero, R.id.five, R.id.five, R.id.five, R.id.zero, R.id.one, R.id.nine, R.id.nine);
        await(shows(call, R.id.tv_call_time, "00:00"));
        assertEquals(CallManager.CallType.XMPP_TO_NUMBER, TigerManager.getInstance().getCallManager().getActiveCall().getCallType());
        pass(601500);
        tap(call.findViewById(R.id.iv_call_end));
        await(finishing(call));
        started(CallInviteAlertActivity.class);
    }

    @Test
    public void aCallToANumberWithoutCreditTakesTheNotEnoughCreditPath() throws Exception {
        dial(R.id.six, R.id.five, R.id.zero, R.id.five, R.id.five, R.id.five, R.id.zero, R.id.one, R.id.nine, R.id.nine);
        AlertDialog alert = refusal();
        assertEquals(app.getString(R.string.calling_not_enough_credit_message), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent earn = started(EarnCreditActivity.class);
        assertEquals(EarnCreditActivity.EntryPoint.FROM_ALERT, earn.getSerializableExtra("fromWhere"));
    }

    @Test
    public void aNumberThatIsNoPhoneNumberIsRefusedAsNotValid() throws Exception {
        server.calls.setCredit(ann.getString("id"), 1.0);
        dial(R.id.one, R.id.two);
        assertEquals(app.getString(R.string.number_is_not_valid), shadowOf(refusal()).getMessage().toString());
    }

    @Test
    public void aTelLinkCallsTheNumberAgainstTheCredit() throws Exception {
        server.calls.setCredit(ann.getString("id"), 1.0);
        Activity prepared = Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:650-555-0199"))
                .setClass(app, PreparedCallActivity.class));
        assertTrue(prepared.isFinishing());
        final Activity call = Screens.start(started(CallActivity.class));
        await(shows(call, R.id.tv_call_time, "00:00"));
        assertEquals("(650) 555-0199", text(call, R.id.tv_tele_number));
        assertEquals(SHOP, TigerManager.getInstance().getCallManager().getActiveCall().getRemoteNumber());
        pass(61500);
        tap(call.findViewById(R.id.iv_call_end));
        await(finishing(call));
        assertEquals(0.96, as(ann, "account/get", new JSONObject())
                .getJSONObject("account").getDouble("credit"), 0.001);
    }

    @Test
    public void anInternationalTelLinkCallsTheNumberWithItsPlus() throws Exception {
        server.calls.setCredit(ann.getString("id"), 1.0);
        Screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+442079460958")).setClass(app, PreparedCallActivity.class));
        Activity call = Screens.start(started(CallActivity.class));
        await(shows(call, R.id.tv_call_time, "00:00"));
        assertEquals("+442079460958", TigerManager.getInstance().getCallManager().getActiveCall().getRemoteNumber());
    }

    @Test
    public void theFreeTestCallIsOfferedFromTheStartAndReturnsWhenItEnds() throws Exception {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().remove("already_test_call").commit();
        final Activity first = Screens.launch();
        assertTrue(first instanceof FirstCallActivity);
        await(shows(first, R.id.firstcall_call_text, app.getString(R.string.firstcall_call_now)));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        first.findViewById(R.id.firstcall_call_button).performClick();
        assertEquals(app.getString(R.string.no_network_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(first.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        first.findViewById(R.id.firstcall_call_button).performClick();
        final Activity call = Screens.start(started(CallActivity.class));
        await(shows(call, R.id.tv_call_time, "00:00"));
        assertEquals(app.getString(R.string.test_call_display_name), text(call, R.id.tv_tele_number));
        tap(call.findViewById(R.id.iv_call_end));
        await(finishing(call));
        assertEquals(Activity.RESULT_OK, shadowOf(call).getResultCode());
        assertEquals("test_call_status_shown", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .getString("already_test_call", null));
    }

    @Test
    public void aPhoneCallAnsweredDuringACallPutsItBackAsItWasWhenItEnds() throws Exception {
        home();
        bobCallsAnn();
        final Activity call = Screens.start(started(CallActivity.class));
        call.findViewById(R.id.rl_answer_content).performClick();
        assertEquals("ACTIVE", nextEvent(bob).getString("state"));
        await(shows(call, R.id.tv_call_time, "00:00"));
        tap(call.findViewById(R.id.call_mute));
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+16505550100");
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        await(new Callable<Boolean>() {
            public Boolean call() {
                Call active = TigerManager.getInstance().getCallManager().getActiveCall();
                return !active.getState().isOnHold() && active.isMuted();
            }
        });
    }

    @Test
    public void aMissedCallNotifiesAndTheLogItOpensCallsBack() throws Exception {
        home();
        String id = bobCallsAnn();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return TigerManager.getInstance().getCallManager().getActiveCall() != null;
            }
        });
        bobDoes("call/hangup", id);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return missedCall(notifications) != null;
            }
        });
        Notification missed = missedCall(notifications);
        assertEquals("Missed call from " + BOB, missed.extras.getString(Notification.EXTRA_TEXT));
        Activity log = Screens.start(shadowOf(missed.contentIntent).getSavedIntent());
        assertTrue(log instanceof CallLogActivity);
        await(listShows(log, BOB));

        ListView list = (ListView) log.findViewById(R.id.lv_calllog_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity info = Screens.start(started(CalllogInfoActivity.class));
        info.findViewById(R.id.iv_contact_call).performClick();
        Screens.start(started(CallActivity.class));
        JSONObject ringing = nextEvent(bob);
        assertEquals("RINGING", ringing.getString("state"));
        assertEquals(ANN, ringing.getString("remote"));
    }

    @Test
    public void clearingTheLogEmptiesItHereAndOnTheServer() throws Exception {
        server.addCall(ann.getString("id"), BOB, false, 1);
        final Activity log = Screens.start(new Intent(app, CallLogActivity.class));
        await(listShows(log, BOB));
        tap(log.findViewById(R.id.iv_public_header_status));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) log.findViewById(R.id.lv_calllog_list)).getCount() == 0;
            }
        });
        assertEquals(0, as(ann, "calllog/sync", new JSONObject()).getJSONArray("calls").length());
    }

    @Test
    public void theKeepAliveServiceSendsTheHeartBeat() throws Exception {
        home();
        Intent lion = shadowOf(app).getNextStartedService();
        assertEquals(LionService.class.getName(), lion.getComponent().getClassName());
        Service foreground = Robolectric.buildService(LionService.class, lion).create().startCommand(0, 1).get();
        Robolectric.buildService(KeepAliveService.class, shadowOf(foreground).getNextStartedService()).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        final Intent beat = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("action_sip_heart_beat", beat.getAction());
        await(presenceIs(ann, "SIP_PHONE", "ONLINE"));
        Robolectric.buildService(LionService.class, beat).create().startCommand(0, 2);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return server.calls.heartbeats(ann.getString("id")) == 1;
            }
        });
    }

    @Test
    public void aHeartBeatTheServerRefusesRegistersTheNumberAgain() throws Exception {
        home();
        await(presenceIs(ann, "SIP_PHONE", "ONLINE"));
        as(ann, "presence/set", new JSONObject().put("channel", "SIP_PHONE").put("status", "OFFLINE"));
        Robolectric.buildService(LionService.class, new Intent(app, LionService.class).setAction("action_sip_heart_beat"))
                .create().startCommand(0, 1);
        await(presenceIs(ann, "SIP_PHONE", "ONLINE"));
        assertEquals(0, server.calls.heartbeats(ann.getString("id")));
    }

    private Activity keypad() {
        return Screens.start(new Intent(app, KeypadDialerActivity.class));
    }

    /** The call screen the keypad opens when the number is dialled on it. */
    private Activity dial(int... keys) {
        Activity keypad = keypad();
        press(keypad, keys);
        keypad.findViewById(R.id.dial).performClick();
        return Screens.start(shadowOf(keypad).getNextStartedActivity());
    }

    /** The home screen, reached from the start by an account that took its test call already. */
    private void home() {
        assertTrue(Screens.launch() instanceof MainActivity);
    }

    private String bobCallsAnn() throws Exception {
        return as(bob, "call/make", new JSONObject().put("type", "SIP_TO_NUMBER")
                .put("local", BOB).put("remote", ANN)).getString("id");
    }

    private JSONObject nextEvent(JSONObject account) throws Exception {
        JSONArray events = as(account, "sip/events", new JSONObject().put("wait", 5000))
                .getJSONArray("events");
        assertEquals(1, events.length());
        return events.getJSONObject(0);
    }

    private void bobDoes(String operation, String callId) throws Exception {
        as(bob, operation, new JSONObject().put("id", callId));
    }

    /** The alert the call screen shows when the call is refused, once it shows. */
    private static AlertDialog refusal() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Notification missedCall(NotificationManager notifications) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (String.valueOf(notification.extras.getString(Notification.EXTRA_TEXT)).startsWith("Missed call")) {
                return notification;
            }
        }
        return null;
    }

    /** The next activity the program starts, of the type given, once it has. */
    private static Intent started(Class<? extends Activity> type) throws Exception {
        Intent next = started();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Presses the keypad's keys, one after another. */
    private static void press(Activity keypad, int... keys) {
        for (int key : keys) {
            keypad.findViewById(key).performClick();
        }
    }

    /** Lets the phone's clock and the server's run on by as much, as a call goes on. */
    private void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        server.calls.advance(millis - millis % 1000);
    }

    private static int background(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Whether a row of the call log shows the text. */
    private static Callable<Boolean> listShows(final Activity log, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Screens.describe(log).contains(text);
            }
        };
    }
}
