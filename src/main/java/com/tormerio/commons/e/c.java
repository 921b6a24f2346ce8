package com.tormerio.commons.e;

/** NotificationObserver under its obfuscated name. */
public interface c {
    void a(String name, com.tormerio.commons.f.b bundle);
}
