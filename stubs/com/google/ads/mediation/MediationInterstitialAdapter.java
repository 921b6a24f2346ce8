// Stand-in for the legacy AdMob SDK 6.x: a mediated network's interstitial adapter, which the SDK loads.
package com.google.ads.mediation;

public interface MediationInterstitialAdapter {
}
