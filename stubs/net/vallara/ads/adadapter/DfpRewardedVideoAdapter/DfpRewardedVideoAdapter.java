// Stand-in for the Acb ads SDK's Google Ad Manager (DFP) rewarded-video adapter: it loads through Google's ads SDK.
package net.vallara.ads.adadapter.DfpRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobManager;
import net.vallara.ads.adadapter.AdmobRewardedVideoAdapter.AdmobRewardedVideoAdapter;
import net.vallara.ads.base.AcbRewardedVideoAdapter;
import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.AdCreator;

public class DfpRewardedVideoAdapter extends AcbRewardedVideoAdapter implements AdCreator.Listener {

    public DfpRewardedVideoAdapter(Context context, AdConfig adConfig) {
        super(context, adConfig);
    }

    public static boolean initSDK(Context applicationContext) {
        return AdmobRewardedVideoAdapter.initSDK(applicationContext);
    }

    public static void initializeSDK(Application context, Runnable callback) {
        AdmobManager.getInstance().init(context, appId, new Handler(), callback);
    }

    @Override
    public AdCreator.Ad createAd(AdConfig adConfig) {
        return new AdCreator.Ad(adConfig);
    }

    @Override
    protected boolean isReady() {
        return AdmobManager.getInstance().isLoaded();
    }

    @Override
    public void setCacheTimeout() {
    }

    @Override
    public void onLoad() {
        AdmobManager.getInstance().load(adConfig.getPlacementIds()[0], this);
    }
}
