// Stand-in for AdMob's rewarded video as the Acb ads SDK wraps it (see AdCreator.Ad).
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.AdCreator;

class AdmobRewardedVideoAd extends AdCreator.Ad {

    AdmobRewardedVideoAd(AdConfig adConfig) {
        super(adConfig);
    }
}
