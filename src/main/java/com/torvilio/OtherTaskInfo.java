/*
 * Shows another user's task: a background thread fetches it as JSON by id, and the shared handler
 * turns it into views on the UI thread. If the server rejects the session, the session is renewed
 * once from stored credentials and the load is retried once. The task body is HTML; its http
 * images are cached on external storage and drawn on a second render once downloaded. Menu items
 * and taps let the viewer like the task, ask its owner to copy it, propose it, view references, or
 * open the parent or source task in a new instance of this screen. Reflection on the platform and
 * support action bar forces an overflow menu with icons.
 */
package com.torvilio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.internal.view.menu.ActionMenuPresenter;
import android.support.v7.internal.view.menu.BaseMenuPresenter;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.support.v7.internal.view.menu.MenuPresenter;
import android.support.v7.internal.widget.ActionBarView;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.CommonUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.common.UpdateAlertConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the click and touch listeners itself, so a single onClick and a single onTouch
 * dispatch by view id.
 */
public class OtherTaskInfo extends
		com.torvilio.AlertFragmentActivity implements
		View.OnClickListener, View.OnTouchListener{

	private TextView noTaskTv;
	private TextView copyFromUserTv;
	private TextView copyFromTaskTv;
	private TextView fatherTaskTopicTv;
	private TextView taskTopicTv;
	private TextView taskContentTv;
	private TextView taskBeginTimeTv;
	private TextView taskEndTimeTv;
	private TextView taskCycleTv;
	private TextView taskLikeTv;
	
	private Button toPro;
	
	private TextView taskProRecord;
	private TextView taskProSubTaskTv;
	private TextView taskProTaskTimeTv;
	private TextView taskProDoTimeTv;
	private TextView taskCompletedStateTv;
	
	private LinearLayout taskOperWrap;
	private LinearLayout copyFromUserWrap;
	private LinearLayout copyFromTaskWrap;
	private LinearLayout fatherTaskWrap;
	private LinearLayout detailInfo;
	private ScrollView taskContentWrap;
	private ProgressBar progressBar;
	
	/**
	 * Written by the loading thread only when the response state is positive, and read by the
	 * handler after LOADING_SUCCESS. Null there means nothing loaded, which shows the no-task
	 * text.
	 */
	private JSONObject taskObj;
	private PopupWindow popuWindow;
	private int taskUserId;
	private int copyFromUserId;
	private int copyFromTaskId;
	private int fatherTaskId;
	/**
	 * Like count as last shown, seeded from recommendCount and raised by one on each LIKE_SUCCESS.
	 */
	private int recommendNum;
	private int taskId;
	private int visibleRight;
	private String taskTopic;
	/**
	 * Set before the first re-login, so a second non-positive state in the retried load ends with
	 * no further login or retry. This limits the recursion in loadTaskInfo to one extra call.
	 */
	private boolean loggedInAgain;
	
	/**
	 * Message codes for the handler: page loaded, like accepted, copy request accepted.
	 */
	static final int LOADING_SUCCESS=1;
	static final int LIKE_SUCCESS=2;
	static final int REQUEST_COPT_TASK_SUC=3;
	
	static final String LOG_TAG="OtherTaskInfo";
	EditText requestContent;
	
	/*
	 * 用于HTML中包含图片处理所定义的变量
	 */
    private String htmlStr = "";
	/**
	 * Downloads one image into external storage under picName. It then re-renders htmlStr, the
	 * last loaded task content, into the text view so the image getter finds the cached file this
	 * time.
	 */
	private final class AsyncLoadNetworkPic extends AsyncTask<String, Integer, Void>{
		private TextView mTvThree;//显示html文本的组件
		private String picName;   //图片名称，用于保存到本地和判断是否存在
		private NetworkImageGetter mImageGetter;

		public AsyncLoadNetworkPic(TextView mTvThree,String picName,NetworkImageGetter mImageGetter){
			this.mTvThree = mTvThree;
			this.picName = picName;
			this.mImageGetter = mImageGetter;
		}
		@Override
		protected Void doInBackground(String... params) {
			loadNetPic(params);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Re-renders only when the file now exists. Otherwise the render would call
			// getDrawable again, miss the cache and start yet another download.
			if (new File(Environment.getExternalStorageDirectory(), picName).exists()) {
				mTvThree.setText(Html.fromHtml(htmlStr, mImageGetter, null));
			}
		}
		/**
		 * Copies the response body into the cache file in 1 KB chunks, only on HTTP 200; other
		 * codes are just logged. Any exception is printed, and the finally block closes whichever
		 * streams were opened.
		 */
		private void loadNetPic(String... params) {
			String path = params[0];
			File file = new File(Environment.getExternalStorageDirectory(),picName);
			InputStream in = null;
			FileOutputStream out = null;
			try {
				URL url = new URL(path);
				HttpURLConnection connUrl = (HttpURLConnection) url.openConnection();
				connUrl.setConnectTimeout(5000);
				connUrl.setRequestMethod("GET");
				if(connUrl.getResponseCode() == 200){
					in = connUrl.getInputStream();
					out = new FileOutputStream(file);
					byte[] buffer = new byte[1024];//缓冲区域
					int len = 0;
					while((len=in.read(buffer)) != -1){
						
						out.write(buffer,0,len);
					}
				}else{
					Log.i(LOG_TAG,connUrl.getResponseCode()+"");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(in != null){
					try {
						in.close();

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(out != null){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Resolves img sources while Html.fromHtml renders the task content. An http source is looked
	 * up in external storage by the text after its last slash: a hit is decoded and scaled, and a
	 * miss starts an AsyncLoadNetworkPic and returns null, so this render leaves the image out.
	 * Non-http sources give null.
	 */
	private final class NetworkImageGetter implements Html.ImageGetter{

		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			if (source.startsWith("http")) {
				System.out.println("------------------path:" + source);
				// Cache key is the last path segment, so .../img/a1.png becomes a1.png, and two
				// URLs ending in the same name share one file.
				String picName = source.substring(source.lastIndexOf("/")+1,
						source.length());
				System.out.println("------------------picName:" + picName);
				File file = new File(Environment
						.getExternalStorageDirectory(), picName);
				if (file.exists()) {// 判断本地文件中是否含有图片
					drawable = Drawable.createFromPath(file
							.getAbsolutePath());
					if (drawable != null) {
						int w = drawable.getIntrinsicWidth();
						int h = drawable.getIntrinsicHeight();
						// Scales both sides by displayWidth/displayHeight in integer math,
						// multiplying first to keep precision. On a 720x1280 screen a 400x300
						// image gets bounds of 225x168.
						w = WindowConstant.displayWidth * w / WindowConstant.displayHeight;
						h = WindowConstant.displayWidth * h / WindowConstant.displayHeight;
						drawable.setBounds(0, 0, w, h);
					}
				} else {
					AsyncLoadNetworkPic networkPic = new AsyncLoadNetworkPic(
							taskContentTv, picName, this);
					// Passes this getter so that, once the download ends, the re-render goes
					// through the same cache lookup.
					networkPic.execute(source);
				}
			}
			return drawable;
		}
		
	}
	
	/** Called when the activity is first created. */
	 @Override
	 public void onCreate(Bundle savedInstanceState) {	  
		 // Extras are read before super.onCreate; a missing taskId or taskUserId defaults to 0.
		 Intent intent = this.getIntent();
		 taskId=intent.getIntExtra("taskId", 0);
		 taskTopic=intent.getStringExtra("taskTopic");
		 taskUserId=intent.getIntExtra("taskUserId", 0);
		 super.onCreate(savedInstanceState); 
		 setContentView(R.layout.task_show);		   
		 initView();
		 setOverflowShowingAlways();
		 // Starts after initView so the views the handler touches exist when the message arrives.
		 // LOADING_SUCCESS is sent whether or not loading filled taskObj, and the handler treats
		 // null as no task.
		 Thread newThread = new Thread(){
			public void run(){
				loadTaskInfo();
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
			}
		};
		newThread.start();
	 }
	 
	
	 
	 /**
	  * 初始化界面控件并绑定点击、触摸事件
	  */
	 private void initView(){
		 // Looks up every view once. The handler and listeners use these fields later, so this
		 // must run after setContentView and before the loading thread starts.
		 taskContentWrap=(ScrollView) this.findViewById(R.id.task_content_wrap);
		 progressBar=(ProgressBar) this.findViewById(R.id.progress_bar);
		 copyFromUserWrap=(LinearLayout) this.findViewById(R.id.copy_from_user_wrap);
		 copyFromTaskWrap=(LinearLayout) this.findViewById(R.id.copy_from_task_wrap);
		 fatherTaskWrap=(LinearLayout) this.findViewById(R.id.father_task_wrap);
		 detailInfo=(LinearLayout) this.findViewById(R.id.detail_info_wrap);
		 
		 noTaskTv=(TextView) this.findViewById(R.id.no_task);
		 copyFromUserTv=(TextView) this.findViewById(R.id.copy_from_user);
		 copyFromTaskTv=(TextView) this.findViewById(R.id.copy_from_task);
		 fatherTaskTopicTv=(TextView) this.findViewById(R.id.father_task_topic);
		 taskTopicTv=(TextView) this.findViewById(R.id.task_topic);
		 taskContentTv=(TextView) this.findViewById(R.id.task_content);
		 taskBeginTimeTv=(TextView) this.findViewById(R.id.task_begin_time);
		 taskEndTimeTv=(TextView) this.findViewById(R.id.task_end_time);	
		 taskCycleTv=(TextView) this.findViewById(R.id.task_cycle);
		 taskLikeTv=(TextView) this.findViewById(R.id.task_like);
		 taskCompletedStateTv=(TextView) this.findViewById(R.id.track_completed_state);
		 taskProTaskTimeTv=(TextView) this.findViewById(R.id.process_passed_time);
		 taskProDoTimeTv=(TextView) this.findViewById(R.id.process_total_exe_time);
		 taskProSubTaskTv=(TextView) this.findViewById(R.id.process_subtask_count);
		 taskProRecord=(TextView) this.findViewById(R.id.process_record_count);
		 
		 toPro=(Button) this.findViewById(R.id.to_pro);
		 // This activity's onClick acts only on the to_pro id.
		 toPro.setOnClickListener(this);
		 
		 // Uses touch listeners rather than click listeners: onTouch opens a task on ACTION_DOWN.
		 copyFromUserTv.setOnTouchListener(this);
		 copyFromTaskTv.setOnTouchListener(this);
		 fatherTaskTopicTv.setOnTouchListener(this);
		 
		 user.getUserId();
	 }

	 
	 //获取任务信息
	 public void loadTaskInfo(){
			// Blocking GET with the current session, so this must run off the UI thread. A
			// positive state keeps the whole JSON object in taskObj. Any other state triggers at
			// most one re-login and retry, or sends the user to Login when no account and password
			// are stored.
			String url="https://www.taskshare.example/mobileTask/turnShowTask.action?taskId="+taskId;
			try {
				 String dataListStr=HttpUtil.getRequest(url, user.getSessionId());
				JSONTokener jsonParser = new JSONTokener(dataListStr);   
				// nextValue is cast to JSONObject, so a non-object body throws. Like any network
				// or parse error, that is only printed and leaves taskObj null.
				JSONObject jsonObj =(JSONObject)jsonParser.nextValue();  
				Log.v(LOG_TAG, "jsonObj:" + jsonObj);
				int state = jsonObj.getInt("state");
				if (state > 0) {
					taskObj=jsonObj;
				}else if (!loggedInAgain) {
					loggedInAgain = true;
					//重新登录
					SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(this,
							"userInfo_"+user.getUserId());
					String mobileNumber = sharedPreferences.getString("USER_ACCOUNT", "");
					String password = sharedPreferences.getString("PASS_WORD", "");
					// Automatic login is attempted only when both stored values are non-empty.
					if(!mobileNumber.equals("")&&!password.equals("")){
						//自动登录重新获取session
						// log in again before the one retry, so that it sends the new session
						new LoginHandler().run();
						// After the session changes, broadcasts to the update-alert service with
						// CMD_START_UP_TASK_SESSION as its cmd.
						Intent serverIntent = new Intent();
						serverIntent.setAction("com.torvilio.UpdateAlertService.NEWDATA");
						serverIntent.putExtra("cmd", UpdateAlertConstant.CMD_START_UP_TASK_SESSION);
						this.sendBroadcast(serverIntent);
						//加载当前任务信息
						loadTaskInfo();
					}else{
						// With no stored credentials, Login replaces this screen; finish is called
						// here from the loading thread.
						Intent logic = new Intent();
						logic.setClass(this, Login.class);
						startActivity(logic);
						this.finish();	
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	 	 
	 }
	 
	 /**
	  * Refreshes the session in place: CommonUtil.autoLogin works on the user's preferences, and
	  * SESSION_ID is then read from them as the user's session id (empty if absent). Its run is
	  * called directly, so it blocks the caller rather than starting a thread.
	  */
	 class LoginHandler implements Runnable {
		 JSONObject jsonObj = null;

		@Override
		public void run() {
			try {
				SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(OtherTaskInfo.this,
						"userInfo_"+user.getUserId());
				CommonUtil.autoLogin(sharedPreferences);
				user.setSessionId(sharedPreferences.getString("SESSION_ID", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	 
	 /**
	  * Created on the UI thread while the activity is constructed, so its messages are handled
	  * there. The loading, like and copy threads post their results here, and this handler updates
	  * the views for them.
	  */
	 final  Handler handler =new Handler(){
			public void handleMessage(Message msg){ 
				if(msg.what == LOADING_SUCCESS){
					progressBar.setVisibility(View.GONE);
					 try {
						 // A missing taskObj counts as right 0 and shows the no-task text instead
						 // of the content.
						 int right=taskObj==null?0:taskObj.getInt("right");
						 if(right==0){
							 noTaskTv.setVisibility(View.VISIBLE);
						 }else{
							 taskContentWrap.setVisibility(View.VISIBLE);
							 visibleRight=taskObj.getInt("visibleRight");
							 // Copy-source and parent rows stay hidden unless their ids are
							 // non-zero, and the ids are kept for onTouch. Keys are read exactly
							 // as spelled: copyForm for the user fields and copyFrom for the task
							 // id.
							 if (taskObj.getInt("copyFormUserId")!=0) {								
								  copyFromUserId=taskObj.getInt("copyFormUserId");
								  copyFromTaskId=taskObj.getInt("copyFromTaskId");
								  copyFromUserTv.setText(taskObj.getString("copyFormUserName"));
								  copyFromTaskTv.setText(taskObj.getString("copyFormTaskTopic"));
								  copyFromUserWrap.setVisibility(View.VISIBLE);
								  copyFromTaskWrap.setVisibility(View.VISIBLE);
							  }
							 if (taskObj.getInt("fatherTaskId")!=0) {								
								  fatherTaskId=taskObj.getInt("fatherTaskId");
								  fatherTaskTopicTv.setText(taskObj.getString("fatherTaskTopic"));
								  fatherTaskWrap.setVisibility(View.VISIBLE);
							  }
							 taskTopicTv.setText(taskObj.getString("topic"));
							 NetworkImageGetter mImageGetter = new NetworkImageGetter();
							 // htmlStr keeps the raw content so AsyncLoadNetworkPic can re-render
							 // it once an image arrives.
							 htmlStr = taskObj.getString("content");
							 taskContentTv.setText(Html.fromHtml(taskObj.getString("content"),mImageGetter,null));
							 taskBeginTimeTv.setText(taskObj.getString("beginTime"));
							 taskEndTimeTv.setText(taskObj.getString("endTime"));
							 System.out.println("---executeTimeStr:"+taskObj.get("executeTimeStr"));
							 // An empty executeTimeStr shows a double dash placeholder.
							 if ("".equals(taskObj.get("executeTimeStr"))) {
								 taskCycleTv.setText("--");
							} else {							
								 taskCycleTv.setText(taskObj.getString("executeTimeStr"));
							}						
							 
							 int isCompleted=taskObj.getInt("isCompleted");
							 int subTaskCount=taskObj.getInt("subTaskCount");
							 int recordCount=taskObj.getInt("recordCount");
							 int totalExecutePeriodTime=taskObj.getInt("totalExecutePeriodTime");
							 int passedTimePeriodOfTrack=taskObj.getInt("passedTimePeriodOfTrack");
							 int recommendCount=taskObj.getInt("recommendCount");
							 int isRecommend=taskObj.getInt("isRecommend");
							 // Only isCompleted values 0, -2 and 1 set a state label; any other
							 // value leaves the layout's text.
							 if(isCompleted==0){							
								 taskCompletedStateTv.setText("进行中");
							 }else if(isCompleted==-2){
								 taskCompletedStateTv.setText("未确定开始");
							 }else if(isCompleted==1){
								 taskCompletedStateTv.setText("已完成");
							 }
							 // Numbers are shown with unit suffixes for days, hours, items and
							 // records.
							 taskProTaskTimeTv.setText(String.valueOf(passedTimePeriodOfTrack)+"天");
							 taskProDoTimeTv.setText(String.valueOf(totalExecutePeriodTime)+"小时");
							 taskProSubTaskTv.setText(String.valueOf(subTaskCount)+"个");
							 taskProRecord.setText(String.valueOf(recordCount)+"条");
							 taskLikeTv.setText(String.valueOf(recommendCount));								
							 recommendNum=recommendCount;
							 // isRecommend 1 gets the gray icon and a click listener that calls
							 // likeTask. Any other value leaves the count without a like listener.
							 if(isRecommend==1){
								 taskLikeTv.setTextColor(getResources().getColor(R.color.gray));
								  Drawable img=getResources().getDrawable(R.drawable.gray_like);
								  img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
								  taskLikeTv.setCompoundDrawables(img, null, null, null);
								  taskLikeTv.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											likeTask();
										}
								  });
							 }
							
						}								
					} catch (JSONException e) {
						// A missing key stops filling at that field and is only printed; views set
						// before it stay as they are.
						e.printStackTrace();
					}			 		
				}else if(msg.what==LIKE_SUCCESS){
					// Adds one to the shown count (7 becomes 8), switches to the orange icon and
					// turns off clicks, so the like cannot be repeated from this screen.
					recommendNum+=1;
					taskLikeTv.setText(String.valueOf(recommendNum));
					taskLikeTv.setTextColor(getResources().getColor(R.color.orange));
					Drawable img=getResources().getDrawable(R.drawable.o_like);
					img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
					taskLikeTv.setCompoundDrawables(img, null, null, null);
					taskLikeTv.setClickable(false);
				}else if(msg.what==REQUEST_COPT_TASK_SUC){
					// popuWindow was set by popuCopyTask, the only path in this class that leads
					// to copyTask and this message.
					popuWindow.dismiss();
					Toast.makeText(OtherTaskInfo.this,
							"请求践行任务发送成功！",
							Toast.LENGTH_LONG).show();
				}
				// Drops any queued messages of the same kind after handling one.
				handler.removeMessages(msg.what);
			}
	};

    /**
     * Fetches a drawable from the URL in params[0] in the background and sizes it to its intrinsic
     * dimensions; any failure returns null.
     */
    class ShowDrawable extends AsyncTask<String, Void, Drawable> {

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable drawable = null;
			try {
				URL picUrl = new URL(params[0]);			
				drawable = Drawable.createFromStream(picUrl.openStream(),"");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
					.getIntrinsicHeight());
			return drawable;
		}
	}

    /**
     * Posts the like on a worker thread, and the reply body must parse as an integer. Non-zero
     * means success and goes to the handler. Zero shows an error toast through runOnUiThread. A
     * parse or network failure is only printed.
     */
    public void likeTask(){
    	new Thread() {
			public void run() {
				// taskId is sent both in the query string and as a form parameter.
				String url = "https://www.taskshare.example/userTask/taskRecommend.action?taskId="+taskId;
				Message message = new Message();
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("taskId", taskId+"");
					String dataListStr = HttpUtil.postRequest(url, rawParams,
							user.getSessionId());
					int rest = Integer.parseInt(dataListStr);
					if (rest!=0) {
						 message.what = LIKE_SUCCESS;
						 handler.sendMessage(message);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(OtherTaskInfo.this,
										"操作出错，请刷新页面后重试。",Toast.LENGTH_SHORT).show();
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
    }
    
    
    /**
     * Builds and shows the copy-request dialog centered over the whole window. requestContent is
     * kept in a field because copyTask reads it when the confirm button fires.
     */
    public void popuCopyTask(){
        View popuView= this.getLayoutInflater().inflate(R.layout.copy_task, null);

        TextView copyTitle=(TextView) popuView.findViewById(R.id.copy_title);
        requestContent=(EditText) popuView.findViewById(R.id.request_content);
        copyTitle.setText("想要拥有相同的经历和体验吗？一定有你的理由！告诉 该任务的发布者，如果同意的话，这个任务就会被复制，成为你的任务了。");
        
        Button cancelBt=(Button) popuView.findViewById(R.id.do_cancle);
        Button sureBt=(Button) popuView.findViewById(R.id.do_sure);
        
        // The true flag makes the popup focusable so its EditText can take keyboard input.
        popuWindow = new PopupWindow(popuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,true);    
        popuWindow.setBackgroundDrawable(getDrawable());
        popuWindow.setOutsideTouchable(true); 
        popuWindow.setAnimationStyle(R.style.AppBaseTheme);
        popuWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);    
        popuWindow.update();
        System.out.println("-------------cancelBt:"+cancelBt);
        cancelBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popuWindow.dismiss();
			}
		});
        
        sureBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyTask();
				
			}
		});
        
    }
    
    
    /**
     * Transparent oval background for the popup window, so its shape does not show.
     */
    private Drawable getDrawable() {
        //设置弹出窗口的背景
        ShapeDrawable bgdrawable=new ShapeDrawable(new OvalShape());
        bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
         return bgdrawable;
    }
    
    
    //请求复制别人的任务
    public void copyTask(){
    	
    	// Read on the UI thread before the worker starts and held in a final local, so the thread
    	// never touches the EditText. Blank or whitespace-only text stops with a toast and sends
    	// nothing.
    	final String requestContentStr=requestContent.getText().toString();
    	if(requestContentStr==null||requestContentStr.trim().equals("")){
    		Toast.makeText(OtherTaskInfo.this,
					"请求内容不能为空。",Toast.LENGTH_LONG).show();
    		return;
    	}
    	
  	  new Thread(){
			public void run() {
				String url = "https://www.taskshare.example/userTask/requestTaskCopy.action?";
				// Set to true only when the reply parses to 1. Every other outcome, including
				// exceptions and other numbers, reaches the failure toast below.
				boolean sent = false;
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("taskId", taskId+"");
					// responseUserId is the task owner's id from the launching intent.
					rawParams.put("responseUserId", taskUserId+"");
					rawParams.put("requestContent", requestContentStr);
					String dataListStr = HttpUtil.postRequest(url, rawParams,
							user.getSessionId());
					int rest = Integer.parseInt(dataListStr);
					if (rest==1) {						 
						 Message msg=new Message();
						 msg.what=REQUEST_COPT_TASK_SUC;
						 sent = true;
						 handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!sent) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(OtherTaskInfo.this,
									"请求践行任务发送失败，请稍后重试。",Toast.LENGTH_SHORT).show();
						}
					});
				}
			}				
		}.start();
    	
    }
    
    
	/**
	 * These lifecycle overrides only log before calling super.
	 */
	@Override
	public void onStart() {
		Log.i(LOG_TAG,"------------------------onStart-------------");
	    super.onStart();
	}
	
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
		  Log.d(LOG_TAG, "-----------------------onKeyDown");
	      // The first back press without repeats finishes with result code 1 and the launching
	      // intent as data.
	      if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	  Intent intent = this.getIntent();	 
			  this.setResult(1,intent);
	          this.finish();
	      } 
	      return super.onKeyDown(keyCode, event);
	  }

	 @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items come from others_task_menu, and onOptionsItemSelected handles their ids.
		getMenuInflater().inflate(R.menu.others_task_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	 
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent = new Intent();
		// result stays true for every listed id, including ones that do nothing; only unknown ids
		// defer to the superclass.
		boolean result=true;
		switch (item.getItemId()){
		case R.id.action_task_info:			
			// Toggles the detail section between shown and gone.
			if(detailInfo.getVisibility()==View.VISIBLE){
				detailInfo.setVisibility(View.GONE); 
			}else{
				detailInfo.setVisibility(View.VISIBLE); 
			}
			break;
		case R.id.action_task_relation:			
			break;
		case R.id.action_task_propose:
			intent.setClass(OtherTaskInfo.this,
					Propose.class);
			intent.putExtra("taskId", taskId);
			// Propose and ReferenceToTasks are started for result with request code 1;
			// onActivityResult reads only the result code.
			this.startActivityForResult(intent, 1);
			break;
		case R.id.action_task_share_sinna:
			Toast.makeText(this, "Sinna", Toast.LENGTH_SHORT).show();
			break;
		case R.id.action_copy:
			// Opens the copy-request dialog; the request is sent only from its confirm button.
			popuCopyTask();
			break;
		case R.id.action_light:			
			break;
		case R.id.action_ref:						
			intent = new Intent(this,ReferenceToTasks.class);				
			intent.putExtra("taskId", taskId);
			this.startActivityForResult(intent,1);
			break;
	    case android.R.id.home:
	        this.finish();
	        break;
		default:
			result=super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	
	/**
	 * Turns on icons in the overflow menu by calling the non-public
	 * MenuBuilder.setOptionalIconsVisible through reflection. Only menus whose class simple name
	 * is MenuBuilder are touched, and any reflection failure is silently ignored.
	 */
	private void setOptionalIconsVisible(Menu menu){
		if (menu != null) { 
            if(menu.getClass().getSimpleName().equals("MenuBuilder")) {  
                try {  
                    Method m = menu.getClass().getDeclaredMethod( "setOptionalIconsVisible", boolean.class);  
                    m.setAccessible(true);  
                    m.invoke(menu, true); 
                } catch (Exception e) {  
                     
                }  
            }  
        }  
	}
	
	/**
	 * From Honeycomb on, the action bar menu gets icons before the normal open. Older versions use
	 * the support ActionBarView: a null menu is pulled by reflection from the superclass field
	 * mActionMenuPresenter and then that presenter's mMenu field. Other feature ids open the
	 * overflow directly and return false.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		boolean result=false;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	if(featureId==Window.FEATURE_ACTION_BAR){
	    		setOptionalIconsVisible(menu);
	    	}
	    	result=super.onMenuOpened(featureId, menu);
	    }else{
	    	//低版本系统下通过反射取得菜单
	    	ActionBarView mActionBarView = (ActionBarView) this.findViewById(R.id.action_bar);
	    	if(featureId==Window.FEATURE_ACTION_BAR){
				if(menu==null){
					try {
				    	Field menuPresenterField = mActionBarView.getClass().getSuperclass().getDeclaredField("mActionMenuPresenter");//注意android.support.v7.internal.widget.ActionBarView的继承关系
				    	menuPresenterField.setAccessible(true);
				    	//获得mMenuPresenter对象
				        ActionMenuPresenter mActionMenuPresenter = 
				        		(ActionMenuPresenter) menuPresenterField.get(mActionBarView);
				        //获得mMenu 对象，声明在android.support.v7.internal.view.menu.BaseMenuPresenter中
				    	Field menuField=BaseMenuPresenter.class
				    			.getDeclaredField("mMenu");
				    	menuField.setAccessible(true);
				    	Menu mMenu=(Menu) menuField.get(mActionMenuPresenter);
				    	menu=mMenu;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				setOptionalIconsVisible(menu);
				result=super.onMenuOpened(featureId, menu);
	    	}else{
	    		mActionBarView.showOverflowMenu();
	    	}
	    	
	    }
		return result;
	}
	
	/**
	 * Forces an overflow button in the action bar. From Honeycomb on, it sets ViewConfiguration's
	 * private sHasPermanentMenuKey to false on the shared config, so devices with a menu key still
	 * show overflow. Older versions replace the support ActionBarView's menu presenters with new
	 * ones built by reflection. Any failure is only printed.
	 */
	private void setOverflowShowingAlways() {
        try {
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        		ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
        	}else{
        		ActionBarView actionBarView = (ActionBarView) this.findViewById(R.id.action_bar);
        		
        		// Routes submenu opens to this window's onMenuOpened with the action bar feature
        		// and returns true only when a window callback exists. Closes the options menu
        		// when any menu closes.
        		MenuPresenter.Callback callback= new MenuPresenter.Callback() {

			        	@Override
			        	public boolean onOpenSubMenu(MenuBuilder subMenu) {
			        		boolean haveCallMenu=false;
			        		Window.Callback cb = getWindow().getCallback();
			        		if(cb!=null){
			        			cb.onMenuOpened(Window.FEATURE_ACTION_BAR, subMenu);//调用onMenuOpened(Window.FEATURE_ACTION_BAR, menu)
			        			haveCallMenu=true;
			        		}
			        		return haveCallMenu;
			        	}
			        	@Override
			        	public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
			        		closeOptionsMenu();
			        	}
        		};
        		Field menuPresenterField = actionBarView.getClass().getSuperclass().getDeclaredField("mActionMenuPresenter");
        		menuPresenterField.setAccessible(true);
        		ActionMenuPresenter mActionMenuPresenter=new ActionMenuPresenter(this);
        		// Reserving the overflow slot makes the presenter show an overflow button even
        		// without a menu key.
        		mActionMenuPresenter.setReserveOverflow(true);
        		mActionMenuPresenter.setCallback(callback);
        		mActionMenuPresenter.setId(R.id.action_menu_presenter);
        		menuPresenterField.set(actionBarView, mActionMenuPresenter);

        		// mExpandedMenuPresenter is declared on ActionBarView itself, unlike
        		// mActionMenuPresenter on its superclass. Its value is an inner class built
        		// through the constructor that takes the bar.
        		Field mExpandedMenuPresenterField = actionBarView.getClass().getDeclaredField("mExpandedMenuPresenter");
        		mExpandedMenuPresenterField.setAccessible(true);
        		Class<?> ExpandedActionViewMenuPresenter = Class.forName("android.support.v7.internal.widget.ActionBarView$ExpandedActionViewMenuPresenter");
        		Constructor<?> constructor = ExpandedActionViewMenuPresenter.getDeclaredConstructor(actionBarView.getClass());
        		constructor.setAccessible(true);
        		Object mExpandedMenuPresenter=constructor.newInstance(actionBarView);
        		mExpandedMenuPresenterField.set(actionBarView, mExpandedMenuPresenter);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Checks every returned result for the propose success or failure codes, whatever the
		 // requestCode.
		 if(resultCode==ResultCode.PROPOSE_SUCCESS){
			 Toast.makeText(this, "推荐成功！", Toast.LENGTH_LONG).show();
		 }else if(resultCode==ResultCode.PROPOSE_FAIL){
			 Toast.makeText(this, "推荐失败！", Toast.LENGTH_LONG).show();
		 }
        super.onActivityResult(requestCode, resultCode, data);
      }
	@Override
	public void onResume() {
		Log.i(LOG_TAG,"------------------------onResume-------------");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(LOG_TAG,"------------------------onPause-------------");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i(LOG_TAG,"------------------------onStop-------------");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG,"------------------------onDestroy-------------");
		super.onDestroy();
	}
	
	
	
    public interface OnHeadlineSelectedListener {  
        public void onArticleSelected(int position);  
    }
    
	
	@Override
	  public void onClick(View v) {
	    switch(v.getId()) {
	      case R.id.to_pro:
	    	  // Opens the record screen with this task's id, its owner, and whatever topic text is
	    	  // currently shown.
	    	  Intent intent = new Intent(OtherTaskInfo.this,
						OtherTaskRecord.class);
			  intent.putExtra("taskId",taskId);
			  intent.putExtra("taskUserId",taskUserId);
			  intent.putExtra("taskTopic",this.taskTopicTv.getText().toString());
	    	  this.startActivityForResult(intent, 1);  
	    	  break;
	      default:
	        break;
	    }
	  }
	
	

	/**
	 * On ACTION_DOWN, opens the parent or copy-source task in another instance of this activity,
	 * using ids the handler saved. Returning false leaves the event to other handlers. Touches on
	 * other registered views, such as the copy-source user, start nothing.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Intent intent = new Intent();
		Log.i(LOG_TAG,"-----------------onTouch,v:"+v.getId());
		switch (v.getId()) {
		case R.id.father_task_topic:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				intent.setClass(OtherTaskInfo.this,
						OtherTaskInfo.class);
				// The parent task is opened with the current taskUserId as its owner.
				intent.putExtra("taskId", fatherTaskId);
				intent.putExtra("taskUserId", taskUserId);
				intent.putExtra("tabIndex", 0);
				this.startActivityForResult(intent, 1);
			}
			break;
		case R.id.copy_from_task:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				intent.setClass(OtherTaskInfo.this,
						OtherTaskInfo.class);
				intent.putExtra("taskId", copyFromTaskId);
				intent.putExtra("taskUserId", copyFromUserId);
				intent.putExtra("tabIndex", 0);
				this.startActivityForResult(intent, 1);
			}
			break;
		default:
			break;
		}

		return false;
	}
}
