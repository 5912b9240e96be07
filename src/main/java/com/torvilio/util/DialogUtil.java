package com.torvilio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

public class DialogUtil {

	/**
	 * Shows the message with an OK button. When finishActivity is true, OK also closes the
	 * calling activity. Callers on worker threads (AddTask, EditTask) are served on the UI thread.
	 */
	public static void showDialog(final Context ctx, final String msg, final boolean finishActivity) {
		if (ctx instanceof Activity && Looper.myLooper() != Looper.getMainLooper()) {
			((Activity) ctx).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog(ctx, msg, finishActivity);
				}
			});
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(msg).setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finishActivity && ctx instanceof Activity) {
					((Activity) ctx).finish();
				}
			}
		});
		builder.create().show();
	}
}
