package com.tormerio.apps.framework.sub;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.APlus.APlusService;
import com.tormerio.HSAnalytics.HSAnalytics;
import com.tormerio.alerts.HSAlert;
import com.tormerio.alerts.HSAlertListener;
import com.tormerio.alerts.HSMessageAlert;
import com.tormerio.session.HSObserver;
import com.tormerio.url.loading.HSRemoteConfig;
import com.tormerio.url.loading.HSRemoteConfigListener;
import com.tormerio.util.HSContext;
import com.tormerio.util.HSMarket;
import com.tormerio.version.HSVersionControl;

import java.util.Map;
import java.util.Observable;

/**
 * The framework an app starts: this launch's version, markets, analytics, the remote config from the shipped plist and
 * the push service. Screens add it to HSObservable; each session (the app in the foreground) then counts as a use, is
 * tracked, and brings a newer config (once a launch) and the alerts it describes from the servers the config names.
 */
public class AppFrameworkTemplate extends HSObserver implements HSRemoteConfigListener, HSAlertListener {
	private static final String FLURRY_KEY = "FLURRY-KEY-PLACEHOLDER";
	private static final String GOOGLE_ANALYTICS_ID = "UA-GVPHONE-PLACEHOLDER";
	private static final String REMOTE_CONFIG = "HSRemoteConfig.plist";
	private static final String ALERTS = "HSAlerts.plist";
	private static final AppFrameworkTemplate framework = new AppFrameworkTemplate();

	private String remoteConfigUrl;
	private boolean configRequested;
	private long sessionStart;

	public static AppFrameworkTemplate sharedFramework() {
		return framework;
	}

	/** remoteConfigUrl: the config server, or null for the one the config names (RemoteConfigURL). */
	public void start(String remoteConfigUrl, HSRemoteConfigListener listener) {
		this.remoteConfigUrl = remoteConfigUrl;
		configRequested = false;
		sessionStart = 0;
		HSVersionControl.sharedVersionControl();
		HSAlert.sharedAlert().setIcon(HSContext.context.getApplicationInfo().icon);
		HSMessageAlert.PlistName = "HSMessageAlert";
		HSMarket.mCongiFileName = "market.plist";
		HSMarket.initialize();
		HSAnalytics.sharedAnalytics().startGoogleAnalyticsDispatchWithID(HSContext.context, GOOGLE_ANALYTICS_ID, 20);
		HSRemoteConfig.sharedRemoteConfig().initialize(null, REMOTE_CONFIG, null, listener);
		HSContext.context.startService(new Intent(HSContext.context, APlusService.class));
	}

	/** Session events: 0 when a screen comes up, the time the session ended once the app has left the foreground. */
	@Override
	public void update(Observable observable, Object data) {
		long time = (Long) data;
		if (time == 0 && sessionStart == 0) {
			sessionStart = System.currentTimeMillis();
			HSVersionControl.sharedVersionControl().sessionStarted();
			HSAnalytics.sharedAnalytics().startHSAnalytics(HSContext.context, FLURRY_KEY);
			Map config = HSRemoteConfig.sharedRemoteConfig().getData();
			if (!configRequested) {
				configRequested = true;
				String url = remoteConfigUrl != null ? remoteConfigUrl : (String) config.get("RemoteConfigURL");
				HSRemoteConfig.sharedRemoteConfig().initialize(url, REMOTE_CONFIG, null, this);
			}
			HSAlert.sharedAlert().startAlert((String) config.get("AlertsURL"), ALERTS, this);
		} else if (time != 0 && sessionStart != 0) {
			HSVersionControl.sharedVersionControl().sessionEnded(Math.max(0, time - sessionStart) / 1000);
			HSAnalytics.sharedAnalytics().endHSAnalytics(HSContext.context);
			sessionStart = 0;
		}
	}

	public void RemoteConfigDataChanged() {
		HSAssist.doRemoteConfigDataChanged(HSRemoteConfig.sharedRemoteConfig().getData());
	}

	public void RemoteConfigDidFinishInitialization() {
	}

	public void alertsDidFinishLoading(HSAlert alert) {
		showAlert();
	}

	public void alertsDidFail(HSAlert alert, Exception error) {
		showAlert();
	}

	public boolean shouldShowRateAlert() {
		return true;
	}

	private void showAlert() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				HSAlert.sharedAlert().showAlertView();
			}
		});
	}
}
