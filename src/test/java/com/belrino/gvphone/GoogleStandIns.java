package com.belrino.gvphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.standin.Google;
import com.tormerio.apps.framework.sub.HSAssist;
import com.tormerio.chatlib.ChatLogin;
import com.tormerio.chatlib.Data;
import com.tormerio.standin.ConfigServer;
import com.tormerio.standin.PushServer;
import com.tormerio.url.loading.HSRemoteConfig;
import com.tormerio.util.HSPlistFile;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.data.DatabaseHelper;
import com.belrino.gvphone.ui.WelcomeActivity;
import com.belrino.testing.AddressBook;
import com.belrino.testing.Screens;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.Security;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Google's stand-ins on this machine, with the phone trusting them and GV Phone's settings pointing at them. */
final class GoogleStandIns {
    private GoogleStandIns() {}

    static Google start() throws Exception {
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        Google google = Google.start();
        trust();
        point(google);
        return google;
    }

    /** The phone trusts the stand-ins' certificate, as a device with it installed does (a BKS store, as on Android). */
    private static void trust() throws Exception {
        KeyStore store = KeyStore.getInstance("BKS");
        store.load(null, null);
        store.setCertificateEntry("google", Google.certificate());
        File file = File.createTempFile("phone-trust", ".bks");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        store.store(out, Google.KEY_PASSWORD.toCharArray());
        out.close();
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * The shipped config with Google's addresses replaced by the stand-ins', handed to the app as a new config and held
     * as its config (as a newer one from the config server is), for the screens that read it again (the setup guide).
     */
    @SuppressWarnings("unchecked")
    static void point(Google google) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Map<String, Object> config = HSPlistFile.parserStream(app.getAssets().open("HSRemoteConfig.plist"));
        Map<String, Object> application = (Map<String, Object>) ((Map<String, Object>) config.get("Data")).get("Application");
        Map<String, Object> api = (Map<String, Object>) ((Map<String, Object>) application.get("GoogleURLs")).get("APIURLs");
        for (String page : new String[] {"Login", "CheckAccount", "FetchSMS", "SendSMS"}) {
            api.put(page, google.web.url(new java.net.URL((String) api.get(page)).getPath()));
        }
        Map<String, Object> web = (Map<String, Object>) ((Map<String, Object>) application.get("GoogleURLs")).get("AutoSettingsURLs");
        for (Map.Entry<String, Object> page : web.entrySet()) {
            page.setValue(google.web.url(new java.net.URL((String) page.getValue()).getFile()));
        }
        Map<String, Object> talk = (Map<String, Object>) application.get("GoogleTalk");
        talk.put("Host", google.talk.host());
        talk.put("Port", google.talk.port());
        Map<String, Object> held = HSRemoteConfig.sharedRemoteConfig().getData();
        if (held != null) {
            held.clear();
            held.putAll(config);
        }
        HSAssist.doRemoteConfigDataChanged(config);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, BelriNoActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The framework's config stand-in, serving the shipped config and alerts naming it and the push stand-in; the
     * loaded config points at both. */
    @SuppressWarnings("unchecked")
    static ConfigServer config(PushServer push) throws Exception {
        ConfigServer config = new ConfigServer();
        config.put("/gvphone/HSRemoteConfig.plist", served(config, push, "HSRemoteConfig.plist"));
        config.put("/gvphone/HSAlerts.plist", served(config, push, "HSAlerts.plist"));
        Map<String, Object> data = HSRemoteConfig.sharedRemoteConfig().getData();
        data.put("RemoteConfigURL", config.url("/gvphone/HSRemoteConfig.plist"));
        data.put("AlertsURL", config.url("/gvphone/HSAlerts.plist"));
        data.put("APlusURL", push.directorUrl());
        return config;
    }

    /** A shipped plist as the config stand-in serves it, naming the stand-ins for the servers. */
    static String served(ConfigServer config, PushServer push, String name) throws Exception {
        String plist = new Scanner(RuntimeEnvironment.getApplication().getAssets().open(name), "UTF-8").useDelimiter("\\A").next();
        return plist.replace("http://config.example/", config.url("/"))
                .replace("http://push.example:80/director/websocket/connect/", push.directorUrl());
    }

    /** Ends the run as the process's end would: the stand-ins stop, the connection and the database close. The
     * servers go first: their end closes every client's stream, so no Smack disconnect waits on a read (Smack 3.2.1's
     * writer can miss the shutdown's wake-up and never send the stream's end, leaving the server's side open). */
    static void stop(Google google) throws Exception {
        if (google != null) google.stop();
        ChatLogin.logout();
        WelcomeActivity.mainLaunched = false;
        for (String name : new String[] {"instance", "database"}) {
            Field field = DatabaseHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        GVoiceSettings.contactCount = 0;
        GVoiceSettings.gtalkContacts.clear();
        Data.Global.statusMap.clear();
        Data.Global.mutilStatusMap.clear();
    }

    /** Someone else's Google Talk client signed in to the stand-in; it answers friend requests only when told. */
    static XMPPConnection client(Google google, String account, String password) throws Exception {
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
        ConnectionConfiguration config = new ConnectionConfiguration(google.talk.host(), google.talk.port(), "gmail.com");
        config.setTruststoreType("BKS");
        config.setTruststorePath(System.getProperty("javax.net.ssl.trustStore"));
        final XMPPConnection client = new XMPPConnection(config);
        client.connect();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return client.getSASLAuthentication().hasNonAnonymousAuthentication();
            }
        });
        client.login(account.split("@")[0], password, "phone");
        return client;
    }

    /** The phone's address book, once GV Phone's first-start copy of it is over. */
    static AddressBook addressBook() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !GVoiceSettings.loadingFlag.get();
            }
        });
        return AddressBook.install();
    }

    /** Signs alice in from the launcher as a new user, through the level page, to the home screen, which shows. */
    static Activity home() throws Exception {
        BelriNoActivity login = (BelriNoActivity) Screens.launch();
        signIn(login, "alice@gmail.com", "secret");
        Activity welcome = Screens.follow(login);
        runStartedServices();
        welcome.findViewById(R.id.bt_starttouse).performClick();
        Activity home = Screens.follow(welcome);
        showing(home);
        return home;
    }

    /** Signs alice in to the home screen, as {@link #home()}, and opens a tile's screen there, which shows. */
    static <T extends Activity> T open(int tile) throws Exception {
        Activity home = home();
        home.findViewById(tile).performClick();
        @SuppressWarnings("unchecked")
        T screen = (T) Screens.follow(home);
        showing(screen);
        return screen;
    }

    /** The phone shows this screen on top, as the running-task list the app reads says. */
    static void showing(Activity screen) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = screen.getComponentName();
        shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Runs the services the app asked to start, as the phone does. */
    static void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Signs in on the sign-in screen as a user does; returns once the screen has its answer. */
    static void signIn(BelriNoActivity login, String account, String password) throws Exception {
        login.usernameEdit.setText(account);
        login.passwordEdit.setText(password);
        final View button = login.findViewById(R.id.bt_login);
        button.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return button.isEnabled();
            }
        });
    }

    /** Runs the main looper until the condition holds (work on other threads posts its results there). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
