/*
 * Shared string keys, file names and numeric codes for the version-control, remote-config and
 * plist-loading code, plus the enum that records where a plist came from. The fields are public
 * static and not final, so callers read them without an instance and could reassign them at
 * runtime.
 */
package com.tormerio.tips;

public class PersistantDataManager {
		
//	Version Control	
	public static String HSVersionControlFirstLaunchVersionKey = "iHandySoftVersionControlFirstLaunchVersion";
	public static String HSVersionControlLastLaunchVersionKey = "iHandySoftVersionControlLastLaunchVersion";
	public static String HSVersionControlFirstLaunchOSVersionKey = "iHandySoftVersionControlFirstLaunchOSVersion";
	public static String HSVersionControlLastLaunchOSVersionKey = "iHandySoftVersionControlLastLaunchOSVersion";
	public static String HSVersionControlFirstLaunchDateKey = "iHSRateAlertFirstLaunchDate";
	public static String HSVersionControlLastExitDateKey = "iHandySoftVersionControlLastExitDate";
	public static String HSVersionControlTotalUsageTimeKey = "iHSRateAlertAccumulatedUseTime";
	public static String HSVersionControlTotalUsageCountKey = "iHSRateAlertUseCount";
	public static String HSVersionControlTestUserTokenKey = "iHandySoftVersionControlTestUserToken";
	public static String HSVersionControlInitialVersionValue = "0.0.0";
	public static String HSVersionControlBundleVersionKey = "CFBundleVersion";

	/**
	 * Three-way ordering codes: before, equal and after map to -1, 0 and 1.
	 */
	public static int NSOrderedAscending = -1;
	public static int NSOrderedSame = 0;
	public static int NSOrderedDescending = 1;

//	HSRemoteConfig
	public static String HSPlistNameRemoteConfig = "HSRemoteConfig";
	public static String HSRemoteConfigDidFinishLoadingNotification = "HSRemoteConfigDidFinishLoadingNotification";
	public static String HSRemoteConfigDidFailWithErrorNotification = "HSRemoteConfigDidFailWithErrorNotification";

//	HSPlistLoader
	public static String HSPlistDataKey = "Data";
	/**
	 * HSPlistLoader reads this key from a stored plist as a whole number of days before the local
	 * copy is refetched; a missing key counts as 0, which forces a server request.
	 */
	public static String HSPlistUpdateIntervalKey = "MinimumUpdateInterval";

	public static String HSPlistDirectoryName = "Plists";
	public static String HSPlistExtensionName = "plist";
	public static String HSPlistArchiveExtensionName = "pa";

// URL Error
	public static String HSURLErrorDomain = "HSURLErrorDomain";

	
//	HSMarket
	public static String HSMarketWarning = "工程下assets目录下的market.plist文件不存在或者有问题，请检查！ market.plist文件属于必需文件。";

	/**
	 * Set by HSPlistLoader and returned from its getSourceType, so a listener can tell a cached
	 * local result from a fresh download.
	 */
	public enum HSPlistLoaderSource {
		HSPlistLoaderSourceLocalFile,        // plist was loaded from local file
		HSPlistLoaderSourceServer        // plist was loaded from remote server
	}
}
