// Stand-in for AppLovin's incentivized interstitial (obfuscated): the Acb adapters only check that the SDK is there.
package com.applovin.adview;

public class d {
}
