/*
 * Each method opens the named file in private mode through getSharePreferences, then reads one key
 * with a default or writes or removes one key. Writes go through commit, which saves
 * synchronously, so the value is on disk when the call returns.
 */
package com.torvilio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's private preference files (USERS, userInfo_<id>, SINNA_INFO,
 * TorvilioAndroidCommon...). A missing string reads as "", a missing number as 0.
 */
public class PreferenceUtil {

	public static SharedPreferences getSharePreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String name, String key) {
		return getString(context, name, key, "");
	}

	/**
	 * Use this form when "" must be told apart from a missing key.
	 */
	public static String getString(Context context, String name, String key, String defValue) {
		return getSharePreferences(context, name).getString(key, defValue);
	}

	public static void putString(Context context, String name, String key, String value) {
		getSharePreferences(context, name).edit().putString(key, value).commit();
	}

	public static int getInt(Context context, String name, String key) {
		return getInt(context, name, key, 0);
	}

	/**
	 * A key stored under another type makes the read throw ClassCastException.
	 */
	public static int getInt(Context context, String name, String key, int defValue) {
		return getSharePreferences(context, name).getInt(key, defValue);
	}

	public static void putInt(Context context, String name, String key, int value) {
		getSharePreferences(context, name).edit().putInt(key, value).commit();
	}

	/**
	 * Unlike the string and int reads, there is no form with a built-in default; the caller must
	 * give one.
	 */
	public static boolean getBoolean(Context context, String name, String key, boolean defValue) {
		return getSharePreferences(context, name).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String name, String key, boolean value) {
		getSharePreferences(context, name).edit().putBoolean(key, value).commit();
	}

	public static long getLong(Context context, String name, String key) {
		return getSharePreferences(context, name).getLong(key, 0);
	}

	public static void putLong(Context context, String name, String key, long value) {
		getSharePreferences(context, name).edit().putLong(key, value).commit();
	}

	public static void remove(Context context, String name, String key) {
		// Removing a key that is absent leaves the file unchanged.
		getSharePreferences(context, name).edit().remove(key).commit();
	}
}
