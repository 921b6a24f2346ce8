/*
 * Connects one rewarded-video SDK to the AcbRewardedVideoAdapter base. The static initSDK and
 * initializeSDK check for the SDK and start it through the AdmobManager singleton. createAd builds
 * the ad wrapper, and onLoad, isReady and onCancelled all go through that same singleton, passing
 * this adapter as the listener for loads and cancels.
 */
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import net.vallara.ads.base.AcbErrors;
import net.vallara.ads.base.AcbRewardedVideoAdapter;
import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.AdCreator;
import net.vallara.ads.common.utils.AcbLogger;

public class AdmobRewardedVideoAdapter extends AcbRewardedVideoAdapter implements AdCreator.Listener {

    public AdmobRewardedVideoAdapter(Context context, AdConfig adConfig) {
        super(context, adConfig);
    }

    @Override
    public AdCreator.Ad createAd(AdConfig adConfig) {
        return new AdmobRewardedVideoAd(adConfig);
    }

    /**
     * Touching the two SDK class literals throws an Error when those classes cannot be loaded,
     * which turns a missing SDK into false; API levels below Gingerbread also give false.
     */
    public static boolean initSDK(Context applicationContext) {
        try {
            com.google.android.gms.ads.reward.b.class.getSimpleName();
            com.google.android.gms.ads.reward.c.class.getSimpleName();
        } catch (Error e) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            AcbLogger.w("AdmobRewardAdapter", "create Ad, ADMOB, SDK_INT < GINGERBREAD, Return false!");
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application context, Runnable callback) {
        if (!initSDK(context)) {
            // On failure the callback still runs, synchronously on the caller's thread, so the
            // caller hears back either way.
            if (callback != null) {
                callback.run();
            }
            return;
        }
        AdmobManager.getInstance().init(context, appId, new Handler(), callback);
    }

    @Override
    protected boolean isReady() {
        return AdmobManager.getInstance().isLoaded();
    }

    @Override
    public void setCacheTimeout() {
        adConfig.setCacheParams(1800, -1, -1);
    }

    @Override
    public void onLoad() {
        // The config's ids are only checked for presence; the load and the cancel below both use
        // AdmobManager.placementId, so they match each other.
        if (adConfig.getPlacementIds().length <= 0) {
            AcbLogger.w("Admob reward Adapter onLoad() must have plamentId");
            notifyLoadFailed(AcbErrors.ofCode(15));
            return;
        }
        AdmobManager.getInstance().load(AdmobManager.placementId, this);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        AcbLogger.d("AdmobRewardAdapter", "Admob reward adapter cancelled");
        AdmobManager.getInstance().cancel(AdmobManager.placementId, this);
    }

    protected AdConfig getAdConfig() {
        return adConfig;
    }

}
