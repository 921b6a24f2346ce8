// Stand-in for the legacy AdMob SDK 6.x: an ad request.
package com.google.ads;

import com.google.ads.mediation.NetworkExtras;

public class AdRequest {
	public AdRequest setNetworkExtras(NetworkExtras networkExtras) {
		return this;
	}

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
