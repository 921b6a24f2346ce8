package com.tormerio.commons.notification;

import com.tormerio.commons.utils.NotificationBundle;

public interface NotificationObserver {
    void onReceive(String name, NotificationBundle bundle);
}
