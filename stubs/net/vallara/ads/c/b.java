// Stand-in for the ads SDK's rewarded-video set-up (net.vallara, obfuscated).
package net.vallara.ads.c;

import android.content.Context;

public class b {

    private static final b instance = new b();

    public static b a() {
        return instance;
    }

    public static a_2 a(String placement) {
        return new a_2();
    }

    public void a(Context context) {
    }

    public void a(String[] placements) {
    }

    public void a(Class<?> activity) {
    }
}
