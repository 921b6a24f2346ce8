// Stand-in for the ads SDK's banner set-up (net.vallara, obfuscated).
package net.vallara.ads.expressad;

import android.content.Context;

public class b_2 {

    private static final b_2 instance = new b_2();

    public static b_2 b() {
        return instance;
    }

    public void a(Context context) {
    }

    public void a(String placement) {
    }
}
