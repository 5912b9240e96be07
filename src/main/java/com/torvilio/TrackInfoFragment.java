/*
 * Shows one track item fetched from the server and lets the user act on it. onStart builds a
 * loader thread but does not start it; a START_LOADING message sent to the handler starts it. The
 * thread fills trackObj through loadTaskInfo and reports back with a message. On the UI thread,
 * updateProcessInfoContent then writes the JSON fields into the layout, and the hosting
 * TrackRecord activity is told either that there is no data or that it can start loading process
 * data. The like request, the copy request and the inline image loading also run off the UI thread
 * and report back through the same handler, through posted runnables or through AsyncTask
 * callbacks.
 */
package com.torvilio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.common.WindowConstant;
import com.torvilio.util.CommonUtil;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.common.UpdateAlertConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TrackInfoFragment extends BaseFragment implements OnClickListener,OnTouchListener {
	static final String LOG_TAG = "TrackInfoFragment";
	/**
	 * Parsed server response for the current track; it stays null until a response with a
	 * non-negative state arrives, and the handler reads a null here as "no track".
	 */
	protected JSONObject trackObj;
	protected int trackId;
	protected int trackUserId;
	protected String trackContent;
	protected int taskId;
	protected String taskTopic;
	protected int taskUserId;
	protected int fatherTaskId;
	protected LinearLayout fatherTaskWrap;
	protected View fragLayout;
	protected PopupWindow popuWindow;
	protected int copyFromUserId;
	protected LinearLayout copyFromUserWrap;
	protected TextView taskCycleTv;
	protected TextView fatherTaskTopicTv;
	protected TextView taskTopicTv;
	protected TextView taskLikeTv;
	protected TextView taskProRecord;
	protected TextView taskProTaskTimeTv;
	protected TextView taskProDoTimeTv;
	protected TextView taskProSubTaskTv;
	protected int copyFromTaskId;
	protected LinearLayout copyFromTaskWrap;
	protected TextView copyFromUserTv;
	protected TextView copyFromTaskTv;
	protected int recommendNum;
	protected int visibleRight;
	protected LinearLayout taskOperWrap;
	protected Button toPro;
	protected LinearLayout detailInfo;
	protected TextView taskContentTv;
	protected TextView taskBeginTimeTv;
	protected TextView taskEndTimeTv;
	private TrackInfoFragToProClickListener trackInfoFragToProClickListener;
	protected TextView taskCompletedStateTv;
	/**
	 * Message codes for the handler below. NO_PROCESS_INFO is negative, so it cannot collide with
	 * the other codes.
	 */
	static final int START_LOADING = 0;
	static final int LOADING_SUCCESS = 1;
	static final int LIKE_SUCCESS = 2;
	static final int NO_PROCESS_INFO = -1;
	static final int REQUEST_COPT_TASK_SUC = 3;
	/**
	 * When true, a successful load also sends TrackRecord.START_LOADING to the host activity; the
	 * host can turn this off through the setter.
	 */
	protected boolean needStartProcDataLoading = true;
	EditText requestContent;
	protected ScrollView taskContentWrap;
	protected ProgressBar progressBar;
	protected TextView noTaskTv;
	protected int isVisible = -1;
	/**
	 * HTML text that AsyncLoadNetworkPic renders again once an image has been cached; with the
	 * initial empty value that render produces empty text.
	 */
	protected String htmlStr = "";
	/**
	 * Created fresh in each onStart and started only by the START_LOADING case of the handler.
	 */
	protected Thread loadingThread = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(LOG_TAG,"--------------------1----onCreateView");
		// The inflated root is kept so that initView and updateProcessInfoContent can look up
		// child views later.
		fragLayout = inflater.inflate(R.layout.track_info, container, false);
		Log.i(LOG_TAG,"onCreateView,fragLayout"+fragLayout);
		initView();
		return fragLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		Log.i(LOG_TAG,"------------------------onStart-------------");
		super.onStart();
		// getIntExtra falls back to 0 when the launching intent carries no trackId, so the request
		// is then made with trackItemId=0.
		trackId=getActivity().getIntent().getIntExtra("trackId", 0);
		Log.i(LOG_TAG,"------------------------trackId:"+trackId);
		trackContent=getActivity().getIntent().getStringExtra("trackContent");
		Log.i(LOG_TAG,"------------------------trackContent:"+trackContent);
		// The thread only calls loadTaskInfo and posts one result code. All view changes happen
		// later in the handler, because views may only be touched on the UI thread.
		loadingThread = new Thread(){
			public void run() {
				loadTaskInfo();
				// A null trackObj covers an empty response, a negative state, a parse error and an
				// exception, because loadTaskInfo leaves the field untouched in all of these
				// cases.
				if(trackObj==null){
					Message message=new Message();
					message.what=NO_PROCESS_INFO;
					handler.sendMessage(message);
				}else{
					Message message=new Message();
					message.what=LOADING_SUCCESS;
					handler.sendMessage(message);
				}
			}
		};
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
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
	 * messages sent from worker threads are handled on that thread.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			Log.v(LOG_TAG,"handleMessage,msg.what:"+msg.what);
			switch (msg.what) {
			case START_LOADING:
				// A Thread object can be started only once, so each START_LOADING relies on
				// onStart having built a new loadingThread.
				loadingThread.start();
				progressBar.setVisibility(View.VISIBLE);
				break;
			case NO_PROCESS_INFO:
				// The host activity is cast to TrackRecord, so this fragment must be attached to
				// that activity for this case and LOADING_SUCCESS to work.
				noTaskTv.setText(getActivity().getResources().getString(R.string.no_track));
				noTaskTv.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				Message message=new Message();
				// 通知TrackRecord没有焦点信息
				message.what=TrackRecord.NO_PROCESS_DATA;
				((TrackRecord)getActivity()).getHandler().sendMessage(message);
				break;
			case LOADING_SUCCESS:
				progressBar.setVisibility(View.GONE);
				noTaskTv.setVisibility(View.GONE);
				// This runs before the host is notified, so trackUserId, taskId and recommendNum
				// are already set when TrackRecord starts its own loading.
				updateProcessInfoContent();
				if(needStartProcDataLoading){
					Log.i(LOG_TAG, "handler,start process data loading");
					message=new Message();
					// 通知TrackRecord开始加载过程数据
					message.what=TrackRecord.START_LOADING;
					((TrackRecord)getActivity()).getHandler().sendMessage(message);
				}
				break;
			case LIKE_SUCCESS:
				// The count and icon are changed locally, with no reload from the server. Worked
				// example: a count of 4 becomes 5 and the orange icon replaces the gray one.
				recommendNum++;
				taskLikeTv.setText(recommendNum+"");
				
				taskLikeTv.setTextColor(getActivity().getResources().getColor(R.color.orange));
				Drawable img = getActivity().getResources().getDrawable(R.drawable.o_like);
				img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
				taskLikeTv.setCompoundDrawables(img, null, null, null);
				// Clicks are turned off after the first successful like, so the count cannot be
				// raised twice from this view.
				taskLikeTv.setClickable(false);
				break;
			case REQUEST_COPT_TASK_SUC:
				// popuWindow is the window created by popuCopyTask, which must have run before
				// this message can arrive.
				popuWindow.dismiss();
				Toast.makeText(getActivity(), "请求践行任务发送成功！", Toast.LENGTH_LONG).show();
			}
			// Removes any other queued messages with the same code, so repeated requests of one
			// kind that are already waiting are dropped after the first is handled.
			handler.removeMessages(msg.what);
		}
	};
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_record:
			Intent intent=new Intent(getActivity(),AddMultiRecord.class);
			intent.putExtra("taskId", taskId);
			System.out.println("---------------1 visibleRight:"+visibleRight);
			intent.putExtra("visibleRight", visibleRight);
			// Request code 1; this fragment does not override onActivityResult.
			startActivityForResult(intent, 1);
			break;
		case R.id.to_pro:
			if(trackInfoFragToProClickListener!=null){
				trackInfoFragToProClickListener.onTrackInfoFragToProClick();
			}
			break;
		case R.id.track_user:
			intent =new Intent(getActivity(), OtherUserActivity.class);
			// If userName is missing, the exception is only printed and the profile still opens
			// with just the userId extra.
			try {
				intent.putExtra("userId", trackUserId);
				intent.putExtra("userName",trackObj.getString("userName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			break;
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Intent intent=new Intent();
		Log.i(LOG_TAG, "-----------------onTouch,v:"+v.getId());
		return false;
	}
	/**
	 * Must run after fragLayout is inflated. Only the to_pro button gets a click listener here;
	 * track_user gets its listener later in updateProcessInfoContent.
	 */
	private void initView() {
		taskContentWrap=(ScrollView) fragLayout.findViewById(R.id.task_content_wrap);
		progressBar=(ProgressBar) fragLayout.findViewById(R.id.progress_bar);
		copyFromUserWrap=(LinearLayout) fragLayout.findViewById(R.id.copy_from_user_wrap);
		copyFromTaskWrap=(LinearLayout) fragLayout.findViewById(R.id.copy_from_task_wrap);
		fatherTaskWrap=(LinearLayout) fragLayout.findViewById(R.id.father_task_wrap);
		detailInfo=(LinearLayout) fragLayout.findViewById(R.id.detail_info_wrap);
		noTaskTv=(TextView) fragLayout.findViewById(R.id.no_task);
		copyFromUserTv=(TextView) fragLayout.findViewById(R.id.copy_from_user);
		copyFromTaskTv=(TextView) fragLayout.findViewById(R.id.copy_from_task);
		fatherTaskTopicTv=(TextView) fragLayout.findViewById(R.id.father_task_topic);
		taskTopicTv=(TextView) fragLayout.findViewById(R.id.task_topic);
		taskContentTv=(TextView) fragLayout.findViewById(R.id.task_content);
		taskBeginTimeTv=(TextView) fragLayout.findViewById(R.id.task_begin_time);
		taskEndTimeTv=(TextView) fragLayout.findViewById(R.id.task_end_time);
		taskCycleTv=(TextView) fragLayout.findViewById(R.id.task_cycle);
		taskLikeTv=(TextView) fragLayout.findViewById(R.id.task_like);
		toPro=(Button) fragLayout.findViewById(R.id.to_pro);
		toPro.setOnClickListener(this);
	}

	public void loadTaskInfo() {
		
		// Runs on the loader thread, so the blocking HTTP call and the join further down do not
		// stall the UI.
		String url="https://www.trackapp.example/mobileFile/showUserTrack.action?trackItemId="+trackId;
		Log.v(LOG_TAG, "url:"+url);
		try {
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			Log.i(LOG_TAG, "dataListStr:"+dataListStr);
			// The response must be a single JSON object. The cast to JSONObject throws on any
			// other top-level value, and the catch at the end then swallows the exception.
			if(dataListStr!=null && !dataListStr.equals("")){
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				//此时还未读取任何json文本，直接读取就是一个JSONObject对象。
				//如果此时的读取位置在"name" : 了，那么nextValue就是"value"了。
				JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
				Log.v(LOG_TAG, "jsonObj:"+jsonObj);
				int state=jsonObj.getInt("state");
				// Any non-negative state is accepted as success. Negative states are treated as
				// session problems and handled below.
				if(state>=0){
					trackObj=jsonObj;
				}else{
					/* 获取存储的账户 */
					SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(getActivity(), "userInfo_" + user.getUserId());
					// Without a stored account and password there is no way to log in again, so
					// the Login screen is opened and this activity is closed.
					if(sharedPreferences.getString("USER_ACCOUNT", "").equals("")||sharedPreferences.getString("PASS_WORD", "").equals("")){
						Intent loginIntent=new Intent();
						loginIntent.setClass(getActivity(), Login.class);
						startActivity(loginIntent);
						// finish is posted to the handler so that it runs on the UI thread, not on
						// this loader thread.
						handler.post(new Runnable(){
							@Override
							public void run() {
								getActivity().finish();
							}
						});
					}else{
						// States -1 and -2 skip the automatic login, so trackObj stays null and
						// the handler reports that there is no track.
						if(state!=-1 && state!=-2){
							String oldSessionId=user.getSessionId();
							Thread loginThread=new Thread(new LoginHandler());
							loginThread.start();
							// join blocks this loader thread until LoginHandler returns, so the
							// new SESSION_ID is read only after autoLogin has finished.
							loginThread.join();
							// Reads SESSION_ID from the same per-user preferences file that
							// LoginHandler passed to autoLogin; an empty default is used when the
							// key is absent.
							user.setSessionId(sharedPreferences.getString("SESSION_ID", ""));
							Intent serverIntent=new Intent();
							serverIntent.setAction("com.torvilio.UpdateAlertService.NEWDATA");
							// 自动登录请求
							serverIntent.putExtra("cmd", UpdateAlertConstant.CMD_START_UP_TASK_SESSION);
							getActivity().sendBroadcast(serverIntent);
							// 自动登录得到新会话后才重新请求
							if(!user.getSessionId().equals(oldSessionId))
								loadTaskInfo();
						}
					}
				}
			}else{
				// An empty or null body clears any earlier result, so the handler reports that
				// there is no track.
				trackObj=null;
			}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	/**
	 * Must run on the UI thread with a non-null trackObj. The first missing or mistyped key throws
	 * JSONException, which stops all later view updates; the exception is only printed.
	 */
	protected void updateProcessInfoContent() {
		try {
			Log.v(LOG_TAG, "handleMessage,trackObj:"+trackObj);
					trackUserId=trackObj.getInt("userId");
					Log.v(LOG_TAG, "handleMessage,trackUserId:"+trackUserId);
					taskId=trackObj.getInt("taskId");
					((TextView)fragLayout.findViewById(R.id.track_type)).setText(trackObj.getString("trackTypeCont"));
					trackContent=trackObj.getString("content");
					((TextView)fragLayout.findViewById(R.id.track_content)).setText(trackContent);
					// The source line is shown only when isCopyFromTrack is 1; otherwise it is
					// hidden.
					if(trackObj.getInt("isCopyFromTrack")==1){
						String copyFromUserName=trackObj.getString("copyFromNickName");
						// The prefix is two characters and the next fixed word is two characters,
						// so the user name, when present, starts at index 4. The span offsets
						// below depend on this.
						String copySourceInfoStr="——";
						SpannableString spanStr;
                    	if(copyFromUserName.equals("")){
                    		copySourceInfoStr=copySourceInfoStr+"源自焦点";
                        	spanStr = new SpannableString(copySourceInfoStr);
                    	}else{
                    		copySourceInfoStr=copySourceInfoStr+"源自"+copyFromUserName+"的焦点";
                    		 spanStr = new SpannableString(copySourceInfoStr);
                        	// Tapping the name span opens the profile of the source user with
                        	// copyFromUserId and copyFromNickName.
                        	spanStr.setSpan(new IntentSpan(new OnClickListener(){
    							@Override
    							public void onClick(View v) {
    								Intent intent =new Intent(getActivity(), OtherUserActivity.class);
    								try {
    									intent.putExtra("userId", trackObj.getInt("copyFromUserId"));
    									intent.putExtra("userName",trackObj.getString("copyFromNickName"));
    								} catch (JSONException e) {
    									e.printStackTrace();
    								}
    								startActivity(intent);
    							}
                        		
                        	}, 0), 4, 4+copyFromUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    	}
                    	// Worked example: with the name "Ann", the name covers indices 4 to 7, one
                    	// joining character follows, so the track link starts at 8 and ends at 10.
                    	// With an empty name there is no joining character, so it covers 4 to 6.
                    	int trackNameStartIndex=4+copyFromUserName.length()+(copyFromUserName.equals("")?0:1);
                    	int trackNameEndIndex=trackNameStartIndex+2;
                    	spanStr.setSpan(new IntentSpan(new OnClickListener(){
							@Override
							public void onClick(View v) {
									try {
										int copyFromTrackId=trackObj.getInt("copyFromTrackId");
										int isCopyFromTrack=trackObj.getInt("isCopyFromTrack");
										// isCopyFromTrack is read again at tap time. A value of 0
										// or less shows a dialog instead of opening the source
										// track.
										if(isCopyFromTrack>0){
											Intent intent=new Intent();
											intent.setClass(getActivity(), GeneralTrackProcess.class);
											intent.putExtra("trackId",copyFromTrackId);
											try {
												intent.putExtra("trackUserId",trackObj.getInt("copyFromUserId"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
											intent.putExtra("trackContent",trackObj.getString("copyFromTrackContent"));
											intent.putExtra("trackType", trackObj.getInt("copyFromTrackType"));
											getActivity().startActivityForResult(intent, 1);
										}else{
											DialogUtil.showDialog(getActivity(), "该焦点被删除或隐藏！", false);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
							}
                    		
                    	}, 0), trackNameStartIndex, trackNameEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    	 
                    	((TextView)fragLayout.findViewById(R.id.track_copy_source)).setText(spanStr);
                    	((TextView)fragLayout.findViewById(R.id.track_copy_source)).setMovementMethod(LinkMovementMethod.getInstance());
                    	
						((TextView)fragLayout.findViewById(R.id.track_copy_source)).setVisibility(View.VISIBLE);
					}else{
						((TextView)fragLayout.findViewById(R.id.track_copy_source)).setVisibility(View.GONE);
					}
					Log.v(LOG_TAG, "updateProcessInfoContent,isVisible:"+trackObj.getInt("isVisible"));
					// isVisible 0 shows the owner's name and makes it clickable through onClick. A
					// value of 1 shows a fixed anonymous label. Any other value leaves the name
					// view untouched.
					if(trackObj.getInt("isVisible")==0){
						((TextView)fragLayout.findViewById(R.id.track_user)).setText(trackObj.getString("userName"));
						((TextView)fragLayout.findViewById(R.id.track_user)).setOnClickListener(this);
					}else if(trackObj.getInt("isVisible")==1){
						((TextView)fragLayout.findViewById(R.id.track_user)).setText("匿名");
					}
					// trackType 1 or 6 selects the public owner label; every other type uses the
					// plain owner label.
					if(trackObj.getInt("trackType")==1 || trackObj.getInt("trackType")==6){
						((TextView)fragLayout.findViewById(R.id.track_user_label)).setText(getActivity().getResources().getString(R.string.task_user_public));
					}else{
						((TextView)fragLayout.findViewById(R.id.track_user_label)).setText(getActivity().getResources().getString(R.string.task_user));
					}
					
					((TextView)fragLayout.findViewById(R.id.track_begin_time)).setText(trackObj.getString("timeBegin"));
					Log.v(LOG_TAG, "---track_end_time:"+trackObj.getString("timeEnd"));
					((TextView)fragLayout.findViewById(R.id.track_end_time)).setText(trackObj.getString("timeEnd"));
					// The visibility-right block is shown only for isVisible -1. The user block
					// further down is shown only for 0 or 1, so at most one of the two appears.
					if(trackObj.getInt("isVisible")==-1){
						((TextView)fragLayout.findViewById(R.id.track_visible_right)).setText(trackObj.getString("visibleRightCont"));
						fragLayout.findViewById(R.id.task_visible_right_wrap).setVisibility(View.VISIBLE);
					}else{
						fragLayout.findViewById(R.id.task_visible_right_wrap).setVisibility(View.GONE);
					}
					// States 0, 1 and 2 each map to a fixed label. Any other value leaves the
					// previous text in place.
					int isCompleted=trackObj.getInt("trackItemState");
					if(isCompleted==0){
						((TextView)fragLayout.findViewById(R.id.track_completed_state)).setText("进行中");
					}else if(isCompleted==1){
						((TextView)fragLayout.findViewById(R.id.track_completed_state)).setText("已完成");
					}else if(isCompleted==2){
						((TextView)fragLayout.findViewById(R.id.track_completed_state)).setText("已删除");
					}
					
					recommendNum=trackObj.getInt("recommendCount");
					((TextView)fragLayout.findViewById(R.id.process_passed_time)).setText(trackObj.getString("passedTimePeriodOfTrack")+"天");
					((TextView)fragLayout.findViewById(R.id.process_payout_accum)).setText(trackObj.getString("staAccuInProc"));
					((TextView)fragLayout.findViewById(R.id.process_total_exe_time)).setText(trackObj.getString("totalExecutePeriodTime")+"小时");
					((TextView)fragLayout.findViewById(R.id.process_subtask_count)).setText(trackObj.getString("subTaskCount")+"个");
					((TextView)fragLayout.findViewById(R.id.process_record_count)).setText(trackObj.getString("recordCount")+"条");
					
					// When isRecommend is 1, the gray icon is set and a click calls likeTask; for
					// other values the view keeps its current look and listener.
					int isRecommend=trackObj.getInt("isRecommend");
					
					if(isRecommend==1){
						taskLikeTv.setTextColor(getActivity().getResources().getColor(R.color.gray));
						Drawable img = getActivity().getResources().getDrawable(R.drawable.gray_like);
						img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
						taskLikeTv.setCompoundDrawables(img, null, null, null);
						taskLikeTv.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								likeTask();
							}
						});
					}
					// The like view is hidden whatever isRecommend holds, so the setup above only
					// matters if something later makes the view visible again.
					taskLikeTv.setVisibility(View.GONE);
					fragLayout.findViewById(R.id.track_content_wrap).setVisibility(View.VISIBLE);
					fragLayout.findViewById(R.id.detail_info_wrap).setVisibility(View.VISIBLE);
					if(trackObj.getInt("isVisible")==0 ||trackObj.getInt("isVisible")==1){
						fragLayout.findViewById(R.id.user_info_divider).setVisibility(View.VISIBLE);
						fragLayout.findViewById(R.id.user_info_wrap).setVisibility(View.VISIBLE);
					}else{
						fragLayout.findViewById(R.id.user_info_divider).setVisibility(View.GONE);
						fragLayout.findViewById(R.id.user_info_wrap).setVisibility(View.GONE);
					}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	}
	
	
	public void likeTask() {
		
		// The POST runs on its own thread. The outcome returns to the UI thread either as a
		// LIKE_SUCCESS message or as a posted Toast.
		new Thread(){
			public void run() {
				String url="https://www.trackapp.example/userTask/taskRecommend.action?taskId="+taskId;
				try {
					Map<String,String> rawParams=new HashMap<String,String>();
					rawParams.put("taskId", taskId+"");
					String fail=HttpUtil.postRequest(url, rawParams, user.getSessionId());
					// A nonzero numeric reply counts as success. A non-numeric reply throws
					// NumberFormatException, which the catch only prints, so the user sees
					// nothing.
					if(Integer.parseInt(fail)!=0){
						Message msg=new Message();
						msg.what=LIKE_SUCCESS;
						handler.sendMessage(msg);
					}else{
						// Toast只能在UI线程显示
						handler.post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(getActivity(), "操作出错，请刷新页面后重试。", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	/**
	 * Builds and shows the copy-request popup in the centre of the activity's window. It also
	 * stores popuWindow and requestContent, which copyTask and the REQUEST_COPT_TASK_SUC case rely
	 * on.
	 */
	public void popuCopyTask(){
		View popuView=this.getActivity().getLayoutInflater().inflate(R.layout.copy_task, null);
		TextView tv=(TextView) popuView.findViewById(R.id.copy_title);
		requestContent=(EditText) popuView.findViewById(R.id.request_content);
		tv.setText("想要拥有相同的经历和体验吗？一定有你的理由！告诉 该任务的发布者，如果同意的话，这个任务就会被复制，成为你的任务了。");
		Button cancelBt=(Button) popuView.findViewById(R.id.do_cancle);
		Button sureBt=(Button) popuView.findViewById(R.id.do_sure);
		// The last argument makes the popup focusable, so the EditText inside it can receive
		// keyboard input.
		popuWindow = new PopupWindow(popuView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so that the outside-touch setting on the next line can
		// dismiss the popup.
		popuWindow.setBackgroundDrawable(getDrawable()); 
		popuWindow.setOutsideTouchable(true); 
		popuWindow.setAnimationStyle(R.style.AppBaseTheme);
		popuWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		popuWindow.update();
		System.out.println("-------------cancelBt:"+cancelBt);
		cancelBt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				popuWindow.dismiss();
			}});
		// The confirm button does not close the popup itself. The popup is dismissed only when the
		// handler receives REQUEST_COPT_TASK_SUC.
		sureBt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				copyTask();
			}});
		
	}
	/**
	 * Returns a transparent oval, so the popup's own layout supplies the visible background.
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable=new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(getActivity().getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}
	/**
	 * Must run on the UI thread after popuCopyTask, because it reads requestContent directly.
	 */
	public void copyTask() {
		String requestContentStr=requestContent.getText().toString();
		// Input made only of whitespace is rejected here on the UI thread, so no request is sent.
		if(requestContentStr!=null&&!requestContentStr.trim().equals("")){
			new Thread(){
				public void run() {
					String url="https://www.trackapp.example/userTask/requestTaskCopy.action?";
					try {
						Map<String,String> rawParams=new HashMap<String,String>();
						// The text is read again inside the worker, so this value may differ from
						// the one that was checked if it changed in between. The text is sent
						// untrimmed.
						String requestContentStr=requestContent.getText().toString();
						rawParams.put("taskId", taskId+"");
						rawParams.put("responseUserId", taskUserId+"");
						rawParams.put("requestContent", requestContentStr);
						String fail=HttpUtil.postRequest(url, rawParams, user.getSessionId());
						// Only a reply of exactly 1 counts as success. Any other number, a
						// non-numeric reply or an exception falls through to the failure Toast
						// below.
						if(Integer.parseInt(fail)==1){
							Message msg=new Message();
							msg.what=REQUEST_COPT_TASK_SUC;
							handler.sendMessage(msg);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The activity is checked for null because the fragment may have been detached
					// while the request was running.
					final Activity activity=getActivity();
					if(activity!=null){
						activity.runOnUiThread(new Runnable(){
							public void run() {
								Toast.makeText(activity, "请求践行任务发送失败，请稍后重试。", Toast.LENGTH_SHORT).show();
							}
						});
					}
				};
			}.start();
		}else{
			Toast.makeText(getActivity(), "请求内容不能为空。", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * The listener is called when to_pro is clicked; if none is set, the click does nothing.
	 */
	public void setTrackInfoFragToProClickListener(TrackInfoFragToProClickListener trackInfoFragToProClickListener) {
		this.trackInfoFragToProClickListener = trackInfoFragToProClickListener;
	}

	/**
	 * Lets the host find out whether it will be sent TrackRecord.START_LOADING after the next
	 * successful load.
	 */
	public boolean isNeedStartProcDataLoading() {
		return needStartProcDataLoading;
	}

	public void setNeedStartProcDataLoading(boolean needStartProcDataLoading) {
		this.needStartProcDataLoading = needStartProcDataLoading;
	}
	public interface OnHeadlineSelectedListener {
        public void onArticleSelected(int position);
    }
	public interface TrackInfoFragToProClickListener{
		void onTrackInfoFragToProClick();
	}
	/**
	 * Downloads a drawable from the URL in params[0] on a background thread and sizes it to its
	 * intrinsic dimensions. It returns null when opening or decoding fails.
	 */
	class ShowDrawable extends AsyncTask<String, Void, Drawable>{
		@Override
		protected Drawable doInBackground(String... params) {
			Drawable d;
			try {
				// Only the first parameter is used, so the task expects exactly one URL.
				URL url = new URL(params[0]);
				d = Drawable.createFromStream(url.openStream(), "");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// A drawable needs bounds before it can be drawn inline. The intrinsic size keeps the
			// image at its natural pixel size.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()); 
			return d;
		}
		
		
		
	}
		/**
		 * Runs the automatic login on its own thread. loadTaskInfo starts it and waits on join,
		 * then reads SESSION_ID from the same per-user preferences.
		 */
		class LoginHandler implements Runnable{
			JSONObject jsonObj=null;
			@Override
			public void run() {
				try {
					/* 获取存储的账户 */
					SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(getActivity(), "userInfo_" + user.getUserId());
					// Any failure is only printed, so loadTaskInfo continues with whatever
					// SESSION_ID the preferences hold afterwards.
					CommonUtil.autoLogin(sharedPreferences);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	/**
	 * Supplies the inline images for Html.fromHtml. Images cached in external storage are returned
	 * at once; others are downloaded, and the text is rendered again once they arrive.
	 */
	private final class NetworkImageGetter implements ImageGetter{
        

        /**
         * 优先使用外部存储中已缓存的图片，不存在时异步下载。
         */
        @Override
        public Drawable getDrawable(String source) {
        	Drawable drawable =null;
        	// Sources that do not start with "http" return null, which leaves that image out of
        	// the rendered text.
        	if(source.startsWith("http")){
        		System.out.println("------------------path:"+source);
        	    // The cache file is named after the last path segment of the URL, so two URLs that
        	    // end in the same file name share one cached file.
        	    String picName=source.substring(source.lastIndexOf("/")+1,source.length());
        	    System.out.println("------------------picName:"+picName);
        	    File file=new File(Environment.getExternalStorageDirectory(),picName);
        	    // Cached images are scaled by the display's width-to-height ratio. Worked example:
        	    // on a 1080 by 1920 display, a 400 by 300 image becomes 1080*400/1920=225 by
        	    // 1080*300/1920=168 with integer division.
        	    if(file.exists()){
        	    	drawable = Drawable.createFromPath(file.getAbsolutePath());
        	    	if(drawable==null) return null;
        	    	int w = drawable.getIntrinsicWidth();
        			int h = drawable.getIntrinsicHeight();
        	    	w=WindowConstant.displayWidth*w/WindowConstant.displayHeight;
        			h=WindowConstant.displayWidth*h/WindowConstant.displayHeight;
        		    drawable.setBounds(0, 0, w, h);
        	    }else{
        	    	// A cache miss returns null for now. The download task is given a new TextView
        	    	// and this getter, so the later render uses the cached file.
        	    	TextView mTvThree=new TextView(getActivity());
        	    	AsyncLoadNetworkPic networkPic=new AsyncLoadNetworkPic(mTvThree,picName,this);
        	    	networkPic.execute(source);
        	    }
        	}
        	return drawable;
        	
        }
    }

	
	 /**
     * 从给定的URL加载网络图片数据，获取数据成功后，会自动更新textView
     *
     */
    private final class AsyncLoadNetworkPic extends AsyncTask<String, Integer, Void> {

        private String picName;

		private NetworkImageGetter mImageGetter;

		private TextView mTvThree;

		public AsyncLoadNetworkPic(TextView mTvThree, String picName, NetworkImageGetter mImageGetter) {
			this.mTvThree = mTvThree;
            this.picName = picName;
			this.mImageGetter = mImageGetter;
		}

//		下载图片并保存到外部存储
        private void loadNetPic(String... params) {
            InputStream in = null;
            FileOutputStream out = null;
            String path = params[0];
        	// The target path is the same one the getter checks, so a finished download is picked
        	// up by the next render.
        	File file = new File(Environment.getExternalStorageDirectory(),picName);
            try {
                URL url = new URL(path);
                HttpURLConnection connUrl = (HttpURLConnection) url.openConnection();
                // Only the connect step has a 5000 ms limit; reads have no timeout set here.
                connUrl.setConnectTimeout(5000);
                connUrl.setRequestMethod("GET");
                // Only an HTTP 200 reply creates the file. Other codes are logged and leave no
                // file, so onPostExecute skips the render.
                if (connUrl.getResponseCode() == 200) {
                    in = connUrl.getInputStream();
                    out = new FileOutputStream(file);
                    int len = -1;
                    byte[] buffer = new byte[1024];
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }else{
                	Log.i(LOG_TAG,connUrl.getResponseCode()+"");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed in finally, so they are released on success and on
                // failure. Each close has its own catch so that one failure does not skip the
                // other.
                if (in != null) {
                    try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
                if (out != null) {
                    try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
            }
        }


        @Override
        protected Void doInBackground(String... params) {
            loadNetPic(params);
            return null;
        }

        /**
         * 在UI线程中执行，用下载好的图片重新设置文本。
         */
        @Override
        protected void onPostExecute(Void resutl) {
            super.onPostExecute(resutl);
            // The HTML is rendered again only when the file now exists, so a failed download does
            // not trigger a render.
            if(new File(Environment.getExternalStorageDirectory(),picName).exists())
            	mTvThree.setText(Html.fromHtml(htmlStr, mImageGetter, null));
        }
    }  
	
}
