package com.torvilio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

	/**
	 * Shows the message with an OK button. When finishActivity is true, OK also closes the
	 * calling activity.
	 */
	public static void showDialog(final Context ctx, String msg, final boolean finishActivity) {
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
