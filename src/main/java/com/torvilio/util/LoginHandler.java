/*
 * A Runnable that logs in off the UI thread and reports the outcome to a Handler as a message
 * whose what is the caller's SUCCESS or FAIL code. run picks account-and-password login for type 0
 * and the sinna uid login for type 1. On success it saves the session id in the per-user
 * preferences file, builds a User and sets it on MainApplication. A missing stored user, an empty
 * session id, or any exception produces FAIL.
 */
package com.torvilio.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.torvilio.application.MainApplication;
import com.torvilio.entities.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginHandler implements Runnable{
	private int  loginType;
	private Handler handler;
	private Activity context;
	
	/**
	 * Message codes chosen by the caller, so this class never has to know the handler's constants.
	 */
	private int SUCCESS,FAIL;
	
	/**
	 * With this constructor the handler is null and loginType is 0. Outcomes are then not
	 * reported, so a direct call to commenLogin only updates stored state.
	 */
	public LoginHandler(Activity context){
		this.context = context;
	}
	
	public LoginHandler(Activity context,Handler handler,int loginType,int SUCCESS,int FAIL){
		this.context = context;
		this.handler = handler;
		this.loginType = loginType;
		
		this.SUCCESS = SUCCESS;
		this.FAIL = FAIL;
		
	}

	@Override
	public void run() {
		if(loginType == 0){
			commenLogin();
		}else if(loginType == 1){
			sinnaUserLogin();
		}else if(loginType == 2){
			
		}
	}
	
	public void commenLogin(){
		try {
			// 0 means no previous login, which goes straight to FAIL without a network call.
			int userId = PreferenceUtil.getInt(context, "USERS","LAST_LOGIN_USER_ID", 0);
			System.out.println("------------LoginHandler userId;" + userId);
			
			if(userId > 0){
				SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(context, "userInfo_" + userId);
				String userAccount = sharedPreferences.getString("USER_ACCOUNT", "");
				String passWord	   = sharedPreferences.getString("PASS_WORD", "");
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("userAccount", userAccount);
				map.put("passWord", passWord);
				System.out.println("------------LoginHandler userAccount;" + userAccount);
				System.out.println("------------LoginHandler passWord;***");
				
				String url = "https://www.trailapp.example/mobileUser/login.action";
				String result = HttpUtil.postRequest(url,map);
				
				JSONObject jsonObj = new JSONObject(result);
				String sessionId = jsonObj.getString("sessionId");
				
				// An empty session id means the server refused the credentials. A response missing
				// sessionId, userName or isBind throws and ends in the catch block as FAIL.
				if(!sessionId.equals("")){
					String userName = jsonObj.getString("userName");
					int isBind	    = jsonObj.getInt("isBind");
					sharedPreferences.edit().putString("SESSION_ID", sessionId)
					.commit();
					
					User user = new User(userId, userName, passWord, sessionId, isBind);
					// Throws ClassCastException if the application is not a MainApplication, and
					// that is also reported as FAIL.
					MainApplication application = (MainApplication) context.getApplicationContext();
					application.setUser(user);
					
					if(handler != null){
						Message msg = new Message();
						msg.what = SUCCESS;
						handler.sendMessage(msg);
					}
					
				}else{
					if(handler != null){
						Message msg = new Message();
						msg.what = FAIL;
						handler.sendMessage(msg);
					}
				}
				
			}else{
				if(handler != null){
				  Message msg = new Message();
				  msg.what = FAIL;
				  handler.sendMessage(msg);
				}
			}
		
		} catch (Exception e) {
			// Failures from the network, JSON parsing or the cast all end here.
			e.printStackTrace();
			
			if(handler != null){
				Message msg = new Message();
				msg.what = FAIL;
				handler.sendMessage(msg);
			}
		}
	}

	private void sinnaUserLogin() {
		
		try{
			
		String url = "https://www.trailapp.example/mobileUser/sinnaMobileUserLogin.action";
		HashMap<String,String> hash = new HashMap<String, String>();
		// The uid read from the SINNA_INFO preferences is the only credential posted.
		String uId = PreferenceUtil.getString(context, "SINNA_INFO", "SINA_UID");
		hash.put("idstr", uId);
		
			String result = HttpUtil.postRequest(url,hash);
			JSONObject jsonObj = new JSONObject(result);
			String sessionId = jsonObj.getString("sessionId");
			
			if(!sessionId.equals("")){
				String userName = jsonObj.getString("userName");
				int isBind	    = jsonObj.getInt("isBind");
				// Defaults to 0 when no user is recorded, and the session is then written to
				// "userInfo_0". The User gets a null password because none is used here.
				int userId 		= PreferenceUtil.getInt(context, "USERS","LAST_LOGIN_USER_ID", 0);
				PreferenceUtil.putString(context, "userInfo_" + userId, "SESSION_ID", sessionId);
				User user = new User(userId, userName, null, sessionId, isBind);
				MainApplication application = (MainApplication) context.getApplicationContext();
				application.setUser(user);
				
				if(handler != null){
					Message msg = new Message();
					msg.what = SUCCESS;
					handler.sendMessage(msg);
				}
				
			}else{
				if(handler != null){
					Message msg = new Message();
					msg.what = FAIL;
					handler.sendMessage(msg);
				  }
			  }
		}catch (Exception e) {
			e.printStackTrace();
			
			if(handler != null){
				Message msg = new Message();
				msg.what = FAIL;
				handler.sendMessage(msg);
			}
		}
	}
	
}
