package com.tormerio.commons.e;

import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.NotificationBundle;

/** NotificationCenter under its obfuscated name. */
public class a_2 {

    public static void a(String name, final c observer) {
        NotificationCenter.addObserver(name, new NotificationObserver() {
            @Override
            public void onReceive(String name, NotificationBundle bundle) {
                observer.a(name, bundle);
            }
        });
    }
}
