// Stand-in for AdMob's rewarded-video SDK as its Acb adapter drives it (see AdNetwork).
package net.vallara.ads.adadapter.AdmobRewardedVideoAdapter;

import net.vallara.ads.base.AdNetwork;

public class AdmobManager extends AdNetwork {

    static String placementId;

    private static final AdmobManager instance = new AdmobManager();

    public static AdmobManager getInstance() {
        return instance;
    }
}
