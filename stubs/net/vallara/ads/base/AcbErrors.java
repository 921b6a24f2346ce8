// Stand-in for the Acb ads SDK's error codes (net.vallara).
package net.vallara.ads.base;

import net.vallara.ads.common.i.c;

public class AcbErrors {

    public static c ofCode(int code) {
        return new c(code == 15 ? "no placement id" : code == 2 ? "no fill" : "error " + code);
    }
}
