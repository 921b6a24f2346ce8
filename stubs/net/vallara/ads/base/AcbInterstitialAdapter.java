// Stand-in for the Acb ads SDK's adapter base (net.vallara): the SDK loads an ad network's ad through an adapter.
package net.vallara.ads.base;

import android.content.Context;

import net.vallara.ads.common.i.c;

public abstract class AcbInterstitialAdapter {

    /** The networks' app keys, set up with the SDK. */
    protected static String appId, sdkKey;

    protected final Context context;
    protected final AdConfig adConfig;
    private net.vallara.ads.c.a_2 loader;

    public AcbInterstitialAdapter(Context context, AdConfig adConfig) {
        this.context = context;
        this.adConfig = adConfig;
    }

    protected abstract boolean isReady();

    public abstract void setCacheTimeout();

    public abstract void onLoad();

    public abstract AdCreator.Ad createAd(AdConfig adConfig);

    /** Loads an ad for the SDK's loader, which hears how it went. */
    public void load(net.vallara.ads.c.a_2 loader) {
        this.loader = loader;
        setCacheTimeout();
        onLoad();
    }

    public void onCancelled() {
        loader = null;
    }

    /** The network filled the request. */
    public void notifyLoaded() {
        if (loader != null && isReady()) {
            loader.loaded(createAd(adConfig));
        } else {
            notifyLoadFailed(AcbErrors.ofCode(2));
        }
    }

    public void notifyLoadFailed(c error) {
        if (loader != null) {
            loader.failed(error);
        }
    }
}
