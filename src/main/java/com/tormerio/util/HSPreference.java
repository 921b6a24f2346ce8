/*
 * Stores and reads single typed values in SharedPreferences, giving each key its own private
 * preferences file named after the key and keeping the value under that same key inside it.
 * HSContext.context must be set before any call. Each reader returns a fixed default when the key
 * was never saved, and each save commits synchronously. Dates are kept as milliseconds since the
 * epoch through the long methods.
 */
package com.tormerio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Date;

public class HSPreference {

	/**
	 * @Description: 从NSUserDefaults(android中用到SharedPreferences) 读取一个boolean的方法
	 */
	public static boolean readBoolean(String aKey) {
		// The default is false when the key has never been saved.
		SharedPreferences preferences = HSContext.context.getSharedPreferences(aKey, Context.MODE_PRIVATE);
		if (null != preferences) {
			return preferences.getBoolean(aKey, false);
		} else {
			return false;
		}
	}

	/**
	 * @Description:从NSUserDefaults(android中用到SharedPreferences) 读取一个NSDate的方法
	 */
	public static Date readDate(final String key) {
		Long time = readLong(key);
		// With no saved value readLong gives 0, so this returns the epoch instant rather than
		// null.
		return new Date(time);
	}

	/**
	 * @Description: 从NSUserDefaults(android中用到SharedPreferences) 读取一个float的方法
	 */
	public static float readFloat(final String key) {
		SharedPreferences preferences = HSContext.context.getSharedPreferences(key, Context.MODE_PRIVATE);
		if (null != preferences) {
			return preferences.getFloat(key, 0f);
		} else {
			return 0f;
		}
	}

	/**
	 * @Description: 从NSUserDefaults(android中用到SharedPreferences) 读取一个integer的方法
	 */
	public static int readInteger(String aKey) {
		SharedPreferences preferences = HSContext.context.getSharedPreferences(aKey, Context.MODE_PRIVATE);
		if (null != preferences) {
			// -1 is the default for an unsaved key, so a stored -1 cannot be told apart from a
			// missing value.
			return preferences.getInt(aKey, -1);
		} else {
			return -1;
		}
	}

	/**
	 * @Description: 从NSUserDefaults(android中用到SharedPreferences) 读取一个Long的方法
	 */
	public static long readLong(final String key) {
		SharedPreferences preferences = HSContext.context.getSharedPreferences(key, Context.MODE_PRIVATE);
		if (null != preferences) {
			return preferences.getLong(key, 0);
		} else {
			return 0;
		}
	}

	/**
	 * @Description: 从NSUserDefaults(android中用到SharedPreferences) 读取一个String的方法
	 */
	public static String readString(final String aKey) {
		SharedPreferences preferences = HSContext.context.getSharedPreferences(aKey, Context.MODE_PRIVATE);
		if (null != preferences) {
			// The read method must match the type used by save: reading a key saved as an int with
			// readString or readLong makes SharedPreferences throw ClassCastException.
			return preferences.getString(aKey, null);
		} else {
			return null;
		}
	}

	/**
	 * @Description:将一个NSDate 值存储到NSUserDefaults(android中用到SharedPreferences)的方法
	 */
	public static void save(final String aKey, final Date date) {
		long longDateValue = date.getTime();
		// This goes through save(String, long), so readDate and readLong share the same stored
		// value for a key.
		save(aKey, longDateValue);
	}

	/**
	 * @Description: 将一个boolean值存储到NSUserDefaults(android中用到SharedPreferences)的方法
	 */
	public static void save(final String aKey, final boolean aBoolean) {
		SharedPreferences preferences = HSContext.context.getSharedPreferences(aKey, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(aKey, aBoolean);
		// commit writes to disk on the calling thread before save returns.
		editor.commit();
	}

	/**
	 * @Description: 将一个float值存储到NSUserDefaults(android中用到SharedPreferences)的方法
	 */
	public static void save(final String key, final float aFloat) {
		SharedPreferences preferences = HSContext.context.getSharedPreferences(key, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putFloat(key, aFloat);
		editor.commit();
	}

	/**
	 * @Description: 将一个int值存储到NSUserDefaults(android中用到SharedPreferences)的方法
	 */
	public static void save(final String aKey, final int aValue) {
		SharedPreferences preferences = HSContext.context.getSharedPreferences(aKey, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		// The overload is chosen by argument type: save("k", 5) lands here as an int, while
		// save("k", 5L) stores a long that only readLong can read.
		editor.putInt(aKey, aValue);
		editor.commit();
	}

	/**
	 * @Description: 将一个Long值存储到NSUserDefaults(android中用到SharedPreferences)的方法
	 */
	public static void save(final String key, final long aLong) {
		SharedPreferences preferences = HSContext.context.getSharedPreferences(key, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putLong(key, aLong);
		editor.commit();
	}

	/**
	 * @Description: 将一个String值存储到NSUserDefaults(android中用到SharedPreferences)的方法
	 */
	public static void save(final String aKey, final String aValue) {
		SharedPreferences preferences = HSContext.context.getSharedPreferences(aKey, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(aKey, aValue);
		editor.commit();
	}
}
