/*
 * Background service that polls a task server every five seconds on one worker thread and
 * broadcasts new results to the app's own package under a replaceable action name. onStartCommand
 * reads the last logged-in user and session from preferences. On the first start it registers a
 * CommandReceiver and starts the polling loop. The receiver flips flags that choose which fetches
 * the loop runs. Each fetch runs on a new thread and parses JSON. When the app is in the
 * background, the task fetches also post notifications that open TaskRecord. Lighten items collect
 * in a shared list, locked by synchronizing on it, and are released once their start time of day
 * has passed.
 */
package com.torvilio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torvilio.TaskRecord;
import com.torvilio.common.ResultCode;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.TimeUtil;
import com.torvilio.version.update.NotificationUtil;
import com.torvilio.common.UpdateAlertConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAlertService extends Service {
	static final String LOG_TAG = "UpdateAlertService";

	/**
	 * Static action for outgoing broadcasts; a broadCastName extra received by CommandReceiver
	 * replaces it for all instances.
	 */
	public static String sendToBroadCastName="com.torvilio.Alert.NEWDATA";
	
	/**
	 * Reloaded from preferences on every start command, defaulting to 0 and ""; sessionId goes
	 * with every HTTP request.
	 */
	private int userId;
	private String sessionId;
	/**
	 * Null until the first start command; the null check there keeps the receiver and the polling
	 * loop from being started twice.
	 */
	CommandReceiver cmdReceiver;
	
	/**
	 * Cleared at the end of each polling pass.
	 */
	private boolean newDateFlag=false;

	/**
	 * Polling switches written by CommandReceiver and fetch threads. findLigData and
	 * upFindShowTasks run once per request, findFollowMeTasks repeats every pass, and
	 * getFollowMeState repeats until the server reports stopped or a stop command arrives.
	 */
	private boolean findLigData=true;
	private boolean upFindShowTasks=true;
	private boolean findFollowMeTasks=true;
	private boolean getFollowMeState=false;
	
	/**
	 * Lighten items, newest first, each carrying an isShow marker; every access synchronizes on
	 * the list itself.
	 */
	List<JSONObject> lightenDataList=new ArrayList<JSONObject>();
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
	
	Notification m_Notification;
	NotificationManager m_NotificationManager;
	PendingIntent m_PendingIntent;
	/**
	 * The polling loop runs while this is true; onDestroy clears it.
	 */
	boolean flag;
	
	LocalBroadcastManager localBroadcastManager;
	private final IBinder mBinder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		// 返回实例
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		Log.i(LOG_TAG, "UpdateAlertService--------------------------onUnbind-----");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate(){
		Log.i(LOG_TAG, "UpdateAlertService--------------------------onCreate-----");
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId){
		Log.i(LOG_TAG, "UpdateAlertService--------------------------onStartCommand-----");
		
		//用户信息相关
		userId=PreferenceUtil.getInt(getApplicationContext(), "USERS", "LAST_LOGIN_USER_ID", 0);
		System.out.println("===================UpdateAlertService userId:"+userId);
		sessionId=PreferenceUtil.getString(this, "userInfo_"+userId, "SESSION_ID", "");
		System.out.println("===================UpdateAlertService sessionId set:"+(sessionId!=null && sessionId.length()>0));
		
		if(cmdReceiver == null){
		cmdReceiver = new CommandReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torvilio.UpdateAlertService.NEWDATA");
		this.registerReceiver(cmdReceiver, filter);
		
		doJob();
		}
		
		// The command result comes from the base Service implementation.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Each pass sleeps first, so the first fetch happens five seconds after the start. The fetches
	 * run on their own threads, so curLightData in the same pass may run before a lighten fetch
	 * has added its items; those items show on a later pass.
	 */
	public void doJob(){
		Log.i(LOG_TAG, "--------------------------doJob-----");
		flag=true;
		new Thread(){
			public void run(){
        		while(flag) {
        			try {
						Thread.sleep(5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
        			
        			// The flag is cleared before the fetch; the fetch sets it again only on an
        			// exception, which retries on the next pass.
        			if(findLigData){
        				findLigData=false;
        				doFindLightenData();
        			}
        			
        			if(lightenDataList.size()>0){
        				curLightData();
        			}
        			
        			if(upFindShowTasks){  
        				upFindShowTasks=false;
        				doUpFindShowTasks();
        			}
        			
        			if(findFollowMeTasks){
        				doFindFollowMeTasks();
        			}
        			
        			if(getFollowMeState){
        				getFMTaskState();
        			}
        			
        			setNewDateFlag(false);
        		}
			}
		}.start();
	}
	
	/**
	 * Expects state not 0, then size and lTaskSize above 0, then lJsonMaps keyed lJsonMap0 upward.
	 * Each of those holds rJsonMaps keyed rJsonMap0 upward, and each of those holds a
	 * processDataList array. Every array entry not already stored is added with isShow 0.
	 */
	public void doFindLightenData(){
		new Thread(){
			public void run(){
				String preFindTime=PreferenceUtil.getString(getApplicationContext(), "TorvilioAndroidCommon_"+userId, 
        				"LIGHTEN_FIND_TIME", "");
				try {
					JSONObject jsonObj=queryTodayLightData();
	        		if(jsonObj.getInt("state")!=0){	//有数据
	        			if(jsonObj.getInt("size")>0 && jsonObj.getInt("lTaskSize")>0){	//当前时间段有数据
		        			JSONObject lJsonMaps=jsonObj.getJSONObject("lJsonMaps");
		        			for(int k=0;k<lJsonMaps.length();k++){
			        			JSONObject rJsonMaps=lJsonMaps.getJSONObject("lJsonMap"+k).getJSONObject("rJsonMaps");
			        			for(int i=0;i<rJsonMaps.length();i++){
			        				JSONObject lightenDataMap=rJsonMaps.getJSONObject("rJsonMap"+i);
			        				JSONArray processDataList=lightenDataMap.getJSONArray("processDataList");
			
			        				int dataLength=processDataList.length();
			        				if(dataLength>0){
			        					for(int j=0;j<dataLength;j++){
			        						JSONObject dataObj=processDataList.getJSONObject(j);
			        						// The key is taken before isShow is added, matching
			        						// hasLightData, which strips isShow from stored copies
			        						// before comparing.
			        						String dataKey=dataObj.toString();
			        						dataObj.put("isShow", 0);//是否显示给用户
			        						synchronized(lightenDataList){
			        							if(!hasLightData(dataKey)){
			        								// Index 0 puts later entries first.
			        								lightenDataList.add(0, dataObj);//逆序添加
			        							}
			        						}
			        					}
			        				}
			        			}
		        			}
	        			}
	        		}
				} catch (Exception e) {
					e.printStackTrace();
					findLigData=true;
				}
			}
		}.start();
	}
	
	/**
	 * For each unshown item, builds today's date plus the time part of relaBeginTimeOfCover and
	 * shows the item if now is later. Example: with a value ending " 09:30:00", the item is
	 * released on the first pass after 09:30 today. Flipping isShow to 1 on the shared object
	 * means each item is broadcast at most once. Items with bad JSON are skipped.
	 */
	public void curLightData(){
		List<JSONObject> showLDList=new ArrayList<JSONObject>();
		if(lightenDataList.size()>0){
			Date curDate=TimeUtil.getDateTime();
			// Today's date part, such as "yyyy-MM-dd", taken before the space.
			String curDayStr=tDateFormat.format(curDate).split(" ")[0];
			synchronized(lightenDataList){
			for(int i=0;i<lightenDataList.size();i++){
				JSONObject obj=lightenDataList.get(i);
				try {
					Date beginTime=TimeUtil.StringToDate(curDayStr + " " +obj.getString("relaBeginTimeOfCover").split(" ")[1]);
					if((obj.getInt("isShow")==0) && (curDate.getTime()>beginTime.getTime())){
						obj.put("isShow", 1);
						showLDList.add(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			}
			if(showLDList.size()>0){
				//上传最终数据到前台
				Intent intent = new Intent();
				System.out.println("-----sendToBroadCastName:"+sendToBroadCastName);
		    	intent.setAction(sendToBroadCastName);
		    	// The list's toString gives a bracketed, comma-separated run of each object's JSON
		    	// text.
		    	intent.putExtra("jsonStr", showLDList.toString());
		    	intent.putExtra("dataType", ResultCode.LIGHTEN_DATA);
		    	// Limits delivery to receivers in this app's package.
		    	intent.setPackage(getPackageName());
		    	this.sendBroadcast(intent);
	    	}
		}
	}
	
	/**
	 * Runs once per CMD_START_UP_TASK_SESSION, since the loop clears the flag and nothing here
	 * sets it again. It needs state above 0 and maps.curMapSize above 0. In the background it
	 * posts one notification per curMaps entry, keyed curMap0 upward. It always broadcasts the
	 * whole raw response, with isNotificationed 1 or 0.
	 */
	public void doUpFindShowTasks(){
		new Thread(){
			public void run(){
				try {
					String url="https://www.tasks.example/mobileTask/upFindShowTask.action";
					String result=HttpUtil.getRequest(url,sessionId);
					JSONObject jsonObj=new JSONObject(result);
					int state=jsonObj.getInt("state");
					if(state>0){//有数据
						JSONObject maps=jsonObj.getJSONObject("maps");
						if(maps!=null && maps.length()>0){
							int curMapSize=maps.getInt("curMapSize");
			    			if(curMapSize>0){
			    				boolean isBackGround=NotificationUtil.isBackground(getBaseContext());
			    				System.out.println("-----isBackGround:"+isBackGround);
			    				Intent intent = new Intent();
			    				if(isBackGround){//后台运行
			    					JSONObject curMaps=maps.getJSONObject("curMaps");
			    					for(int i = 0; i<curMaps.length();i++){
			    						JSONObject curMap=curMaps.getJSONObject("curMap"+i);
			    						// Each notification opens TaskRecord on tab 0 for that
			    						// task, its owner and its topic.
			    						Intent notificationIntent = new Intent(getBaseContext(), TaskRecord.class);
			    						notificationIntent.putExtra("taskId", curMap.getInt("taskId"));
			    		    			notificationIntent.putExtra("taskUserId", curMap.getInt("userId"));
			    		    			notificationIntent.putExtra("taskTopic", curMap.getString("topic"));
			    		    			notificationIntent.putExtra("tabIndex", 0);
			    		    			NotificationUtil notificationUtil=new NotificationUtil(getBaseContext(),notificationIntent);
			    	    				notificationUtil.createBaseNotification(curMap.getInt("taskId"), "任务提醒" , curMap.getString("topic"));
			    					}
			    					intent.putExtra("isNotificationed", 1);
			    				}else{
			    					intent.putExtra("isNotificationed", 0);
			    				}
			    				intent.setAction(sendToBroadCastName);
			    				intent.putExtra("jsonStr", result);
			    				intent.putExtra("dataType",  ResultCode.ALERT_TASK);
			    				intent.setPackage(getPackageName());
			    				sendBroadcast(intent);
			    			}
			    		}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Same pattern as doUpFindShowTasks, but with no one-shot flag, so it repeats on every pass.
	 * It needs state above 0 and size above 0, and the entries are keyed fmMap0 upward under
	 * fmMaps.
	 */
	public void doFindFollowMeTasks(){
		new Thread(){
			public void run(){
				try {
					String url="https://www.tasks.example/timer/followMeReTasks.action";
					String result=HttpUtil.getRequest(url,sessionId);
					System.out.println("----------doUpFollowMeTasks---------------result:"+result);
					JSONObject jsonObj=new JSONObject(result);
					int state=jsonObj.getInt("state");
					if(state>0){//有数据
		    			if(jsonObj.getInt("size")>0){
		    				boolean isBackGround=NotificationUtil.isBackground(getBaseContext());
		    				System.out.println("-----isBackGround:"+isBackGround);
		    				Intent intent = new Intent();
		    				if(isBackGround){//后台运行
		    					JSONObject fmMaps=jsonObj.getJSONObject("fmMaps");
		    					for(int i = 0; i<fmMaps.length();i++){
		    						JSONObject curMap=fmMaps.getJSONObject("fmMap"+i);
		    						Intent notificationIntent = new Intent(getBaseContext(), TaskRecord.class);
		    						notificationIntent.putExtra("taskId", curMap.getInt("taskId"));
		    		    			notificationIntent.putExtra("taskUserId", curMap.getInt("userId"));
		    		    			notificationIntent.putExtra("taskTopic", curMap.getString("topic"));
		    		    			notificationIntent.putExtra("tabIndex", 0);
		    		    			NotificationUtil notificationUtil=new NotificationUtil(getBaseContext(),notificationIntent);
		    	    				// The message names the other user, the task they are running,
		    	    				// and the matching listening task of this user.
		    	    				notificationUtil.createBaseNotification(curMap.getInt("taskId"), 
		    	    						"跟我来开始提醒", "用户 "+curMap.getString("taskBUserName")+" 正在执行任务:"+curMap.getString("taskBtopic")
		    	    						+"。对应你的倾听任务 "+curMap.getString("topic")+"。");
		    					}
		    					intent.putExtra("isNotificationed", 1);
		    				}else{
		    					intent.putExtra("isNotificationed", 0);
		    				}
		    				System.out.println("----------doUpFollowMeTasks---------------result:"+result);
		    				System.out.println("-----sendToBroadCastName:"+sendToBroadCastName);
		    				intent.setAction(sendToBroadCastName);
	    					intent.putExtra("jsonStr", result);
	    					intent.putExtra("dataType", ResultCode.FOLLOW_ME_TASK);
	    					intent.setPackage(getPackageName());
		    				sendBroadcast(intent);
		    			}
		    		}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Polls until the server returns result 1. It then clears getFollowMeState, so the loop stops
	 * calling it, and broadcasts FOLLOW_ME_TASK_HAS_STOP. Any other result leaves polling on.
	 */
	public void getFMTaskState(){
		new Thread(){
			public void run(){
        		try {
					String url = "https://www.tasks.example/timer/followMeTaskState.action";
		    		String resultStr=HttpUtil.getRequest(url,sessionId);
		    		JSONObject jsonObj=new JSONObject(resultStr);
		    		int result=jsonObj.getInt("result");
		    		if(result==1){
		    			getFollowMeState=false;
		    			Intent intent = new Intent();
		    			System.out.println("----sendToBroadCastName:"+sendToBroadCastName);
		    	    	intent.setAction(sendToBroadCastName);
		    	    	intent.putExtra("jsonStr", resultStr);
		    	    	intent.putExtra("dataType", ResultCode.FOLLOW_ME_TASK_HAS_STOP);
		    	    	intent.setPackage(getPackageName());
		    	    	sendBroadcast(intent);
		    		}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Posts preLightTime and parses the reply as one JSON object; failures propagate to the
	 * caller.
	 */
	private JSONObject queryNewLightDataCount(String preLightTime) throws Exception{
		Map<String, String> map = new HashMap<String, String>();
		map.put("preLightTime", preLightTime);
		String url="https://www.tasks.example/mobileTask/getNewLigtenDataCount.action";
		String result=HttpUtil.postRequest(url, map, sessionId);
		return new JSONObject(result);
	}
	
	/**
	 * Posts an empty form with the session; a non-JSON reply throws.
	 */
	private JSONObject queryTodayLightData() throws Exception{
		Map<String, String> map = new HashMap<String, String>();
		String url="https://www.tasks.example/mobileTask/findTodayLigData.action";
		String result=HttpUtil.postRequest(url, map, sessionId);
		return new JSONObject(result);
	}
	
	/**
	 * Linear scan that compares each stored item, minus its isShow key, with dataKey by string.
	 * Equal content gives equal strings only when the keys keep the same order. The lock is
	 * reentrant, so calling this from inside a synchronized block on the list is fine.
	 */
	private boolean hasLightData(String dataKey) throws JSONException{
		synchronized(lightenDataList){
			for(JSONObject obj : lightenDataList){
				JSONObject copy=new JSONObject(obj.toString());
				copy.remove("isShow");
				if(copy.toString().equals(dataKey)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Broadcasts the "weiboDataChanged" action with an empty bundle.
	 */
	public void sendWeiboData(){
		Intent intent = new Intent();  
		Bundle bundle = new Bundle();  
        intent.setAction("weiboDataChanged");
        intent.putExtras(bundle);  
        sendBroadcast(intent);
	}

	/**
	 * Each broadcast may replace the outgoing action name, even without a cmd. It may also flip
	 * one polling flag, with cmd defaulting to -1. Changes take effect on the loop's next pass.
	 */
	private class CommandReceiver extends BroadcastReceiver 
    { 
        @Override 
        public void onReceive(Context context, Intent intent) 
        { 
        	System.out.println("--intent.getAction()"+intent.getAction());
            int cmd = intent.getIntExtra("cmd", -1); 
            System.out.println("---cmd:"+cmd);
            String broadCastName=intent.getStringExtra("broadCastName");
            if(broadCastName!=null){
            	sendToBroadCastName=broadCastName;
            }
            if(cmd == UpdateAlertConstant.CMD_STOP_LIGHTEN_FIND){
            	findLigData=false;
            }else if(cmd == UpdateAlertConstant.CMD_START_LIGHTEN_FIND){
            	findLigData=true;
            }else if(cmd == UpdateAlertConstant.CMD_START_UP_TASK_SESSION){
            	upFindShowTasks=true;
            }else if(cmd == UpdateAlertConstant.GET_FOLLOW_ME_TASK_STATE){
            	getFollowMeState=true;
            }else if(cmd == UpdateAlertConstant.STOP_GET_FOLLOW_ME_TASK_STATE){
            	getFollowMeState=false;
            }
        } 
    }
	
	/**
	 * Hands bound clients the running service instance; getService is package-private, so only
	 * this package can call it.
	 */
	public class LocalBinder extends Binder {
		String stringToSend = "I'm the test String";

		UpdateAlertService getService() {
			Log.i(LOG_TAG, "getService ---> " + UpdateAlertService.this);
			return UpdateAlertService.this;
		}
	}
	
	public boolean isNewDateFlag() {
		return newDateFlag;
	}

	public void setNewDateFlag(boolean newDateFlag) {
		this.newDateFlag = newDateFlag;
	}

	/**
	 * Clearing flag ends the loop after its current sleep and pass; fetch threads already started
	 * run to completion.
	 */
	@Override    
	public void onDestroy() { 
		Log.i(LOG_TAG, "--------------------------onDestroy-----");
		this.unregisterReceiver(cmdReceiver);
		flag=false;
		super.onDestroy(); 
	}
}
