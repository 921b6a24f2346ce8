// Stand-in for the legacy AdMob SDK 6.x: banner sizes.
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);
	final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
