// Stand-in for the legacy AdMob SDK 6.x: the request mediation hands to a network's adapter.
package com.google.ads.mediation;

public class MediationAdRequest {
}
