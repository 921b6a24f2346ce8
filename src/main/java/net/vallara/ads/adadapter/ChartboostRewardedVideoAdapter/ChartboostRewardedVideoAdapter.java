/*
 * Connects a rewarded-video SDK to the AcbRewardedVideoAdapter base through the ChartboostManager
 * singleton. initializeSDK checks the SDK with initSDK and either starts it through the manager or
 * posts the callback straight away. createAd builds the ad wrapper, and onLoad, isReady and
 * onCancelled delegate to the manager with this adapter as the listener.
 */
package net.vallara.ads.adadapter.ChartboostRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import net.vallara.ads.base.AcbErrors;
import net.vallara.ads.base.AcbRewardedVideoAdapter;
import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.AdCreator;
import net.vallara.ads.common.utils.AcbLogger;

public class ChartboostRewardedVideoAdapter extends AcbRewardedVideoAdapter implements AdCreator.Listener {

    public ChartboostRewardedVideoAdapter(Context context, AdConfig adConfig) {
        super(context, adConfig);
    }

    /**
     * An Error from loading this SDK class means the SDK is absent, and the check returns false.
     */
    public static boolean initSDK(Context applicationContext) {
        try {
            com.chartboost.sdk.a_2.class.getSimpleName();
        } catch (Error e) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            AcbLogger.w("ChartboostRewardedVideoAdapter", "Failed to init Chartboost Rewarded Video Sdk, Android must be GINGERBREAD or later.");
            return false;
        }

        return true;
    }

    public static void initializeSDK(Application application, final Runnable callback) {
        if (!initSDK(application)) {
            if (callback != null) {
                // The callback is posted rather than run, so it fires on the caller's looper after
                // this method returns.
                new Handler().post(callback);
            }
            return;
        }
        ChartboostManager.getInstance().init(application, sdkKey, new Handler(), callback);

    }

    @Override
    public AdCreator.Ad createAd(AdConfig adConfig) {
        return new ChartboostRewardedVideoAd(adConfig);
    }

    @Override
    public void setCacheTimeout() {
        adConfig.setCacheParams(86400, 20, 1440);

    }

    @Override
    protected boolean isReady() {
        return ChartboostManager.getInstance().isLoaded();
    }

    @Override
    public void onLoad() {
        // An empty placement id array fails the load before the manager is called.
        if (adConfig.getPlacementIds().length <= 0) {
            AcbLogger.d("ChartboostRewardedVideoAdapter", "Chartboost Rewarded Video ads need placementName!");
            notifyLoadFailed(AcbErrors.ofCode(15));
            return;
        }

        ChartboostManager.getInstance().load(adConfig.getPlacementIds()[0], this);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // Cancels under the same first placement id that onLoad loaded.
        ChartboostManager.getInstance().cancel(adConfig.getPlacementIds()[0], this);
    }
}
