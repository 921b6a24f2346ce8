// Stand-in for AppLovin's rewarded-video SDK as its Acb adapter drives it (see AdNetwork).
package net.vallara.ads.adadapter.ApplovinRewardedVideoAdapter;

import net.vallara.ads.base.AdNetwork;

public class ApplovinManager extends AdNetwork {

    public void setGdprConsent(boolean granted) {
    }

    private static final ApplovinManager instance = new ApplovinManager();

    public static ApplovinManager getInstance() {
        return instance;
    }
}
