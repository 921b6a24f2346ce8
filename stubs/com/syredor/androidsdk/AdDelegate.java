// Stand-in for the SyreDor ad SDK: what an ad tells its delegate.
package com.syredor.androidsdk;

public interface AdDelegate {
	void adFetched(Ad ad);

	void adFetchFailed(Ad ad);

	void adDismissed(Ad ad);
}
