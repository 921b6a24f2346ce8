// Stand-in for Chartboost's rewarded-video SDK as its Acb adapter drives it (see AdNetwork).
package net.vallara.ads.adadapter.ChartboostRewardedVideoAdapter;

import net.vallara.ads.base.AdNetwork;

public class ChartboostManager extends AdNetwork {

    private static final ChartboostManager instance = new ChartboostManager();

    public static ChartboostManager getInstance() {
        return instance;
    }
}
