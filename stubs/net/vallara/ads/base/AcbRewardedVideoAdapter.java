// Stand-in for the Acb ads SDK's rewarded-video adapter base (net.vallara).
package net.vallara.ads.base;

import android.content.Context;

public abstract class AcbRewardedVideoAdapter extends AcbInterstitialAdapter {

    public AcbRewardedVideoAdapter(Context context, AdConfig adConfig) {
        super(context, adConfig);
    }
}
