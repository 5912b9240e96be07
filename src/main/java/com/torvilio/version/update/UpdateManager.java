/*
 * The USERS preferences join the two halves: checkUpdate fetches the server's newest version on a
 * background thread and passes the JSON to the handler, which stores the name, URL and description
 * and works out NEED_UPDATE. showUpdateDialog only reads those stored values, so it reflects the
 * last check that completed; calling it before any check finishes shows earlier values, or the
 * "newest" message when NEED_UPDATE was never set.
 */
package com.torvilio.version.update;

import org.json.JSONObject;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torvilio.common.SharePreferencesConstant;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;

/**
 * Version check. checkUpdate asks the server for the newest version's name, download URL and
 * description, keeps them in USERS and sets NEED_UPDATE when that version is newer than the
 * installed one; showUpdateDialog then offers the download, or says the version is the newest.
 */
public class UpdateManager {
	static final String LOG_TAG = "UpdateManager";
	private Context context;

	public UpdateManager(Context context) {
		this.context = context;
	}

	/**
	 * Built without a Looper argument, the handler runs handleMessage on the thread that created
	 * the UpdateManager, which must therefore have a Looper.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject obj = (JSONObject) msg.obj;
			// optString gives "" for a missing key; an empty name counts as 0 in isNewer, so
			// NEED_UPDATE becomes false.
			String name = obj.optString("versionName");
			PreferenceUtil.putString(context, SharePreferencesConstant.USERS, SharePreferencesConstant.NEWEST_VERSION, name);
			PreferenceUtil.putString(context, SharePreferencesConstant.USERS, SharePreferencesConstant.UPDATE_URL, obj.optString("updateUrl"));
			PreferenceUtil.putString(context, SharePreferencesConstant.USERS, SharePreferencesConstant.APK_DESCRIPTION, obj.optString("description"));
			PreferenceUtil.putBoolean(context, SharePreferencesConstant.USERS, SharePreferencesConstant.NEED_UPDATE, isNewer(name, getVersionName(context)));
			Log.i(LOG_TAG, "checkUpdate,version:" + getVersionName(context) + ",newest:" + name);
		}
	};

	public void checkUpdate() {
		new Thread() {
			public void run() {
				try {
					Message message = new Message();
					message.obj = new JSONObject(HttpUtil.getRequest("https://www.app.example/mobileUser/findNewestVersion.action"));
					handler.sendMessage(message);
				} catch (Exception e) {
					Log.e(LOG_TAG, "checkUpdate", e);
				}
			};
		}.start();
	}

	public void showUpdateDialog() {
		// A missing flag counts as false.
		if (!PreferenceUtil.getBoolean(context, SharePreferencesConstant.USERS, SharePreferencesConstant.NEED_UPDATE, false)) {
			new AlertDialog.Builder(context).setTitle("软件更新")
					.setMessage("当前版本 v" + getVersionName(context) + " 已是最新版本。")
					.setPositiveButton("确定", null).create().show();
			return;
		}
		final String url = PreferenceUtil.getString(context, SharePreferencesConstant.USERS, SharePreferencesConstant.UPDATE_URL, "");
		new AlertDialog.Builder(context).setTitle("发现新版本 v" + PreferenceUtil.getString(context, SharePreferencesConstant.USERS, SharePreferencesConstant.NEWEST_VERSION, ""))
				.setMessage(PreferenceUtil.getString(context, SharePreferencesConstant.USERS, SharePreferencesConstant.APK_DESCRIPTION, ""))
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The stored URL is handed to whichever app handles ACTION_VIEW for it.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).create().show();
	}

	/** Whether the dotted version name a is above b, part by part as numbers (1.10 > 1.9). */
	static boolean isNewer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Missing parts count as 0, so "1.2" and "1.2.0" compare equal and neither is newer.
			int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
			if (p != q)
				return p > q;
		}
		return false;
	}

	private static int number(String part) {
		// Everything from the first non-digit is dropped and "0" is prefixed: "10" gives 10,
		// "3beta" gives 3, "" and "rc1" give 0.
		return Integer.parseInt("0" + part.replaceAll("\\D.*", ""));
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "getVersionName", e);
			// An empty name reads as version 0 in isNewer.
			return "";
		}
	}
}
