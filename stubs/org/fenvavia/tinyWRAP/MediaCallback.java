// Stand-in for the native media engine's (tinyWRAP, JNI) event callback.
package org.fenvavia.tinyWRAP;

public abstract class MediaCallback {
	public abstract int OnEvent(MediaEvent e);
}
