// Stand-in for the legacy AdMob SDK 6.x: extras an ad request hands to one mediated network.
package com.google.ads.mediation;

public interface NetworkExtras {
}
