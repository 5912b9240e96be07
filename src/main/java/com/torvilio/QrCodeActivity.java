/*
 * Routes a link opened from a scanned QR code to a task or track screen, logging the user in first
 * when no user is held by the application. onCreate either routes at once or starts a LoginHandler
 * thread that reports back through handler with AUTO_LOGIN_SUCCESS or AUTO_LOGIN_FAIL.
 * qrIntentData copies the link's query parameters into paramMap and, by qrType, starts getUserTask
 * or getUserTrackItem. Each of those runs a worker thread that parses the server reply into
 * jsonObj and posts a result code. handler then combines jsonObj with paramMap to build the intent
 * for GeneralTaskProcess or GeneralTrackProcess, and sends failures to the Login screen with a
 * toast.
 */
package com.torvilio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.torvilio.application.MainApplication;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.User;
import com.torvilio.util.CommonUtil;
import com.torvilio.util.LoginHandler;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.TimeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 扫二维码的中转页面
 */
public class QrCodeActivity extends Activity{

	static final String LOG_TAG="QrCodeActivity";
	
	/**
	 * These two codes are handed to LoginHandler along with handler, as the message codes the
	 * login thread reports back with.
	 */
	private final int AUTO_LOGIN_SUCCESS=1;
	private final int AUTO_LOGIN_FAIL=2;
	
	/**
	 * Result codes posted by the getUserTask and getUserTrackItem worker threads to handler.
	 */
	static final int GET_TASK_SUC=3;	
	static final int GET_TASK_FAIL=4;	
	static final int GET_TRACK_SUC=5;	
	static final int GET_TRACK_FAIL=6;	
	
	private User user;
	
	/**
	 * Parsed server reply, written on a worker thread before its message is posted, and read then
	 * set back to null by handler.
	 */
	private JSONObject jsonObj;
	
	/**
	 * Raw query strings from the scanned link, keyed by parameter name; a value is null when the
	 * link lacks that parameter, which the handler's null checks turn into 0.
	 */
	private Map<String,String> paramMap=new HashMap<String,String>();
	
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler(){
		
		@Override
		public void handleMessage(android.os.Message msg) {
			 switch(msg.what){
			case AUTO_LOGIN_SUCCESS:
				// Re-read the user from the application after the login thread reports success,
				// because qrIntentData's fetches need its session id.
				user=((MainApplication)getApplication()).getUser_2();
				qrIntentData();
			break;
			case AUTO_LOGIN_FAIL:	
				toLoginIntent();			
			break;
			case GET_TASK_SUC:
				Intent intent=null;					 
				try {					 
					// Only a positive state routes onward; otherwise no intent is started and this
					// activity stays open.
					int state=jsonObj.getInt("state");
					if(state>0){							
						intent=new Intent(QrCodeActivity.this,GeneralTaskProcess.class);						 
						intent.putExtra("taskId", jsonObj.getInt("taskId"));							 
						intent.putExtra("taskUserId", jsonObj.getInt("taskUserId"));
						intent.putExtra("taskTopic", jsonObj.getString("topic"));	
						int taskType=jsonObj.getInt("taskType");
						intent.putExtra("taskType", taskType);
						// Task type 4 takes its product fields from the scanned link rather than
						// the reply; e.g. a link with productId=12 and no companyId gives
						// productId 12 and companyId 0.
						if(taskType==4){//带产品的	
							String productIdStr=paramMap.get("productId");
							int productId=0;
							if(productIdStr!=null)
								productId=Integer.parseInt(productIdStr);
							String companyIdStr=paramMap.get("companyId");
							int companyId=0;
							if(companyIdStr!=null)
								companyId=Integer.parseInt(companyIdStr);
						
							String trackValueTypeIdStr=paramMap.get("trackValueTypeId");
							int trackValueTypeId=0;
							if(trackValueTypeIdStr!=null)
								trackValueTypeId=Integer.parseInt(trackValueTypeIdStr);
							String trackIdStr=paramMap.get("trackItemId");
							int trackId=0;
							if(trackIdStr!=null)
								trackId=Integer.parseInt(trackIdStr);
							intent.putExtra("productId", productId);
							intent.putExtra("trackId", trackId);
							intent.putExtra("companyId", companyId);
							intent.putExtra("trackValueTypeId", trackValueTypeId);
							intent.putExtra("trackValueType", paramMap.get("trackValueType"));
						}
						// Finishing right after the launch keeps this routing screen out of the
						// back stack.
						startActivityForResult(intent, 1);
						QrCodeActivity.this.finish();
					}			 
				}catch (JSONException e) {								
					e.printStackTrace();
				}catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Cleared so a later message cannot act on this reply again.
				jsonObj=null;
			break;
			case GET_TASK_FAIL:
				Toast.makeText(QrCodeActivity.this, "扫描出错,你可以先登录试一下!", Toast.LENGTH_SHORT).show();	
				toLoginIntent();
			break;
			case GET_TRACK_SUC:
				Intent intent1=null;					 
				try {					 
					int state=jsonObj.getInt("state");
					if(state>0){							
						intent1=new Intent(QrCodeActivity.this,GeneralTrackProcess.class);						 
						intent1.putExtra("trackId", jsonObj.getInt("trackItemId"));							 
						intent1.putExtra("trackUserId", jsonObj.getInt("trackUserId"));
						intent1.putExtra("trackContent", jsonObj.getString("content"));
						int trackType=jsonObj.getInt("trackType");
						intent1.putExtra("trackType",trackType);
						// Track type 8 carries product fields from the link; unlike the task
						// branch, the track id comes from the reply's trackItemId, not from the
						// query.
						if(trackType==8){//带产品的
							String productIdStr=paramMap.get("productId");
							int productId=0;
							if(productIdStr!=null)
								productId=Integer.parseInt(productIdStr);
							String companyIdStr=paramMap.get("companyId");
							int companyId=0;
							if(companyIdStr!=null)
								companyId=Integer.parseInt(companyIdStr);
							
							String trackValueTypeIdStr=paramMap.get("trackValueTypeId");
							int trackValueTypeId=0;
							if(trackValueTypeIdStr!=null){
								trackValueTypeId=Integer.parseInt(trackValueTypeIdStr);
							}
							intent1.putExtra("productId", productId);
							intent1.putExtra("companyId", companyId);
							intent1.putExtra("trackValueTypeId", trackValueTypeId);
							intent1.putExtra("trackValueType", paramMap.get("trackValueType"));
						}
						startActivityForResult(intent1, 1);
						QrCodeActivity.this.finish();
					}												
				}catch (JSONException e) {								
					e.printStackTrace();
				}catch (NumberFormatException e) {
					e.printStackTrace();
				}
				jsonObj=null;
			break;
			case GET_TRACK_FAIL:
				Toast.makeText(QrCodeActivity.this, "扫描出错,你可以先登录试一下!", Toast.LENGTH_SHORT).show();		
				toLoginIntent();
			break;
			}			 
		 }
	 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both setTheme and requestWindowFeature must run before the window content is created, so
		// they come before super.onCreate.
		if(WindowConstant.isPad) {
			setTheme(R.style.CustomActionBarThemeForPad);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}					
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		MainApplication mainApp=(MainApplication)getApplication();
		user=mainApp.getUser_2();	
		if(user==null){//没有登陆		
			// Stored login type 0 is the app's own account and 1 is Sina Weibo; any other value
			// starts neither a login nor routing.
			int loginType=PreferenceUtil.getInt(QrCodeActivity.this, "USERS", "LOGIN_TYPE", 0);	
			if(loginType==0){//系统用户																													
					int userId=PreferenceUtil.getInt(QrCodeActivity.this, "USERS", "LAST_LOGIN_USER_ID", 0);
					System.out.println("---------------userId:"+userId);
					// Auto-login is tried only when an earlier login left a positive user id; 0
					// means no earlier login was recorded.
					if(userId>0)	{																	
						Thread login=new Thread(new LoginHandler(QrCodeActivity.this,handler,loginType,AUTO_LOGIN_SUCCESS,AUTO_LOGIN_FAIL));	
						login.start();
					}					
					else toLoginIntent();	
			}else if(loginType==1){//新浪微博
				 long expiresTime=PreferenceUtil.getLong(QrCodeActivity.this, "SINNA_INFO", "SINA_EXPIRES_TIME");
				// The Weibo login is reused only while the current time is before its stored
				// expiry time; otherwise the user must log in again.
				if(TimeUtil.getDateTime().getTime()<expiresTime){
					Thread login=new Thread(new LoginHandler(QrCodeActivity.this,handler,loginType,AUTO_LOGIN_SUCCESS,AUTO_LOGIN_FAIL));	
					login.start();
				}else toLoginIntent();
			}	
			
			
		}else{//已经登陆
			qrIntentData();
		}					
    }
	
	private void qrIntentData(){
		String action=getIntent().getAction();		
		// Only ACTION_VIEW launches with a data URI are routed; any other launch does nothing
		// here.
		if(Intent.ACTION_VIEW.equals(action)){	
			Uri uri=getIntent().getData();			
			if(uri!=null){
				String qrType=uri.getQueryParameter("qrType");
				// Every parameter is stored even when absent, so the handler sees null and applies
				// its default of 0.
				paramMap.put("qrType", uri.getQueryParameter("qrType"));
				paramMap.put("productId", uri.getQueryParameter("productId"));
				paramMap.put("companyId", uri.getQueryParameter("companyId"));
				paramMap.put("trackValueTypeId", uri.getQueryParameter("trackValueTypeId"));
				paramMap.put("trackValueType", uri.getQueryParameter("trackValueType"));
				paramMap.put("trackItemId", uri.getQueryParameter("trackItemId"));				
				if(qrType!=null){					
					try {
					// qrType 1 is a task and 2 a bookmark (track item); a missing or non-positive
					// id skips the fetch, and a non-numeric value is caught below.
					int int_qrType=Integer.parseInt(qrType);	
					if(int_qrType==1){//任务					
						String taskIdStr=uri.getQueryParameter("taskId");
						int taskId=0;
						if(taskIdStr!=null)taskId=Integer.parseInt(taskIdStr);
						if(taskId>0) getUserTask(taskId);						
					}else if(int_qrType==2){//书签
						String trackItemIdStr=uri.getQueryParameter("trackItemId");
						int trackItemId=0;
						if(trackItemIdStr!=null) trackItemId=Integer.parseInt(trackItemIdStr);
						if(trackItemId>0) getUserTrackItem(trackItemId);
					}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}		
	}
	
	
	private void toLoginIntent(){
		Intent intent=new Intent();	
		intent.putExtra("needRedirect", true);
		intent.setClass(QrCodeActivity.this, Login.class);
		startActivity(intent);
		// Finishing here makes the login screen replace this one instead of stacking on it.
		QrCodeActivity.this.finish();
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
		// The analytics page "Index" is opened here and closed in onPause, so the two calls must
		// stay paired.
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
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);		
	}
	
	public void getUserTask(final int taskId){
		
		new Thread(){
			public void run() {
				// Runs off the UI thread; a null result counts as failure.
				String result=CommonUtil.getUserTask(taskId,user.getSessionId());
				if(result!=null){																									
					JSONTokener jsonParser=new JSONTokener(result);										
					try {						
						jsonObj=(JSONObject) jsonParser.nextValue();									
					} catch (JSONException | ClassCastException e) {						
						e.printStackTrace();
					}
					Message message=new Message();
					message.what=jsonObj!=null?GET_TASK_SUC:GET_TASK_FAIL;
					handler.sendMessage(message);												
				}else{
					Message message=new Message();
					message.what=GET_TASK_FAIL;
					QrCodeActivity.this.handler.sendMessage(message);
				}			
			};
		}.start();		
	}
	
	public void getUserTrackItem(final int trackItemId){
		
		new Thread(){
			public void run() {
				// Same flow as getUserTask, but for a track item, reporting with the GET_TRACK
				// codes.
				String result=CommonUtil.getUserTrack(trackItemId,user.getSessionId());
				if(result!=null){
					JSONTokener jsonParser;
					
					jsonParser=new JSONTokener(result);					
					try {
						jsonObj=(JSONObject) jsonParser.nextValue();									
					} catch (JSONException | ClassCastException e) {						
						e.printStackTrace();
					}
					Message message=new Message();
					message.what=jsonObj!=null?GET_TRACK_SUC:GET_TRACK_FAIL;
					handler.sendMessage(message);	
					
				}else{
					Message message=new Message();
					message.what=GET_TRACK_FAIL;
					QrCodeActivity.this.handler.sendMessage(message);
				}			
			};
		}.start();
	}
}
