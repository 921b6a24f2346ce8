// Stand-in for an ad network's SDK (AdMob, AppLovin, Chartboost) as the Acb adapters drive it: with no network here,
// each load is filled at once with a house video.
package net.vallara.ads.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class AdNetwork {

    private final Set<AdCreator.Listener> loading = new HashSet<AdCreator.Listener>();
    private boolean loaded;

    public void init(Application application, String key, Handler handler, Runnable callback) {
        if (callback != null) {
            handler.post(callback);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load(String placementId, final AdCreator.Listener listener) {
        loading.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loading.remove(listener)) {
                    loaded = true;
                    listener.notifyLoaded();
                }
            }
        });
    }

    public void cancel(String placementId, AdCreator.Listener listener) {
        loading.remove(listener);
    }
}
