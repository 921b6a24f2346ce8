package com.tormerio.commons.f;

import com.tormerio.commons.utils.Logger;

/** Logger under its obfuscated name. */
public class e {

    public static void a(String msg) {
        Logger.info(msg);
    }

    public static void b(String msg) {
        Logger.debug(msg);
    }

    public static void d(String msg) {
        Logger.debug(msg);
    }

    public static void d(String tag, String msg) {
        Logger.debug(tag, msg);
    }
}
