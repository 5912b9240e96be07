/*
 * Static calls to the app's server through HttpUtil. autoLogin posts the stored account and
 * password and writes the returned session id back into the same preferences. The other methods
 * build GET URLs from their ids and pass the session id along with the request. The share, track
 * and task getters swallow exceptions and return null, but autoLogin and upFindShowTasks pass
 * exceptions on to the caller.
 */
package com.torvilio.util;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommonUtil {
	
	public static int autoLogin(SharedPreferences userInfoSharedPreferences)throws Exception{
		
		// Missing keys read as empty strings, and these are still posted.
		String userAccount = userInfoSharedPreferences.getString("USER_ACCOUNT", "");
		String passWord	   = userInfoSharedPreferences.getString("PASS_WORD", "");
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("userAccount", userAccount);
		map.put("passWord", passWord);
		
		String url = "https://www.trailapp.example/mobileUser/login.action";
		System.out.println("-----------------url:" + url);
		
		String result = HttpUtil.postRequest(url,map);
		
		System.out.println("result:" + result);
		
		// A body that is not JSON, or one with no userId, throws a JSONException out of this
		// method.
		JSONObject jsonObj = new JSONObject(result);
		
		int userId = jsonObj.getInt("userId");
		
		int loginState = -1;
		
		// A positive userId is the only success signal, giving 1. Any other value leaves the
		// result at -1.
		if (userId > 0) {
			String sessionId = jsonObj.getString("sessionId");
			String userName = jsonObj.getString("userName");
			
			// commit() writes the session id before returning, so a read straight after sees it.
			userInfoSharedPreferences
					.edit().putString("SESSION_ID", sessionId)
							.commit();
			loginState = 1;
		}
		return loginState;
	}
	
	/**
	 * Returns the raw response body; unlike the methods below, it does not catch request failures.
	 */
	public static String upFindShowTasks(String sessionId) throws Exception {
		String url = "https://www.trailapp.example/mobileTask/upFindShowTask.action";
		System.out.println("--------------------sessionId-------------***");
		return HttpUtil.getRequest(url,sessionId);
	}
	
	public static String getShareStr(int trackItemId,int dataType,int dataId,String sessionId){
		String result = null;
		
		// The ids are concatenated straight into the query string.
		String url = "https://www.trailapp.example/social/makeContentForOutsideShare.action?trackItemIdStr=" + trackItemId + "&dataType="+ dataType + "&dataId=" + dataId;
		
		try {
			result = HttpUtil.getRequest(url,sessionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static String getSocailShareStr(int postId,String sessionId){
		String result = null;
		
		String url = "https://www.trailapp.example/social/makeContentForOutsideShare.action?postId=" + postId;
		
		try {
			result = HttpUtil.getRequest(url,sessionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static String getUserTrack(int trackItemId,String sessionId) {
		
		String result = null;
		String url = "https://www.trailapp.example/mobileFile/getUserTrackItem.action?trackItemId="+trackItemId;
		try {
			result = HttpUtil.getRequest(url,sessionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String getUserTask(int taskId,String sessionId) {
		
		String result = null;
		String url = "https://www.trailapp.example/mobileTask/getUserTask.action?taskId="+taskId;
		try {
			result = HttpUtil.getRequest(url,sessionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
