/*
 * Base activity that, on first creation, measures the display into the shared static
 * WindowConstant fields, picks a pad theme or locks phones to portrait, and makes sure the
 * application holds a User, rebuilding one from the preferences of the last logged-in user id when
 * none is set. Each instance then registers itself with MainApplication. Holding Back opens an
 * exit dialog whose Yes finishes the activity and kills the process. LogoutHandler signs out of
 * Sina Weibo when the stored login type is 1, calls the server logout with the session id, and on
 * success clears auto-login, password and session, opens Login and stops UpdateAlertService.
 */
package com.torvilio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.torvilio.application.MainApplication;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.User;
import com.torvilio.service.UpdateAlertService;
import com.torvilio.sinna.SinaWeiboUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.WeiboListener;

import org.json.JSONObject;

public class BaseFragmentActivity extends ActionBarActivity {
	protected User user;
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	// A displayWidth of 0 means the metrics were never recorded in this process, so later
    	// activities skip measuring and reuse the static values.
    	if(WindowConstant.displayWidth==0){
    	DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);   	
    	WindowConstant.displayWidth= dm.widthPixels;
    	WindowConstant.displayHeight= dm.heightPixels;
    	WindowConstant.displayDensity= dm.density;
    	WindowConstant.isPad=this.isPad();
    	}

    	// setTheme runs here, before super.onCreate below and before any view exists; phones are
    	// fixed to portrait while pads get no forced orientation.
    	if(WindowConstant.isPad){
    	setTheme(R.style.CustomActionBarThemeForPad); 
    	}else{
    		
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	System.out.println("---------------------BaseActivity onCreate");			
		MainApplication application=((MainApplication)this.getApplication());
		user = application.getUser_2();
		// With no user in the application, one is rebuilt from the preferences file "userInfo_"
		// plus the last login id; for id 42 that reads userInfo_42, and with no saved id it reads
		// userInfo_0.
		if (user == null) {
			int userId = PreferenceUtil.getInt(this, "USERS", "LAST_LOGIN_USER_ID", 0);
			int isBind = PreferenceUtil.getInt(this, "userInfo_" + userId,"ISBIND", 0);
			String userName = PreferenceUtil.getString(this, "userInfo_"+ userId, "USER_NAME");
			String passWord = PreferenceUtil.getString(this, "userInfo_"+ userId, "PASS_WORD");
			String sessionId = PreferenceUtil.getString(this, "userInfo_"+ userId, "SESSION_ID");
			user = new User(userId, userName, passWord, sessionId ,isBind);
			application.setUser(user);
		}
		super.onCreate(savedInstanceState);
		// Registration with the application singleton happens only after the framework's onCreate
		// has run.
		MainApplication.getInstance().addActivity(this);
	}
	
    @Override
    protected void onDestroy() {
    	System.out.println("---------------------BaseActivity onDestroy");
		super.onDestroy();
	}
    
	@Override
	protected void onResume() {
		System.out.println("---------------------BaseActivity onResume");		
		super.onResume();
    	// Repeats the onCreate measurement in case the static values are still zero when the
    	// activity resumes.
    	if(WindowConstant.displayWidth==0){
        	DisplayMetrics dm = new DisplayMetrics();
    		this.getWindowManager().getDefaultDisplay().getMetrics(dm);   	
        	WindowConstant.displayWidth= dm.widthPixels;
        	WindowConstant.displayHeight= dm.heightPixels;
        	WindowConstant.displayDensity= dm.density;
        	WindowConstant.isPad=this.isPad();
        	}

	}
	
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	System.out.println("---------------BaseActivity onKeyDown");
    	System.out.println("---------------event.getRepeatCount():"+event.getRepeatCount());
      // A repeat count above 0 means Back is being held down, so a long press asks to exit while a
      // single press gets no dialog; the No button has a null listener and only dismisses.
      if ((keyCode == KeyEvent.KEYCODE_BACK) 
              && event.getRepeatCount() > 0) { 
           new AlertDialog.Builder(this) 
                  .setMessage("退出运用程序？") 
                  .setPositiveButton("是", 
   new DialogInterface.OnClickListener() { 
      public void onClick(DialogInterface dialog, int whichButton) { 
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
      } 
   }).setNegativeButton("否", null).show(); 
      } else if (keyCode == KeyEvent.KEYCODE_BACK) { 
              int i = event.getRepeatCount(); 
            }
      // The event goes on to the superclass in every case, including after the dialog is shown.
      return super.onKeyDown(keyCode, event);
    }	
	
	class LogoutHandler implements Runnable {
		JSONObject jsonObj = null;

		@Override
		public void run() {
			System.out.println("---------------LogoutHandler----");
			int loginType = PreferenceUtil.getInt(BaseFragmentActivity.this, "USERS","LOGIN_TYPE", 0);
			System.out.println("---------------loginType:"+loginType);
			// Only a stored LOGIN_TYPE of 1 triggers the Sina Weibo logout; its listener clears
			// web cookies and the stored Sina token keys on a result.
			if(loginType!=0){			
			if(loginType==1){
				System.out.println("---------------logout,sina--");
				SinaWeiboUtil weibo_sina=SinaWeiboUtil.getInstance(BaseFragmentActivity.this,null);
				LogOutRequestListener mLogoutListener = new LogOutRequestListener();
				weibo_sina.logout(mLogoutListener);
		    }
			}
			String url="https://www.server.example/mobileUser/logout.action";		
			try {
				// The server logout runs for every login type, using the current user's session
				// id.
				String result =HttpUtil.getRequest(url,user.getSessionId());
				JSONObject jsonObj = new JSONObject(result);
				// A state above 0 counts as success; otherwise, or if the request or JSON parsing
				// throws, stored credentials stay and only a stack trace is printed.
				if (jsonObj.getInt("state") > 0) {
					PreferenceUtil.putBoolean(BaseFragmentActivity.this, "USERS","AUTO_LOGIN", false);
					SharedPreferences sharedPreferences=PreferenceUtil.getSharePreferences(BaseFragmentActivity.this, "userInfo_"+user.getUserId());
					// Password and session are blanked, not removed, so onCreate later rebuilds a
					// User with the saved name and bind flag but empty password and session.
					sharedPreferences.edit().putString("PASS_WORD", "").commit();
					sharedPreferences.edit().putString("SESSION_ID", "").commit();
					
					Intent intent = new Intent(BaseFragmentActivity.this,Login.class); 
					startActivity(intent);
					
					Intent serverIntent = new Intent(BaseFragmentActivity.this,
							UpdateAlertService.class);
					stopService(serverIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class LogOutRequestListener extends WeiboListener {
		@Override
		public void onResult() {
			System.out.println("------------LogOutRequestListener,onResult");
			removeCookie(BaseFragmentActivity.this);
			// WebView data and cookies are cleared before the superclass handler runs, the three
			// SINNA_INFO entries after it.
			super.onResult();
		      PreferenceUtil.remove(BaseFragmentActivity.this,"SINNA_INFO","SINA_ACCESS_TOKEN");
		      PreferenceUtil.remove(BaseFragmentActivity.this, "SINNA_INFO","token_Sina");
		      PreferenceUtil.remove(BaseFragmentActivity.this,"SINNA_INFO","uid_Sina");
		}
		@Override
		public void onException(Exception e) {
			super.onException(e);
		}
	}
	
	/**
	 * Deletes the app's WebView databases, including their SQLite -shm and -wal journal files,
	 * then clears all cookies; CookieSyncManager is created first because older Android versions
	 * require it before CookieManager is used.
	 */
	private void removeCookie(Context context) {  
		  
        deleteDatabase("webview.db");  
        deleteDatabase("webviewCache.db");  
        deleteDatabase("webview.db-shm");  
        deleteDatabase("webview.db-wal");  
        deleteDatabase("webviewCache.db-shm");  
        deleteDatabase("webviewCache.db-wal");  
      
    CookieSyncManager.createInstance(getApplicationContext());  
    CookieManager cookieManager = CookieManager.getInstance();  
    cookieManager.removeAllCookie();  
    }

    public boolean isPad() {
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    	// Inches per axis are pixels divided by dots per inch; for 1080x1920 at about 403.4 dpi,
    	// 2.68 and 4.76 give a diagonal of sqrt(7.17 + 22.65) ≈ 5.46, below 6.0, so not a pad.
    	double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels/dm.ydpi, 2);
        double screenInches = Math.sqrt(x+y);
        System.out.println("-----------screenInches:"+screenInches);
        // 大于6尺寸则为Pad
        if (screenInches >= 6.0) {
        return true;
        } 
        return false;
        }	
    	
}
