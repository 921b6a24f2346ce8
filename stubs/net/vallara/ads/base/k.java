// Stand-in for the ads SDK's rewarded ad (net.vallara, obfuscated): shown, its house video plays to the end at once.
package net.vallara.ads.base;

import android.os.Handler;
import android.os.Looper;

public class k {

    public interface a_2 {
        void a(int reward);

        void b();

        void c();

        void a();

        void a(net.vallara.ads.common.i.c error);
    }

    private final int reward;
    private a_2 listener;

    public k(int reward) {
        this.reward = reward;
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Shows the ad: the viewer sees it through, is rewarded, and it closes. */
    public void b() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                a_2 viewer = listener;
                if (viewer != null) {
                    viewer.c();
                    viewer.a(reward);
                    viewer.b();
                }
            }
        });
    }

    public void q() {
        listener = null;
    }
}
