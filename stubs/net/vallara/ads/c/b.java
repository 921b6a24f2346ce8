// Stand-in for the ads SDK's rewarded-video set-up (net.vallara, obfuscated): the networks' adapters, tried in this order.
package net.vallara.ads.c;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.base.AdConfig;

public class b {

    static final String[] ADAPTERS = {
            "net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedVideoAdapter",
            "net.vallara.ads.adadapter.AdxRewardedVideoAdapter.AdxRewardedVideoAdapter",
            "net.vallara.ads.adadapter.ChartboostRewardedVideoAdapter.ChartboostRewardedVideoAdapter",
            "net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter.ApplovinRewardedVideoAdapter"};

    /** The credits a finished video earns, as the placements' ad units are set up. */
    public static final int REWARD = 5;

    private static final b instance = new b();

    private Context context;

    public static b a() {
        return instance;
    }

    public static a_2 a(String placement) {
        return new a_2(instance.context, new AdConfig(REWARD, placement));
    }

    /** Starts each network's SDK. */
    public void a(Context context) {
        this.context = context;
        for (String adapter : ADAPTERS) {
            try {
                Class.forName(adapter).getMethod("initializeSDK", Application.class, Runnable.class)
                        .invoke(null, (Application) context, null);
            } catch (Exception e) {
                continue;
            }
        }
    }

    public void a(String[] placements) {
    }

    public void a(Class<?> activity) {
    }
}
