// Stand-in for the SyreDor ad SDK: an interstitial that, with no network, is fetched blank and dismissed once shown.
package com.syredor.androidsdk;

public class Ad {
	private AdDelegate delegate;

	public void setDelegate(AdDelegate delegate) {
		this.delegate = delegate;
	}

	public void setHost(String host) {
	}

	public void setSitePlacementId(int id) {
	}

	public void fetch() {
		delegate.adFetched(this);
	}

	public void show() {
		delegate.adDismissed(this);
	}
}
