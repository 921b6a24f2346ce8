// Stand-in for the ads SDK's banner error (net.vallara).
package net.vallara.ads.common.error;

public class AdError {
}
