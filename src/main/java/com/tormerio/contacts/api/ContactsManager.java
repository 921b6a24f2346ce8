package com.tormerio.contacts.api;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.tormerio.app.framework.b;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells its listeners when the phone's contacts change. */
public class ContactsManager {

    public interface ContactsListener {
        void onContactsChanged(List<String> keys);

        void onContactsChanged(Set<String> keys);
    }

    public interface ContactChangeListener extends ContactsListener {
    }

    private static final List<ContactsListener> listeners = new CopyOnWriteArrayList<ContactsListener>();
    private static ContentObserver observer;

    public static synchronized void addListener(ContactsListener listener) {
        if (observer == null) {
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    for (ContactsListener each : listeners) {
                        each.onContactsChanged(new ArrayList<String>());
                        each.onContactsChanged(new HashSet<String>());
                    }
                }
            };
            b.a().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(ContactsListener listener) {
        listeners.remove(listener);
    }

    public static void register(ContactChangeListener listener) { addListener(listener); }

    public static void unregister(ContactChangeListener listener) { removeListener(listener); }
}
