/*
 * Shows one task's details, loaded from the server as JSON, and lets the user like the task or
 * send a request to copy it. onStart reads the task id from the host activity's intent and builds
 * a loading thread that runs only when the handler receives START_LOADING. That thread calls
 * loadTaskInfo and posts LOADING_SUCCESS or NO_PROCESS_INFO back to the handler. The handler then
 * fills the views through updateProcessInfoContent and signals the host activity, which it casts
 * to TaskRecord. Liking, copy requests and inline image downloads also run off the UI thread and
 * report back through the same handler or through runOnUiThread.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebView;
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

public class TaskInfoFragment extends BaseFragment implements OnClickListener, OnTouchListener {
	final static String LOG_TAG = "TaskInfoFragment";
	/**
	 * Message codes for handler. NO_PROCESS_INFO is sent when loading leaves taskObj null, so its
	 * value is kept apart from the other codes.
	 */
	static final int START_LOADING = 0;// 开始加载
	static final int LOADING_SUCCESS = 1;
	static final int LIKE_SUCCESS = 2;
	static final int REQUEST_COPT_TASK_SUC = 3;
	static final int NO_PROCESS_INFO = -1;
	protected int taskId;
	/**
	 * Parsed server reply for the task. The loading thread writes it and the UI thread reads it
	 * once the loading message arrives. It stays null when the reply was empty or its state was
	 * not positive.
	 */
	protected JSONObject taskObj;
	protected int taskUserId;
	protected String taskTopic;
	protected EditText requestContent;
	/**
	 * Set from the reply only when it has a non-zero fatherTaskId, so it keeps its previous value
	 * (0 at first) otherwise.
	 */
	protected int fatherTaskId;
	/**
	 * Mirrors the server's recommendCount so that LIKE_SUCCESS can show the count plus one without
	 * reloading.
	 */
	protected int recommendNum;
	protected int copyFromTaskId;
	protected int copyFromUserId;
	protected String copyFromUserName;
	protected String copyFromTaskTopic;
	/**
	 * When true, a successful load also tells the TaskRecord host to start its own loading.
	 */
	protected boolean needStartProcDataLoading = true;
	/**
	 * Copied from the reply's visibleRight and forwarded to AddMultiRecord when a record is added.
	 */
	protected int visibleRight;
	/**
	 * Raw HTML content of the task, kept so a finished image download can render it again.
	 */
	protected String htmlStr = "";
	/**
	 * Created in onStart but started only by the START_LOADING message. A Thread object can be
	 * started once, so each START_LOADING must follow a fresh onStart.
	 */
	protected Thread loadingThread = null;
	/**
	 * Created by popuCopyTask and dismissed by the copy-success message or the cancel button.
	 */
	protected PopupWindow popuWindow;
	protected View fragLayout;
	protected ProgressBar progressBar;
	protected TextView noTaskTv;
	protected LinearLayout taskOperWrap;
	protected LinearLayout fatherTaskWrap;
	protected LinearLayout copyFromUserWrap;
	protected ScrollView taskContentWrap;
	protected TextView taskTopicTv;
	protected TextView taskContentTv;
	protected TextView fatherTaskTopicTv;
	protected TextView copyFromUserTv;
	protected TextView taskBeginTimeTv;
	protected TextView taskCycleTv;
	protected TextView taskEndTimeTv;
	protected TextView copyFromTaskTv;
	protected TextView taskProDoTimeTv;//执行时长
	protected TextView taskProTaskTimeTv;//任务周期
	protected TextView taskProSubTaskTv;//子任务
	protected TextView taskProRecord;//任务记录
	protected LinearLayout detailInfo;
	protected TextView taskCompletedStateTv;
	protected TextView taskLikeTv;
	protected Button toPro;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(LOG_TAG, "--------------------1----onCreateView");
		// attachToRoot is false because the fragment returns the view itself. fragLayout must be
		// set before initView looks views up in it.
		fragLayout = inflater.inflate(R.layout.task_info, container, false);
		Log.i(LOG_TAG, "onCreateView,fragLayout" + fragLayout);
		initView();
		//初始化控件和按钮
		return fragLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 在Activity的onCreate方法后调用
	}

	@Override
	public void onAttach(Activity activity) {
		Log.i(LOG_TAG, "------------------------onAttach-------------");
		super.onAttach(activity);
		// 当Fragment和Activity建立关联的时候调用
	}

	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
		// 启动fragment,可见不可交互
		taskId = getActivity().getIntent().getIntExtra("taskId", 0);
		taskTopic = getActivity().getIntent().getStringExtra("taskTopic");
		Log.i(LOG_TAG, "------------------------onStart-------------,taskId:"
				+ taskId);

		// Whatever loadTaskInfo leaves in taskObj decides which message is sent. An empty reply, a
		// non-positive state or an exception all lead to NO_PROCESS_INFO when taskObj was null.
		loadingThread = new Thread() {
			public void run() {
				loadTaskInfo();
				Message msg;
				if (taskObj == null) {
					msg = new Message();
					msg.what = NO_PROCESS_INFO;
					handler.sendMessage(msg);
				} else {
					msg = new Message();
					msg.what = LOADING_SUCCESS;
					handler.sendMessage(msg);
				}
			}
		};
	}

	@Override
	public void onResume() {
		Log.i(LOG_TAG, "------------------------onResume-------------");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i(LOG_TAG, "------------------------onStop-------------");
		super.onStop();
		// Activity调用onStop方法使Fragment也不可见
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "------------------------onDestroy-------------");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.i(LOG_TAG, "------------------------onDetach-------------");
		super.onDetach();
		// 当fragment与activity解除关联是调用
	}

	@Override
	public void onClick(View v) {
		System.out.println("----------------v:" + v.getId());
		// Dispatches clicks by view id. Each branch opens a screen using ids that
		// updateProcessInfoContent stored earlier.
		switch (v.getId()) {
		case R.id.father_task_topic:
			Intent intent = new Intent(getActivity(), TaskInfoFragment.class);
			intent.putExtra("taskId", fatherTaskId);
			intent.putExtra("taskUserId", taskUserId);
			intent.putExtra("tabIndex", 0);
			startActivityForResult(intent, 1);
			break;
		case R.id.copy_from_user:
			Intent userIntent = new Intent(getActivity(),
					OtherUserActivity.class);
			userIntent.putExtra("userId", copyFromUserId);
			startActivity(userIntent);
			break;
		case R.id.copy_from_task:
			Intent intent2 = new Intent(getActivity(), TaskInfoFragment.class);
			intent2.putExtra("taskId", copyFromTaskId);
			intent2.putExtra("taskUserId", copyFromUserId);
			intent2.putExtra("tabIndex", 0);
			startActivityForResult(intent2, 1);
			break;
		case R.id.add_record:
			Intent recordIntent = new Intent(getActivity(),
					AddMultiRecord.class);
			recordIntent.putExtra("taskId", taskId);
			recordIntent.putExtra("visibleRight", visibleRight);
			startActivityForResult(recordIntent, 1);
			break;
		// This listener is attached only when isVisible is 0. If taskUserName is missing, the
		// exception is logged and the activity still opens without a userName extra.
		case R.id.task_user:
			Intent otherUserIntent = new Intent(getActivity(),
					OtherUserActivity.class);
			try {
				otherUserIntent.putExtra("userId", taskUserId);
				otherUserIntent.putExtra("userName",
						taskObj.getString("taskUserName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(otherUserIntent);
			break;
		// The listener is optional. Without one, a click on this button does nothing.
		case R.id.to_pro:
			if (taskInfoFragToProClickListener != null) {
				taskInfoFragToProClickListener.onTaskInfoFragToProClick();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Intent intent = new Intent();
		Log.i(LOG_TAG, "-----------------onTouch,v:" + v.getId());
		// Returning false leaves the touch unconsumed, so the view's normal click handling still
		// runs.
		return false;
	}

	/**
	 * Binds only the views used outside updateProcessInfoContent. All other views are looked up
	 * each time content is filled.
	 */
	private void initView() {
		noTaskTv = (TextView) fragLayout.findViewById(R.id.no_task);
		progressBar = (ProgressBar) fragLayout.findViewById(R.id.progress_bar_task_info);
		taskLikeTv = (TextView) fragLayout.findViewById(R.id.task_like);
		toPro = (Button)fragLayout.findViewById(R.id.to_pro);
		toPro.setOnClickListener(this);
	}

	/**
	 * Runs on the thread that created the fragment and is the single place where background
	 * results touch the views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.i(LOG_TAG, "------------msg:" + msg.what);
			// Once the fragment is detached, only START_LOADING is still handled, because it needs
			// no activity. Every other message is dropped.
			if (getActivity() == null && msg.what != START_LOADING) {
				return;
			}
			switch (msg.what) {
			// Shows the empty state and tells the TaskRecord host that there is no data. This
			// requires the hosting activity to be a TaskRecord.
			case NO_PROCESS_INFO:
				noTaskTv.setText(getActivity().getResources().getString(
						R.string.no_task));
				noTaskTv.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				Message message = new Message();
				message.what = TaskRecord.NO_PROCESS_DATA;
				((TaskRecord) getActivity()).getHandler().sendMessage(message);
				break;
			case START_LOADING:
				// The spinner is shown after the thread starts. The thread ends with a message
				// that hides the spinner again.
				loadingThread.start();
				progressBar.setVisibility(View.VISIBLE);
				break;
			case LOADING_SUCCESS:
				progressBar.setVisibility(View.GONE);
				noTaskTv.setVisibility(View.GONE);
				updateProcessInfoContent();
				// The message code comes from the host, so this fragment does not need to know
				// TaskRecord's code values.
				if (needStartProcDataLoading) {
					Log.i(LOG_TAG,"handler,start process data loading");
					Message msgToInfo = new Message();
					msgToInfo.what =((TaskRecord) getActivity()).getStartLoadingCaseValue();
					((TaskRecord) getActivity()).getHandler().sendMessage(msgToInfo);
				}
				break;
			case LIKE_SUCCESS:
				// Counts the like locally: for example, a loaded count of 5 shows 6. The orange
				// icon and setClickable(false) stop the same view from sending a second like.
				recommendNum++;
				taskLikeTv.setText(recommendNum + "");
				taskLikeTv.setTextColor(getActivity().getResources().getColor(
						R.color.orange));
				Drawable dr = getActivity().getResources().getDrawable(
						R.drawable.o_like);
				dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
				taskLikeTv.setCompoundDrawables(dr, null, null, null);
				taskLikeTv.setClickable(false);
				break;
			case REQUEST_COPT_TASK_SUC:
				// Requires that popuCopyTask created popuWindow before the copy request was sent.
				popuWindow.dismiss();
				Toast.makeText(getActivity(), "请求践行任务发送成功！", Toast.LENGTH_LONG)
						.show();
				break;
			}
			// Drops any queued messages that have the same code, so repeated posts of one result
			// are handled once.
			handler.removeMessages(msg.what);
		}
	};

	/**
	 * Fills every view from taskObj. Any missing key throws JSONException, which is caught here.
	 * When that happens, the views set before the failing key keep their new values and all later
	 * views stay as they were.
	 */
	@SuppressWarnings("deprecation")
	protected void updateProcessInfoContent() {
		try {
			// taskUserId is needed later by the user click and by copyTask's responseUserId
			// parameter.
			taskUserId = taskObj.getInt("taskUserId");
			fragLayout.findViewById(R.id.task_content_wrap).setVisibility(View.VISIBLE);
			((TextView) fragLayout.findViewById(R.id.task_topic)).setText(taskObj
					.getString("topic"));
			NetworkImageGetter imgGetter = new NetworkImageGetter();
			htmlStr = taskObj.getString("content");
			final WebView webView = (WebView) fragLayout.findViewById(R.id.task_content);
			
			webView.getSettings().setDefaultTextEncodingName("utf-8") ;
			// The HTML goes into a WebView as a UTF-8 string with no base URL, so relative links
			// in the content have nothing to resolve against.
			webView.loadDataWithBaseURL(null, taskObj.getString("content"), "text/html", "UTF-8", null);
			visibleRight = taskObj.getInt("visibleRight");
			Log.v(LOG_TAG, "handle,LOADING_SUCCESS,copyFromUserName:"
					+ copyFromUserName);
			// Any non-zero copyFromTaskId shows the source line. The link itself only opens the
			// source task when the id is positive.
			if (taskObj.getInt("copyFromTaskId") != 0) {
				copyFromUserName = taskObj.getString("copyFromNickName");
				copyFromTaskTopic = taskObj.getString("copyFromTaskTopic");
				Log.v(LOG_TAG, "handle,LOADING_SUCCESS,copyFromNickName:"
						+ copyFromUserName);
				Log.v(LOG_TAG, "handle,LOADING_SUCCESS,copyFromTaskTopic:"
						+ copyFromTaskTopic);
				SpannableString spanStr;
				// Builds "——源自" + name + "的任务". The name starts at index 4 because "——" and "源自"
				// are two characters each. For a three-character name the string has 10
				// characters: the name span covers 4 to 7 and the task span covers 8 to 10, the
				// final "任务". With an empty name the text is "——源自任务" and only the task span, 4 to
				// 6, is added.
				String copySourceInfoStr = "——";
				if (copyFromUserName.equals("")) {
					copySourceInfoStr += "源自任务";
					spanStr = new SpannableString(copySourceInfoStr);
				} else {
					copySourceInfoStr += "源自" + copyFromUserName + "的任务";
					spanStr = new SpannableString(copySourceInfoStr);
					// Makes only the copied-from user's name clickable. IntentSpan wraps the
					// listener.
					spanStr.setSpan(new IntentSpan(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent otherUserIntent = new Intent(
											getActivity(),OtherUserActivity.class);
									try {
										otherUserIntent.putExtra("userId",taskObj.getInt("copyFromUserId"));
										otherUserIntent.putExtra("userName",taskObj.getString("copyFromNickName"));
									} catch (JSONException e) {e.printStackTrace();}
									startActivity(otherUserIntent);
								}
							}, 0), 4, 4 + copyFromUserName.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// The last two characters always form the task link, whichever text branch ran.
				spanStr.setSpan(new IntentSpan(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent fatherTaskIntent = new Intent(getActivity(),GeneralTaskProcess.class);
								try {
									int taskId = taskObj.getInt("copyFromTaskId");
									// A zero or negative id shows a dialog instead of opening the
									// source task.
									if (taskId > 0) {
										fatherTaskIntent.putExtra("taskId",taskObj.getInt("copyFromTaskId"));
										fatherTaskIntent.putExtra("taskUserId",taskObj.getInt("copyFromUserId"));
										fatherTaskIntent.putExtra("taskTopic",taskObj.getString("copyFromTaskTopic"));
										getActivity().startActivityForResult(fatherTaskIntent, 1);
									}else{
										DialogUtil.showDialog(getActivity(), "该任务被删除或隐藏！", false);
									}
								} catch (JSONException e) {e.printStackTrace();}
							}
						}, 0), copySourceInfoStr.length() - 2,copySourceInfoStr.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) fragLayout.findViewById(R.id.task_copy_source)).setText(spanStr);
				((TextView) fragLayout.findViewById(R.id.task_copy_source)).setMovementMethod(LinkMovementMethod.getInstance());
				((TextView) fragLayout.findViewById(R.id.task_copy_source)).setVisibility(View.VISIBLE);
			} else {
				((TextView) fragLayout.findViewById(R.id.task_copy_source)).setVisibility(View.GONE);
			}
			
			Log.v(LOG_TAG, "updateProcessInfoContent,isVisible:" + taskObj.getInt("isVisible"));
			// isVisible 0 shows the owner's name as a link, 1 shows an anonymous label without a
			// link, and any other value hides the whole user block below.
			if (taskObj.getInt("isVisible") == 0) {
				((TextView) fragLayout.findViewById(R.id.task_user)).setText(taskObj.getString("taskUserName"));
				((TextView) fragLayout.findViewById(R.id.task_user)).setOnClickListener(this);
			} else if (taskObj.getInt("isVisible") == 1) {
				((TextView) fragLayout.findViewById(R.id.task_user)).setText("匿名");
			}
			// Hides the divider together with the user block so no empty row is left behind.
			if (taskObj.getInt("isVisible") == 0 || taskObj.getInt("isVisible") == 1) {
				fragLayout.findViewById(R.id.user_info_divider).setVisibility(View.VISIBLE);
				fragLayout.findViewById(R.id.user_info_wrap).setVisibility(View.VISIBLE);
			}else{
				fragLayout.findViewById(R.id.user_info_divider).setVisibility(View.GONE);
				fragLayout.findViewById(R.id.user_info_wrap).setVisibility(View.GONE);
			}
			
			Log.v(LOG_TAG, "handle,LOADING_SUCCESS,fatherTaskId:"
					+ taskObj.getInt("fatherTaskId"));
			// Without a father task, the topic shows "无" and fatherTaskId keeps its old value.
			if (taskObj.getInt("fatherTaskId") != 0) {
				fatherTaskId = taskObj.getInt("fatherTaskId");
				((TextView) fragLayout.findViewById(R.id.task_father_topic)).
								setText(taskObj.getString("fatherTaskTopic"));
			} else {
				((TextView) fragLayout.findViewById(R.id.task_father_topic)).setText("无");
			}
			Log.v(LOG_TAG, "handle,LOADING_SUCCESS,beginTime:"+ taskObj.getString("beginTime"));
			((TextView) fragLayout.findViewById(R.id.task_begin_time)).setText(taskObj.getString("beginTime"));
			Log.v(LOG_TAG, "handle,LOADING_SUCCESS,endTime:"+ taskObj.getString("endTime"));
			((TextView) fragLayout.findViewById(R.id.task_end_time)).setText(taskObj.getString("endTime"));
			
			Log.v(LOG_TAG, "handle,LOADING_SUCCESS,executeTimeStr:" + taskObj.getString("executeTimeStr"));
			// An empty string shows "无" instead of a blank cycle.
			if (taskObj.get("executeTimeStr") != null) {
				if (!taskObj.get("executeTimeStr").equals("")) {
					((TextView) fragLayout.findViewById(R.id.task_cycle)).setText(taskObj.getString("executeTimeStr"));
				} else {
					((TextView) fragLayout.findViewById(R.id.task_cycle)).setText("无");
				}
			} else {
				((TextView) fragLayout.findViewById(R.id.task_cycle)).setText("无");
			}
			// The visible-right description appears only when isVisible is -1, which is a case
			// where the user block above is hidden.
			if (taskObj.getInt("isVisible") == -1) {
				((TextView) fragLayout.findViewById(R.id.task_visible_right))
						.setText(taskObj.getString("visibleRightCont"));
				fragLayout.findViewById(R.id.task_visible_right_wrap).setVisibility((View.VISIBLE));
			}else{
				fragLayout.findViewById(R.id.task_visible_right_wrap).setVisibility(View.GONE);
			}
			
			Log.v(LOG_TAG, "handle,LOADING_SUCCESS,isCompleted:"+ taskObj.getInt("isCompleted"));
			// Only 0, -2 and 1 are mapped to text. Any other value leaves the state view
			// unchanged.
			int isCompleted = taskObj.getInt("isCompleted");
			if (isCompleted == 0) {
				((TextView) fragLayout.findViewById(R.id.track_completed_state))
						.setText("进行中");
			} else if (isCompleted == -2) {
				((TextView) fragLayout.findViewById(R.id.track_completed_state))
						.setText("未确定开始");
			} else if (isCompleted == 1) {
				((TextView) fragLayout.findViewById(R.id.track_completed_state))
						.setText("已完成");
			}
			((TextView) fragLayout.findViewById(R.id.process_passed_time))
					.setText(taskObj.getInt("passedTimePeriodOfTrack") + "天");
			((TextView) fragLayout.findViewById(R.id.process_payout_accum))
					.setText("");
			((TextView) fragLayout.findViewById(R.id.process_total_exe_time))
					.setText(taskObj.getInt("totalExecutePeriodTime") + "小时");
			((TextView) fragLayout.findViewById(R.id.process_subtask_count))
					.setText(taskObj.getInt("subTaskCount") + "个");
			((TextView) fragLayout.findViewById(R.id.process_record_count))
					.setText(taskObj.getInt("recordCount") + "条");
 
			Log.v(LOG_TAG, "handle,LOADING_SUCCESS,recommendCount:"
					+ taskObj.getInt("recommendCount"));
			Log.v(LOG_TAG, "handle,LOADING_SUCCESS,isRecommend:"
					+ taskObj.getInt("isRecommend"));
			// recommendNum is synced here, so a later LIKE_SUCCESS increments from the server's
			// count.
			int recommendCount = taskObj.getInt("recommendCount");
			int isRecommend = taskObj.getInt("isRecommend");
			taskLikeTv.setText(recommendCount + "");
			recommendNum = recommendCount;
			// When isRecommend is 1, the icon is gray and the click listener can start likeTask.
			// For any other value no listener is attached here.
			if (isRecommend == 1) {
				taskLikeTv.setTextColor(getActivity().getResources().getColor(R.color.gray));
				Drawable dr = getActivity().getResources().getDrawable(R.drawable.gray_like);
				dr.setBounds(0, 0, dr.getMinimumWidth(),dr.getMinimumHeight());
				taskLikeTv.setCompoundDrawables(dr, null, null, null);
				taskLikeTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						likeTask();
					}
				});
			}
			// The like counter ends up hidden whatever branch ran above.
			taskLikeTv.setVisibility(View.GONE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocking call meant for the loading thread. It GETs the task with the session id and sets
	 * taskObj to null for a null or empty reply. It stores the parsed object only when its state
	 * is positive. Otherwise, including on exceptions such as a non-object reply, taskObj keeps
	 * its previous value.
	 */
	public void loadTaskInfo() {
		String url = "https://www.taskrecord.example/mobileTask/turnShowTask.action?taskId="
				+ taskId;
		Log.i(LOG_TAG, "url:" + url);

		try {
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			if (dataListStr == null || dataListStr.equals("")) {
				taskObj = null;
			} else {
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
				Log.v(LOG_TAG, "jsonObj:" + jsonObj);
				int state = jsonObj.getInt("state");
				if (state > 0) {
					taskObj = jsonObj;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the like on a new thread. Any non-zero numeric reply counts as success, and 0 shows an
	 * error toast on the UI thread. A non-numeric reply throws, is logged, and gives the user no
	 * feedback.
	 */
	public void likeTask() {

		new Thread() {
			public void run() {
				String url = "https://www.taskrecord.example/userTask/taskRecommend.action?taskId="
						+ taskId;
				String result = "";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("taskId", taskId + "");
					result = HttpUtil.postRequest(url, rawParams, user.getSessionId());

					if (Integer.parseInt(result) != 0) {
						Message msg = new Message();
						msg.what = LIKE_SUCCESS;
						handler.sendMessage(msg);
					} else {
						// Toasts must be shown on the UI thread
						final Activity activity = getActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity, "操作出错，请刷新页面后重试。", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Image getter for Html.fromHtml. It answers only http sources, caching each image in the
	 * external storage root under the text after the last "/". A cached image is returned right
	 * away. Otherwise it returns null and starts a download whose completion renders the HTML
	 * again.
	 */
	protected final class NetworkImageGetter implements Html.ImageGetter {
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			if (source.startsWith("http")) {
				System.out.println("------------------path:" + source);
				// Two URLs ending in the same file name share one cached file.
				String picName = source.substring(source.lastIndexOf("/") + 1,
						source.length());
				System.out.println("------------------picName:" + picName);
				File file = new File(Environment.getExternalStorageDirectory(),
						picName);
				System.out.println("------------------file.exists()):"
						+ file.exists());
				if (file.exists()) {
					System.out.println("------------------getAbsolutePath:"
							+ file.getAbsolutePath());
					drawable = Drawable.createFromPath(file.getAbsolutePath());
					if (drawable == null) return null;
					int w = drawable.getIntrinsicWidth();
					int h = drawable.getIntrinsicHeight();
					// Both sides are scaled by displayWidth/displayHeight using integer math. For
					// example, on a 1080x1920 display a 400x300 image becomes 1080*400/1920 = 225
					// by 1080*300/1920 = 168 (168.75 truncated).
					w = WindowConstant.displayWidth * w
							/ WindowConstant.displayHeight;
					h = WindowConstant.displayWidth * h
							/ WindowConstant.displayHeight;
					drawable.setBounds(0, 0, w, h);
				} else {
					// The re-rendered HTML goes into this newly created TextView, which is handed
					// to the download task.
					TextView mTvThree = new TextView(getActivity());
					AsyncLoadNetworkPic networkPic = new AsyncLoadNetworkPic(
							mTvThree, picName, this);
					networkPic.execute(source);
				}
			}
			return drawable;
		}
	}

	/**
	 * Downloads one image on a background thread and sizes it to its intrinsic width and height.
	 * It returns null if opening or reading the URL throws.
	 */
	class ShowDrawable extends AsyncTask<String, Void, Drawable> {

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable drawable = null;
			try {
				URL url = new URL(params[0]);
				drawable = Drawable.createFromStream(url.openStream(), "");
			} catch (Exception e) {
				e.printStackTrace();
				return drawable;
			}
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight()); // 必须设置图片大小，否则不显示
			return drawable;
		}
	}

	/**
	 * Downloads one image to the cache file named picName. After that, onPostExecute renders
	 * htmlStr again with the same getter, which now finds the file and returns a drawable.
	 */
	private final class AsyncLoadNetworkPic extends
			android.os.AsyncTask<String, Integer, Void> {
		private TextView mTvThree;
		private String picName;
		private NetworkImageGetter mImageGetter;

		public AsyncLoadNetworkPic(TextView mTvThree, String picName,
				NetworkImageGetter mImageGetter) {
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
			// Renders only when the file exists, so a failed download does not start another
			// render.
			super.onPostExecute(result);
			// 下载图片成功，设置文本内容
			if (new File(Environment.getExternalStorageDirectory(), picName).exists())
				mTvThree.setText(Html.fromHtml(htmlStr, mImageGetter, null));
		}

		// 下载图片方法，参数：图片url名称
		private void loadNetPic(String... params) {
			System.out.println("------------------loadNetPic");
			String path = params[0];
			File file = new File(Environment.getExternalStorageDirectory(),
					picName);
			InputStream in = null;
			FileOutputStream out = null;
			try {
				System.out.println("------------------path:" + path);
				URL url = new URL(path);
				HttpURLConnection connUrl = (HttpURLConnection) url
						.openConnection();
				// A 5 second limit applies to connecting. Reads have no timeout set here.
				connUrl.setConnectTimeout(5000);
				connUrl.setRequestMethod("GET");
				// Only a 200 response is written to disk. Other codes are logged and no file is
				// created.
				if (connUrl.getResponseCode() == 200) {
					in = connUrl.getInputStream();
					out = new FileOutputStream(file);
					// Copies in 1 KB chunks until read returns -1 at end of stream.
					byte[] buffer = new byte[1024];
					int len = -1;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} else {
					Log.i(LOG_TAG, connUrl.getResponseCode() + "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Each stream is closed on its own, so a failure closing one still lets the other
				// close.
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
	}

	/**
	 * Shows the copy-request popup centered on the activity window. It must run before copyTask,
	 * because it assigns requestContent and popuWindow.
	 */
	public void popuCopyTask() {
		View popuView = getActivity().getLayoutInflater().inflate(R.layout.copy_task, null);
		TextView copyTitle = (TextView) popuView.findViewById(R.id.copy_title);
		// copyTask reads this field, so it always refers to the most recently shown popup.
		requestContent = (EditText) popuView.findViewById(R.id.request_content);
		copyTitle.setText("想要拥有相同的经历和体验吗？一定有你的理由！告诉 该任务的发布者，如果同意的话，这个任务就会被复制，成为你的任务了。");
		Button cancelBt = (Button) popuView.findViewById(R.id.do_cancle);
		Button sureBt = (Button) popuView.findViewById(R.id.do_sure);
		// The last argument makes the popup focusable so the EditText can receive typing.
		popuWindow = new PopupWindow(popuView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popuWindow.setBackgroundDrawable(getDrawable());
		popuWindow.setOutsideTouchable(true);
		popuWindow.setAnimationStyle(R.style.AppBaseTheme);
		popuWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		popuWindow.update();
		System.out.println("-------------cancelBt:" + cancelBt);
		cancelBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popuWindow.dismiss();
			}
		});
		sureBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				copyTask();
			}
		});
	}

	/**
	 * A transparent oval used as the popup background.
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(
				getActivity().getResources()
						.getColor(android.R.color.transparent));
		return bgdrawable;
	}

	/**
	 * Checks on the UI thread that the request text is not blank, then posts taskId, the owner's
	 * taskUserId and the text on a new thread. Only a reply of exactly 1 counts as success.
	 */
	public void copyTask() {
		String requestContentStr = requestContent.getText().toString();
		// Whitespace-only input is refused with a toast and no request is sent.
		if (requestContentStr == null || requestContentStr.trim().equals("")) {
			Toast.makeText(getActivity(), "请求内容不能为空。", Toast.LENGTH_LONG)
					.show();
			return;
		}

		new Thread() {
			public void run() {
				String url = "https://www.taskrecord.example/userTask/requestTaskCopy.action?";
				String result = "";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					// Reads the text a second time, inside the worker thread.
					String requestContentStr = requestContent.getText().toString();
					rawParams.put("taskId", taskId + "");
					rawParams.put("responseUserId", taskUserId + "");
					rawParams.put("requestContent",requestContentStr);
					result = HttpUtil.postRequest(url, rawParams, user.getSessionId());

					// The return skips the failure toast below. Any other number, a non-numeric
					// reply or an exception all fall through to that toast.
					if (Integer.parseInt(result) == 1) {
						Message msg = new Message();
						msg.what = REQUEST_COPT_TASK_SUC;
						handler.sendMessage(msg);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The toast is shown only if the fragment is still attached.
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, "请求践行任务发送失败，请稍后重试。", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	public interface OnHeadlineSelectedListener {
		public void onArticleSelected(int position);
	}

	/**
	 * Implemented by the host to react to the to_pro button. setTaskInfoFragToProClickListener
	 * installs it.
	 */
	public interface TaskInfoFragToProClickListener {
		public void onTaskInfoFragToProClick();
	}

	/**
	 * Null until set, and onClick checks for null before calling it.
	 */
	private TaskInfoFragToProClickListener taskInfoFragToProClickListener;

	public void setTaskInfoFragToProClickListener(
			TaskInfoFragToProClickListener taskInfoFragToProClickListener) {
		this.taskInfoFragToProClickListener = taskInfoFragToProClickListener;
	}

	/**
	 * Lets the host turn off the follow-up loading signal before the task loads.
	 */
	public boolean isNeedStartProcDataLoading() {
		return needStartProcDataLoading;
	}

	public void setNeedStartProcDataLoading(boolean needStartProcDataLoading) {
		this.needStartProcDataLoading = needStartProcDataLoading;
	}
	
	/**
	 * Runs an automatic login from the preferences named "userInfo_" plus the user id. Any
	 * exception is logged and swallowed.
	 */
	class LoginHandler implements Runnable {
		JSONObject jsonObj = null;
		@Override
		public void run() {
			try {
				SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(getActivity(),
						"userInfo_" + user.getUserId());
				CommonUtil.autoLogin(sharedPreferences);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
