/*
 * Shows a bottom popup for writing an action record on a task, which the user marks as happening
 * now or at a past time picked from a date-time dialog. The record is sent with a GET request on a
 * background thread. popuAddRecord builds the views and wires the shared click and touch
 * listeners, and confirming calls addRecord, which closes the popup, builds the query from the
 * widgets and stores the parsed reply. The caller's Handler then gets ADD_RECORD_SUCCESS and reads
 * getJsonObj.
 */
package com.torvilio.custom.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TimePicker;

import com.torvilio.R;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 添加行动记录的窗口
 * 
 * */
public class AddRecordPopuWindow {

	private PopupWindow addRecordWindow;
	// 自定义控件
	EditText contentInputET, historyDateET;
	RadioGroup recordTypeRG;
	CheckBox addToPostCB;
	// 记录准实时或历史时间
	int recordType = 0;

	private String sessionId;

	private int taskId;

	/**
	 * A value of 0 locks the add-to-post box unchecked, so upToPost is sent as 0.
	 */
	private int visibleRight;

	private JSONObject jsonObj;

	private Activity parentActivity;

	private Handler handler;

	private int ADD_RECORD_SUCCESS = 6;
	// 时间日期格式化
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 添加行动记录popwindow实现对象初始化
	 * */
	public AddRecordPopuWindow(Activity parentActivity, int taskId,
			int visibleRight, String sessionId, Handler handler,
			int ADD_RECORD_SUCCESS) {

		this.taskId = taskId;
		this.visibleRight = visibleRight;
		this.sessionId = sessionId;
		this.parentActivity = parentActivity;
		this.handler = handler;
		this.ADD_RECORD_SUCCESS = ADD_RECORD_SUCCESS;
	}

	/**
	 * 弹出添加记录
	 * 
	 * */
	public void popuAddRecord() {
		LayoutInflater inflate = (LayoutInflater) parentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popuView = inflate.inflate(R.layout.record_add_oper, null);
		contentInputET = (EditText) popuView.findViewById(R.id.content_input);
		historyDateET = (EditText) popuView.findViewById(R.id.history_date_time);
		recordTypeRG = (RadioGroup) popuView.findViewById(R.id.record_type);
		addToPostCB = (CheckBox) popuView.findViewById(R.id.add_to_post);
		// 设置popup控件
		addRecordWindow = new PopupWindow(popuView,
				WindowConstant.displayWidth, 350, true);
		addRecordWindow.setBackgroundDrawable(getDrawable());

		addRecordWindow.setOutsideTouchable(true);
		addRecordWindow.setAnimationStyle(R.style.PopupRefAnimation);
		addRecordWindow.showAtLocation(parentActivity.getWindow()
				.getDecorView(), Gravity.BOTTOM, 0, 0);

		addRecordWindow.update();

		Button addRecordBt = (Button) popuView.findViewById(R.id.add_record_bt);
		Button candelRecordBt = (Button) popuView
				.findViewById(R.id.cancel_record_bt);
		addRecordBt.setOnClickListener(onClickListener);
		historyDateET.setOnTouchListener(touchListener);

		candelRecordBt.setOnClickListener(onClickListener);
		if (visibleRight == 0) {
			addToPostCB.setChecked(false);
			addToPostCB.setClickable(false);
		}

		recordTypeRG
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Any button other than record_in_time switches to past-time mode and
						// shows the date field.
						if (group.getCheckedRadioButtonId() == R.id.record_in_time) {
							historyDateET.setVisibility(View.GONE);
							recordType = 0;
						} else {
							historyDateET.setVisibility(View.VISIBLE);
							recordType = 1;
						}

					}
				});
	}

	/**
	 * 点击事件监听
	 * */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.add_record:
				popuAddRecord();
				break;
			case R.id.cancel_record_bt:
				addRecordWindow.dismiss();
				break;

			case R.id.add_record_bt:
				// Emptiness is checked on the trimmed text, but addRecord sends the untrimmed
				// text, so surrounding spaces reach the server.
				String content = contentInputET.getText().toString().trim();
				if (!content.equals("")) {
					addRecord();
				} else {
					DialogUtil.showDialog(parentActivity, "记录内容不能为空！", false);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 添加行动记录函数
	 * */
	private void addRecord() {
		// The popup is dismissed before the thread starts, and the worker still reads its widgets
		// afterwards.
		addRecordWindow.dismiss();
		new Thread() {
			public void run() {
				String content = contentInputET.getText().toString();
				String newHistoryRTime = "";
				// In current-time mode an empty newHistoryRTime is sent, even if the hidden field
				// holds text.
				if (recordType == 1) {
					newHistoryRTime = historyDateET.getText().toString();
				}
				int addToPost = 0;
				if (addToPostCB.isChecked()) {
					addToPost = 1;
				}

				// 编码记录内容，避免特殊字符破坏请求参数
				String encodedContent = content;
				try {
					encodedContent = URLEncoder.encode(content, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				System.out.println("----newHistoryRTime:" + newHistoryRTime);
				String url = "https://www.trailsteps.example/mobileTask/addRecord.action"
						+ "?newHistoryRTime="
						+ newHistoryRTime
						+ "&taskId="
						+ taskId
						+ "&content=" + encodedContent + "&upToPost=" + addToPost;
				// URLEncoder turns spaces in the content into '+', so this replacement only
				// changes the history time, whose single space between date and time becomes %20;
				// that value is otherwise sent unencoded.
				url = url.replaceAll(" ", "%20");

				try {
					String dataListStr = HttpUtil.getRequest(url, sessionId);
					// 解析
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					jsonObj = (JSONObject) jsonParser.nextValue();

				} catch (Exception e) {
					e.printStackTrace();
				}
				// This message goes out after both success and failure, and on failure jsonObj is
				// not reassigned, so the code alone does not show whether the record was saved.
				Message message = new Message();
				message.what = ADD_RECORD_SUCCESS;
				handler.sendMessage(message);
			}
		}.start();

	}

	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
			int id = paramView.getId();
			switch (id) {

			// 行为发生时间
			case R.id.history_date_time:
				// Only the press opens the dialog, and returning false leaves the event
				// unconsumed, so the EditText still handles it.
				if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					showDateTimeSelector(paramMotionEvent, historyDateET);
				}
				break;
			default:
				break;
			}
			return false;
		}
	};

	/**
	 * 可重用的日期选择器生成
	 * */
	private void showDateTimeSelector(MotionEvent paramMotionEvent,
			final EditText et) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		View view = View.inflate(parentActivity, R.layout.date_time_selector,
				null);

		// 日期选择器对象
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		// 时间选择器对象
		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.time_picker);
		builder.setView(view);
		builder.setTitle("选取历史时间");

		// 暂时屏蔽输入法，处理触摸以定位光标
		int inType = et.getInputType();
		et.setInputType(InputType.TYPE_NULL);
		// 交给EditText处理触摸事件
		et.onTouchEvent(paramMotionEvent);
		// 恢复Edittext内容的输入类型
		et.setInputType(inType);
		// 光标移到末尾
		et.setSelection(et.getText().length());

		String etText = et.getText().toString();
		// This passes the field's current text, which may be empty, to DialogUtil together with
		// both pickers.
		DialogUtil.initDateTimePickers(datePicker, timePicker, etText);

		// 设置按钮
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {

			// 设置显示的内容
			public void onClick(DialogInterface dialog, int which) {

				StringBuffer sb = new StringBuffer();
				// DatePicker months count from 0, hence the +1, so month index 0 prints as 01.
				sb.append(String.format("%d-%02d-%02d", datePicker.getYear(),
						datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
				sb.append(" ");

				// Hours and minutes are zero-padded by hand and seconds are fixed at 00, so hour 9
				// and minute 5 give 09:05:00.
				int hour = timePicker.getCurrentHour();
				if (hour < 10) {
					sb.append("0" + hour);
				} else {
					sb.append(hour);
				}

				int minute = timePicker.getCurrentMinute();
				if (minute < 10) {
					sb.append(":").append("0" + minute);
				} else {
					sb.append(":").append(minute);
				}

				sb.append(":00");

				// 给Edittext设置值
				et.setText(sb);
				et.requestFocus();
				// The dialog has no negative button, so leaving it without confirming keeps the
				// old text.
				dialog.cancel();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 创建背景
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(
				parentActivity.getResources().getColor(
						android.R.color.transparent));
		return bgdrawable;
	}

	public JSONObject getJsonObj() {
		return jsonObj;
	}

	/**
	 * This is null until popuAddRecord has run.
	 */
	public PopupWindow getAddRecordWindow() {
		return addRecordWindow;
	}
}
