/*
 * Callbacks HSRemoteConfig uses to report initialization done and data changes.
 */
package com.tormerio.url.loading;

public interface HSRemoteConfigListener {
	public void RemoteConfigDidFinishInitialization();
	public void RemoteConfigDataChanged();
}
