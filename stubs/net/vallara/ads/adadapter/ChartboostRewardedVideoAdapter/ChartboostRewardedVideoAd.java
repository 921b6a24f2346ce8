// Stand-in for Chartboost's rewarded video as the Acb ads SDK wraps it (see AdCreator.Ad).
package net.vallara.ads.adadapter.ChartboostRewardedVideoAdapter;

import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.AdCreator;

class ChartboostRewardedVideoAd extends AdCreator.Ad {

    ChartboostRewardedVideoAd(AdConfig adConfig) {
        super(adConfig);
    }
}
