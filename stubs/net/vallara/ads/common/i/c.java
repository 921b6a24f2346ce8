// Stand-in for the ads SDK's load error (net.vallara, obfuscated).
package net.vallara.ads.common.i;

public class c {

    private final String message;

    public c(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}
