/*
 * Shows the details of a task loaded from the server for the task id passed in the activity's
 * intent. onStart reads the id, topic and owner id, then builds a thread that calls loadTaskInfo.
 * loadTaskInfo posts the id with the user's session and keeps the JSON reply in taskObj; on a
 * non-positive state it logs in again and retries once. The thread then sends NO_PROCESS_INFO to
 * the inherited handler when taskObj is null, or LOADING_SUCCESS_CHECKED to othersInfoHandler.
 * That handler reads isVisible from taskObj and either fills the task views, shows only process
 * info, or shows a refusal, and tells the activity's handler whether process records should load.
 */
package com.torvilio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.torvilio.util.PreferenceUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reuses the views, fields and loading thread of TaskInfoFragment, replacing what is requested and
 * how a successful load is shown.
 */
public class OthersTaskInfoFragment extends TaskInfoFragment {

	/**
	 * Message code the loading thread sends to othersInfoHandler once taskObj holds a reply;
	 * othersInfoHandler handles no other code.
	 */
	static final int LOADING_SUCCESS_CHECKED = 0;
   
	static final String LOG_TAG = "OthersTaskInfoFragment";
	
	/**
	 * Access level read from the reply. Levels -1 and 0 show only process info, 1 shows the full
	 * task and 2 shows the refusal notice. The field starts at 2, the refused value, until a reply
	 * is read.
	 */
	protected int isVisible = 2;
	
	/**
	 * Set on the first non-positive state so that loadTaskInfo logs in again and calls itself at
	 * most once; it is never cleared in this class, so the limit holds for the life of the
	 * instance.
	 */
	private boolean loggedInAgain;
	
	private Handler fHandler = null;
	
	public OthersTaskInfoFragment() {
		// Takes the inherited handler, which receives NO_PROCESS_INFO when loading fails; it
		// refers to whatever handler the superclass had set when this constructor ran.
		this.fHandler = this.handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public void onStart() {
		Log.i(LOG_TAG,"------------------------onStart-------------");
	    super.onStart();
		
	    // Missing int extras fall back to 0 and a missing topic gives null; taskId must be set
	    // before loadingThread runs, since loadTaskInfo posts it.
	    taskId = getActivity().getIntent().getIntExtra("taskId", 0);
	    taskTopic = getActivity().getIntent().getStringExtra("taskTopic");
	    taskUserId = getActivity().getIntent().getIntExtra("taskUserId", 0);
	    
	    
	    /**
	     * 初始化加载任务信息的线程
	     */
	    loadingThread = new Thread() {
	        @Override
	        public void run() {
	             // The network call runs on this thread, and the outcome is passed on as a message
	             // so that the handlers update the views.
	             loadTaskInfo();
	             // taskObj is set to null only on an empty or null reply; a thrown exception or a
	             // second refused state leaves it unchanged.
	             if (taskObj == null) { //加载出错
	                 Message message = new Message();
	                 message.what = NO_PROCESS_INFO;
	                 fHandler.sendMessage(message);
	             } else { //成功获取到任务信息
	                 Message message = new Message();
	                 message.what = LOADING_SUCCESS_CHECKED;
	                 othersInfoHandler.sendMessage(message);
	             }
	        }
	    };
	}
	
	@Override
	public void loadTaskInfo() {  
		String url = "https://www.taskapp.example/mobileTask/showTaskReference.action";
        try {
            Log.i(LOG_TAG, "url:" + url);
            
            // Only taskId is sent as a form field; the session id goes to postRequest as its own
            // argument.
            Map<String, String> rawParams = new HashMap<String, String>();
            rawParams.put("taskId", taskId + "");
            
            String dataListStr = HttpUtil.postRequest(url, rawParams, user.getSessionId());
            Log.i(LOG_TAG, "dataListStr:" + dataListStr);
            // A null or empty body sets taskObj to null, which the loading thread reports as
            // NO_PROCESS_INFO.
            if (dataListStr != null && !dataListStr.equals("")) { 
            	JSONTokener jsonParser = new JSONTokener(dataListStr);  
            	Log.i(LOG_TAG, "jsonParser:" + jsonParser);
            	// nextValue returns whatever JSON value starts the body, so a body that is not an
            	// object makes this cast throw ClassCastException, caught below.
            	JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
            	Log.i(LOG_TAG, "jsonObj:" + jsonObj);
            	
            	int state = jsonObj.getInt("state");
            	// A positive state is the only case that stores the reply; zero or a negative
            	// value leads to the single re-login attempt.
            	if (state > 0) { //请求成功
            		taskObj = jsonObj;
            	} else if (!loggedInAgain) {
            		loggedInAgain = true;
        			System.out.println("-------------user:" + user);
    			    // Credentials are kept per user in a preference file named after the user id,
    			    // for example userInfo_42 for user 42.
    			    SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(getActivity(), "userInfo_" + user.getUserId());
    			    // A silent re-login is tried only when both the stored account and the stored
    			    // password are non-empty; otherwise the Login activity is opened and this
    			    // activity finished.
    			    if (!sharedPreferences.getString("USER_ACCOUNT", "").equals("") &&
    					   !sharedPreferences.getString("PASS_WORD", "").equals("")) {
                        // log in again before the one retry, so that it sends the new session
                        new LoginHandler().run();
                        // The retry sends whatever SESSION_ID the preferences hold after the login
                        // step, or an empty string if none is stored.
                        user.setSessionId(sharedPreferences.getString("SESSION_ID", ""));
                        // The recursive call sees loggedInAgain already true, so a second refusal
                        // falls through without another login.
                        loadTaskInfo();//重新调用该方法
    				} else {
    				    Intent intent = new Intent();
                        intent.setClass(getActivity(),  Login.class);
                        startActivity(intent);
                        getActivity().finish();
    				}
        		}
            } else {
            	taskObj = null;
            }
            
        } catch (Exception e) {
        	// Any network, parse or cast error ends up here and leaves taskObj as it was.
        	e.printStackTrace();
        }
	}
	
	/**
     * 他人任务的页面的数据更新处理方法
     */
	Handler othersInfoHandler = new Handler() {       
	    @Override
	    public void handleMessage(Message msg) {
	    	Log.i(LOG_TAG,"------------msg:" + msg.what);
	        switch (msg.what) {
	        // The progress bar is hidden first, so it disappears even when a missing key makes the
	        // JSONException below cut the update short.
	        case LOADING_SUCCESS_CHECKED:
				// 移除进度条
				progressBar.setVisibility(View.GONE);
	
				//判断当前任务是否被允许访问 
				try {
					// getInt throws JSONException if isVisible is absent or not a number, which
					// skips every branch below.
					isVisible = taskObj.getInt("isVisible");
					Log.i(LOG_TAG,"handler,LOADING_SUCCESS_CHECKED,isVisible:" + isVisible);
					
					// Levels -1 and 0 show process info through updateProcessInfoContent; the task
					// content block is not made visible here.
					if (isVisible == -1 || isVisible == 0) {
						//移除进度条
						progressBar.setVisibility(View.GONE);
						
						//隐藏"正在加载..." 信息
						noTaskTv.setVisibility(View.GONE);
						
						updateProcessInfoContent();
						
						// Here process records load only when needStartProcDataLoading is set,
						// whereas level 1 always starts them.
						if (needStartProcDataLoading) {
							//新开线程加载任务过程数据
							Log.i(LOG_TAG,"handler,start process data loading");
							Message message = new Message();
							
							Bundle bundle = new Bundle();
							bundle.putInt("isVisible", isVisible);
							
							message.setData(bundle);
							
							// The activity's handler receives the access level in the bundle under
							// the key isVisible.
							message.what = OthersTaskRecord.START_LOADING_CHECKED;  
							((OthersTaskRecord)getActivity()).getOthersRecHandler().sendMessage(message);	
						}
					} else if (isVisible == 1) { //任务被允许访问								
						//隐藏"正在加载..." 信息
                        noTaskTv.setVisibility(View.GONE);
                        
                        // The owner id from the reply overwrites the one taken from the intent.
                        taskUserId = taskObj.getInt("taskUserId");
                     
				        //显示任务内容块				
				        fragLayout.findViewById(R.id.task_content_wrap).setVisibility(View.VISIBLE);
					    ((TextView) fragLayout.findViewById(R.id.task_topic)).setText(taskObj.getString("topic"));
					    
					    //获取网络图片
					    NetworkImageGetter mImageGetter = new NetworkImageGetter();
					    // htmlStr keeps the raw HTML, and the WebView loads the same string with a
					    // null base URL.
					    htmlStr = taskObj.getString("content");
					    ((WebView) fragLayout.findViewById(R.id.task_content)).loadDataWithBaseURL(
							   null, taskObj.getString("content"), "text/html", "UTF-8", null);
					    
					    //任务可见权限
					    visibleRight = taskObj.getInt("visibleRight");
					    
					    //任务来源信息
					    Log.v(LOG_TAG,"handle,LOADING_SUCCESS,copyFromUserName:" + copyFromUserName);
						// Source info is shown only for a non-zero copyFormTaskId; otherwise the
						// source line is hidden.
						if (taskObj.getInt("copyFormTaskId") != 0) {//有来源信息					
							copyFromUserName = taskObj.getString("copyFromUserName");
							copyFromTaskTopic = taskObj.getString("copyFromTaskTopic");
							
							Log.v(LOG_TAG,"handle,LOADING_SUCCESS,copyFromUserName:" + copyFromUserName);
							Log.v(LOG_TAG,"handle,LOADING_SUCCESS,copyFromTaskTopic:" + copyFromTaskTopic);
							
							//获取任务来源信息文本
							String copySourceInfoStr = "--";
							
							SpannableString spanStr = null;
							// An empty user name gives --源自焦点, six characters, and no user span.
							if ("".equals(copyFromUserName)) {//隐藏来源用户
								copySourceInfoStr += "源自焦点";
								spanStr = new SpannableString(copySourceInfoStr);
							} else {
								copySourceInfoStr += "源自" + copyFromUserName + "的任务";
								spanStr = new SpannableString(copySourceInfoStr);								
								//来源用户
								ForegroundColorSpan userColor = new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)); 
							    // The prefix --源自 is four characters, so the name runs from index
							    // 4 to 4 plus its length. For Ann the text is --源自Ann的任务 and the
							    // user span covers 4 to 7.
							    spanStr.setSpan(userColor, 4, 4 + copyFromUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							    //打开用户页的事件
							    IntentSpan userIntentSpan = new IntentSpan(
							       	new View.OnClickListener() {
										@Override
										public void onClick(View widget) {
											//TODO:页面至用户页
											Log.v(LOG_TAG,"handle,LOADING_SUCCESS,copyFromUserName:" + copyFromUserName);
										}
							        },
							        0);						        
							    spanStr.setSpan(userIntentSpan, 4, 4 + copyFromUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);						    
							}
							
							//来源任务
							ForegroundColorSpan taskColor = new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)); 
							// The task span covers the last two characters: for Ann that is 任务 at
							// indexes 8 to 10, and for the hidden-user text it is 焦点 at 4 to 6.
							spanStr.setSpan(taskColor, copySourceInfoStr.length() - 2, copySourceInfoStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							
							//打开来源任务页的事件
						    IntentSpan taskIntentSpan = new IntentSpan(
						       	new View.OnClickListener() {
									@Override
									public void onClick(View widget) {
										//TODO:页面至任务页
										Log.v(LOG_TAG,"handle,LOADING_SUCCESS,copyFromTaskTopic:" + copyFromTaskTopic);
									}
						        },
						        0);
						        
						    spanStr.setSpan(taskIntentSpan, copySourceInfoStr.length() - 2, copySourceInfoStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						   		    
						    ((TextView) fragLayout.findViewById(R.id.task_copy_source)).setText(spanStr);
						    ((TextView) fragLayout.findViewById(R.id.task_copy_source)).setVisibility(View.VISIBLE);
						} else { //无任务来源信息
							((TextView) fragLayout.findViewById(R.id.task_copy_source)).setVisibility(View.GONE);
						}
						
						//父任务信息
						Log.v(LOG_TAG,"handle,LOADING_SUCCESS,fatherTaskId:" + taskObj.getInt("fatherTaskId"));
						
						// fatherTaskId is updated only when the reply has a parent; with none, the
						// field keeps its prior value and the view shows 无.
						if (taskObj.getInt("fatherTaskId") != 0) {	//存在父任务
							fatherTaskId = taskObj.getInt("fatherTaskId");
							
							((TextView) fragLayout.findViewById(R.id.task_father_topic)).setText(taskObj.getString("fatherTaskTopic"));
						} else { //不存在父任务
							((TextView) fragLayout.findViewById(R.id.task_father_topic)).setText("无");
						}
						
						//开始时间
						Log.v(LOG_TAG,"handle,LOADING_SUCCESS,beginTime:" + taskObj.getString("beginTime"));
						((TextView) fragLayout.findViewById(R.id.task_begin_time)).setText(
						   taskObj.getString("beginTime"));
						
						//结束时间
						Log.v(LOG_TAG,"handle,LOADING_SUCCESS,endTime:" + taskObj.getString("endTime"));
						((TextView) fragLayout.findViewById(R.id.task_end_time)).setText(
						   taskObj.getString("endTime"));
						  
						Log.i(LOG_TAG,"---executeTimeStr:" + taskObj.get("executeTimeStr"));
											
						//任务周期
						Log.v(LOG_TAG,"handle,LOADING_SUCCESS,executeTimeStr:" + taskObj.getString("executeTimeStr"));

						// get returns the raw value, so the cycle shows -- only when the value is
						// exactly the empty string; any other value is shown through getString.
						if (!"".equals(taskObj.get("executeTimeStr"))) {
							((TextView) fragLayout.findViewById(R.id.task_cycle)).setText(   
								   taskObj.getString("executeTimeStr"));
						} else {
							((TextView) fragLayout.findViewById(R.id.task_cycle)).setText(   
								   "--");
						}
							
						//存续期状态
						Log.v(LOG_TAG,"handle,LOADING_SUCCESS,isCompleted:" + taskObj.getInt("isCompleted"));
						int isCompleted = taskObj.getInt("isCompleted");
						// Only 0, -2 and 1 set the state text; any other value leaves the view's
						// previous text.
						if (isCompleted == 0) {							
							((TextView) fragLayout.findViewById(R.id.track_completed_state)).setText("进行中");
						} else if (isCompleted == -2) {							
							((TextView) fragLayout.findViewById(R.id.track_completed_state)).setText("未确定开始");
						} else if (isCompleted == 1) {							
							((TextView) fragLayout.findViewById(R.id.track_completed_state)).setText("已完成");
						}
						
						//经历的自然时间
						((TextView) fragLayout.findViewById(R.id.process_passed_time)).setText(taskObj.getInt("passedTimePeriodOfTrack") + "天");
						
						//累计经费
						((TextView) fragLayout.findViewById(R.id.process_payout_accum)).setText("");
						
						//累计执行时间
						((TextView) fragLayout.findViewById(R.id.process_total_exe_time)).setText(taskObj.getInt("totalExecutePeriodTime") + "小时");
						
						//进程中的子任务数
						((TextView) fragLayout.findViewById(R.id.process_subtask_count)).setText(taskObj.getInt("subTaskCount") + "个");
												
						//进程记录条数
						((TextView) fragLayout.findViewById(R.id.process_record_count)).setText(taskObj.getInt("recordCount") + "条");
						
						Log.v(LOG_TAG,"handle,LOADING_SUCCESS,recommendCount:" + taskObj.getInt("recommendCount"));
						Log.v(LOG_TAG,"handle,LOADING_SUCCESS,isRecommend:" + taskObj.getInt("isRecommend"));

						int recommendCount = taskObj.getInt("recommendCount");
						int isRecommend = taskObj.getInt("isRecommend");
						
						//更新喜欢的总次数
				        taskLikeTv.setText(recommendCount + "");
				        recommendNum = recommendCount;
				        
				        //喜欢字体颜色更改
				        if (isRecommend == 1) {
				            // When isRecommend is 1, the count turns gray with the gray icon and
				            // only then gets a click listener calling likeTask; for other values
				            // no listener is set here.
				            taskLikeTv.setTextColor(getResources().getColor(R.color.gray));
				            Drawable img = getResources().getDrawable(R.drawable.gray_like);
                            // setCompoundDrawables draws with the drawable's own bounds, which
                            // start empty, so they are set to its minimum size first or the icon
                            // would not show.
                            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                            taskLikeTv.setCompoundDrawables(img,null, null, null);
				            
				            taskLikeTv.setOnClickListener(new View.OnClickListener() {
					            @Override
					            public void onClick(View v) {   
					                likeTask();
					            }
					        });
				        }
	
	                    //新开线程加载任务过程数据
		                Log.i(LOG_TAG,"handler,start process data loading");
		                Message message = new Message();
		                
						Bundle bundle = new Bundle();
						bundle.putInt("isVisible", isVisible);
	
						message.setData(bundle);
						
						// Level 1 always asks the activity to load process records, passing the
						// level as the -1 and 0 branch does.
						message.what = OthersTaskRecord.START_LOADING_CHECKED;  
		                ((OthersTaskRecord)getActivity()).getOthersRecHandler().sendMessage(message);	
		            } else if (isVisible == 2) {
						//设置无任务提示语
						noTaskTv.setText(getResources().getString(R.string.task_refuse_access));
			    		noTaskTv.setVisibility(View.VISIBLE);
						
						// Level 2 shows the refusal text and sends NO_PROCESS_DATA to the
						// activity's handler instead of starting record loading.
						Message message = new Message();
                    	message.what = TaskRecord.NO_PROCESS_DATA;
                    	((TaskRecord)getActivity()).getHandler().sendMessage(message);
					}

				} catch (JSONException e) {
					// A missing key stops the update partway, and views set before it keep their
					// new values.
					e.printStackTrace();
				}
			    break;
	            
	        default:
	          break;
			}
			
			// Drops queued messages with the same code, so repeated success messages waiting
			// behind this one are not handled again.
			othersInfoHandler.removeMessages(msg.what);
	    }
	};
}
