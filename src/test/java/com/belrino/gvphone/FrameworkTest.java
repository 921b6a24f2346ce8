package com.belrino.gvphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.belrino.gvphone.common.RemoteSettings;
import com.belrino.testing.Screens;
import com.google.standin.Google;
import com.tormerio.APlus.APlusService;
import com.tormerio.apps.framework.sub.C2DMReceiver;
import com.tormerio.session.HSSessionConstant;
import com.tormerio.session.StateTracker;
import com.tormerio.standin.ConfigServer;
import com.tormerio.standin.PushServer;
import com.tormerio.version.HSVersionControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The com.tormerio framework GV Phone's start brings up: remote config, alerts, market, push, sessions. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FrameworkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Google google;
    private ConfigServer config;
    private PushServer push;

    @Before
    public void setUp() throws Exception {
        google = GoogleStandIns.start();
        push = new PushServer();
        config = GoogleStandIns.config(push);
        Field sessions = StateTracker.class.getDeclaredField("stateTotal");
        sessions.setAccessible(true);
        sessions.setInt(StateTracker.sharedInstance(), 0);
        HSSessionConstant.bShowAlerted = false;
    }

    @After
    public void tearDown() throws Exception {
        config.stop();
        push.stop();
        GoogleStandIns.stop(google);
    }

    @Test
    public void aStartFetchesTheNewerConfigTheConfigServerHoldsForRemoteSettings() throws Exception {
        String newer = GoogleStandIns.served(config, push, "HSRemoteConfig.plist").replace("Talk to me for free with GV Phone", "Call me free");
        config.put("/gvphone/HSRemoteConfig.plist", newer);
        Screens.launch();
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return "Call me free".equals(RemoteSettings.getStatusShowInOtherClients());
            }
        });
    }

    @Test
    public void aMessageAlertShowsOnce() throws Exception {
        String news = message("news", 2, "Version 2 is out");
        config.put("/gvphone/HSAlerts.plist", alerts("<key>MessageAlert</key><dict>" + news + "</dict>"));
        ActivityController<BelriNoActivity> first = open();
        assertEquals("Version 2 is out", shadowOf(awaitAlert()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        close(first);

        String tips = message("tips", 1, "Calls are free");
        config.put("/gvphone/HSAlerts.plist", alerts("<key>MessageAlert</key><dict>" + news + tips + "</dict>"));
        ShadowAlertDialog.reset();
        open();
        assertEquals("Calls are free", shadowOf(awaitAlert()).getMessage());
    }

    @Test
    public void theRateAlertShowsOnTheConfiguredLaunchAndItsRateButtonOpensTheMarket() throws Exception {
        config.put("/gvphone/HSAlerts.plist", alerts("<key>RateAlert</key><dict><key>Conditions</key><dict><key>Default</key><dict>"
                + "<key>Probability</key><integer>100</integer><key>DaysFromFirstUse</key><integer>0</integer>"
                + "<key>AccumulatedUseTime</key><integer>0</integer><key>UseCount</key><integer>3</integer></dict></dict>"
                + "<key>Alert</key><dict>" + alert("Rate GV Phone", "Do you like it?", button("Rate", 3) + button("No, thanks", 4))
                + "</dict></dict>"));
        PackageInfo market = new PackageInfo();
        market.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(market);
        close(open());
        close(open());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ActivityController<BelriNoActivity> third = open();
        AlertDialog rate = awaitAlert();
        assertEquals("Do you like it?", shadowOf(rate).getMessage());
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.belrino.gvphone", shadowOf(third.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aSessionIsCountedAndTimedAndReachesTheAnalytics() throws Exception {
        ActivityController<BelriNoActivity> screen = open();
        Thread.sleep(1100);
        close(screen);
        assertEquals(1, HSVersionControl.sharedVersionControl().totalUsageCount());
        assertTrue(HSVersionControl.sharedVersionControl().totalUsageTimeSeconds() >= 1);
        assertTrue(flurry().contains("session FLURRY-KEY-PLACEHOLDER"));
        assertTrue(flurry().endsWith("session end"));
    }

    @Test
    public void aPushAlertShowsAndItsUrlButtonOpensTheUrl() throws Exception {
        Activity shown = receive(new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, C2DMReceiver.class.getName())
                .putExtra("GCMType", "1").putExtra("AlertType", "1").putExtra("Title", "GV Phone")
                .putExtra("Body", "Version 2 is out").putExtra("Actions", "2,1").putExtra("ActionURL", "See it")
                .putExtra("ActionCancel", "Later").putExtra("URL", "http://www.belrino.com/gvphone"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 2 is out", shadowOf(alert).getMessage());
        assertEquals("See it", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.belrino.com/gvphone", shadowOf(shown).getNextStartedActivity().getDataString());
    }

    @Test
    public void theAPlusServiceAcksAPushedMessageAndShowsItAsANotificationThatOpensItsUrl() throws Exception {
        ServiceController<APlusService> service = null;
        try {
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(APlusService.class.getName(), started.getComponent().getClassName());
            service = Robolectric.buildService(APlusService.class, started).create().startCommand(0, 1);
            GoogleStandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    return push.connected();
                }
            });
            push.push("7", "{\"bundleID\":\"com.belrino.gvphone\",\"GCMType\":\"1\",\"AlertType\":\"0\",\"Title\":\"GV Phone\","
                    + "\"Body\":\"Alice is calling\",\"Actions\":\"2\",\"URL\":\"http://www.belrino.com/gvphone\"}");
            final Intent[] message = new Intent[1];
            GoogleStandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    Intent next = shadowOf(app).getNextStartedService();
                    if (next != null && "com.tormerio.APlus.Received.MSG".equals(next.getAction())) message[0] = next;
                    return message[0] != null;
                }
            });
            assertEquals(Arrays.asList("7"), push.acks);
            receive(message[0]);
            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
            assertEquals("Alice is calling", shown.tickerText.toString());
            Activity tapped = Screens.start(shadowOf(shown.contentIntent).getSavedIntent());
            assertEquals("http://www.belrino.com/gvphone", shadowOf(tapped).getNextStartedActivity().getDataString());
            assertTrue(tapped.isFinishing());
        } finally {
            if (service != null) service.destroy();
        }
    }

    /** Runs the push receiver with an intent, as the phone does, and shows the screens it starts; returns the last. */
    private Activity receive(Intent intent) throws Exception {
        Robolectric.buildService(C2DMReceiver.class, intent).create().startCommand(0, 1);
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        return Screens.follow(Screens.start(shadowOf(app).getNextStartedActivity()));
    }

    private ActivityController<BelriNoActivity> open() {
        ActivityController<BelriNoActivity> screen = Robolectric.buildActivity(BelriNoActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void close(ActivityController<BelriNoActivity> screen) {
        screen.pause().stop().destroy();
    }

    private static AlertDialog awaitAlert() throws Exception {
        GoogleStandIns.await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String flurry() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Flurry")) log.append('\n').append(item.msg);
        return log.toString();
    }

    private static String alerts(String data) {
        return "<plist version=\"1.0\"><dict><key>MinimumUpdateInterval</key><integer>0</integer><key>Data</key><dict>" + data
                + "</dict></dict></plist>";
    }

    private static String message(String id, int priority, String body) {
        return "<key>" + id + "</key><dict><key>ID</key><string>" + id + "</string><key>Priority</key><integer>" + priority
                + "</integer><key>DateStart</key><date>2000-01-01T00:00:00Z</date><key>DateEnd</key><date>2100-01-01T00:00:00Z</date>"
                + alert("GV Phone", body, button("OK", 0)) + "</dict>";
    }

    private static String alert(String title, String body, String buttons) {
        return "<key>Title</key><string>" + title + "</string><key>Body</key><string>" + body + "</string><key>Actions</key><array>"
                + buttons + "</array>";
    }

    private static String button(String text, int type) {
        return "<dict><key>Text</key><string>" + text + "</string><key>Type</key><integer>" + type + "</integer></dict>";
    }
}
