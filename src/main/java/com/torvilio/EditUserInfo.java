/*
 * Activity screen for viewing and editing the signed-in user's profile. On creation it binds the
 * form views. A background thread then fetches the profile JSON using the session id of the
 * application's user and posts LOADING_SUCCESS to the handler, which fills the form on the main
 * thread. Save validates the email and phone fields, and a second thread posts the form as request
 * parameters, closing the screen when the reply's state is positive. Touching the birthday field
 * opens a date picker dialog that writes back a hyphenated year-month-day string.
 */
package com.torvilio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.torvilio.application.MainApplication;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.VerifyString;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EditUserInfo extends AlertFragmentActivity implements
		View.OnClickListener, View.OnTouchListener {
	static final String LOG_TAG = "UserActivity";

	private DisplayImageOptions options;
	
	/**
	 * Source of the session id sent with both requests; it is read from the application in
	 * onCreate before any request starts.
	 */
	private User user;
	
	EditText user_location, birthday, hobby, introduction;
	EditText email, msn, qq, telephone, mobilephone;
	Spinner sex, bold;
	Button cancel, save;
	
	static final int LOADING_SUCCESS = 1;
	static final int UP_USER_SUCCESS = 2;
	/**
	 * Parsed reply of the profile request. The loading thread writes it and fillUserInfo reads it
	 * once the handler receives LOADING_SUCCESS; it stays null when the request or parse fails
	 * before assignment.
	 */
	JSONObject userInfoObj;

	private Thread loadThread;

	OnHeadlineSelectedListener mCallback;

    public interface OnHeadlineSelectedListener {
        public void onArticleSelected(int flag);
    }

	
	
	/**
	 * Created during construction on the main thread, so messages sent from worker threads are
	 * handled on that thread, where view updates are allowed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == LOADING_SUCCESS) {
				// The loading thread sends LOADING_SUCCESS even when loadUserInfo has swallowed an
				// exception, so this check keeps an absent reply out of fillUserInfo.
				if (userInfoObj != null) {
					fillUserInfo();
				}
			} else if(msg.what == UP_USER_SUCCESS) {
				System.out.println("--------UP_USER_SUCCESS:");
			}

			// Drops any other queued messages with the same code, so duplicates are not handled a
			// second time.
			handler.removeMessages(msg.what);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreate");

		// Window features must be requested before content is added, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication app = (MainApplication)getApplication();
		user = app.getUser_2();
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.edit_user_info);
		
		user_location = (EditText)findViewById(R.id.user_location);
		birthday = (EditText)findViewById(R.id.birthday);
		hobby = (EditText)findViewById(R.id.hobby);
		introduction = (EditText)findViewById(R.id.introduction);
		email = (EditText)findViewById(R.id.email);
		msn = (EditText)findViewById(R.id.msn);
		qq = (EditText)findViewById(R.id.qq);
		telephone = (EditText)findViewById(R.id.telephone);
		mobilephone = (EditText)findViewById(R.id.mobilephone);
		sex = (Spinner)findViewById(R.id.sex);
		bold = (Spinner)findViewById(R.id.bold);
		cancel = (Button)findViewById(R.id.cancel);
		save = (Button)findViewById(R.id.save);
		
		cancel.setOnClickListener(this);
		save.setOnClickListener(this);
		// Birthday takes a touch listener instead of typed input; onTouch turns a press into the
		// date dialog.
		birthday.setOnTouchListener(this);
		
		// The network request runs off the main thread, and its result comes back through the
		// handler.
		new Thread() {
			public void run() {
				loadUserInfo();
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
			}
		}.start();
	}

	private void loadUserInfo() {
		String url = "https://www.site.example/mobileUser/getUserInfo.action";
		try {
			
			
			
			// The session id identifies the user to the server; the reply is expected to be a JSON
			// object.
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			System.out.println("------------dataListStr:"+dataListStr);
			
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			
			// The cast throws if the reply is a JSON array or scalar; the exception is caught
			// below and userInfoObj keeps its earlier value.
			this.userInfoObj = (JSONObject) jsonParser.nextValue();
			
			// Reading state throws when the key is missing, but userInfoObj is already assigned by
			// then, so the form is still filled.
			userInfoObj.getInt("state");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 填充
	 */
	public void fillUserInfo() {
		// With org.json, a JSON null reads back as the text null, so each text field is blanked
		// for that value as well as being set from real text. Every key is read with getString or
		// getInt, which throw when the key is absent, so one missing key leaves that field and all
		// later ones unchanged.
		try {
			if(userInfoObj.getString("introduction") != null && userInfoObj.getString("introduction").trim().equals("null") == false) {
				introduction.setText(userInfoObj.getString("introduction"));
			}else {
				introduction.setText("");
			}
			if(userInfoObj.getString("location") != null && userInfoObj.getString("location").trim().equals("null") == false) {
				user_location.setText(userInfoObj.getString("location"));
			}else {
				user_location.setText("");
			}
			if(userInfoObj.getString("birthday") != null && userInfoObj.getString("birthday").trim().equals("null") == false) {
				birthday.setText(userInfoObj.getString("birthday"));
			}else{
				birthday.setText("");
			}
			if(userInfoObj.getString("hobby") != null && userInfoObj.getString("hobby").trim().equals("null") == false) {
				hobby.setText(userInfoObj.getString("hobby"));
			}else{
				hobby.setText("");
			}
			
			if(userInfoObj.getString("email") != null && userInfoObj.getString("email").trim().equals("null") == false) {
				email.setText(userInfoObj.getString("email"));
			}else{
				email.setText("");
			}
			
			if(userInfoObj.getString("MSN") != null && userInfoObj.getString("MSN").trim().equals("null") == false) {
				msn.setText(userInfoObj.getString("MSN"));
			}else{
				msn.setText("");
			}
			
			if(userInfoObj.getString("QQ") != null && userInfoObj.getString("QQ").trim().equals("null") == false) {
				qq.setText(userInfoObj.getString("QQ"));
			}else{
				qq.setText("");
			}
			
			if(userInfoObj.getString("telephone") != null && userInfoObj.getString("telephone").trim().equals("null") == false) {
				telephone.setText(userInfoObj.getString("telephone"));
			}else{
				telephone.setText("");
			}
			
			if(userInfoObj.getString("mobilephone") != null && userInfoObj.getString("mobilephone").trim().equals("null") == false) {
				mobilephone.setText(userInfoObj.getString("mobilephone"));
			}else{
				mobilephone.setText("");
			}
			
			// Spinner position 1 is shown for sex 0 and position 0 for any other value. upUserInfo
			// maps the male label to 1 and every other label to 0, so the spinner entries must
			// stay in that order.
			int int_sex = userInfoObj.getInt("sex");
			if(int_sex == 0) {
				sex.setSelection(1);
			}else {
				sex.setSelection(0);
			}
			
			// Codes 0 to 4 select the same spinner position; any other code leaves the current
			// selection as it is.
			int int_bold = userInfoObj.getInt("boldType");
			if(int_bold == 0) {
				bold.setSelection(0);
			}else if(int_bold == 1) {
				bold.setSelection(1);
			}else if(int_bold == 2) {
				bold.setSelection(2);
			}else if(int_bold == 3) {
				bold.setSelection(3);
			}else if(int_bold == 4) {
				bold.setSelection(4);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	
	public void upUserInfo() {
		
		
		// Form values are read and the post is sent on a worker thread. The screen closes only
		// when the server reports a positive state, and failures are only printed.
		new Thread() {
			public void run() {
				String locationStr = user_location.getText().toString();
				String birthdayStr = birthday.getText().toString();
				String hobbyStr = hobby.getText().toString();
				String introductionStr = introduction.getText().toString();
				String emailStr = email.getText().toString();
				String msnStr = msn.getText().toString();
				String qqStr = qq.getText().toString();
				String telephoneStr = telephone.getText().toString();
				String mobilephoneStr = mobilephone.getText().toString();
				String sexStr = sex.getSelectedItem().toString();
				// Any label other than the male one is sent as 0.
				int int_sex = 0;
				if("男".equals(sexStr)) {
					int_sex = 1;
				}
				
				String boldStr = bold.getSelectedItem().toString();
				
				// Labels map A to 1, B to 2, AB to 3 and O to 4; any other label sends 0, which
				// fillUserInfo shows as spinner position 0.
				int int_bold = 0;
				if("A".equals(boldStr)) {
					int_bold = 1;
				}else if("B".equals(boldStr)) {
					int_bold = 2;
				}else if("AB".equals(boldStr)) {
					int_bold = 3;
				}else if("O".equals(boldStr)) {
					int_bold = 4;
				}
				
				String url = "https://www.site.example/mobileUser/upMUserInfo.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("location", locationStr);
				params.put("birthday", birthdayStr);
				params.put("hobby", hobbyStr);
				params.put("introduction", introductionStr);
				params.put("email", emailStr);
				params.put("MSN", msnStr);
				params.put("QQ", qqStr);
				params.put("telephone", telephoneStr);
				params.put("mobilephone", mobilephoneStr);
				// Numbers are sent as decimal strings because the parameter map holds only
				// strings.
				params.put("sex", int_sex + "");
				params.put("boldType", int_bold + "");
				try {
					
					String result = HttpUtil.postRequest(url,params,
							user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(result);	
					JSONObject json = (JSONObject) jsonParser.nextValue();
					System.out.println("------------json:"+json);
					int state = json.getInt("state");
					if(state > 0) {
						finish();
					}
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}.start();
	}

	private void showDateSelector(final EditText et) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		View view = View.inflate(this, R.layout.date_selector, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		dialogBuilder.setView(view);

		int inType = et.getInputType(); // backup the input type
		et.setInputType(InputType.TYPE_NULL); // disable soft input
		et.setInputType(inType); // restore input type
		et.setSelection(et.getText().length()); // move cursor to the end

		String etText = et.getText().toString();
		if (!(etText.trim().equals(""))) {// 如果不为空，分解出日期
			// Expects year, month and day separated by hyphens. A month of 7 becomes picker index
			// 6 because DatePicker months start at 0, and text with fewer than three parts or with
			// non-numeric parts throws here.
			String[] ymd = etText.split("-");
			datePicker.init(Integer.parseInt(ymd[0]),
					Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]),
					null);
		} else {
			// init datePicker with current date
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), null);
		}

		dialogBuilder.setPositiveButton("确  定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StringBuffer sb = new StringBuffer();
						// Pads month and day to two digits, so month index 2 and day 5 produce the
						// parts 03 and 05, the same hyphenated shape that is split above.
						sb.append(String.format("%d-%02d-%02d",
								datePicker.getYear(),
								datePicker.getMonth() + 1,// month的值为从0开始，所以要加1
								datePicker.getDayOfMonth()));
						et.setText(sb);// 拼为字符串，并显示
						// 让输入框重新获得焦点
						et.requestFocus();
						dialog.cancel();
					}
				});

		Dialog dialog = dialogBuilder.create();
		dialog.show();
	}

	

	
	

	/**
	 * These lifecycle overrides only log and then delegate to the superclass.
	 */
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
		// Save checks each non-empty contact field in turn, and empty fields skip validation. The
		// first invalid field shows a toast, and its break leaves the switch without uploading.
		switch (v.getId()) {
		case R.id.save:
			
			String locationStr = user_location.getText().toString();
			String birthdayStr = birthday.getText().toString();
			String hobbyStr = hobby.getText().toString();
			String introductionStr = introduction.getText().toString();
			String emailStr = email.getText().toString();
			String msnStr = msn.getText().toString();
			String qqStr = qq.getText().toString();
			String telephoneStr = telephone.getText().toString();
			String mobilephoneStr = mobilephone.getText().toString();
			String sexStr = sex.getSelectedItem().toString();
			//自定义验证方法
			if(!emailStr.equals("") && !VerifyString.isEmail(emailStr)) 
			{
				Toast mesla = Toast.makeText(EditUserInfo.this, "邮箱格式不正确！", Toast.LENGTH_SHORT);
				mesla.show();
				break;
			}
			if(!telephoneStr.equals("") && !VerifyString.isPhoneNumberValid(telephoneStr)) 
			{
				Toast mesla = Toast.makeText(EditUserInfo.this, "电话号码格式不正确！", Toast.LENGTH_SHORT);
				mesla.show();
				break;
			}
			if(!mobilephoneStr.equals("") && !VerifyString.isMobileNumberValid(mobilephoneStr)) 
			{
				Toast mesla = Toast.makeText(EditUserInfo.this, "手机号码格式不正确！", Toast.LENGTH_SHORT);
				mesla.show();
				break;
			}
			
			// Reached only when all three checks pass.
			upUserInfo();
			
			break;

		case R.id.cancel:
			// Closes without sending anything, so unsaved edits are discarded.
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.birthday:
			
			// Opening only on ACTION_DOWN gives one dialog per press instead of one for each move
			// or release event.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				showDateSelector((EditText) v);
			}
			
			break;
		default:
			break;
		}
		// Returning true consumes every touch on any view using this listener, so the birthday
		// field neither takes focus nor raises the keyboard from a touch.
		return true;
	}

	
}
