/*
 * Runs the login screen, which offers either a username and password login or a Weibo
 * authorization, and QQ code that the hidden buttons cannot reach. Each path ends in a
 * LoginHandler run on a worker thread, which posts to the app server. On success it saves the
 * account to preferences, sets the User on the application, starts UpdateAlertService and opens
 * MainActivity. Failures become Message codes that the main-thread handler turns into toasts. The
 * field tag, set in onClick, picks the server call. The field hashMap carries the fetched
 * third-party profile from the authorization step to that call.
 */
package com.torvilio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.application.MainApplication;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.User;
import com.torvilio.service.UpdateAlertService;
import com.torvilio.sinna.SinaWeiboUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.MD5Util;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.WeiboListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener {
	static final String LOG_TAG = "Login";
	/**
	 * Values carried in Message.what to handler; loginPro returns LOGIN_SUC, NET_ERROR or 0, and
	 * the worker maps 0 to LOGIN_FAIL before sending.
	 */
	static final int LOGIN_SUC = 1;
	static final int LOGIN_FAIL = -2;
	static final int NET_ERROR = -1;
	static final int TIME_OUT = -3;
	/**
	 * Sent once a third-party profile or token is ready, so that handler shows the progress dialog
	 * and starts the server login on a new thread.
	 */
	static final int PRE_SINNA_LOGIN=2;
	static final int PRE_TENCENT_LOGIN=3;
	EditText etName;
	EditText etPass;
	Button btLogin;
	Button btRegist;
	ImageButton btSinna;
	ImageButton btQq;
	ImageButton btRenren;
	private ProgressDialog proDialog;
	/**
	 * Starts as the last logged-in id read in initView, is replaced by the server's id on success
	 * and is then passed to UpdateAlertService.
	 */
	int userId=0;
	private String mUserId;
	private String openid;
	private Tencent tencent;
	private String token_sina;
	private String token_tencent;

	public static Oauth2AccessToken accessToken;
	/**
	 * Created lazily by getHandler, which onCreate calls on the main thread, so runnables posted
	 * through it run on the UI thread.
	 */
	private static Handler mHandler;
	private DisplayImageOptions options;
	TextView replace_account;
	TextView pre_account;
	LinearLayout user_info_wrap;
	TextView user_name;
	String userName;
	ImageView user_face;
	private SinaWeiboUtil weibo_sina;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (WindowConstant.isPad) {
			this.setTheme(R.style.CustomActionBarThemeForPad);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// A window feature must be requested before setContentView, or Android throws, so this
		// stays ahead of the layout inflation.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		System.out.println("-----------------Login Activity");
		 weibo_sina = SinaWeiboUtil.getInstance(Login.this,getHandler());
		// Screen size is measured once into shared static fields; a width of zero means no screen
		// has filled them yet.
		if (WindowConstant.displayWidth == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			WindowConstant.displayWidth = dm.widthPixels;
			WindowConstant.displayHeight = dm.heightPixels;
			WindowConstant.displayDensity = dm.density;
		}
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().finishAllActivity();
		this.setContentView(R.layout.login_layout);
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the analytics page and session that onResume opened, keeping each start paired with
		// an end.
		MobclickAgent.onPageEnd("Login");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Login");
		MobclickAgent.onResume(this);
	}

	private void initView() {
		replace_account = (TextView) this.findViewById(R.id.replace_account);
		pre_account = (TextView) this.findViewById(R.id.pre_account);
		etName = (EditText) this.findViewById(R.id.userName);
		etPass = (EditText) this.findViewById(R.id.passWord);
		btLogin = (Button) this.findViewById(R.id.btLogin);
		btRegist = (Button) this.findViewById(R.id.btRegist);
		btSinna = (ImageButton) this.findViewById(R.id.sinnaLogin);
		btQq = (ImageButton) this.findViewById(R.id.qqLogin);
		btRenren = (ImageButton) this.findViewById(R.id.renrenLogin);
		user_info_wrap = (LinearLayout) this.findViewById(R.id.user_info_wrap);
		// With these two buttons gone, the UI offers only the password and Weibo logins, though
		// their listeners are still attached.
		btQq.setVisibility(View.GONE);
		btRenren.setVisibility(View.GONE);
		btRegist.setOnClickListener(this);
		btLogin.setOnClickListener(this);
		btSinna.setOnClickListener(this);
		btQq.setOnClickListener(this);
		btRenren.setOnClickListener(this);
		replace_account.setOnClickListener(this);
		pre_account.setOnClickListener(this);
		
		// For a remembered user with a stored name, the name field is filled but hidden behind a
		// card with the name and avatar; validate still reads the hidden field, so only the
		// password is needed.
		userId = PreferenceUtil.getInt(this, "USERS", "LAST_LOGIN_USER_ID", 0);
		if(userId>0){
			userName = PreferenceUtil.getString(this, "userInfo_"+userId, "USER_NAME", "");
			if(!"".equals(userName)){
				etName.setText(userName);
				etName.setVisibility(View.GONE);
				user_info_wrap.setVisibility(View.VISIBLE);
				user_name = (TextView) this.findViewById(R.id.user_name);
				user_face = (ImageView) this.findViewById(R.id.user_face);
				user_name.setText(userName);
				ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
				// Avatars are cached in memory only and drawn with corners rounded at radius 20.
				options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.drawable.ic_stub) // image on loading
						.showImageForEmptyUri(R.drawable.ic_empty) // empty URI was entered
						.showImageOnFail(R.drawable.ic_error) // image loading fails
						.cacheInMemory(true) // loaded image will be cached in the memory
						.cacheOnDisk(false) // loaded image will not be cached on disk
						.considerExifParams(true)
						.displayer(new RoundedBitmapDisplayer(20)) // can make rounded image
						.build();
				ImageLoader.getInstance().displayImage("http://www.app-host.example/img/getImg.action?userId="+userId,user_face,options,animateFirstListener);
			}
		}
	}

	/**
	 * Validation and the dialog run on the UI thread, and the network work goes to a new thread;
	 * onClick sets tag to 0 before this runs, which makes loginPro use the typed credentials.
	 */
	private void commonLogin() {
		if(validate()){
			proDialog = ProgressDialog.show(Login.this, "",
					"登陆中，请稍候…");
			Thread loginThread = new Thread(new LoginHandler());
			loginThread.start();
		}
	}

	public static Handler getHandler() {
		if (mHandler == null) {
			mHandler = new Handler();
		}
		return mHandler;
	}

	// 输入验证
	private boolean validate() {
		if (etName.getText().toString().trim().equals("")) {
			Toast.makeText(Login.this, "用户名不能为空！", Toast.LENGTH_SHORT)
					.show();
			return false;
		} else if (etPass.getText().toString().trim().equals("")) {

			Toast.makeText(Login.this, "用户密码不能为空！", Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}
	/**
	 * Called from worker threads; handler was built during construction on the main thread, so
	 * handleMessage and its toasts run on the UI thread.
	 */
	private void sendMessage(int code) {
		Message message = new Message();
		message.what = code;
		handler.sendMessage(message);
	}
	/**
	 * Every code first dismisses any open dialog; the two PRE codes then open a fresh one for the
	 * server step.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (proDialog != null)
				proDialog.dismiss();
			switch (msg.what) {
				
			// 网络有问题
			case NET_ERROR:
				Toast.makeText(Login.this, "没有网络,请确定wifi的连接！", Toast.LENGTH_SHORT)
						.show();
				break;
			// 登陆失败
			case LOGIN_FAIL:
				Toast.makeText(Login.this, "用户名称或者密码错误", Toast.LENGTH_SHORT)
						.show();
				break;
			// 连接超时
			case TIME_OUT:
				Toast.makeText(Login.this, "连接超时！", Toast.LENGTH_SHORT).show();
				break;
			//新浪预登录成功之后
			case PRE_SINNA_LOGIN:
				proDialog = ProgressDialog.show(Login.this, "",
						"登陆中，请稍候…");
				Thread sinnaLoginThread = new Thread(new LoginHandler());
				sinnaLoginThread.start();
				break;
			//腾讯预登录成功之后
			case PRE_TENCENT_LOGIN:
				proDialog = ProgressDialog.show(Login.this, "",
						"登陆中，请稍候…");
				Thread qqLoginThread = new Thread(new LoginHandler());
				qqLoginThread.start();
				break;
			}
		}
	};
	/**
	 * If the network check fails, nothing happens and no message is shown. When the SDK reports a
	 * result, refreshView is posted to the main thread.
	 */
	private void logonToSina(){
		System.out.println("-------------------logonToSina");
		if (HttpUtil.checkNet(Login.this)) {
			weibo_sina.auth(new WeiboListener() {
	
				@Override
				public void onResult() {
					System.out.println("-----------------onResult");
					getHandler().post(new Runnable() {
						
						@Override
						public void run() {
							refreshView();
						}
					});
				}
			});
		}
	}
	
	/**
	 * An empty stored token means authorization did not complete, so a toast is shown. Otherwise
	 * the SDK checks the token, and a valid one is copied with the uid into token_Sina and
	 * uid_Sina before the profile fetch starts on the main thread.
	 */
	private void refreshView(){
		System.out.println("-----------------refreshView");
		String sinaToken = PreferenceUtil.getString(Login.this, "SINNA_INFO","SINA_ACCESS_TOKEN", "");
		System.out.println("-----------------sinaToken loaded");
		if(sinaToken.equals("")){
			getHandler().post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(Login.this, "未授权！",Toast.LENGTH_SHORT).show();
				}
			});
		}else{
			// 检查新浪微博授权是否有效
			weibo_sina.initSinaWeibo(new WeiboListener() {
				@Override
				public void init(boolean tag) {
					if (tag) {
						
						token_sina = PreferenceUtil.getString(Login.this,"SINNA_INFO", "SINA_ACCESS_TOKEN");
						mUserId = PreferenceUtil.getString(Login.this,"SINNA_INFO", "SINA_UID");
						System.out.println("-----------------token_sina loaded");
						System.out.println("-----------------mUserId:"+mUserId);
						PreferenceUtil.putString(Login.this, "SINNA_INFO", "token_Sina", token_sina);
						PreferenceUtil.putString(Login.this, "SINNA_INFO", "uid_Sina", mUserId);
						getHandler().post(new Runnable() {
	
							@Override
							public void run() {
								System.out.println("-----------------已授权");
								toHttpSinaURL(handler);
							}
						});
					} else {
						getHandler().post(new Runnable() {
	
							@Override
							public void run() {
								Toast.makeText(Login.this,"新浪微博授权已过期，请重新绑定。", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
		}
    }
	/**
	 * The profile request runs off the UI thread and its parsed result goes into the shared
	 * hashMap field, which sinnaUserLogin later posts. An empty map, from a failed request or a
	 * bad response, is reported as NET_ERROR.
	 */
	private void toHttpSinaURL(final Handler handler) {
		System.out.println("-----------------toHttpSinaURL");
		new Thread(new Runnable() {

			@Override
			public void run() {
				hashMap = getMessage_Sina(query(
						"https://api.weibo.com/2/users/show.json", mUserId,
						token_sina));
				if (hashMap.isEmpty()) {
					sendMessage(NET_ERROR);
					return;
				}
				sendMessage(PRE_SINNA_LOGIN);
			}
		}).start();
	}

	/**
	 * Builds a GET URL such as ...show.json?uid=123&access_token=abc. Any request exception is
	 * printed and yields an empty string, which getMessage_Sina turns into an empty map.
	 */
	private String query(String http, String uid,String access_token) {
		System.out.println("-----------------query");
		String queryString = "uid=" + uid + "&access_token=" + access_token;
		String url = http + "?" + queryString;
		Log.i("我的链接",http);
		String result = "";
		try {
			result = HttpUtil.getRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("获取用户信息：" + result);
		return result;
	}
	
	// 解析json
	protected HashMap<String, String> getMessage_Sina(String json) {
		HashMap<String, String> hash = new HashMap<String, String>();
		if (json != "" && json != null && json.trim().length() > 0) {
			try {
				
				JSONObject object = new JSONObject(json);
				hash.put("idstr", object.getString("idstr"));
				hash.put("type", "xl_set");
				hash.put("gender", object.getString("gender"));
				hash.put("name", object.getString("screen_name"));
				hash.put("sign", object.getString("description"));
				hash.put("location", object.getString("location"));		//居住地
				hash.put("head_image", object.getString("avatar_large"));
				hash.put("age", "");
				hash.put("mail", "");
			} catch (JSONException e) {
				e.printStackTrace();
				hash.clear();
			}
		}
		return hash;
	}

	/**
	 * Acts as a toggle: without a valid session it starts a login with scope "all", and with one
	 * it logs out instead.
	 */
	private void logonToTencent() {
		if (!tencent.isSessionValid()) {
			IUiListener listener = new BaseUiListener() {
				@Override
				protected void doComplete(JSONObject values) {

				}
			};
			tencent.login(Login.this, "all", listener);
		} else {
			tencent.logout(Login.this);
		}
	}
	/**
	 * Receives the Tencent SDK callbacks; subclasses hook in through doComplete, which runs before
	 * the response is parsed.
	 */
	private class BaseUiListener implements IUiListener {

		/**
		 * expires_in is in seconds, so the expiry is now plus seconds times 1000; 7776000 gives
		 * now plus 7776000000 ms, which fits because the math is done in long. A response missing
		 * any of the three keys is printed and no login follows.
		 */
		@Override
		public void onComplete(JSONObject response) {
			System.out.println("AAAA");
			doComplete(response);
			// 解析response的数据
			try {
				JSONObject jsonObject = new JSONObject(response.toString());

				openid = jsonObject.getString("openid");
				token_tencent = jsonObject.getString("access_token");
				String expires_in = jsonObject.getString("expires_in");
				long expirse_time = System.currentTimeMillis()
						+ Long.parseLong(expires_in) * 1000;
				PreferenceUtil.putString(Login.this, "TENCENT_INFO","token_Tencent", token_tencent);
				PreferenceUtil.putLong(Login.this, "SINNA_INFO","expires_in", expirse_time);
				Toast.makeText(Login.this, "认证成功", Toast.LENGTH_SHORT).show();
				toHttpTencentURL(handler);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Only posts PRE_TENCENT_LOGIN from a new thread; handler then starts LoginHandler, which,
		 * with tag at 2, posts hashMap.
		 */
		private void toHttpTencentURL(final Handler handler) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					sendMessage(PRE_TENCENT_LOGIN);
				}
			}).start();
		}

		/**
		 * A request failure is printed and an empty string is returned.
		 */
		private String onClickUserInfo(String access_token,
				String oauth_consumer_key, String openid) {
			Log.e("开始获取用户资料信息", "");
			String params = "access_token=" + access_token
					+ "&oauth_consumer_key=" + oauth_consumer_key + "&openid="
					+ openid;

			String url = "";
			System.err.println("获取腾讯微博资料的链接：" + url);
			String result = "";
			try {
				result = HttpUtil.getRequest(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		// 解析腾讯用户信息json
		protected HashMap<String, String> getMessage_Tencent(String json) {
			HashMap<String, String> hash = null;
			if (json != "" && json != null && json.trim().length() > 0) {
				hash= new HashMap<String, String>();
				try {
					JSONObject object = new JSONObject(json).getJSONObject("data");
					hash.put("sex", object.getInt("sex")+ "");
					hash.put("name", object.getString("nick"));
					hash.put("introduction", object.getString("introduction"));
					hash.put("location", object.getString("location"));
					hash.put("head_image", object.getString("head") + "/120");
					hash.put("age",object.get("birth_year") + "-" + object.get("birth_month")+ "-" + object.get("birth_day"));
					hash.put("mail",object.get("email") + "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			System.out.println(hash);
			return hash;
		}
		/**
		 * Empty hook that onComplete calls before parsing; the listener in logonToTencent
		 * overrides it.
		 */
		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Log.i(LOG_TAG, "onError,code:" + e.errorCode + ", msg:"
					+ e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			Log.i(LOG_TAG, "onCancel");
		}
	}
	// 把授权结果交给新浪SSO处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		System.out.println("----------------onActivityResult---------");
		System.out.println("----------------resultCode:" + resultCode);
		System.out.println("----------------data:" + data);
		System.out.println("----------------weibo_sina.mSsoHandler:"+ SinaWeiboUtil.mSsoHandler);
		System.out.println("----------------mSsoHandler:"+ SinaWeiboUtil.mSsoHandler);
		if (SinaWeiboUtil.mSsoHandler != null) {
			SinaWeiboUtil.mSsoHandler.authorizeCallBack(requestCode, resultCode,data);
		}
	}
	@Override
	public void onStop() {
		Log.i(LOG_TAG, "------------------------Login onStop-------------");
		if (proDialog != null)
			this.proDialog.cancel();
		super.onStop();
	}

	/**
	 * Selects the server call in loginPro: 0 for password, 1 for Weibo, 2 for QQ, and 3, which has
	 * no branch there. It is written here on the UI thread and read later on the worker thread.
	 */
	private int tag=0;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Switches to typing a different account by clearing the name so the saved one is not
		// submitted; pre_account puts the saved name and card back.
		case R.id.replace_account:
			etName.setText("");
			etName.setVisibility(View.VISIBLE);
			pre_account.setVisibility(View.VISIBLE);
			user_info_wrap.setVisibility(View.GONE);
			break;
		case R.id.pre_account:
			etName.setText(userName);
			etName.setVisibility(View.GONE);
			pre_account.setVisibility(View.GONE);
			user_info_wrap.setVisibility(View.VISIBLE);
			break;
		case R.id.btLogin:
			tag = 0;
			commonLogin();
			break;
		case R.id.sinnaLogin:
			tag = 1;
			logonToSina();
			break;
		case R.id.qqLogin:
			tag = 2;
			logonToTencent();
			break;
		case R.id.renrenLogin:
			tag = 3;

			break;
		// Registration replaces this screen, so it is finished rather than left on the back stack.
		case R.id.btRegist:
			Intent intent = new Intent(Login.this, RegistStep1.class);
			Login.this.startActivity(intent);
			Login.this.finish();
			break;
		}
	}
	/**
	 * Profile form fields for the third-party server logins, filled by the authorization step
	 * before the PRE code is sent.
	 */
	private HashMap<String, String> hashMap;

	/**
	 * Runs on a worker thread; on success it starts the service and next activity directly, and on
	 * failure it reports through sendMessage to the UI thread.
	 */
	class LoginHandler implements Runnable {
		JSONObject jsonObj = null;
		public void run() {
			int loginState = loginPro();
			if (loginState == LOGIN_SUC) {
					// 开启更新提醒服务
					Intent serverIntent =new Intent(Login.this,UpdateAlertService.class);
					serverIntent.putExtra("userId", userId);
					Login.this.startService(serverIntent);
					// 跳转到App
					Intent intent = new Intent();
					intent.setClass(Login.this, MainActivity.class);
					intent.putExtra("enterApp", true);
					Login.this.startActivity(intent);
					Login.this.finish();
				} else if(loginState==0){
					sendMessage(LOGIN_FAIL);
				} else if(loginState==NET_ERROR){
					sendMessage(NET_ERROR);
				}else{
					sendMessage(TIME_OUT);
				}
			}
		/**
		 * For tag 0, the trimmed password is replaced by its MD5 digest before it is sent and
		 * stored; other tags send a blank account and password. Any exception, whether a network
		 * failure, bad JSON or a missing key, returns NET_ERROR, and a userId of 0 or less returns
		 * 0.
		 */
		private int loginPro() {
			String useraccount = tag == 0 ? etName.getText().toString().trim() : "";
			String pwd = tag == 0 ? etPass.getText().toString().trim() : "";
			pwd = tag == 0 ? MD5Util.MD5(pwd) : "";
			try {
				if (tag == 0) {
					jsonObj = queryUser(useraccount, pwd);
				}else if(tag == 1){
					jsonObj = sinnaUserLogin();
				}else if(tag == 2){
					jsonObj = tencentUserLogin();
				}
				// The server's JSON must contain userId; a positive value means the login was
				// accepted and the other keys are then required.
				int resultUserId = jsonObj.getInt("userId");
				if (resultUserId > 0) {
					userId = resultUserId;
					String sessionId = jsonObj.getString("sessionId");
					String userName = jsonObj.getString("userName");
					int isBind = jsonObj.getInt("isBind");
					PreferenceUtil.putBoolean(Login.this, "USERS", "AUTO_LOGIN",true);
					PreferenceUtil.putInt(Login.this, "USERS", "LAST_LOGIN_USER_ID",resultUserId);
					PreferenceUtil.putInt(Login.this, "USERS", "LOGIN_TYPE", tag);
					
					// Keeps a semicolon-separated list of past ids, most recent first, with no
					// repeats or blanks: stored "7;12;3" and a login as 12 gives "12;7;3".
					String userIds = PreferenceUtil.getString(Login.this, "USERS", "LOGIN_USERS_ID");
					StringBuilder sb = new StringBuilder();
					sb.append(resultUserId);
					if(userIds!=null){
						String[] ids = userIds.split(";");
						for(int i=0;i<ids.length;i++){
							if(!ids[i].equals(resultUserId+"")&&ids[i]!=null&&!ids[i].equals("")){
								sb.append(";").append(ids[i]);
							}
						}
					}
					System.out.println("------------------login LAST_LOGIN_USER_ID:"+sb.toString());
					PreferenceUtil.putString(Login.this, "USERS", "LOGIN_USERS_ID",sb.toString());
					// Writes to the per-user file userInfo_<id>, whose USER_NAME initView reads to
					// show the remembered-account card on the next launch; pwd here already holds
					// the digest or is blank.
					SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(Login.this, "userInfo_"+resultUserId);
					sharedPreferences.edit().putString("USER_ACCOUNT", useraccount)
							.commit();
					sharedPreferences.edit().putString("USER_NAME", userName).commit();
					sharedPreferences.edit().putString("PASS_WORD", pwd).commit();
					sharedPreferences.edit().putInt("USER_ID", resultUserId).commit();
					sharedPreferences.edit().putString("SESSION_ID", sessionId)
							.commit();
					sharedPreferences.edit().putInt("ISBIND", isBind).commit();

					// Puts the account and session on the application object so that later screens
					// can read it.
					User user = new User(resultUserId, userName, pwd, sessionId,
							isBind);
					MainApplication appPlication = ((MainApplication) getApplicationContext());
					appPlication.setUser(user);
					return LOGIN_SUC;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return NET_ERROR;
			}
			return 0;
		}
		// 查询用户名是否有对应的用户
		private JSONObject queryUser(String userAccount, String passWord)
				throws Exception {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userAccount", userAccount);
			map.put("passWord", passWord);
			String loginURL = "https://www.app-host.example/mobileUser/login.action";
			String returnhttp = HttpUtil.postRequest(loginURL, map);
			return new JSONObject(returnhttp);
		}
		/**
		 * Posts the Weibo profile fields gathered in toHttpSinaURL, so the server can match or
		 * create the account.
		 */
		private JSONObject sinnaUserLogin() throws Exception {
			String loginURL = "https://www.app-host.example/mobileUser/sinnaMobileUserLogin.action";
			String returnhttp = HttpUtil.postRequest(loginURL, hashMap);
			return new JSONObject(returnhttp);
		}
		private JSONObject tencentUserLogin()throws Exception {
			String loginURL = "https://www.app-host.example/mobileUser/qqMobileUserLogin.action";
			String returnhttp = HttpUtil.postRequest(loginURL, hashMap);
			return new JSONObject(returnhttp);
		}
	}
}
