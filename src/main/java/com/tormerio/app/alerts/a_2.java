package com.tormerio.app.alerts;

/** Whether the framework's prompts (rating, promotions) may show (obfuscated name): a() turns them off, b() on. */
public class a_2 {

    private static boolean enabled = true;

    public static void a() {
        enabled = false;
    }

    public static void b() {
        enabled = true;
    }
}
