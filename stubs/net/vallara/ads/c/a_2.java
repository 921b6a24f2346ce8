// Stand-in for the ads SDK's rewarded-video loader (net.vallara, obfuscated): it asks the ad networks' adapters in turn.
package net.vallara.ads.c;

import android.content.Context;

import net.vallara.ads.base.AcbErrors;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AdConfig;
import net.vallara.ads.base.k;

import java.util.Collections;
import java.util.List;

public class a_2 {

    public interface a_3 {
        void a(a_2 loader, List<k> ads);

        void a(a_2 loader, net.vallara.ads.common.i.c error);
    }

    private final Context context;
    private final AdConfig config;
    private a_3 callback;
    private AcbInterstitialAdapter adapter;
    private int next;

    a_2(Context context, AdConfig config) {
        this.context = context;
        this.config = config;
    }

    public void a(int count, a_3 callback) {
        this.callback = callback;
        next = 0;
        failed(AcbErrors.ofCode(2));
    }

    /** The adapter's network filled the request. */
    public void loaded(k ad) {
        if (callback != null) {
            callback.a(this, Collections.singletonList(ad));
        }
    }

    /** The adapter's network did not fill: the next one is asked, and the error is the answer once none is left. */
    public void failed(net.vallara.ads.common.i.c error) {
        while (callback != null && next < b.ADAPTERS.length) {
            try {
                Class<?> type = Class.forName(b.ADAPTERS[next++]);
                if ((Boolean) type.getMethod("initSDK", Context.class).invoke(null, context)) {
                    adapter = (AcbInterstitialAdapter) type.getConstructor(Context.class, AdConfig.class).newInstance(context, config);
                    adapter.load(this);
                    return;
                }
            } catch (Exception e) {
                error = new net.vallara.ads.common.i.c(e.toString());
            }
        }
        if (callback != null) {
            callback.a(this, error);
        }
    }

    public void d() {
        if (adapter != null) {
            adapter.onCancelled();
        }
        callback = null;
    }
}
