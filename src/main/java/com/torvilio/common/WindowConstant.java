/*
 * Keeps display metrics, device build strings and a temp image path as process-wide static fields,
 * and returns the Wi-Fi MAC address with its separators removed.
 */
package com.torvilio.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

public class WindowConstant {

	/**
	 * This stays 0 until it is assigned, and both popup windows size themselves from it.
	 */
	public static int displayWidth;

	public static int displayHeight;

	public static boolean isPad = false;

	public static float displayDensity;

	public static String MANUFACTURER = Build.MANUFACTURER;

	public static String MODEL = Build.MODEL;

	public static String VERSION_RELEASE = Build.VERSION.RELEASE;

	public static String tempImgDir = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/temp/";

	/**
	 * Returns twelve zeros when there is no Wi-Fi service, no connection info or an empty MAC, or
	 * when any exception occurs. Colons are stripped, so a 17-character MAC becomes 12 characters.
	 */
	public static String getMacAddress(Context context) {
		String mac = "000000000000";
		try {
			WifiManager wifiMgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = (null == wifiMgr ? null : wifiMgr
					.getConnectionInfo());
			if (null != info && !TextUtils.isEmpty(info.getMacAddress())) {
				mac = info.getMacAddress().replace(":", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac;
	}

	public static class Config {

		public static final boolean DEVELOPER_MODE = false;

	}
}
