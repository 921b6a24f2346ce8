/*
 * Runs as a sticky started service that restarts itself when destroyed and can hold itself in the
 * foreground. onStartCommand forwards two SIP actions to the SIP client obtained from the
 * PhoneManager singleton, then calls updateForegroundService2, which the config observer
 * registered in onCreate also calls. That method compares the KeepAlive config flag with the
 * isForeground field and acts only when they differ, skipping device brands on the blacklist.
 */
package com.belrino.tiger.prov;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.tormerio.commons.config.ConfigUtils;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.NotificationBundle;
import com.belrino.tiger.api.CallManager;
import com.belrino.tiger.sip.SipPhone;
import com.belrino.tiger.phone.PhoneManager;

import java.util.Iterator;
import java.util.List;

/**
 * LionService 用来起 foreground 服务，被销毁时自启动
 */
public class LionService extends Service {
    /**
     * True only between a startForeground here and the next stopForeground, so repeated updates
     * never start foreground twice or stop a service that is not in the foreground.
     */
    private boolean isForeground;

    @Override
    public void onCreate() {
        super.onCreate();

        // The observer is an instance field, so onDestroy removes the same object that is added
        // here.
        NotificationCenter.addObserver("hs.commons.config.CONFIG_CHANGED", configObserver);
        Logger.d("LionService", "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 自启动
        Intent i = new Intent(this, LionService.class);
        startService(i);

        // After requesting the restart, this instance still unregisters its own observer.
        NotificationCenter.removeObserver("hs.commons.config.CONFIG_CHANGED", configObserver);
        Logger.i("LionService", "onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i("LionService", "onBind()");
        // Returning null refuses binding; the service is only started, never bound.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d("LionService", "onUnbind()");
        return super.onUnbind(intent);
    }

    /**
     * Any notification on the config topic re-runs the foreground check; the notification name and
     * bundle are ignored.
     */
    private NotificationObserver configObserver = new NotificationObserver() {
        @Override
        public void onReceive(String notification, NotificationBundle info) {
            Logger.d("LionService", "NotificationObserver::onReceive()");
            updateForegroundService2();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("LionService", "onStartCommand()");

        // The intent is null when the system recreates this START_STICKY service, so no SIP action
        // runs then.
        if (intent != null) {
            Logger.d("LionService", "onStartCommand(), intent action = " + intent.getAction());

            if ("action_sip_heart_beat".equals(intent.getAction())) {
                PhoneManager phoneManager = PhoneManager.getInstance();
                SipPhone sipPhone = phoneManager.getPhone(CallManager.AccountType.SIP_PHONE);
                // Both SIP actions are skipped when the manager returns no SIP phone.
                if (sipPhone != null) {
                    sipPhone.getSipClient().sendHeartBeat();
                }
            } else if ("action_sip_reregister".equals(intent.getAction())) {
                PhoneManager phoneManager = PhoneManager.getInstance();
                SipPhone sipPhone = phoneManager.getPhone(CallManager.AccountType.SIP_PHONE);
                if (sipPhone != null) {
                    sipPhone.getSipClient().reregister();
                }
            }
        }

        updateForegroundService2();

        return START_STICKY;
    }

    private void updateForegroundService2() {
        Logger.d("LionService", "updateForegroundService()");

        boolean enableForeground = ConfigUtils.optBoolean(
                false,
                new String[]{"Application", "KeepAlive", "EnableForegroundService"});

        if (enableForeground && !isForeground) {

            // 品牌黑名單

            List brandBlackList = ConfigUtils.getList("Application", "KeepAlive", "BrandBlackList");
            boolean need = true;

            // A null or empty list leaves need true. Matching ignores case, so a BRAND of "Abc"
            // matches an entry "abc"; entries are cast to String, and a null entry never matches.
            if (brandBlackList != null && !brandBlackList.isEmpty()) {
                Iterator it = brandBlackList.iterator();
                while (it.hasNext()) {
                    String brand = (String) it.next();
                    if (Build.BRAND.equalsIgnoreCase(brand)) {
                        need = false;
                        break;
                    }

                }
            }

            if (!need) {
                Logger.d("LionService", "updateForegroundService(), brand in black list");
                // Returning here leaves isForeground false, so every later update checks the list
                // again.
                return;
            }

            // startForeground requires a nonzero id, and KeepAliveService is started only after
            // foreground mode has been entered.
            startForeground(2147483646, new Notification());

            Intent tigerCommonIntent = new Intent(this, KeepAliveService.class);

            this.startService(tigerCommonIntent);//启动后台服务

            isForeground = true;
            Logger.d("LionService", "updateForegroundService(), start foreground service");
        } else if (!enableForeground && isForeground) {
            stopForeground(true);
            isForeground = false;
            Logger.d("LionService", "updateForegroundService(), stop foreground service");
        }
    }
}
