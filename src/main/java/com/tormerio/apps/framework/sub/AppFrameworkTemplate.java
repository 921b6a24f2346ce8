package com.tormerio.apps.framework.sub;

import com.tormerio.session.HSObserver;
import com.tormerio.url.loading.HSRemoteConfig;
import com.tormerio.url.loading.HSRemoteConfigListener;
import com.tormerio.version.HSVersionControl;

/** The framework an app starts: this launch's version, then the remote config from the shipped plist. */
public class AppFrameworkTemplate extends HSObserver {
	private static final AppFrameworkTemplate framework = new AppFrameworkTemplate();

	public static AppFrameworkTemplate sharedFramework() {
		return framework;
	}

	public void start(String remoteConfigUrl, HSRemoteConfigListener listener) {
		HSVersionControl.sharedVersionControl();
		HSRemoteConfig.sharedRemoteConfig().initialize(remoteConfigUrl, "HSRemoteConfig.plist", null, listener);
	}
}
