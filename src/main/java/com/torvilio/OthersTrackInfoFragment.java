/*
 * Shows the details of another user's track item. onStart reads the item id and content from the
 * activity's intent and builds a loading thread that runs loadTaskInfo and posts the outcome as a
 * message. loadTaskInfo fetches the item as JSON with the current session, and when the session
 * has expired it logs in again from saved credentials or sends the user to the login screen.
 * othersInfoHandler then fills the layout or shows a refusal, depending on the item's isVisible
 * value. Most of the state it uses, such as trackObj, handler, the layout views and the flags, is
 * inherited from TrackInfoFragment.
 */
package com.torvilio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.torvilio.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OthersTrackInfoFragment extends TrackInfoFragment {

	/**
	 * Message code for a successful load; it is sent only to othersInfoHandler.
	 */
	final static int LOADING_SUCCESS_CHECKED = 0;
	final static String LOG_TAG = "OthersTrackInfoFragment";
	/**
	 * Receives the NO_PROCESS_INFO message when no item was loaded; the constructor points it at
	 * the inherited handler.
	 */
	private Handler fHandler = null;
	
	/**
	 * isVisible starts at 2, the same value the handler treats as "not accessible", until a server
	 * response overwrites it.
	 */
	public OthersTrackInfoFragment() {
		fHandler = handler;
		isVisible = 2;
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
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
		// A missing extra yields trackId 0, which is still used as-is in the request URL.
		trackId = getActivity().getIntent().getIntExtra("trackId", 0);
		trackContent = getActivity().getIntent().getStringExtra("trackContent");
		// The thread is only built and stored here; this method does not start it.
		loadingThread = new Thread(){
			public void run() {
				loadTaskInfo();
				
				// trackObj is null after an empty response, so the base handler shows the no-info
				// state; otherwise the local handler renders the item.
				if (trackObj == null) {
					Message message = new Message();
					message.what = NO_PROCESS_INFO;
					fHandler.sendMessage(message);
				} else {
					Message message = new Message();
					message.what = LOADING_SUCCESS_CHECKED;
					othersInfoHandler.sendMessage(message);
				}
			}
		};
	}
	
	@Override
	public void loadTaskInfo() {
		// For example, trackId 42 gives a URL ending in trackItemId=42.
		String url = "https://app.example/mobileFile/showTrackReference.action?trackItemId=" + trackId;
		Log.v(LOG_TAG, "url:" + url);
		// The state stays -1 when the response is blank, because then no state is read.
		int state = -1;
		try {
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			Log.i(LOG_TAG, "dataListStr:" + dataListStr);
			if (dataListStr != null && !dataListStr.equals("")) {
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				Log.i(LOG_TAG, "jsonParser:" + jsonParser);
				// The cast assumes the response body is a JSON object; any other value throws and
				// is caught below.
				JSONObject dataObj = (JSONObject) jsonParser.nextValue();
				Log.i(LOG_TAG, "jsonObj:" + dataObj);
				// 1 means success, -1 and -2 return early and leave trackObj unchanged, and any
				// other value is treated as an expired session.
				state = (Integer) dataObj.getInt("state");
				
				if (state == 1) {
					trackObj = dataObj;
				} else if (state == -1 || state == -2) {
					//本地没用户信息
					//TODO 本地user信息
					return;
				} else {
					//session过期
					SharedPreferences userSharePref = PreferenceUtil.getSharePreferences(getActivity(), "userInfo_" + user.getUserId());
					String userAccount = userSharePref.getString("USER_ACCOUNT", "");
					String passWord = userSharePref.getString("PASS_WORD", "");
					// Automatic re-login is tried only when both the saved account and password
					// are non-empty.
					if (!userAccount.equals("") && !passWord.equals("")) {
						String oldSessionId = user.getSessionId();
						Thread loginThread = new Thread(new LoginHandler());
						loginThread.start();
						// join blocks this loading thread until the login thread ends, so the
						// session id is read back from the preferences only after the login has
						// run.
						loginThread.join();
						// The retry happens only when the session id changed, so a login that
						// leaves it the same cannot recurse forever.
						user.setSessionId(userSharePref.getString("SESSION_ID", ""));
						// 自动登录得到新会话后才重新请求
						if (!user.getSessionId().equals(oldSessionId))
							loadTaskInfo();
					} else {
						Intent loginIntent = new Intent();
						loginIntent.setClass(getActivity(), Login.class);
						startActivity(loginIntent);
						// finish is posted to the handler rather than called directly, because
						// this code runs on the loading thread.
						handler.post(new Runnable(){
							@Override
							public void run() {
								getActivity().finish();
							}
						});
					}
				}
			} else {
				// A null trackObj makes the loading thread send NO_PROCESS_INFO.
				trackObj = null;
			}
		} catch (Exception e) {
			// Network and parse errors are only printed, so trackObj keeps whatever value it had
			// before the call.
			e.printStackTrace();
		}
	}
	
	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that constructs
	 * the fragment, not on the loading thread.
	 */
	Handler othersInfoHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			Log.i(LOG_TAG, "------------msg:" + msg.what);
			switch (msg.what) {
			case LOADING_SUCCESS_CHECKED:
				progressBar.setVisibility(View.GONE);
				try {
					// getInt throws JSONException when a key is missing; the catch below then
					// skips the rest of the rendering.
					isVisible = trackObj.getInt("isVisible");
					Log.i(LOG_TAG, "handler,LOADING_SUCCESS_CHECKED,isVisible:" + isVisible);
					if (isVisible == -1 || isVisible == 0) {	//无焦点项或焦点项不可见
						progressBar.setVisibility(View.GONE);
						noTaskTv.setVisibility(View.GONE);
						updateProcessInfoContent();
						
						// In both visible cases the activity is told to start loading process
						// data, and isVisible is passed along in the bundle.
						if (needStartProcDataLoading) {
							Log.i(LOG_TAG, "handler,start process data loading");
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putInt("isVisible", isVisible);
							message.setData(bundle);
							message.what = OthersTrackRecord.START_LOADING_CHECKED;
							
							((OthersTrackRecord) getActivity()).getOthersRecHandler().sendMessage(message);
						}
					} else if (isVisible == 1) {	//焦点项可见
						progressBar.setVisibility(View.GONE);
						noTaskTv.setVisibility(View.GONE);

						Log.v(LOG_TAG, "handleMessage,trackObj:" + trackObj);
						// The user id and task id are kept in inherited fields for use outside
						// this handler.
						trackUserId = trackObj.getInt("userId");
						Log.v(LOG_TAG, "handleMessage,trackUserId:" + trackUserId);
						taskId = trackObj.getInt("taskId");
						
		            	//设置焦点项tracktype
		            	TextView trackTypeTv = ((TextView) fragLayout.findViewById(R.id.track_type));
						trackTypeTv.setText(trackObj.getString("trackTypeCont"));

						//设置焦点项内容
		            	trackContent = trackObj.getString("content");
		            	((TextView) fragLayout.findViewById(R.id.track_content)).setText(trackContent);
		            	
		            	//设置焦点复制来源
		            	if (trackObj.getInt("isCopyFromTrack") == 1) {
		            		// With the name "Ann" the text is "--源自Ann的焦点", 10 chars; the name
		            		// span covers 4 to 7 and the closing span covers 8 to 10. With no name
		            		// the text is "--源自焦点" and only chars 4 to 6 are spanned.
		            		String copySourceInfoStr = "--", copyFromUserName = trackObj.getString("copyFromUserName");
		            		SpannableString spanStr = null;
		            		if (copyFromUserName.equals("")) {
		            			copySourceInfoStr += "源自焦点";
		            			spanStr = new SpannableString(copySourceInfoStr);
		            		} else {
		            			copySourceInfoStr += "源自" + copyFromUserName + "的焦点";
		            			spanStr = new SpannableString(copySourceInfoStr);
		            			// Index 4 skips the two dashes and the two-character prefix, so
		            			// the span covers exactly the user name.
		            			spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), 4, 4 + copyFromUserName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            			spanStr.setSpan(new IntentSpan(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Log.v(LOG_TAG, "copyFromUserName:" + ((TextView) v).getText());
										//TODO 跳转到个人信息界面
									}
								}, 0), 4, 4 + copyFromUserName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            		}
		            		// The last two characters are always the word for track item, in both
		            		// branches, so they get their own link span.
		            		spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), copySourceInfoStr.length() - 2, copySourceInfoStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            		spanStr.setSpan(new IntentSpan(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Log.v(LOG_TAG, "copyFromtrack:" + ((TextView) v).getText());
									//TODO 跳转到焦点详情
								}
							}, 0), copySourceInfoStr.length() - 2, copySourceInfoStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            		((TextView) fragLayout.findViewById(R.id.track_copy_source)).setText(spanStr);
		            		((TextView) fragLayout.findViewById(R.id.track_copy_source)).setVisibility(View.VISIBLE);
		            	} else {
		            		((TextView) fragLayout.findViewById(R.id.track_copy_source)).setVisibility(View.GONE);
		            	}
		            	
		            	//设置开始时间和结束时间
		            	((TextView) fragLayout.findViewById(R.id.track_begin_time)).setText(trackObj.getString("timeBegin"));
		            	Log.v(LOG_TAG, "---track_end_time:" + trackObj.getString("timeEnd"));
		            	((TextView) fragLayout.findViewById(R.id.track_end_time)).setText(trackObj.getString("timeEnd"));

		            	//设置完成状态
		            	int state = trackObj.getInt("trackItemState");
		            	// Any state other than 0, 1 or 2 leaves the label's previous text in
		            	// place.
		            	if (state == 0) {
		            		((TextView) fragLayout.findViewById(R.id.track_completed_state)).setText("进行中");
		            	} else if (state == 1) {
		            		((TextView) fragLayout.findViewById(R.id.track_completed_state)).setText("已完成");
		            	} else if (state == 2) {
		            		((TextView) fragLayout.findViewById(R.id.track_completed_state)).setText("已删除");
		            	}
		            	
		            	//设置喜欢赞数
		            	int recommendCount = trackObj.getInt("recommendCount");
		            	
		            	//设置进程信息
		                //经历天数
		            	((TextView) fragLayout.findViewById(R.id.process_passed_time)).setText(trackObj.getString("passedTimePeriodOfTrack") + "天");

		            	//此刻支出
		                ((TextView) fragLayout.findViewById(R.id.process_payout_accum)).setText(trackObj.getString("staAccuInProc"));

		            	//总耗时
		                ((TextView) fragLayout.findViewById(R.id.process_total_exe_time)).setText(trackObj.getString("totalExecutePeriodTime") + "小时");
		            	
		            	//子任务数
		            	((TextView) fragLayout.findViewById(R.id.process_subtask_count)).setText(trackObj.getString("subTaskCount") + "个");
		            	
		            	//工作日志数
		            	((TextView) fragLayout.findViewById(R.id.process_record_count)).setText(trackObj.getString("recordCount") + "条");
		            	
		            	//设置喜欢任务
		            	recommendNum = recommendCount;
		            	int isRecommend = trackObj.getInt("isRecommend");
		            	// Only when isRecommend is 1 is the like view greyed and wired to
		            	// likeTask; other values leave it as it was.
		            	if (isRecommend == 1) {
		            		taskLikeTv.setTextColor(getResources().getColor(R.color.gray));
		            		Drawable img = getResources().getDrawable(R.drawable.gray_like);
		            		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
		            		taskLikeTv.setCompoundDrawables(img, null, null, null);

		            		taskLikeTv.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									likeTask();
								}
							});
		            	}
		            	
		            	//展示各部分内容
		            	fragLayout.findViewById(R.id.track_content_wrap).setVisibility(View.VISIBLE);
		            	fragLayout.findViewById(R.id.detail_info_wrap).setVisibility(View.VISIBLE);
		            	
						// Sent only after all fields are filled, so process loading starts with
						// the detail view already shown.
						if (needStartProcDataLoading) {
							Log.i(LOG_TAG, "handler,start process data loading");
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putInt("isVisible", isVisible);
							message.setData(bundle);
							message.what = OthersTrackRecord.START_LOADING_CHECKED;
							
							((OthersTrackRecord) getActivity()).getOthersRecHandler().sendMessage(message);
						}
					} else if (isVisible == 2) {	//焦点项不可访问
						noTaskTv.setText(getResources().getString(R.string.track_refuse_access));
						noTaskTv.setVisibility(View.VISIBLE);
						
						Message message = new Message();
						// Code -3 goes to the activity's handler through a TrackRecord cast,
						// unlike the other branches, which use OthersTrackRecord.
						message.what = -1 * 3;
						((TrackRecord) getActivity()).getHandler().sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
				
			default:
				break;
			}
			
			
			// Drops any queued messages with the same code, so a burst of duplicate load results
			// renders only once.
			othersInfoHandler.removeMessages(msg.what);
		} 
	};
}
