package com.belrino.gvphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.google.standin.Google;
import com.tormerio.apps.framework.sub.HSAssist;
import com.tormerio.chatlib.ChatLogin;
import com.tormerio.util.HSPlistFile;
import com.belrino.gvphone.data.DatabaseHelper;
import com.belrino.gvphone.ui.WelcomeActivity;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.Security;
import java.util.Collections;
import java.util.Map;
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

    /** The shipped config with Google's addresses replaced by the stand-ins', handed to the app as a new config. */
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
        HSAssist.doRemoteConfigDataChanged(config);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, BelriNoActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Ends the run as the process's end would: the stand-ins stop, the connection and the database close. */
    static void stop(Google google) throws Exception {
        ChatLogin.logout();
        if (google != null) google.stop();
        WelcomeActivity.mainLaunched = false;
        for (String name : new String[] {"instance", "database"}) {
            Field field = DatabaseHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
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
