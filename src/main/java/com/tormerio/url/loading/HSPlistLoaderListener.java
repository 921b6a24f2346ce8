/*
 * Callbacks through which HSPlistLoader reports a finished or failed load.
 */
package com.tormerio.url.loading;

public interface HSPlistLoaderListener {
	public void plistLoaderFinished(HSPlistLoader loader);
	public void plistLoaderFailed(HSPlistLoader loader, Exception e);
}
