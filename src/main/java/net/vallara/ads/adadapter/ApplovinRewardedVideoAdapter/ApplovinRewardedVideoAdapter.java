/*
 * Connects a rewarded-video SDK to the AcbInterstitialAdapter base. The static initSDK and
 * initializeSDK check for the SDK and start it via the ApplovinManager singleton, and
 * updateGdprConsentGranted passes a consent flag to that singleton. The instance methods load,
 * check readiness and cancel through the same singleton, keyed on the first configured placement
 * id.
 */
package net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.applovin.adview.d;

import net.vallara.ads.base.AcbErrors;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.AdCreator;
import net.vallara.ads.common.utils.AcbLogger;

public class ApplovinRewardedVideoAdapter extends AcbInterstitialAdapter implements AdCreator.Listener {

    public ApplovinRewardedVideoAdapter(Context context, AdConfig adConfig) {
        super(context, adConfig);
    }

    @Override
    public AdCreator.Ad createAd(AdConfig adConfig) {
        return new ApplovinRewardedVideoAd(adConfig);
    }

    /**
     * Loading this SDK class throws an Error when it is absent, so a missing SDK returns false.
     */
    public static boolean initSDK(Context applicationContext) {
        try {
            d.class.getSimpleName();
        } catch (Error e) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AcbLogger.w("ApplovinRewardedVideoAdapter", "Failed to init Applovin Rewarded Video Sdk, Android must be HONEYCOMB or later.");
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application application, final Runnable callback) {
        if (!initSDK(application)) {
            if (callback != null) {
                // Posting defers the callback until after initializeSDK returns, onto the calling
                // thread's looper; new Handler() needs that thread to have a Looper.
                new Handler().post(callback);
            }
            return;
        }
        ApplovinManager.getInstance().init(application, sdkKey, new Handler(), callback);
    }

    public static void updateGdprConsentGranted(boolean granted) {
        ApplovinManager.getInstance().setGdprConsent(granted);
    }

    @Override
    protected boolean isReady() {
        return ApplovinManager.getInstance().isLoaded();
    }

    @Override
    public void setCacheTimeout() {
        adConfig.setCacheParams(86400, 4, 1);
    }

    @Override
    public void onLoad() {
        // Fails at once when there are no ids; otherwise only index 0 is loaded, and onCancelled
        // cancels that same id.
        if (adConfig.getPlacementIds().length < 1) {
            notifyLoadFailed(AcbErrors.ofCode(15));
            return;
        }
        ApplovinManager.getInstance().load(adConfig.getPlacementIds()[0], this);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        ApplovinManager.getInstance().cancel(adConfig.getPlacementIds()[0], this);
    }

}
