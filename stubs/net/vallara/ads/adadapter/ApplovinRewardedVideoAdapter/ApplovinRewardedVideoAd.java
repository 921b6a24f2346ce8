// Stand-in for AppLovin's rewarded video as the Acb ads SDK wraps it (see AdCreator.Ad).
package net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter;

import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.AdCreator;

class ApplovinRewardedVideoAd extends AdCreator.Ad {

    ApplovinRewardedVideoAd(AdConfig adConfig) {
        super(adConfig);
    }
}
