/*
 * Lets a signed-in user either bind an account (email, nickname, password) or change the password,
 * depending on the bind flag of the User held by MainApplication. onCreate shows one of two form
 * sections from that flag, and onClick validates the fields of the shown section before calling
 * cfgUserAccount or upPassWord. Each of those posts MD5-hashed passwords from a new thread with
 * the user's session id and reports back through handler with one of four message codes. handler
 * shows a toast and closes the activity on the main thread. On success the new password hash is
 * written to a per-user preference file named "userInfo_" plus the user id; binding also writes
 * the account name and the bind flag.
 */
package com.torvilio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torvilio.application.MainApplication;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.MD5Util;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.VerifyString;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class EditUserAccount extends AlertFragmentActivity implements
		android.view.View.OnClickListener, android.view.View.OnTouchListener {

	OnHeadlineSelectedListener mCallback;
	private Thread loadThread;
	private User user;
	JSONObject userInfoObj;
	private DisplayImageOptions options;

	/*
	 * 视图元素
	 */
	EditText bind_account;
	EditText nick_name;
	EditText password;
	EditText password1;
	EditText password2;
	EditText password3;
	EditText ori_password;

	Button cancel;
	Button save;
	LinearLayout cfg_account;
	LinearLayout up_password;

	/**
	 * Message codes sent from the worker threads to handler; they only need to be distinct,
	 * because handler switches on msg.what.
	 */
	final static String LOG_TAG = "EditUserAccount";
	final static int UP_PASSWORD_SUCCESS = 1;
	final static int CFG_ACCOUNT_SUCCESS = 2;
	final static int CFG_ACCOUNT_FAIL = 3;
	final static int UP_PASSWORD_FAIL = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(LOG_TAG, "-------------------onCreate");
		MainApplication application = (MainApplication) getApplication();
		// The user is fetched before super.onCreate, and every later test of the bind flag in this
		// activity reads this reference.
		user = application.getUser_2();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user_account);

		/*
		 * 初始化视图元素
		 */
		this.bind_account = (EditText) findViewById(R.id.user_location);
		this.nick_name = (EditText) findViewById(R.id.nick_name);
		this.password = (EditText) findViewById(R.id.password);
		this.password2 = (EditText) findViewById(R.id.password2);
		this.ori_password = (EditText) findViewById(R.id.ori_password);
		this.password1 = (EditText) findViewById(R.id.password1);
		this.password3 = (EditText) findViewById(R.id.password3);

		this.cfg_account = (LinearLayout) findViewById(R.id.cfg_account);
		this.up_password = (LinearLayout) findViewById(R.id.up_password);

		this.cancel = (Button) findViewById(R.id.cancel);
		this.save = (Button) findViewById(R.id.save);

		this.cancel.setOnClickListener(this);
		this.save.setOnClickListener(this);

		// A bind flag of 0 means no account is bound yet, so the bind form is shown; any other
		// value shows the change-password form. onClick repeats the same test, so the validation
		// always matches the visible section.
		if (this.user.getIsBind() == 0) {
			this.cfg_account.setVisibility(LinearLayout.VISIBLE);
			this.up_password.setVisibility(LinearLayout.GONE);
		} else {
			this.cfg_account.setVisibility(LinearLayout.GONE);
			this.up_password.setVisibility(LinearLayout.VISIBLE);
		}

	}

	// 定义Handler
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UP_PASSWORD_SUCCESS:
				Toast.makeText(EditUserAccount.this, "修改密码成功！",
						Toast.LENGTH_LONG).show();
				EditUserAccount.this.finish();
				break;
			case CFG_ACCOUNT_SUCCESS:
				Toast.makeText(EditUserAccount.this, "设置账号成功！",
						Toast.LENGTH_LONG).show();
				EditUserAccount.this.finish();
				break;
			case CFG_ACCOUNT_FAIL:
				Toast.makeText(EditUserAccount.this, "设置账号失败！",
						Toast.LENGTH_LONG).show();
				EditUserAccount.this.finish();
				break;
			case UP_PASSWORD_FAIL:
				Toast.makeText(EditUserAccount.this, "账号密码出错！",
						Toast.LENGTH_LONG).show();
				EditUserAccount.this.finish();
				break;
			}
			// Drops any other queued messages that carry the same code.
			handler.removeMessages(msg.what);
		}
	};

	/**
	 * Sends the old and new password as MD5 hashes; the JSON reply must hold an integer state, and
	 * only a value above 0 counts as success. onClick calls this only after password1 has passed
	 * the length check and matched password3.
	 */
	public void upPassWord() {
		new Thread() {
			@Override
			public void run() {
				String ori_pass_str = MD5Util.MD5(EditUserAccount.this.ori_password
						.getText().toString());
				String up_pass_str = MD5Util.MD5(EditUserAccount.this.password1
						.getText().toString());

				String url = "https://www.app-server.example/mobileUser/upMPassWord.action";

				Map<String, String> params = new HashMap<String, String>();
				params.put("password", ori_pass_str);
				params.put("upassword", up_pass_str);

				try {
					String result = HttpUtil.postRequest(url, params,
							EditUserAccount.this.user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					System.out.println("------------json:" + json);
					// A state of 0 or less leads to UP_PASSWORD_FAIL here; a reply that is not a
					// JSON object or lacks state throws and reaches the same code through the
					// catch block.
					if (json.getInt("state") > 0) {
						Message message = new Message();
						message.what = UP_PASSWORD_SUCCESS;
						handler.sendMessage(message);

						// Stores the new hash under PASS_WORD in the per-user preference file, so
						// that file matches what was sent to the server.
						PreferenceUtil.putString(EditUserAccount.this,
								"userInfo_"
										+ EditUserAccount.this.user.getUserId(),
								"PASS_WORD", up_pass_str);
					}else{
						Message message = new Message();
						message.what = UP_PASSWORD_FAIL;
						handler.sendMessage(message);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = UP_PASSWORD_FAIL;
					handler.sendMessage(message);
				}

			}
		}.start();
	}

	/**
	 * Account name and nickname are sent as typed, the password as its MD5 hash. Success sends its
	 * message and returns, so only one message is posted; every other path, exceptions included,
	 * falls through to CFG_ACCOUNT_FAIL at the end.
	 */
	public void cfgUserAccount() {
		new Thread() {

			@Override
			public void run() {
				// UI bind_account nick_name password

				String bind_account_str = EditUserAccount.this.bind_account
						.getText().toString();
				String nick_name_str = EditUserAccount.this.nick_name
						.getText().toString();
				String password_str = MD5Util.MD5(EditUserAccount.this.password
						.getText().toString());

				String url = "https://www.app-server.example/mobileUser/upMUserAccount.action";

				Map<String, String> params = new HashMap<String, String>();
				params.put("userAccount", bind_account_str);
				params.put("nickName", nick_name_str);
				params.put("password", password_str);

				try {
					String result = HttpUtil.postRequest(url, params,
							EditUserAccount.this.user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					System.out.println("------------json:" + json);
					if (json.getInt("state") > 0) {

						SharedPreferences sharedPreferences = PreferenceUtil
								.getSharePreferences(EditUserAccount.this,
										"userInfo_"
												+ EditUserAccount.this.user
														.getUserId());

						// commit writes synchronously; this runs on the worker thread, not the UI
						// thread.
						sharedPreferences.edit()
								.putInt("ISBIND", 1).commit();

						PreferenceUtil.putString(EditUserAccount.this,
								"userInfo_"
										+ EditUserAccount.this.user.getUserId(),
								"PASS_WORD", password_str);

						PreferenceUtil.putString(EditUserAccount.this,
								"userInfo_"
										+ EditUserAccount.this.user.getUserId(),
								"USER_ACCOUNT", bind_account_str);

						// Keeps the in-memory flag in step with the ISBIND value just stored.
						EditUserAccount.this.user.setIsBind(1);

						Message message = new Message();
						message.what = CFG_ACCOUNT_SUCCESS;
						handler.sendMessage(message);
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				Message message = new Message();
				message.what = CFG_ACCOUNT_FAIL;
				handler.sendMessage(message);
				
			}
		}.start();
	}

	public interface OnHeadlineSelectedListener {
		public void onArticleSelected(int position);
	}

	/**
	 * 弹出时间选择框
	 */
	@SuppressWarnings("deprecation")
	private void showDateSelector(final EditText et) {

		// Opens a dialog with a DatePicker preset from et's text and writes the picked date back
		// into et.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View view = View.inflate(this, R.layout.date_selector, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		builder.setView(view);
		int inType = et.getInputType();
		et.setInputType(InputType.TYPE_NULL);
		et.setInputType(inType);
		et.setSelection(et.getText().length());

		String etText = et.getText().toString();
		if (!etText.trim().equals("")) {
			// The text must be three dash-separated integers; the middle one is 1-based while
			// DatePicker months are 0-based, so a month part of 7 sets the picker to 6. Text in
			// another form throws from parseInt or the array index.
			String[] ymd = etText.split("-");
			datePicker.init(Integer.parseInt(ymd[0]),
					Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]),
					null);
		} else {
			// Empty text starts the picker at today's year, month and day.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), null);
		}

		builder.setPositiveButton("确  定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						StringBuffer sb = new StringBuffer();
						// Adds one back to the 0-based month and pads to two digits, so month
						// index 6 and day 5 become 07 and 05, the same dash form the parser above
						// reads.
						sb.append(String.format(
								"%d-%02d-%02d",
								datePicker.getYear(),
								datePicker.getMonth() + 1,
								datePicker.getDayOfMonth()));
						et.setText(sb);
						et.requestFocus();
						dialog.cancel();
					}
				});
		Dialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(LOG_TAG, "------------------------onActivityResult-------------"
				+ "requestCode:" + requestCode);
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
		// Cancel only closes the screen. Save checks the fields of the section shown in onCreate
		// in a fixed order, stops with a toast at the first failure, and starts a network call
		// only when every check passes.
		switch (v.getId()) {
		case R.id.cancel:
			EditUserAccount.this.finish();
			break;
		case R.id.save:
			if (this.user.getIsBind() == 0) {
				// The empty checks trim the text, so all-blank input counts as empty, but the
				// length check below counts the untrimmed password, spaces included.
				if (this.bind_account.getText().toString().trim().equals("")) {
					Toast.makeText(EditUserAccount.this, "账号不能为空。",
							Toast.LENGTH_LONG).show();
				} else {
					// The account must pass VerifyString.isEmail before the nickname is checked.
					if (VerifyString.isEmail(this.bind_account.getText()
							.toString())) {
						if (this.nick_name.getText().toString().trim()
								.equals("")) {
							Toast.makeText(EditUserAccount.this, "昵称不能为空。",
									Toast.LENGTH_LONG).show();

						} else {
							if (this.password.getText().toString().trim()
									.equals("")) {
								Toast.makeText(EditUserAccount.this, "密码不能为空。",
										Toast.LENGTH_LONG).show();
							} else {

								String password_str = this.password.getText()
										.toString();
								String password2_str = this.password2.getText()
										.toString();
								// At least 6 characters: a 5-character password gets the length
								// toast, while a 6-character one goes on to the match check
								// against password2.
								if (password_str.length() >= 6) {
									if (password_str.equals(password2_str)) {
										cfgUserAccount();
									} else {
										Toast.makeText(EditUserAccount.this,
												"密码和确认密码不同。", Toast.LENGTH_LONG)
												.show();
									}
								} else {
									Toast.makeText(EditUserAccount.this,
											"密码不能小于6位数。", Toast.LENGTH_LONG)
											.show();
								}
							}
						}
					} else {
						Toast.makeText(EditUserAccount.this, "账号邮箱格式错误。",
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// Change-password branch: the old password only has to be non-blank; the new one
				// in password1 must be non-blank, at least 6 characters long and equal to
				// password3.
				if (this.ori_password.getText().toString().trim().equals("")) {
					Toast.makeText(EditUserAccount.this, "密码不能为空。",
							Toast.LENGTH_LONG).show();
				} else {
					String password1_str = this.password1.getText().toString();
					String password3_str = this.password3.getText().toString();
					if (password1_str.trim().equals("")
							|| password3_str.trim().equals("")) {
						Toast.makeText(EditUserAccount.this, "修改密码和确认密码不能为空。",
								Toast.LENGTH_LONG).show();
					} else {
						if (password1_str.length() >= 6) {
							if (password1_str.equals(password3_str)) {
								upPassWord();
							} else {
								Toast.makeText(EditUserAccount.this,
										"修改密码和确认密码不同。", Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(EditUserAccount.this, "密码不能小于6位数。",
									Toast.LENGTH_LONG).show();
						}
					}

				}
			}

			break;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (v.getId()) {

		// Only the view with id birthday reacts, and only on ACTION_DOWN; returning true consumes
		// every touch on any view this listener is set on.
		case R.id.birthday:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				EditText et = (EditText) v;
				this.showDateSelector(et);
			}
			break;
		}

		return true;
	}
}
