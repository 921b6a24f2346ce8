// Stand-in for the Acb ads SDK's ad factory (net.vallara): an adapter makes its network's ad once the network filled.
package net.vallara.ads.base;

public class AdCreator {

    public interface Listener {
        Ad createAd(AdConfig adConfig);

        void notifyLoaded();
    }

    /** A network's rewarded video. */
    public static class Ad extends k {
        public Ad(AdConfig adConfig) {
            super(adConfig.reward);
        }
    }
}
