// Stand-in for the ads SDK's entry (net.vallara, obfuscated): there is no ad network here.
package net.vallara;

import android.content.Context;

public class a_2 {

    private static final a_2 instance = new a_2();

    public static a_2 a() {
        return instance;
    }

    public void a(Context context) {
    }
}
