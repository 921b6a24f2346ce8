// Stand-in for the legacy AdMob SDK 6.x: an ad.
package com.google.ads;

public interface Ad {
	boolean isReady();
}
