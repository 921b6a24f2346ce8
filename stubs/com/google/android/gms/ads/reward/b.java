// Stand-in for Google Mobile Ads' RewardedVideoAd (obfuscated): the Acb adapters only check that the SDK is there.
package com.google.android.gms.ads.reward;

public class b {
}
