package com.torvilio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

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

	/**
	 * Sets the pickers to the "yyyy-MM-dd HH:mm:ss" text of a date field (date and time separated
	 * by one space), or to now when the field is empty or its text can't be read that way.
	 */
	public static void initDateTimePickers(DatePicker datePicker, TimePicker timePicker, String text) {
		if (!text.trim().equals("")) {
			try {
				String[] ymd_hms = text.split(" ");
				String[] ymd = ymd_hms[0].split("-");
				String[] hms = ymd_hms[1].split(":");
				// DatePicker months are zero-based, so the parsed 1-based month is reduced by 1.
				datePicker.init(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]), null);
				timePicker.setCurrentHour(Integer.parseInt(hms[0]));
				timePicker.setCurrentMinute(Integer.parseInt(hms[1]));
				return;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
	}
}
