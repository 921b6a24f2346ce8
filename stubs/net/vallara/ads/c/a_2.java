// Stand-in for the ads SDK's rewarded-video loader (net.vallara, obfuscated): with no ad network it finds no ad.
package net.vallara.ads.c;

import android.os.Handler;
import android.os.Looper;

import net.vallara.ads.base.k;

import java.util.List;

public class a_2 {

    public interface a_3 {
        void a(a_2 loader, List<k> ads);

        void a(a_2 loader, net.vallara.ads.common.i.c error);
    }

    public void a(int count, final a_3 callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(a_2.this, new net.vallara.ads.common.i.c("no fill"));
            }
        });
    }

    public void d() {
    }
}
