package com.belrino.gvphone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;

import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.apps.framework.sub.HSAssist;
import com.tormerio.chatlib.Data;
import com.tormerio.url.loading.HSRemoteConfig;
import com.tormerio.util.HSContext;
import com.belrino.gvphone.common.GVoiceSettings;
import com.belrino.gvphone.common.SoundManager;
import com.belrino.gvphone.common.TaskExecutor;
import com.belrino.gvphone.contacts.LocalContactSync;
import com.belrino.gvphone.data.DataInterfaceImpl;
import com.belrino.gvphone.data.DatabaseHelper;
import com.belrino.gvphone.data.StatusConstants;
import com.belrino.gvphone.service.ContactObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyApplication extends Application {
    /** The open screens, oldest first (one list under the names its callers use). */
    public static List<Activity> activities = new ArrayList<Activity>();
    public static List<Activity> activityList = activities;
    public static List<Activity> openActivities = activities;

    /** Data the screens hand each other, dropped when a screen closes. */
    public static Map<String, Object> cache = new HashMap<String, Object>();
    public static Map<String, Object> cachedItems = cache;

    /** The app's AdMob ad unit; the screens with a banner load it (GVoiceSettings.searchKeyword). */
    private static final String AD_UNIT_ID = "ADMOB-AD-UNIT-PLACEHOLDER";

    private static MyApplication instance;
    private static SoundManager soundManager;

    public static Context getContext() {
        return instance;
    }

    public static synchronized SoundManager getInstance(Context context) {
        if (soundManager == null) {
            soundManager = new SoundManager(context.getApplicationContext());
        }
        return soundManager;
    }

    public static SoundManager a(Context context) {
        return getInstance(context);
    }

    public static SoundManager getEventTracker(Context context) {
        return getInstance(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        HSContext.context = this;
        DataInterfaceImpl.initialize();
        Data.Global.context = this;
        StatusConstants.dbHelper = DatabaseHelper.getInstance(this);
        StatusConstants.dbHelper.open();
        AppFrameworkTemplate.sharedFramework().start(null, null);
        HSAssist.doRemoteConfigDataChanged(HSRemoteConfig.sharedRemoteConfig().getData());
        GVoiceSettings.searchKeyword = AD_UNIT_ID;
        GVoiceSettings.imageCache = new LruCache(100);
        watchPhoneContacts();
    }

    /** Copies the phone's contacts on the first start, then follows their changes (ContactObserver). */
    private void watchPhoneContacts() {
        GVoiceSettings.loadingFlag = new AtomicBoolean(true);
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                new ContactObserver(new Handler(), this));
        TaskExecutor.getInstance().execute(new Runnable() {
            public void run() {
                try {
                    Cursor copied = StatusConstants.dbHelper.query("local_contacts", null, null, null, null, null, null);
                    boolean first = copied.getCount() == 0;
                    copied.close();
                    if (first) {
                        LocalContactSync.syncLocalContacts(MyApplication.this);
                    }
                } finally {
                    GVoiceSettings.loadingFlag.set(false);
                }
            }
        });
    }
}
