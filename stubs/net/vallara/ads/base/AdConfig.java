// Stand-in for the Acb ads SDK's placement set-up (net.vallara): its ad units and the reward a finished video gives.
package net.vallara.ads.base;

public class AdConfig {

    private final String[] placementIds;
    final int reward;

    public AdConfig(int reward, String... placementIds) {
        this.reward = reward;
        this.placementIds = placementIds;
    }

    public void setCacheParams(int expirySeconds, int maxCount, int refreshMinutes) {
    }

    public String[] getPlacementIds() {
        return placementIds;
    }
}
