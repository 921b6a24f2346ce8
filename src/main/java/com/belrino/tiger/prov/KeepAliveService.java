package com.belrino.tiger.prov;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;

/** Keeps the number's SIP registration alive while LionService runs: a heartbeat every few minutes, a new registration when the network comes back. */
public class KeepAliveService extends Service {

    static final long HEART_BEAT_INTERVAL = 4 * 60 * 1000;

    private PendingIntent heartBeat;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (!isInitialStickyBroadcast() && network != null && network.isConnected()) {
                startService(new Intent(context, LionService.class).setAction("action_sip_reregister"));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        heartBeat = PendingIntent.getService(this, 0, new Intent(this, LionService.class).setAction("action_sip_heart_beat"),
                PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + HEART_BEAT_INTERVAL, HEART_BEAT_INTERVAL, heartBeat);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkReceiver);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(heartBeat);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
