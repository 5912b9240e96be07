/*
 * Collects a feedback message from a text box and sends it on a background thread. onCreate reads
 * the signed-in user from the application and wires the submit button. onClick rejects empty text,
 * hides the keyboard, disables the button and calls subFeedback. The worker posts the text with
 * the user's session id, reads the JSON "state" field and sends ADD_SUCCESS or ADD_FAIL to the
 * main-thread handler, which shows a toast and closes the activity in both cases.
 */
package com.torvilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torvilio.application.MainApplication;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Feedback extends AlertFragmentActivity implements
		View.OnClickListener, View.OnTouchListener {

	final static String LOG_TAG = "Feedback";
	OnHeadlineSelectedListener mCallback;
	private DisplayImageOptions options;
	EditText content_input;
	JSONObject userInfoObj;
	final static int LOADING_SUCCESS = 1;
	final static int ADD_SUCCESS = 2;
	final static int ADD_FAIL = 3;
	Button do_sub;

	private User user;

	private Thread loadThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreate");
		MainApplication application = (MainApplication) getApplication();
		// The user is read before super.onCreate. subFeedback later uses it for the session id, so
		// a null user makes the worker throw inside its try block and end in ADD_FAIL.
		user = application.getUser_2();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		content_input = (EditText) findViewById(R.id.content_input);
		do_sub = (Button) findViewById(R.id.do_sub);
		do_sub.setOnClickListener(this);
	}

	/** Callback interface to parent. */
	public interface OnHeadlineSelectedListener {
		/** Called when a headline is selected. */
		public void onArticleSelected(int position);
	}

	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there and
	 * can show toasts and call finish.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == ADD_SUCCESS) {
				Toast.makeText(Feedback.this, "谢谢您的支持和反馈！我们会尽快处理！",
						Toast.LENGTH_LONG).show();
				finish();
			}
			if (msg.what == ADD_FAIL) {
				Toast.makeText(Feedback.this, "反馈失败！", Toast.LENGTH_LONG)
						.show();
				finish();
			}
			// 删除该条信息
			handler.removeMessages(msg.what);

		}
	};

	/**
	 * 反馈
	 */

	private void subFeedback() {

		new Thread() {

			public void run() {
				// The text is read on the worker thread, after onClick has already checked that it
				// is not empty.
				String feedbackContent = content_input.getText().toString();

				String url = "https://www.feedback-service.example/feedback/addMFeedback.action";

				Map<String, String> params = new HashMap<String, String>();
				params.put("feedbackContent", feedbackContent);
				params.put("type", "1");
				try {
					String result = HttpUtil.postRequest(url, params,
							user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					System.out.println("------------json:" + json);
					// Any state above zero counts as success. Zero or a negative state goes to the
					// else branch. A missing "state" key or a reply that is not a JSON object
					// throws, and the catch sends ADD_FAIL.
					if (json.getInt("state") > 0) {
						Message message = new Message();
						message.what = ADD_SUCCESS;
						handler.sendMessage(message);

					} else {
						handler.sendEmptyMessage(ADD_FAIL);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(ADD_FAIL);
				}

			}
		}.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG,
				"------------------------onActivityResult-------------requestCode:"
						+ requestCode);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.i(LOG_TAG, "------------------------onResume-------------");

		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i(LOG_TAG, "------------------------onStop-------------");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "------------------------onDestroy-------------");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.do_sub:
			// Only an exactly empty string is rejected, so text made only of spaces is still sent.
			if (!content_input.getText().toString().equals("")) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null && getCurrentFocus() != null)
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

				// Disabling the button stops a second tap from starting another upload. It is
				// never enabled again because both outcomes finish the activity.
				do_sub.setClickable(false);
				subFeedback();
			} else {
				Toast.makeText(this, "请输入反馈内容。", Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int id = v.getId();
		switch (id) {
		case R.id.birthday:
			event.getAction();
			break;
		default:
			break;
		}
		// Returning true marks every touch on a registered view as consumed, so that view's own
		// touch handling does not run.
		return true;
	}

}
