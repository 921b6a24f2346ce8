package com.belrino.moplusapp;

import static com.belrino.testing.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.invite.InformActivity;
import com.belrino.moplusapp.prov.CapabilityActivity;
import com.belrino.moplusapp.prov.PushMessageAlertActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.moplusserver.MoPlusServer;
import com.belrino.testing.Screens;
import com.belrino.tiger.api.TigerConfig;
import com.belrino.tiger.api.TigerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The MoPlus server stand-in on this machine, the program pointed at it, and a user's steps through its screens. */
abstract class WithServer {

    final Application app = RuntimeEnvironment.getApplication();
    MoPlusServer server;

    @Before
    public void startServer() throws Exception {
        server = MoPlusServer.start();
        TigerManager.getInstance().getConfig().set(TigerConfig.ConfigKey.CSCF_PROXY, server.address());
        TigerManager.getInstance().getConfig().set(TigerConfig.ConfigKey.FILE_PROXY, server.fileAddress());
        TigerManager.getInstance().getConfig().set(TigerConfig.ConfigKey.INVITATION, server.invitationAddress());
        TigerManager.getInstance().getConfig().set(TigerConfig.ConfigKey.TOKEN_SERVER_URL, server.address() + "/oauth2/token");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Makes Ann's account on the server and keeps it on the phone as signed in; a number has had its test call. */
    JSONObject signIn(String type, String address) throws Exception {
        JSONObject account = server.createAccount("Ann Lee", type, address);
        store(account);
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("already_test_call", "test_call_status_shown").commit();
        return account;
    }

    /** Keeps the account on the phone as the signed-in one. */
    void store(JSONObject account) {
        app.getSharedPreferences("tiger", Context.MODE_PRIVATE).edit().putString("account", account.toString()).commit();
    }

    /** The server's answer to a request from the account's phone. */
    JSONObject as(JSONObject account, String operation, JSONObject request) throws Exception {
        return server.request(account.getString("token"), operation, request);
    }

    Callable<Boolean> presenceIs(final JSONObject account, final String channel, final String status) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return status.equals(server.presence(account.getString("id"), channel));
            }
        };
    }

    /** A Google account's steps after signing in, from Capability through Inform, the name and Congratulation to home. */
    void stepsToHome(Activity capability, String gmail) throws Exception {
        assertTrue(capability instanceof CapabilityActivity);
        capability.findViewById(R.id.tv_next_welcome).performClick();
        Activity inform = next();
        assertTrue(inform instanceof InformActivity);
        inform.findViewById(R.id.tv_skip).performClick();
        Activity name = next();
        assertEquals("Ann Lee", ((TextView) name.findViewById(R.id.et_signature_inputbox)).getText().toString());
        name.findViewById(R.id.tv_button_continue_or_ok).performClick();
        next().findViewById(R.id.bt_using_belrino).performClick();
        Activity home = next();
        assertTrue(home instanceof MainActivity);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(gmail, TigerManager.getInstance().getAccountService().getGTalkAccount().getAccountName());
        assertEquals(gmail, server.account(gmail).getJSONArray("sub_accounts").getJSONObject(0).getString("address"));
    }

    /** The screen a tile of the home screen opens. */
    static Activity fromHome(int tile) {
        return open(Screens.launch(), tile);
    }

    /** The screen a tap on the view opens. */
    static Activity open(Activity from, int id) {
        tap(from.findViewById(id));
        return next(from);
    }

    /** The screen the last tap started. */
    static Activity next(Activity from) {
        return Screens.start(shadowOf(from).getNextStartedActivity());
    }

    /** Waits for the next screen the program starts, and starts it. */
    static Activity next() throws Exception {
        return Screens.start(started());
    }

    /** The next activity the program starts, once it has. */
    static Intent started() throws Exception {
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
            }
        });
        return next[0];
    }

    /** Waits for the program to start a screen of the type, passing over the others it starts, and shows it. */
    static Activity shown(Activity shownFirst, final Class<? extends Activity> type) throws Exception {
        final Activity[] shown = {shownFirst};
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent next; !type.isInstance(shown[0])
                        && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    if (type.getName().equals(next.getComponent().getClassName())) {
                        shown[0] = Screens.start(next);
                    }
                }
                return type.isInstance(shown[0]);
            }
        });
        return shown[0];
    }

    /** Waits for the app to start the alert of this type, and shows it. */
    static Activity alert(Activity shownFirst, String type) throws Exception {
        Activity alert = shown(shownFirst, PushMessageAlertActivity.class);
        assertEquals(type, alert.getIntent().getStringExtra("activity_dialog_type"));
        return alert;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static Callable<Boolean> rows(final AdapterView<?> list, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        };
    }

    /** Whether the view shows the text. */
    static Callable<Boolean> shows(final Activity screen, final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(id).getVisibility() == View.VISIBLE && text.equals(text(screen, id));
            }
        };
    }

    static Callable<Boolean> finishing(final Activity screen) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        };
    }

    /** Runs the main looper until the condition holds, for up to ten seconds of background work. */
    static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 0);
    }

    /** The same, the looper's clock running on by so much each round, for work the program puts off. */
    static void await(Callable<Boolean> condition, long millisARound) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisARound));
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
