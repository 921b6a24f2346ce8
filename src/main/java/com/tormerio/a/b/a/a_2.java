package com.tormerio.a.b.a;

/** The framework's clock (obfuscated name): c() is the time now, in milliseconds. */
public class a_2 {

    private static final a_2 instance = new a_2();

    public static a_2 k() {
        return instance;
    }

    public long c() {
        return System.currentTimeMillis();
    }
}
