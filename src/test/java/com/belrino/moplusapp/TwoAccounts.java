package com.belrino.moplusapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belrino.moplusserver.MoPlusServer;
import com.belrino.testing.AddressBook;
import com.belrino.testing.Screens;
import com.belrino.tiger.api.TigerConfig;
import com.belrino.tiger.api.TigerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

/** Ann's account signed in on the phone, Bob's on the MoPlus server stand-in; the phone's address book holds Bob and Carol, who has no account. */
abstract class TwoAccounts {

    static final String ANN = "+16505550101", BOB = "+16505550102", CAROL = "+16505550199";

    final Context app = RuntimeEnvironment.getApplication();
    MoPlusServer server;
    JSONObject ann;
    JSONObject bob;
    AddressBook addressBook;
    long bobInBook;

    @Before
    public void signIn() throws Exception {
        server = MoPlusServer.start();
        TigerManager.getInstance().getConfig().set(TigerConfig.ConfigKey.CSCF_PROXY, server.address());
        ann = server.createAccount("Ann Lee", "TEL", ANN);
        bob = server.createAccount("Bob Ray", "TEL", BOB);
        app.getSharedPreferences("tiger", Context.MODE_PRIVATE).edit().putString("account", ann.toString()).commit();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("already_test_call", "done").commit();
        addressBook = AddressBook.install();
        bobInBook = addressBook.add("Bob Ray", BOB);
        addressBook.add("Carol Diaz", CAROL);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The server's answer to a request from the account's phone. */
    JSONObject as(JSONObject account, String operation, JSONObject request) throws Exception {
        return server.request(account.getString("token"), operation, request);
    }

    /** The screen a tile of the home screen opens. */
    static Activity fromHome(int tile) {
        Activity home = Screens.launch();
        tap(home.findViewById(tile));
        return Screens.start(shadowOf(home).getNextStartedActivity());
    }

    /** The screen the last tap started. */
    static Activity next(Activity from) {
        return Screens.start(shadowOf(from).getNextStartedActivity());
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

    /** Runs the main looper until the condition holds, for up to ten seconds of background work. */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** A finger down and up on the view, as a user taps it. */
    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
