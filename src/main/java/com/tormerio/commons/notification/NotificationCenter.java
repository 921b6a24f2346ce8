package com.tormerio.commons.notification;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.utils.NotificationBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Delivers named events to their observers on the main thread. */
public class NotificationCenter {

    private static final Map<String, List<NotificationObserver>> observers = new HashMap<String, List<NotificationObserver>>();

    public static synchronized void addObserver(String name, NotificationObserver observer) {
        List<NotificationObserver> list = observers.get(name);
        if (list == null) {
            list = new ArrayList<NotificationObserver>();
            observers.put(name, list);
        }
        list.add(observer);
    }

    public static synchronized void removeObserver(String name, NotificationObserver observer) {
        List<NotificationObserver> list = observers.get(name);
        if (list != null) {
            list.remove(observer);
        }
    }

    public static void post(final String name, final NotificationBundle bundle) {
        final List<NotificationObserver> list;
        synchronized (NotificationCenter.class) {
            list = observers.containsKey(name) ? new ArrayList<NotificationObserver>(observers.get(name))
                    : new ArrayList<NotificationObserver>();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (NotificationObserver observer : list) {
                    observer.onReceive(name, bundle);
                }
            }
        });
    }
}
