// Stand-in for the ads SDK's rewarded ad (net.vallara, obfuscated): none is ever loaded here.
package net.vallara.ads.base;

public class k {

    public interface a_2 {
        void a(int reward);

        void b();

        void c();

        void a();

        void a(net.vallara.ads.common.i.c error);
    }

    public void a(a_2 listener) {
    }

    public void b() {
    }

    public void q() {
    }
}
