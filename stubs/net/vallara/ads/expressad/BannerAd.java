// Stand-in for the ads SDK's banner (net.vallara): a blank house banner, loaded at once.
package net.vallara.ads.expressad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import net.vallara.ads.common.error.AdError;

public class BannerAd extends FrameLayout {

    public interface BannerAdListener {
        void onAdFailed(BannerAd ad, AdError error);

        void onAdLoaded(BannerAd ad);
    }

    private BannerAdListener listener;

    public BannerAd(Context context, String placement) {
        super(context);
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(BannerAd.this);
                }
            }
        });
    }

    public void setAutoSwitchAd(int seconds) {
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void release() {
        listener = null;
    }
}
