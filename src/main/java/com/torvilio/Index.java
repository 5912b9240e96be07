/*
 * Acts as the launch screen: it records screen metrics in the shared static WindowConstant fields,
 * chooses a tablet theme or locks phones to portrait, and moves a stored "LIGHTEN_FIND_TIME"
 * forward to today's midnight. It also starts an update check. After a five-second background
 * wait, onPostExecute reads login preferences and either opens Login or starts a LoginHandler
 * thread. That thread reports back through indexHandler with AUTO_LOGIN_SUCCESS or
 * AUTO_LOGIN_FAIL. On success the handler opens MainActivity and starts UpdateAlertService. Each
 * path that leaves this screen finishes it, so Back does not return here.
 */
package com.torvilio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.torvilio.common.WindowConstant;
import com.torvilio.service.UpdateAlertService;
import com.torvilio.util.LoginHandler;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.TimeUtil;
import com.torvilio.version.update.UpdateManager;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Index extends Activity {
	static final int HANDLER_TEST = 1;
	/**
	 * These codes are passed to LoginHandler as its success and failure message values, and
	 * indexHandler switches on them, so both places must keep the same numbers.
	 */
	static final int AUTO_LOGIN_SUCCESS = 2;
	static final int AUTO_LOGIN_FAIL = -1;
	static final String LOG_TAG = "Index";
	
	//变量
	int userId = 0;
	//时间日期格式
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final int SHOW_TIME_MIN = 800;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		//获取当前手机的相关参数
		DisplayMetrics displayMetrics = new DisplayMetrics();
		//当前界面
		//当前屏幕
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// These static fields are written before setContentView, so anything that reads
		// WindowConstant later sees this device's values.
		WindowConstant.displayWidth = displayMetrics.widthPixels;
		WindowConstant.displayHeight = displayMetrics.heightPixels;
		WindowConstant.displayDensity = displayMetrics.density;
		
		//当前设备是否Pad
		WindowConstant.isPad = isPad();
		
		// The theme and the orientation are chosen before super.onCreate and setContentView, so
		// they apply to the first layout.
		if(WindowConstant.isPad){
			this.setTheme(R.style.CustomActionBarThemeForPad);
		} else {
			//手机下竖屏
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		//请求没有标题栏的窗口
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// requestWindowFeature has to run before content is set, otherwise Android throws, so it
		// stays above this call and setContentView.
		super.onCreate(savedInstanceState);
		
		//首页
		setContentView(R.layout.index_layout);
		
		String LastLightenTime = PreferenceUtil.getString(Index.this, "TorvilioAndroidCommon", "LIGHTEN_FIND_TIME", "");
		Date curData = TimeUtil.getDateTime();
		// Formatting gives "yyyy-MM-dd HH:mm:ss" and splitting on the space keeps only the date.
		// Appending " 00:00:00" and parsing it back yields midnight of the current day.
		Date todayBegin = TimeUtil.StringToDate(tDateFormat.format(curData).split(" ")[0] + " 00:00:00");
		// The empty default means no value has been stored yet.
		if(LastLightenTime.equals("")){
			//首次登录，直接置成当天时间
			PreferenceUtil.putString(Index.this, "TorvilioAndroidCommon", "LIGHTEN_FIND_TIME", tDateFormat.format(todayBegin));
		} else {
			//不是当天登录,置成当天时间
			Date lightDate = TimeUtil.StringToDate(LastLightenTime);
			// The stored time only moves forward: a value at or after today's midnight is left
			// unchanged.
			if(lightDate.getTime() < todayBegin.getTime()){
				PreferenceUtil.putString(Index.this, "TorvilioAndroidCommon", "LIGHTEN_FIND_TIME", tDateFormat.format(todayBegin));
			}
		}
		
		//检查更新
		UpdateManager manager = new UpdateManager(this);
		// 检查软件更新
		manager.checkUpdate();

		//启用异步
		new AsyncTask<Void,Void,Integer>(){
		    @Override
		    protected Integer doInBackground(Void... params) {
				try {
					Log.d(LOG_TAG, "line:0/n");
					System.out.println("AsyncTask...1");
					// The sleep runs off the main thread, so the splash stays responsive. If it is
					// interrupted, the trace is printed and the task still returns 0.
					Thread.sleep(5000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.out.println("AsyncTask...2");
				return 0;
		    }
		    @Override
		    protected void onPostExecute(Integer result) {
		    	System.out.println("AsyncTask...3");
		       //更新时间后，执行后续工作，初始化自动登录
		    	int loginType = PreferenceUtil.getInt(Index.this, "USERS", "LOGIN_TYPE", 0);
		    	//是否自动登录
		    	Boolean login = PreferenceUtil.getBoolean(Index.this, "USERS", "AUTO_LOGIN", false);
				if(login){
					//本地登录方式
					if(loginType == 0){
						//本地登录
						userId = PreferenceUtil.getInt(Index.this, "USERS", "LAST_LOGIN_USER_ID",0);
						System.out.println("---------------userId:"+userId);
						// A stored id of 0 (the default) means no earlier user, so the app goes
						// straight to Login.
						if(userId>0){
							//终端调用，需要传入一个handler对象
							Thread loginHandlerThread = new Thread(new LoginHandler(Index.this,indexHandler,loginType,AUTO_LOGIN_SUCCESS,AUTO_LOGIN_FAIL));
							loginHandlerThread.start();
						} else {
							Intent intent = new Intent();
							intent.setClass(Index.this, Login.class);
							startActivity(intent);
							Index.this.finish();
						}
					} else if(loginType == 1){
						//新浪登录方式
						long expiresTime = PreferenceUtil.getLong(Index.this,"SINNA_INFO","SINA_EXPIRES_TIME");
						// The stored expiry is compared with the current time in epoch
						// milliseconds. A missing key is read through PreferenceUtil.getLong's own
						// default.
						if(TimeUtil.getDateTime().getTime() < expiresTime){
							//终端调用，需要传入一个handler对象
							Thread loginHandlerThread = new Thread(new LoginHandler(Index.this,indexHandler,loginType,AUTO_LOGIN_SUCCESS,AUTO_LOGIN_FAIL));
							loginHandlerThread.start();
						} else {//过期，重新登录
							Intent intent = new Intent();
							intent.setClass(Index.this, Login.class);
							startActivity(intent);
							Index.this.finish();
						}
					}
				} else {
					Intent intent = new Intent();
					intent.setClass(Index.this, Login.class);
					startActivity(intent);
					Index.this.finish();
				}   
		    }
		}.execute();
		
		//友盟统计
		MobclickAgent.updateOnlineConfig(this);
		AnalyticsConfig.enableEncrypt(true);
		//数据加密传输
	}
	
	private void toast(String content) {
		Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onStop() {
		Log.v(LOG_TAG, "-----------------------onStop----");
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		Log.v(LOG_TAG, "-----------------------onRestart----");
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		Log.v(LOG_TAG, "-----------------------onResume----");
		super.onResume();
		// This is paired with onPageEnd and onPause in onPause so that page time is counted.
		MobclickAgent.onPageStart("Index");
		MobclickAgent.onResume(this);		
	}
	
	@Override
	protected void onPause() {
		Log.v(LOG_TAG, "-----------------------onPause----");
		super.onPause();
		MobclickAgent.onPageEnd("Index");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		Log.v(LOG_TAG, "-----------------------onDestroy----");
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.v(LOG_TAG, "-----------------------onSaveInstanceState--outState:"+outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.v(LOG_TAG, "----------onRestoreInstanceState-------------savedInstanceState:"+savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 首页调转到对于页面
	 */
	Handler indexHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created without a Looper argument, so it binds to the thread that
			// builds the activity. Messages sent from the login thread are handled there.
			switch (msg.what) { 
				case HANDLER_TEST:
					Log.d(LOG_TAG, "The handler thread id = " + Thread.currentThread().getId() + "/n");
				break;
				case AUTO_LOGIN_SUCCESS:
					//自动登录成功
					Intent intent = new Intent();
					intent.setClass(Index.this, MainActivity.class);
					startActivity(intent);
					
					//启动消息提醒->->
					Intent serviceIntent = new Intent(Index.this,UpdateAlertService.class);
                    // userId is read from preferences here so that every login type passes the
                    // last logged-in user.
                    userId = PreferenceUtil.getInt(Index.this, "USERS", "LAST_LOGIN_USER_ID", 0);
                    serviceIntent.putExtra("userId", userId);
                    Index.this.startService(serviceIntent);
                    // Finishing takes the splash off the back stack once MainActivity and the
                    // alert service have started.
                    Index.this.finish(); 
				break;
				case AUTO_LOGIN_FAIL:
					//自动登录失败
					Intent loginIntent = new Intent();
					loginIntent.setClass(Index.this, Login.class);
					startActivity(loginIntent);
					Index.this.finish();
				break;
					
			}
		}
	};
	
	/**
	 * 当前设备是否为Pad
	 * @return
	 */
	public boolean isPad(){

		DisplayMetrics dm = new DisplayMetrics();
		//当前界面
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Dividing pixels by dots per inch gives each side in inches, and the diagonal follows by
		// Pythagoras. For example, 1080/400 = 2.7 and 1920/400 = 4.8, and √(7.29 + 23.04) ≈ 5.51,
		// so the device counts as a phone.
		double x = Math.pow(dm.widthPixels/dm.xdpi,2);

		double y = Math.pow(dm.heightPixels/dm.ydpi,2);

		// 屏幕尺寸

		double screenInches = Math.sqrt(x+y);

		System.out.println("-----------screenInches:"+screenInches);

		// The 6.0-inch threshold is inclusive, so a diagonal of exactly six inches counts as a
		// pad.
		if(screenInches >= 6.0){//屏幕尺寸不小于6英寸
			return true;
		} else {
			return false;
		}
	}
}
