/*
 * Shows the details of one task and the actions on it. onCreate reads the task id from the
 * launching intent and runs loadTaskInfo on a worker thread. That thread then posts
 * LOADING_SUCCESS to the handler, which fills the views from the shared taskObj field on the UI
 * thread. The like and copy-request actions also make their network calls on worker threads and
 * report back through the same handler (LIKE_SUCCESS, REQUEST_COPT_TASK_SUC) or through toasts run
 * on the UI thread. Images inside the task's HTML content are read from external storage when
 * present; otherwise an AsyncTask downloads them and renders the content again. Reflection on
 * action bar internals makes the overflow menu and its icons show.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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
import com.torvilio.entities.User;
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
 * The activity is its own click and touch listener; onClick dispatches on the id of the clicked
 * view.
 */
public class WayInfo extends AlertFragmentActivity implements
		View.OnClickListener, View.OnTouchListener {

	// debug
	static final String LOG_TAG = "WayInfo";
	/**
	 * LOADING_SUCCESS is posted once loadTaskInfo returns, on success or failure, so the handler
	 * must cope with a null taskObj.
	 */
	static final int LOADING_SUCCESS = 1;
	static final int LIKE_SUCCESS = 2;
	/**
	 * Posted only by copyTask's worker thread, and only when the server returns exactly 1.
	 */
	static final int REQUEST_COPT_TASK_SUC = 3;
	/**
	 * Written by the loading thread and read by the handler once the message arrives; it stays
	 * null unless a response with a positive state came back.
	 */
	private JSONObject taskObj;

	private int taskId;
	private ScrollView taskContentWrap;
	private ProgressBar progressBar;
	private LinearLayout copyFromUserWrap;
	private LinearLayout fatherTaskWrap;
	private LinearLayout detailInfo;
	private TextView noTaskTv;
	private TextView copyFromTaskTv;
	private TextView fatherTaskTopicTv;
	private TextView taskTopicTv;
	private TextView taskContentTv;
	private TextView taskBeginTimeTv;
	private TextView taskEndTimeTv;
	private TextView taskCycleTv;
	private TextView taskLikeTv;
	/**
	 * Keeps the raw HTML of the task content so AsyncLoadNetworkPic can render it again after an
	 * image has been saved to disk.
	 */
	private String htmlStr = "";
	/**
	 * Local copy of the like count, which LIKE_SUCCESS increments instead of fetching it again.
	 */
	private int recommendNum;
	private Button to_step;
	private PopupWindow popuWindow;
	EditText requestContent;
	/**
	 * Stays 0 unless the response carries a nonzero id; onClick passes it as the taskId extra when
	 * the source task is opened.
	 */
	private int copyFromTaskId;
	private int taskUserId;
	private int visibleRight;
	/**
	 * Stays 0 unless the response carries a nonzero parent id; it is used the same way as
	 * copyFromTaskId.
	 */
	private int fatherTaskId;
	private String taskTopic;
	/**
	 * Never reset, so loadTaskInfo retries after an automatic login at most once per activity
	 * instance.
	 */
	private boolean autoLoginTried;

	public interface OnHeadlineSelectedListener {
		public void onArticleSelected(int position);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent, and that 0 is then sent unchanged in the request
		// URL.
		taskId = intent.getIntExtra("taskId", 0);
		taskTopic = intent.getStringExtra("taskTopic");
		this.setContentView(R.layout.way_info);
		initView();
		// Must come after setContentView, because the branch for API levels below 14 looks up the
		// action bar view by id.
		setOverflowShowingAlways();
		// The network call must not run on the main thread. The message is sent after loadTaskInfo
		// returns, even after its exception path, which shows its own toast.
		new Thread() {
			public void run() {
				loadTaskInfo();
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
			};
		}.start();

	}

	/**
	 * Created at field initialisation on the main thread, so handleMessage runs on the UI thread
	 * and may touch views posted to it from any worker.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == LOADING_SUCCESS) {
				progressBar.setVisibility(View.GONE);
				try {
					System.out.println("----------taskObj:"+String.valueOf(taskObj));
					// A missing object, or right equal to 0, shows the no-task text and leaves the
					// content hidden. getInt throws JSONException for an absent key, which the
					// catch below absorbs, leaving the views partly filled.
					if (taskObj == null || taskObj.getInt("right") == 0) {
						noTaskTv.setVisibility(View.VISIBLE);
					}else{
						taskUserId = taskObj.getInt("taskUserId");
						taskContentWrap.setVisibility(View.VISIBLE);
						visibleRight = taskObj.getInt("visibleRight");
						// The JSON keys here must match the server response exactly; the
						// source-task row appears only when the id is nonzero.
						if(taskObj.getInt("copyFormTaskId") != 0){
							copyFromTaskId = taskObj.getInt("copyFormTaskId");
							
							String copyFromText = "提取自任务:"+taskObj.getString("copyFormTaskTopic");
							SpannableString spanStr = new SpannableString(copyFromText);
							int color = getResources().getColor(R.color.orange);
							// The span starts after the six-character prefix and covers the topic.
							// For a four-character topic it runs from offset 6 to 10.
							spanStr.setSpan(new ForegroundColorSpan(color), 6,6+taskObj.getString("copyFormTaskTopic").length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							copyFromTaskTv.setText(taskObj
									.getString("copyFormTaskTopic"));
							copyFromTaskTv.setOnClickListener(WayInfo.this);
							copyFromUserWrap.setVisibility(View.VISIBLE);
						}
						// The parent row appears only for a nonzero id; the topic text is what the
						// user taps to open the parent task.
						if(taskObj.getInt("fatherTaskId") != 0){
							fatherTaskId = taskObj.getInt("fatherTaskId");
							fatherTaskTopicTv.setText(taskObj.getString("fatherTaskTopic"));
							fatherTaskWrap.setVisibility(View.VISIBLE);
						}
						taskTopicTv.setText(taskObj.getString("topic"));
						NetworkImageGetter mImageGetter = new NetworkImageGetter();
						htmlStr = taskObj.getString("content");
						// fromHtml calls the image getter synchronously for each img tag. Images
						// not yet on disk come back as null drawables and start a download.
						taskContentTv.setText(Html.fromHtml(
								taskObj.getString("content"), mImageGetter, null));
						taskBeginTimeTv
								.setText(taskObj.getString("beginTime"));
						taskEndTimeTv.setText(taskObj.getString("endTime"));
						System.out.println("---executeTimeStr:"+taskObj.get("executeTimeStr"));
						// An empty executeTimeStr shows the placeholder "--" instead of blank
						// text.
						if(!"".equals(taskObj.get("executeTimeStr"))){
							taskCycleTv.setText(taskObj.getString("executeTimeStr"));	
						}else{
							taskCycleTv.setText("--");
						}
						// getInt throws if either key is missing, which skips the rest of this
						// branch.
						int recommendCount = taskObj.getInt("recommendCount");
						int isRecommend = taskObj.getInt("isRecommend");
						taskLikeTv.setText(recommendCount + "");
						recommendNum = recommendCount;
						// The like view is wired to likeTask only when isRecommend is 1.
						if (isRecommend == 1) {
							taskLikeTv.setTextColor(getResources().getColor(
									R.color.gray));
							Drawable img = getResources().getDrawable(
									R.drawable.gray_like);
							img.setBounds(0, 0, img.getMinimumWidth(),
									img.getMinimumHeight());
							taskLikeTv.setCompoundDrawables(img, null, null,
									null);
							taskLikeTv.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									likeTask();
								}
							});
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == LIKE_SUCCESS) {
				// The count is raised locally, for example from 12 to 13. setClickable(false)
				// blocks further likes on this screen.
				recommendNum += 1;
				taskLikeTv.setText(recommendNum + "");
				taskLikeTv.setTextColor(getResources().getColor(R.color.orange));
				Drawable img = getResources().getDrawable(R.drawable.o_like);
				img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
				taskLikeTv.setCompoundDrawables(img, null, null,
						null);
				taskLikeTv.setClickable(false);
			} else if (msg.what == REQUEST_COPT_TASK_SUC) {
				// popuWindow is set by popuCopyTask, which must have run before a copy request can
				// succeed.
				popuWindow.dismiss();
				Toast.makeText(WayInfo.this, "请求践行任务发送成功！",
						Toast.LENGTH_LONG).show();
			}
			// Also drops any other queued message with the same what code.
			handler.removeMessages(msg.what);
		};
	};

	/**
	 * Binds the view fields and registers this activity as click listener on three views; it must
	 * run after setContentView.
	 */
	private void initView() {
		taskContentWrap = (ScrollView) findViewById(R.id.task_content_wrap);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		copyFromUserWrap = (LinearLayout) findViewById(R.id.copy_from_user_wrap);
		fatherTaskWrap = (LinearLayout)findViewById(R.id.father_task_wrap);
		detailInfo = (LinearLayout)findViewById(R.id.detail_info_wrap);
		
		noTaskTv = (TextView) findViewById(R.id.no_task);
		
		copyFromTaskTv = (TextView) findViewById(R.id.copy_from_task);
		fatherTaskTopicTv = (TextView)findViewById(R.id.father_task_topic); 
		taskTopicTv = (TextView) findViewById(R.id.task_topic);
		taskContentTv = (TextView) findViewById(R.id.task_content);
		taskBeginTimeTv = (TextView) findViewById(R.id.task_begin_time);
		taskEndTimeTv = (TextView) findViewById(R.id.task_end_time);
		taskCycleTv = (TextView) findViewById(R.id.task_cycle);
		taskLikeTv = (TextView) findViewById(R.id.task_like);
		to_step = (Button) findViewById(R.id.to_step);

		to_step.setOnClickListener(this);
		copyFromTaskTv.setOnClickListener(this);
		fatherTaskTopicTv.setOnClickListener(this);
	}

	/**
	 * Runs on a worker thread and makes a blocking GET with the user's session. A positive state
	 * stores the response in taskObj. Otherwise, if saved credentials exist and no retry has been
	 * made, it logs in again, broadcasts the session command and calls itself once more. If not,
	 * it opens the Login screen and finishes.
	 */
	public void loadTaskInfo() {
		String url = "https://www.waytask.example/mobileTask/turnShowWay.action?taskId="
				+ taskId;
		try {
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			// nextValue returns whatever the text holds; a response that is not a JSON object
			// makes the cast throw, which the catch below handles.
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			// 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
			JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
			Log.v(LOG_TAG, "jsonObj:" + jsonObj);
			int state = jsonObj.getInt("state");
			if(state > 0){
				taskObj = jsonObj;	
			}else{
				SharedPreferences autoLoginInfo = PreferenceUtil.getSharePreferences(
						WayInfo.this, "userInfo_" + user.getUserId());
				// Both the saved account and the saved password in the per-user preferences file
				// must be non-empty before an automatic login is tried.
				if(!autoLoginTried && !autoLoginInfo.getString("USER_ACCOUNT", "").equals("") && !autoLoginInfo.getString("PASS_WORD", "").equals("")){
					autoLoginTried = true;
					Thread autoLoginThread = new Thread(new LoginHandler());
					autoLoginThread.start();
					// join blocks this worker until the login thread ends, so the retry below uses
					// the refreshed session.
					autoLoginThread.join();
					Intent updateStatusInfoIntent = new Intent(); //执行动作
					updateStatusInfoIntent.setAction("com.torvilio.UpdateAlertService.NEWDATA");
					updateStatusInfoIntent.putExtra("cmd", UpdateAlertConstant.CMD_START_UP_TASK_SESSION);  //cmd决定动作类型
					
					sendBroadcast(updateStatusInfoIntent);
					// The recursion is bounded: on the second pass autoLoginTried is true, so a
					// state that is still not positive leads to the Login screen.
					loadTaskInfo();
				}else{
					Intent intent = new Intent();
					intent.setClass(this, Login.class);
					startActivity(intent);
					finish();
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Uses showToastOnUi because this method runs on the worker thread.
			showToastOnUi("加载任务失败，请检查网络后重试。");
		}
	}
	
	/**
	 * Sends taskId both in the query string and in the POST body, then parses the reply as an
	 * integer. Any nonzero value counts as success. A non-numeric reply throws
	 * NumberFormatException, which is only printed.
	 */
	public void likeTask(){
		new Thread(){
			public void run() {
				String url = "https://www.waytask.example/userTask/taskRecommend.action?taskId="+taskId;
				try {
					Map<String,String> rawParams = new HashMap<String,String>();
					rawParams.put("taskId",taskId+"");
					String resultCode = HttpUtil.postRequest(url,rawParams,user.getSessionId());
					
					if(Integer.parseInt(resultCode) != 0){
						Message m = new Message();
						m.what = LIKE_SUCCESS;
						handler.sendMessage(m);
						
					}else{
						// Toasts must be shown on the UI thread
						WayInfo.this.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(WayInfo.this, "操作出错，请刷新页面后重试。", Toast.LENGTH_SHORT).show();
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
	 * Builds the copy-request popup centred on the decor view. It sets requestContent, which
	 * copyTask reads later; Cancel dismisses the popup and Confirm calls copyTask.
	 */
	public void popuCopyTask() {
		View v = getLayoutInflater().inflate(R.layout.copy_task, null);
		TextView copyTitle = (TextView) v.findViewById(R.id.copy_title);
		requestContent = (EditText) v.findViewById(R.id.request_content);
		copyTitle
				.setText("想要拥有相同的经历和体验吗？一定有你的理由！告诉 该任务的发布者，如果同意的话，这个任务就会被复制，成为你的任务了。");

		Button cancelBt = (Button) v.findViewById(R.id.do_cancle);
		Button sureBt = (Button) v.findViewById(R.id.do_sure);
		// The final true makes the popup focusable, so its EditText can receive keyboard input.
		popuWindow = new PopupWindow(v, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so that outside touches can dismiss the popup; the
		// transparent oval keeps it invisible.
		popuWindow.setBackgroundDrawable(getDrawable());
		popuWindow.setOutsideTouchable(true);
		popuWindow.setAnimationStyle(R.style.AppBaseTheme);
		popuWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER,
				0, 0);
		popuWindow.update();
		System.out.println("-------------cancelBt:" + cancelBt);
		cancelBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popuWindow.dismiss();

			}
		});

		sureBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WayInfo.this.copyTask();

			}
		});
	}

	/**
	 * Returns an oval ShapeDrawable painted in the platform's transparent colour, used only as the
	 * popup background.
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(
				getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}
	
	/**
	 * Lets worker threads show a short toast by posting it to the UI thread.
	 */
	private void showToastOnUi(final String text) {
		WayInfo.this.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(WayInfo.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Rejects empty or whitespace-only text on the UI thread before any network call. Otherwise it
	 * sends the task id, the task owner's id and the request text from a worker thread.
	 */
	public void copyTask(){
		String requestContentStr = requestContent.getText().toString();
		if(requestContentStr == null || requestContentStr.trim().equals("")){
			Toast.makeText(WayInfo.this, "请求内容不能为空。", Toast.LENGTH_LONG).show();
		}else{
			new Thread(){
				public void run() {
					String url = "https://www.waytask.example/userTask/requestTaskCopy.action?";
					try {
						Map<String,String> rawParams = new HashMap<String,String>();
						// Reads the EditText again inside the worker thread instead of reusing the
						// value checked above.
						String requestContentStr = requestContent.getText().toString();
						rawParams.put("taskId",taskId+"");
						rawParams.put("responseUserId",taskUserId+"");
						rawParams.put("requestContent",requestContentStr);
						String resultStr = HttpUtil.postRequest(url,rawParams,user.getSessionId());
						// Only the exact reply 1 counts as success; any other number shows the
						// failure toast, and non-numeric text reaches the catch.
						if(Integer.parseInt(resultStr) == 1){
							Message msg = new Message();
							msg.what = REQUEST_COPT_TASK_SUC;
							handler.sendMessage(msg);
						}else{
							showToastOnUi("请求发送失败，请稍后重试。");
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						showToastOnUi("请求发送失败，请稍后重试。");
					}
				};
			}.start();
		}
	}

	/**
	 * Posts the task id and parses a JSON reply. A positive state shows a success toast; other
	 * states and exceptions only end up in the stack trace.
	 */
	public void transToWay() {
		new Thread() {
			public void run() {
				String url = "https://www.waytask.example/mobileTask/transMUserTaskToWay.action?";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("taskId", taskId + "");
					String dataListStr = HttpUtil.postRequest(url, rawParams,user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
					int state = jsonObj.getInt("state");
					if(state > 0){
						// Toasts must be shown on the UI thread
						WayInfo.this.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(WayInfo.this, "提取任务到方法成功。",Toast.LENGTH_SHORT).show();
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
	 * Linked tasks open another instance of this activity with request code 1, and the child's
	 * result comes back to onActivityResult.
	 */
	@Override
	public void onClick(View v) {

		System.out.println("----------------v:" + v.getId());
		switch (v.getId()) {
		// Passes the parent id together with this task's owner id.
		case R.id.father_task_topic:
			Intent fatherWay = new Intent(this, WayInfo.class);
			fatherWay.putExtra("taskId", fatherTaskId);
			fatherWay.putExtra("taskUserId", taskUserId);
			fatherWay.putExtra("tabIndex", 0);
			this.startActivityForResult(fatherWay, 1);
			break;
		case R.id.copy_from_user:
			Intent myspaceintent = new Intent(this, OtherUserActivity.class);
			this.startActivity(myspaceintent);
			break;
		case R.id.copy_from_task:
			Intent copyTaskIntent = new Intent(this, WayInfo.class);
			copyTaskIntent.putExtra("taskId", copyFromTaskId);
			copyTaskIntent.putExtra("tabIndex", 0);
			this.startActivityForResult(copyTaskIntent, 1);
			break;
		case R.id.add_record:
			Intent addRecord = new Intent(this, AddMultiRecord.class);
			addRecord.putExtra("taskId", taskId);
			addRecord.putExtra("visibleRight", visibleRight);
			this.startActivityForResult(addRecord, 1);
			break;
		case R.id.to_pro:
			Intent toProgress = new Intent(this, TaskRecord.class);
			toProgress.putExtra("taskId", taskId);
			toProgress.putExtra("taskUserId", taskUserId);
			toProgress.putExtra("taskTopic", taskTopicTv.getText().toString());
			this.startActivityForResult(toProgress, 1);
			break;
		// Opens the copy-request popup instead of starting an activity.
		case R.id.to_step:
			popuCopyTask();
			break;
		default:
			break;
		}

	}

	/**
	 * UIListener. OnTouch Event Control.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only logs the view id; returning false leaves the touch to the view's own handling.
		Intent intent = new Intent();
		Log.i(LOG_TAG, "-----------------onTouch,v:" + v.getId());
		return false;
	}

	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // 控制返回动作
		Log.d(LOG_TAG, "-----------------------onKeyDown");
		// Handles only the first back press (repeat count 0). It returns the launching intent with
		// result code 1 before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = WayInfo.this.getIntent();
			WayInfo.this.setResult(1, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.way_menu, menu);
		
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
		// Handled items return true; unknown ids go to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_task_info:
			// Toggles the detail panel on each tap.
			if(detailInfo.getVisibility() == View.VISIBLE){
				detailInfo.setVisibility(View.GONE);
			}else{
				detailInfo.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.action_task_propose:
			intent.setClass(this, Propose.class);
			intent.putExtra("taskId", taskId);
			startActivityForResult(intent, 1);
			break;
		case R.id.action_task_share_sinna:
			Toast.makeText(this,"Sinna",Toast.LENGTH_SHORT).show();
			break;
		case R.id.action_task_edit:
			// The editor replaces this screen, because this activity finishes right after starting
			// it.
			intent.setClass(this, EditTask.class);
			intent.putExtra("taskId", taskId);
			startActivity(intent);
			this.finish();
			break;
		default:
			return super.onOptionsItemSelected(item);

		}
		return true;
	}

	/**
	 * 反射显示menu中的icon
	 */
	private void setOptionalIconsVisible(Menu menu) {
		// Calls the hidden setOptionalIconsVisible only on a menu whose class simple name is
		// MenuBuilder. Any reflection failure is ignored, and the menu then shows without icons.
		if (menu != null
				&& menu.getClass().getSimpleName().equals("MenuBuilder")) {
			try {
				Method m = menu.getClass().getDeclaredMethod(
						"setOptionalIconsVisible", boolean.class);
				m.setAccessible(true);
				m.invoke(menu, true);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		boolean result = false;
		// From API 14 the menu passed in is used as is. Below that, a null action bar menu is
		// fetched from the action bar view's presenter by reflection before its icons are shown.
		if (Build.VERSION.SDK_INT >= 14) {
            if (featureId == Window.FEATURE_ACTION_BAR) {
                setOptionalIconsVisible(menu);
            }
            result = super.onMenuOpened(featureId, menu);
        } else {
			ActionBarView actionBarView = (ActionBarView) findViewById(R.id.action_bar);
			if (featureId == Window.FEATURE_ACTION_BAR) {
				if (menu == null) {
					try {
						// 获取成员变量mActionMenuPresenter
						Field mActionMenuPresenterField = actionBarView
								.getClass().getSuperclass()
								.getDeclaredField("mActionMenuPresenter");
						mActionMenuPresenterField.setAccessible(true);
						ActionMenuPresenter mActionMenuPresenter = (ActionMenuPresenter) mActionMenuPresenterField
								.get(actionBarView);

						// 获取成员变量mMenu
						Field mMenuField = BaseMenuPresenter.class
								.getDeclaredField("mMenu");
						mMenuField.setAccessible(true);

						menu = (Menu) mMenuField.get(mActionMenuPresenter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				setOptionalIconsVisible(menu);
				result = super.onMenuOpened(featureId, menu);
			} else {
				// For panels other than the action bar, the overflow menu is opened directly on
				// the action bar view.
				actionBarView.showOverflowMenu();
			}
		}
		return result;
	}

	private void setOverflowShowingAlways() {
		try {
			// From API 14, clearing ViewConfiguration's private sHasPermanentMenuKey flag makes
			// the overflow button appear even when the device has a menu key. Below 14, the action
			// bar's presenters are replaced by reflection.
			if(Build.VERSION.SDK_INT >= 14){
				ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
			}else{
				ActionBarView actionBarView = (ActionBarView) findViewById(R.id.action_bar);
				// Closes the options menu when the presenter closes, and sends submenu opens to
				// the window callback if one exists.
				MenuPresenter.Callback menuCallback = new MenuPresenter.Callback() {
					@Override
					public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
						WayInfo.this.closeOptionsMenu();
					}
	
					@Override
					public boolean onOpenSubMenu(MenuBuilder subMenu) {
						boolean result = false;
						Window.Callback cb = getWindow().getCallback();
						if (cb != null) {
							cb.onMenuOpened(Window.FEATURE_ACTION_BAR, subMenu);
							result = true;
						}
						return result;
					}
				};
				// 获取成员变量mActionMenuPresenter
				Field mActionMenuPresenterField = actionBarView.getClass().getSuperclass().getDeclaredField("mActionMenuPresenter");
				mActionMenuPresenterField.setAccessible(true);
				// setReserveOverflow(true) keeps room for the overflow button in the replacement
				// presenter.
				ActionMenuPresenter mActionMenuPresenter = new ActionMenuPresenter(this);
				mActionMenuPresenter.setReserveOverflow(true);
				mActionMenuPresenter.setCallback(menuCallback);
				mActionMenuPresenter.setId(R.id.action_menu_presenter);
				mActionMenuPresenterField.set(actionBarView, mActionMenuPresenter);
	
				// 获取成员变量mExpandedMenuPresenter
				Field expandedMenuPresenterField = actionBarView.getClass()
						.getDeclaredField("mExpandedMenuPresenter");
				expandedMenuPresenterField.setAccessible(true);
				// The nested presenter class is private, so its constructor is reached by name and
				// made accessible before it is instantiated with the action bar view.
				Constructor<?> contructor = Class
						.forName(
								"android.support.v7.internal.widget.ActionBarView$ExpandedActionViewMenuPresenter")
						.getDeclaredConstructor(actionBarView.getClass());
				contructor.setAccessible(true);
				Object mExpandedMenuPresenter = contructor.newInstance(actionBarView);
				expandedMenuPresenterField.set(actionBarView, mExpandedMenuPresenter);
			}
		} catch (Exception e) {
			// Any reflection failure is only printed, and the action bar keeps its default
			// behaviour.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Shows a toast for the two propose results; any other result code passes to the
		 // superclass silently.
		 if(resultCode == ResultCode.PROPOSE_SUCCESS){
		 Toast.makeText(WayInfo.this,"推荐成功！",
		 Toast.LENGTH_LONG).show();
		 }else if(resultCode == ResultCode.PROPOSE_FAIL){
		 Toast.makeText(WayInfo.this,"推荐失败！",
		 Toast.LENGTH_LONG).show();
		 }
		super.onActivityResult(requestCode, resultCode, data);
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
	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "------------------------onDestroy-------------");
		super.onDestroy();
	}

	/**
	 * Handles only sources starting with http. It caches each image at the root of external
	 * storage under the part of the URL after the last slash. A cached file is decoded and scaled;
	 * otherwise a download starts and null is returned for now.
	 */
	private final class NetworkImageGetter implements Html.ImageGetter {

		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			if (source.startsWith("http")){
				System.out.println("------------------path:"+ source );
				String picName = source.substring(source.lastIndexOf("/")+1, source.length());
				System.out.println("------------------picName:"+ picName );
				File file = new File(Environment.getExternalStorageDirectory(), picName);
				if(file.exists()){
					drawable = Drawable.createFromPath(file.getAbsolutePath());
					// A file that exists but cannot be decoded yields no drawable.
					if(drawable == null) return null;
					int w = drawable.getIntrinsicWidth();
					int h = drawable.getIntrinsicHeight();
					// Both sides are scaled by displayWidth over displayHeight. On a 720 by 1280
					// display, a 400-pixel-wide image becomes 720*400/1280 = 225 pixels.
					w = WindowConstant.displayWidth*w/WindowConstant.displayHeight;
					h = WindowConstant.displayWidth*h/WindowConstant.displayHeight ;
					drawable.setBounds(0, 0, w, h);
				}else{
					TextView mTvThree = taskContentTv;
					// The content view is rendered again after the download, so this image fills
					// in on the next render.
					AsyncLoadNetworkPic task = new AsyncLoadNetworkPic(mTvThree,picName,this );
					task.execute(source);    
				}
			}
			return drawable;
		}
	}

	/**
	 * Downloads one image to the file named by picName, then renders htmlStr again through the
	 * same image getter.
	 */
	private final class AsyncLoadNetworkPic extends
			AsyncTask<String, Integer, Void> {
		private TextView mTvThree;
		private String picName;
		private NetworkImageGetter mImageGetter;
		

		public AsyncLoadNetworkPic(TextView mTvThree, String picName,NetworkImageGetter mImageGetter) {
			super();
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
			// Renders again only if the file now exists. The second pass then finds the cached
			// file and starts no new download, and a failed download causes no repeat.
			if (new File(Environment.getExternalStorageDirectory(), picName).exists()) {
				mTvThree.setText(Html.fromHtml(htmlStr, mImageGetter, null));
			}
		}

		private void loadNetPic(String... params) {
			String path = params[0];
			File file = new File(Environment.getExternalStorageDirectory(),picName);
			InputStream in = null;
			FileOutputStream out = null ;
			try {
				URL url = new URL(path);
				HttpURLConnection connUrl = (HttpURLConnection) url.openConnection();
				// Waits up to 5 seconds to connect.
				connUrl.setConnectTimeout(5000);
				connUrl.setRequestMethod("GET");
				
				// Any status other than 200 only logs the code and creates no file.
				if (connUrl.getResponseCode() == 200) {
					in = connUrl.getInputStream();
					out = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len;
					// Copies the body in 1024-byte chunks until read returns -1 at the end of the
					// stream.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				}else{
					Log.i(LOG_TAG, connUrl.getResponseCode()+"");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Each stream is closed separately, so a failure closing one still lets the other
				// be closed.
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
	 * Runs CommonUtil.autoLogin with the current user's saved preferences. Exceptions are only
	 * printed, so the joining thread in loadTaskInfo always continues.
	 */
	class LoginHandler implements Runnable {
		JSONObject jsonObj = null;

		public void run() {
			try {
				SharedPreferences autoLoginInfo = PreferenceUtil.getSharePreferences(
						WayInfo.this, "userInfo_" + user.getUserId());
				CommonUtil.autoLogin(autoLoginInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes an image straight from a URL stream, sized to its intrinsic bounds; it returns null
	 * if opening or decoding throws.
	 */
	class ShowDrawable extends AsyncTask<String, Void, Drawable> {

		protected Drawable doInBackground(String... params) {
			Drawable draw;
			try {
				URL url = new URL(params[0]);
				draw = Drawable.createFromStream(url.openStream(), "");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			draw.setBounds(0, 0, draw.getIntrinsicWidth(),
					draw.getIntrinsicHeight());
			return draw;
		}

	}
}
