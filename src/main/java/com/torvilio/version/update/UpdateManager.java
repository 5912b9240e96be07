package com.torvilio.version.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.torvilio.util.PreferenceUtil;

/**
 * Version check. The app names no update server, so the installed version is the newest one:
 * checkUpdate records that in USERS/NEED_UPDATE, and showUpdateDialog says so.
 */
public class UpdateManager {
	static final String LOG_TAG = "UpdateManager";
	private Context context;

	public UpdateManager(Context context) {
		this.context = context;
	}

	public void checkUpdate() {
		PreferenceUtil.putBoolean(context, "USERS", "NEED_UPDATE", false);
		Log.i(LOG_TAG, "checkUpdate,version:" + getVersionName(context) + ",no newer version");
	}

	public void showUpdateDialog() {
		new AlertDialog.Builder(context).setTitle("软件更新")
				.setMessage("当前版本 v" + getVersionName(context) + " 已是最新版本。")
				.setPositiveButton("确定", null).create().show();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "getVersionName", e);
			return "";
		}
	}
}
