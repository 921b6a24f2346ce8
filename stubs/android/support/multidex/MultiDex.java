// Stand-in for the support library's MultiDex: one dex is all this build needs.
package android.support.multidex;

import android.content.Context;

public class MultiDex {

    public static void install(Context context) {
    }
}
