// Stand-in for the legacy AdMob SDK 6.x banner: serves a blank banner to every request, from no network.
package com.google.ads;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	private final AdSize size;
	private AdListener listener;
	private boolean ready;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
		setContentDescription(adUnitId);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (ready)
					return;
				ready = true;
				addView(new View(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT,
						(int) (size.height * getResources().getDisplayMetrics().density)));
				if (listener != null)
					listener.onReceiveAd(AdView.this);
			}
		});
	}

	public void stopLoading() {
	}

	public boolean isReady() {
		return ready;
	}

	public void destroy() {
		removeAllViews();
		ready = false;
		listener = null;
	}
}
