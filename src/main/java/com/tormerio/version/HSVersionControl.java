package com.tormerio.version;

import android.content.pm.PackageManager;

import com.tormerio.tips.PersistantDataManager;
import com.tormerio.util.HSContext;
import com.tormerio.util.HSPreference;

import java.util.Date;

/** What this launch is to the app: its version, and whether it is the first launch ever or since an update. */
public class HSVersionControl {
	private static HSVersionControl instance;
	private final String version;
	private final boolean firstLaunch;
	private final boolean firstLaunchSinceUpdate;

	private HSVersionControl() {
		String name;
		try {
			name = HSContext.context.getPackageManager().getPackageInfo(getAppPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			name = null;
		}
		version = name != null ? name : PersistantDataManager.HSVersionControlInitialVersionValue;
		String first = HSPreference.readString(PersistantDataManager.HSVersionControlFirstLaunchVersionKey);
		firstLaunch = first == null || first.length() == 0;
		firstLaunchSinceUpdate = !version.equals(HSPreference.readString(PersistantDataManager.HSVersionControlLastLaunchVersionKey));
		if (firstLaunch) {
			HSPreference.save(PersistantDataManager.HSVersionControlFirstLaunchVersionKey, version);
			HSPreference.save(PersistantDataManager.HSVersionControlFirstLaunchDateKey, new Date());
		}
		HSPreference.save(PersistantDataManager.HSVersionControlLastLaunchVersionKey, version);
	}

	public static synchronized HSVersionControl sharedVersionControl() {
		if (instance == null)
			instance = new HSVersionControl();
		return instance;
	}

	public boolean firstTimeLaunchApp() {
		return firstLaunch;
	}

	public boolean firstTimeLaunchAppSinceUpdate() {
		return firstLaunchSinceUpdate;
	}

	public String getAppPackageName() {
		return HSContext.context.getPackageName();
	}

	public String currentLaunchVersion() {
		return version;
	}

	public Date firstLaunchDate() {
		return HSPreference.readDate(PersistantDataManager.HSVersionControlFirstLaunchDateKey);
	}

	/** A session (the app in the foreground) began: one more use. */
	public void sessionStarted() {
		HSPreference.save(PersistantDataManager.HSVersionControlTotalUsageCountKey, totalUsageCount() + 1);
	}

	/** A session of so many seconds ended. */
	public void sessionEnded(long seconds) {
		HSPreference.save(PersistantDataManager.HSVersionControlTotalUsageTimeKey, totalUsageTimeSeconds() + seconds);
	}

	/** Sessions so far, this one included. */
	public int totalUsageCount() {
		return Math.max(HSPreference.readInteger(PersistantDataManager.HSVersionControlTotalUsageCountKey), 0);
	}

	/** Time spent in the app in the sessions that ended. */
	public long totalUsageTimeSeconds() {
		return HSPreference.readLong(PersistantDataManager.HSVersionControlTotalUsageTimeKey);
	}

	public int getTestUserToken() {
		return HSPreference.readInteger(PersistantDataManager.HSVersionControlTestUserTokenKey);
	}

	public boolean isTestUser() {
		return getTestUserToken() > 0;
	}
}
