/*
 * Static helpers that read device and package information through the static context field, which
 * must be set before any method here is called. The launcher lookups resolve the home intent and
 * cache the default launcher's package in homePackageName.
 */
package com.tormerio.util;

import static com.tormerio.util.HSLog.TAG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class HSContext {
	public static Activity activity = null;
	public static Context context = null;

	public static String generateUUID(){
		// Falls back to the Installation ID when ANDROID_ID is null, shorter than 15 characters,
		// or equal to one fixed value; otherwise it returns the system ID unchanged.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if( androidId == null || androidId.equals("9774d56d682e549c")  || androidId.length() < 15)
		{
			return new Installation().id(context) ;
		}
		else
		{
			return androidId;
		}
	}
	
	/**
	 * 默认的Launcher包名
	 */
	private static String homePackageName = null;
	
	public static List getAllLauncherPkgNames()
	{
		List ret = new ArrayList();
		
		String defaultLauncher = getDefaultLauncherPkgName();
		// Resolving the home intent gives package "android" when no single launcher is chosen. In
		// that case every activity that handles the home intent is listed; otherwise the list
		// holds only the default launcher.
		if (!defaultLauncher.equalsIgnoreCase("android"))
		{
			ret.add(defaultLauncher);
		}
		else
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			
			PackageManager pkgMager = context.getPackageManager();
			List<ResolveInfo> reslist = pkgMager.queryIntentActivities(intent, 0);
			
			if (null != reslist)
			{
				int len = reslist.size();
				for (int i=0; i<len; i++)
				{
					ret.add(reslist.get(i).activityInfo.packageName);
				}
			}
			
		}
		
		return ret;
	}
	
	public static String getDefaultLauncherPackageName()
	{
		// Resolves only while the cache is empty; getAllLauncherPkgNames always resolves again and
		// refreshes the cache.
		if (homePackageName == null)
			getDefaultLauncherPkgName();
		return homePackageName;
	}
	
	private static String getDefaultLauncherPkgName()
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		
		PackageManager pkgMager = context.getPackageManager();
		ResolveInfo resolve = pkgMager.resolveActivity(intent, 0);
	
		if (null != resolve)
		{
			homePackageName = resolve.activityInfo.packageName;
		}
	
		return homePackageName;
	}
	
	/**
	 * 检查某个名字的应用程序是否安装
	 * @param pkgName package name of the application
	 * @return true if it is installed
	 */
	public static boolean isAppInstalled(String pkgName)
	{
		HSLog.d(TAG, "check app package name is " + pkgName);
		
		// Names match case-insensitively, and GET_UNINSTALLED_PACKAGES also lists packages that
		// were removed but kept their data.
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		int size = packages.size();
		for (int i=0; i<size; i++)
		{
			if (packages.get(i).packageName.equalsIgnoreCase(pkgName))
			{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 判断当前手机是否模拟器
	 * 
	 * 设备ID为全0时返回true
	 */
	public static boolean isEmulator()
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		if (imei == null)
		{
			return false;
		}
		else
		{
			return imei.equalsIgnoreCase("000000000000000");
		}
	}
	
}
