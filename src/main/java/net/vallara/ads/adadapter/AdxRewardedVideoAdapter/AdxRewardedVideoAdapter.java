/*
 * Reuses the Dfp rewarded-video adapter unchanged except for its cache parameters, forwarding the
 * SDK check and initialization to the parent class's static methods.
 */
package net.vallara.ads.adadapter.AdxRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.adadapter.DfpRewardedVideoAdapter.DfpRewardedVideoAdapter;
import net.vallara.ads.base.AdConfig;

public class AdxRewardedVideoAdapter extends DfpRewardedVideoAdapter {

    public AdxRewardedVideoAdapter(Context context, AdConfig adConfig) {
        super(context, adConfig);
    }

    /**
     * Static methods are hidden, not overridden, so these forwarders give this class its own entry
     * points.
     */
    public static boolean initSDK(Context applicationContext) {
        return DfpRewardedVideoAdapter.initSDK(applicationContext);
    }

    public static void initializeSDK(Application context, Runnable callback) {
        DfpRewardedVideoAdapter.initializeSDK(context, callback);
    }

    @Override
    protected boolean isReady() {
        return super.isReady();
    }

    @Override
    public void setCacheTimeout() {
        adConfig.setCacheParams(1800, -1, -1);
    }

}
