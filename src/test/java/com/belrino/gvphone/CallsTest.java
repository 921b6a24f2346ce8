package com.belrino.gvphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.gvphone.ui.CallingActivity;
import com.belrino.testing.Screens;
import com.google.standin.Google;
import com.tellenix.XMPPSessionManager;

import org.jivesoftware.smack.PacketListener;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 7: the keypad, Talk and Voice calls, the call screen, the call log and the alerts after a call. */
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
        bob.connection.disconnect();
        GoogleStandIns.stop(google);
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
        View call0 = row(details, R.id.lv_contactinfo_calllogs, 0);
        assertEquals("Outgoing Call", text(call0, R.id.tv_calllog_type));
        assertEquals("0 mins 5 secs", text(call0, R.id.tv_calllog_duration));
    }

    /** Alice signs in from the launcher, opens bob's contact info from the contact list and calls him. */
    private CallingActivity callBob() throws Exception {
        Activity home = home();
        home.findViewById(R.id.iv_Contacts).performClick();
        final Activity list = Screens.follow(home);
        GoogleStandIns.showing(list);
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

    /** The call screen once media flows: the timer runs and mute and hold can be used. */
    private static void awaitConnected(final CallingActivity call) throws Exception {
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return call.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE
                        && call.findViewById(R.id.call_mute).isClickable();
            }
        });
    }

    private static String payload(GoogleSession session) {
        GoogleSessionDescription description = (GoogleSessionDescription) session.getExtension(
                GoogleSessionDescription.ELEMENTNAME, GoogleSessionDescription.NAMESPACE);
        return ((GoogleSessionPayload) description.getPayloads().get(0)).getName();
    }

    private static View row(Activity screen, int position) {
        return row(screen, R.id.lv_calllog_list, position);
    }

    private static View row(Activity screen, int list, int position) {
        AdapterView<?> rows = (AdapterView<?>) screen.findViewById(list);
        return rows.getAdapter().getView(position, null, rows);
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

    private Activity home() throws Exception {
        BelriNoActivity login = (BelriNoActivity) Screens.launch();
        GoogleStandIns.signIn(login, "alice@gmail.com", "secret");
        Activity welcome = Screens.follow(login);
        GoogleStandIns.runStartedServices();
        welcome.findViewById(R.id.bt_starttouse).performClick();
        Activity home = Screens.follow(welcome);
        GoogleStandIns.showing(home);
        return home;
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
                        if (session.getSessionType().name().equalsIgnoreCase(type)) found[0] = session;
                    }
                    return found[0] != null;
                }
            });
            return found[0];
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
            connection.sendPacket(candidates);
            connection.sendPacket(session);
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
