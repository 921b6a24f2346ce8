package com.belrino.moplusapp.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.call.CallActivity;
import com.belrino.moplusapp.calllog.CallLogActivity;
import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.tiger.api.CallLogManager;
import com.belrino.tiger.api.MessageManager.MessageThread;
import com.belrino.tiger.api.TigerManager;
import com.tormerio.contacts.api.IContactBase;

import java.util.List;

/** MoPlus's notifications: a lost session, an unbound number or address, unread messages, the call going on. */
public class CallNotifier {

    private static final int ID_ACCOUNT = 1, ID_MESSAGES = 2, ID_CALL = 3, ID_INFO = 4, ID_MISSED = 5;

    private static CallNotifier instance;

    private final Context context;
    private final NotificationManager manager;
    private final SharedPreferences prefs;

    private CallNotifier(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs = context.getSharedPreferences("call_notifier", Context.MODE_PRIVATE);
        TigerManager.getInstance().getCallLogManager().addListener(missedCalls);
    }

    /** A missed call that no screen showing the log took: a notification that opens the log. */
    private final CallLogManager.CallLogListener missedCalls = new CallLogManager.CallLogListener() {
        public boolean onCallLogChanged(CallLogManager.CallLogEvent event) {
            if (event.call.status == CallLogManager.STATUS_MISSED) {
                int count = TigerManager.getInstance().getCallLogManager().getMissedCallCount();
                CallNotifier.this.notify(ID_MISSED, count > 1 ? context.getString(R.string.muti_missed_call1, count) : context.getString(
                        R.string.single_missed_call, event.contact.getDisplayName()), CallLogActivity.class, false);
            }
            return true;
        }

        public void onCallLogRefresh() {
        }

        public void refreshAccountState() {
        }
    };

    public static void init(Context context) {
        instance = new CallNotifier(context.getApplicationContext());
    }

    public static CallNotifier getInstance() {
        return instance;
    }

    /** Whether MoPlus shows its notifications at all. */
    public boolean isShowInNotificationCenter() {
        return prefs.getBoolean("show", true);
    }

    public void setShowInNotificationCenter(boolean show) {
        prefs.edit().putBoolean("show", show).commit();
    }

    public void showSessionInvalidNotification() {
        notify(ID_ACCOUNT, context.getString(R.string.session_invalid_notification), WelcomeActivity.class, false);
    }

    public void showSubAccountUnboundNotification(String account) {
        notify(ID_ACCOUNT, context.getString(R.string.sub_account_unbound_notification, account), MainActivity.class, false);
    }

    public void showNotification(String text, Class<?> target) {
        notify(ID_INFO, text, target == null ? MainActivity.class : target, false);
    }

    public void showOngoingCall(IContactBase contact, String number) {
        notify(ID_CALL, context.getString(R.string.callingWithType, contact == null ? number : contact.getDisplayName()),
                CallActivity.class, true);
    }

    /** The count of unread messages across the threads, or none when all are read. */
    public void setThreads(List<MessageThread> threads) {
        int unread = 0;
        for (MessageThread thread : threads) {
            unread += thread.unreadCount;
        }
        if (unread == 0) {
            manager.cancel(ID_MESSAGES);
        } else {
            notify(ID_MESSAGES, context.getString(R.string.unread_messages_notification, unread), MainActivity.class, false);
        }
    }

    public void cancel() {
        manager.cancelAll();
    }

    private void notify(int id, String text, Class<?> target, boolean ongoing) {
        if (!isShowInNotificationCenter()) {
            return;
        }
        Intent intent = new Intent(context, target).putExtra("from_notification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name)).setContentText(text).setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE)).build();
        manager.notify(id, notification);
    }
}
