/*
 * Shows a bottom popup that lists "follow me" task reminders and lets the user start or stop
 * timing one of them. popuFollowMeTasks inflates the layout, sizes it to the visible display width
 * and half the display height, and binds FollowMeTaskAdapter over the shared followMeTaskList.
 * Each row's button calls beginTask or stopTask, which update the static task ids on
 * AlertFragmentActivity, write per-user preferences and post to the server on a background thread.
 * Dismissing the popup reports the notice as responded and empties the list, and taskRunBT
 * remembers which row button currently shows the stop image.
 */
package com.torvilio.custom.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.AlertFragmentActivity;
import com.torvilio.GeneralTaskProcess;
import com.torvilio.R;
import com.torvilio.RunTask;
import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.TimeUtil;
import com.torvilio.common.UpdateAlertConstant;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowMeTaskWindow {
	Date curDate;
	private Activity parentActivity;
	Handler handler;
	/**设备宽*/
	Rect localRect;
    private DisplayImageOptions options;
    ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();	
    
	private ListView lv;	
	static final String LOG_TAG = "FollowMeTaskWindow";
	List<JSONObject> followMeTaskList;
	private User user;
	
	PopupWindow popuWindow;// 总显示窗口
	/**
	 * Start and stop times are formatted on the calling thread before the worker threads start, so
	 * the threads only receive the finished strings.
	 */
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	FollowMeTaskAdapter mAdapter;
	// 当前正在运行任务的按钮
	View taskRunBT;
	
	/**
	 * 
	 * @param parentActivity
	 * @param followMeTaskList
	 * @param handler
	 * @param user
	 */
	public FollowMeTaskWindow(Activity parentActivity,
			List<JSONObject> followMeTaskList, Handler handler, User user) {

		this.parentActivity = parentActivity;
		this.followMeTaskList = followMeTaskList;
		this.handler = handler;
		this.user = user;
		
		localRect = new Rect();		

		// Avatars are cached in memory but not on disk, show stub, empty and error drawables for
		// the three load states, and are drawn with a corner radius of 0.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(false).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();
	}

	/**
	 * 弹出提醒任务窗口
	 */
	public void popuFollowMeTasks() {
		Log.i(LOG_TAG, "----------popuAlertTasks----------");
		curDate = TimeUtil.getDateTime();
		View popuView = parentActivity.getLayoutInflater().inflate(
				R.layout.follow_me_tasks, null);
	    
		lv = (ListView) popuView.findViewById(R.id.task_lv);
		
		// The visible display frame leaves out system decorations such as the status bar, so the
		// popup spans only the usable width.
		parentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
		
		// The focusable flag lets the popup take key events, which the back-key listener below
		// relies on.
		popuWindow = new PopupWindow(popuView, localRect.width(),
				ViewGroup.LayoutParams.WRAP_CONTENT,true);

		popuWindow.setOutsideTouchable(true);
		popuWindow.setAnimationStyle(R.style.PopupRefUPAnimation);
		popuWindow.showAtLocation(parentActivity.getWindow().getDecorView(),
				Gravity.BOTTOM, 0, 0);
		
		// The content height is then fixed at half of WindowConstant.displayHeight, e.g. 1920
		// gives 960; the roll button later toggles between this and the full content height.
		popuWindow.update();
		
		RelativeLayout popWinView = (RelativeLayout) popuWindow.getContentView()
				.findViewById(R.id.alert_tasks_content);
		FrameLayout.LayoutParams tvgParams = (FrameLayout.LayoutParams) popWinView
				.getLayoutParams();
		tvgParams.height = Double.valueOf(Math.ceil(WindowConstant.displayHeight / 2)).intValue();		
		popWinView.setLayoutParams(tvgParams);	
		
		TextView noDataTV = (TextView)popuView.findViewById(R.id.no_data);		
		
		Button rollOpBtn = (Button)popuView.findViewById(R.id.roll_op);
		rollOpBtn.setOnClickListener(onClickListener);
		
		// A null or empty list shows the no-data text and hides the list; otherwise the title
		// reads the count followed by "个" and the follow-me title, e.g. "3个…" for three tasks.
		if(followMeTaskList != null && followMeTaskList.size() != 0) {
			lv.setVisibility(View.VISIBLE);
			mAdapter = new FollowMeTaskAdapter(parentActivity);
			lv.setAdapter(mAdapter);
			lv.setOnScrollListener(onScrollListener); // 设置滚动事件
			
			mAdapter.notifyDataSetChanged();		
			
			((TextView)popuView.findViewById(R.id.data_title)).setText(new StringBuilder(String.valueOf(followMeTaskList.size()))
					.append("个").append(this.parentActivity.getResources().getString(R.string.follow_me_title)).toString());
		}
		else {
			noDataTV.setText("当前没有“跟我来”任务的提醒。");
			noDataTV.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);			
		}
		
		// 实现布局后退
		popuView.setFocusable(true);
		popuView.setFocusableInTouchMode(true);
		
		// The view must be focusable in touch mode, or it never receives the back key.
		popuView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.i(LOG_TAG, "popWinView,onKey,event.getAction():"+event.getAction());
				// 点击返回消失窗口
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						popuWindow.dismiss();
					}					
				}
				// Returning false lets the back key reach other handlers after the popup is
				// dismissed.
				return false;
			}
		});		
		// Every dismissal, whether by back key, outside touch or a started task, reports the
		// notice as responded and empties followMeTaskList; the list is the caller's own object,
		// so the caller's list is emptied too.
		popuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The request runs off the UI thread and its failures are only printed; the list
				// is cleared at once without waiting for the response.
				new Thread() {
					public void run() {
						try {
							String url = "https://www.taskapp.example/timer/followMeNoticeResponded.action";
							HttpUtil.getRequest(url, user.getSessionId());
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}.start();		
				followMeTaskList.clear();
			}
		});		
	}	
	
	/**
	 * 停止任务
	 */
	public void stopTask() {
		// The previous running id is kept in preRunTaskId, and both running ids are set to 0, so
		// no row's task id matches the running id when rows are next drawn.
		AlertFragmentActivity.preRunTaskId = AlertFragmentActivity.runningTaskId;
		AlertFragmentActivity.runningTaskId = 0;
		AlertFragmentActivity.followMeTaskId = 0;
		
		final Date stopDate = TimeUtil.getDateTime();
		final String stopTime = tDateFormat.format(stopDate);
		new Thread() {
			public void run() {
				String url = "https://www.taskapp.example/userTask/stopTask.action";
				try {
					Map<String, String> rawParams = new HashMap<>();
					rawParams.put("practicalStopTime", stopTime);
					rawParams.put("stopMode", "0");
					String result = HttpUtil.postRequest(url, rawParams, user.getSessionId());
					JSONObject obj = new JSONObject(result);					
					System.out.println("------result:" + obj.getInt("result"));
				} catch (Exception e) {
					Log.e(LOG_TAG, "stopTask request failed", e);
					parentActivity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(parentActivity, "停止任务失败！", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();		
		// Preferences are written right away on the calling thread, whether or not the server
		// request later succeeds; a failure shows only a toast.
		PreferenceUtil.putString(this.parentActivity,
				"TorvilioAndroidCommon_" + user.getUserId(), "RUNNING_STOP_TIME",
				stopTime);
		// 是否停止计时
		PreferenceUtil.putBoolean(this.parentActivity,
				"TorvilioAndroidCommon_" + user.getUserId(), "IS_STOP", true);		
	}
	
	/**
	 * 开始任务
	 */
	public void beginTask(final int taskId, final String taskTopic, final int fmTaskId) {
		// The static ids are switched before the request, so the adapter treats taskId as running
		// even while the server call is still pending.
		AlertFragmentActivity.preRunTaskId = AlertFragmentActivity.runningTaskId;
		AlertFragmentActivity.runningTaskId = taskId;
		AlertFragmentActivity.followMeTaskId = fmTaskId;
		
		final Date beginDate = TimeUtil.getDateTime();
		final String beginTime = tDateFormat.format(beginDate);
		new Thread() {
			public void run() {
				String url = "https://www.taskapp.example/userTask/beginTask.action";
				try {
					Map<String, String> rawParams = new HashMap<>();
					rawParams.put("practicalStartTime", beginTime);
					// Both ids are sent as decimal strings.
					rawParams.put("taskId", new StringBuilder(String.valueOf(taskId)).toString());
					rawParams.put("fmTaskId", new StringBuilder(String.valueOf(fmTaskId)).toString());
					String result = HttpUtil.postRequest(url, rawParams, user.getSessionId());
					// A response without an integer "state" throws JSONException, which lands in
					// the catch block, so RunTask is not started and the popup stays open.
					JSONObject obj = new JSONObject(result);
					
					System.out.println("------state:" + obj.getInt("state"));

					// The broadcast asks the alert service to refresh follow-me task state with
					// the GET_FOLLOW_ME_TASK_STATE command.
					Intent serverIntent = new Intent();  
					serverIntent.setAction("com.torvilio.UpdateAlertService.NEWDATA");
					serverIntent.putExtra("broadCastName", "com.torvilio.Alert.NEWDATA");
					serverIntent.putExtra("cmd", UpdateAlertConstant.GET_FOLLOW_ME_TASK_STATE);
					parentActivity.sendBroadcast(serverIntent);
					//开启计时等
					Intent intent3 = new Intent(parentActivity,
							RunTask.class);					
					intent3.putExtra("taskId", taskId);
					intent3.putExtra("taskTopic", taskTopic);
					parentActivity.startActivity(intent3);
					// PopupWindow.dismiss must run on the UI thread; it also fires the dismiss
					// listener, which reports the notice and clears the list.
					parentActivity.runOnUiThread(new Runnable() {
						public void run() {
							popuWindow.dismiss();
						}
					});
				} catch (Exception e) {
					Log.e(LOG_TAG, "beginTask request failed", e);
					parentActivity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(parentActivity, "开始任务失败！", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
		
		PreferenceUtil.putInt(this.parentActivity, "TorvilioAndroidCommon_" + user.getUserId(),
				"RUNNING_TASK_ID",
				AlertFragmentActivity.runningTaskId);
		
		PreferenceUtil.putString(this.parentActivity,
				"TorvilioAndroidCommon_" + user.getUserId(), "RUNNING_START_TIME",
				beginTime);

		// Clearing the stop time and setting IS_STOP to false reverses what stopTask stored for
		// the previous run.
		PreferenceUtil.putString(this.parentActivity,
				"TorvilioAndroidCommon_" + user.getUserId(), "RUNNING_STOP_TIME", null);
		// 是否停止计时
		PreferenceUtil.putBoolean(this.parentActivity,
				"TorvilioAndroidCommon_" + user.getUserId(), "IS_STOP", false);
		
	}	
	/**
	 * 设置背景
	 * 
	 * @return
	 */
	private Drawable getDrawable() {
		// The oval is painted with the transparent system color, so it draws nothing visible.
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(
				parentActivity.getResources().getColor(
						android.R.color.transparent));
		return bgdrawable;
	}	
	/**
	 * 与浮动提醒时的任务做时间对比
	 * 
	 * @param tpTaskLastestDate
	 *            时间力度做的最新日期
	 * @param blTrackLastestDate
	 *            记录过的最新日期
	 */
	private void compareLastestDateWithTimePower(String tpTaskLastestDate,
			String blTrackLastestDate, String tpTaskTimeTip,
			StringBuilder tpTipStr, StringBuilder comparedTipStr)
			throws ParseException {
		Date LastPDataBTimet;
		Date LastPDataBTimeb;
		double timeDistanceOf2End;
		// Distances are whole days; more than 7 days counts as a long gap.
		double tdThreshold = 7;
		if (!"".equals(tpTaskTimeTip)) {
			if (!"".equals(blTrackLastestDate)) {
				LastPDataBTimet = tDateFormat.parse(tpTaskLastestDate);
				LastPDataBTimeb = tDateFormat.parse(blTrackLastestDate);
				// 天
				timeDistanceOf2End = Math
						.floor((LastPDataBTimet.getTime() - LastPDataBTimeb
								.getTime()) / (1000 * 60 * 60 * 24));
				tpTipStr.append(tpTaskTimeTip);
				
				if (timeDistanceOf2End > tdThreshold) {
					comparedTipStr.append("距离上一次聚焦此焦点，已经过了很长时间了！");
				} else if (timeDistanceOf2End <= tdThreshold
						&& timeDistanceOf2End > 0) {
					comparedTipStr.append("你的进展稍慢了一点点！");
				} else {
					comparedTipStr.append("你的进展似乎很快，真心不错！");
				}
			} else {
				// With no recorded date the distance to now is still computed, but the message is
				// always the no-effort-yet text; tpTaskLastestDate must still parse as "yyyy-MM-dd
				// HH:mm:ss" or ParseException is thrown.
				LastPDataBTimet = tDateFormat.parse(tpTaskLastestDate);
				LastPDataBTimeb = new Date();
				// 天
				timeDistanceOf2End = Math
						.floor((LastPDataBTimet.getTime() - LastPDataBTimeb
								.getTime()) / (1000 * 60 * 60 * 24));
				tpTipStr.append(tpTaskTimeTip);				
				comparedTipStr.append("从开始到现在，还没有为这个任务投入过精力。");
			}
		} else {
			// An empty tpTaskTimeTip skips all parsing and appends the just-starting pair of
			// messages.
			tpTipStr.append("一切都还是刚开始，");
			comparedTipStr.append("所以总是有很多期待！");
		}
	}	
	
	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	class AlertTaskViewHolder {
		TextView taskTitle;
		TextView follow_me_task_topic;
		ImageButton taskGoAhead;
		ImageView user_face;		
	}
	/**
	 * 跟我来任务列表
	 * 
	 * 
	 */
	public class FollowMeTaskAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public FollowMeTaskAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			int count = 0;
			if(followMeTaskList != null) {
				count = followMeTaskList.size();	
			}
			return count;
		}

		/**
		 * Rows read followMeTaskList directly by position, so this returns no item.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			AlertTaskViewHolder holder;
			// A new row is inflated only when no recycled view is supplied; recycled rows reuse
			// the holder stored in their tag.
			if (convertView == null) {
				holder = new AlertTaskViewHolder();
				convertView = mInflater.inflate(
						R.layout.alert_follow_me_task_list, null);
				holder.taskTitle = (TextView) convertView
						.findViewById(R.id.task_topic);

				holder.follow_me_task_topic = (TextView) convertView
						.findViewById(R.id.follow_me_task_topic);				
				
				holder.taskGoAhead = (ImageButton) convertView
						.findViewById(R.id.task_go_ahead);
				
				holder.user_face = (ImageView) convertView
						.findViewById(R.id.user_face);
				
				convertView.setTag(holder);
			} else {
				holder = (AlertTaskViewHolder) convertView.getTag();
			}
			
			try {
				JSONObject obj = followMeTaskList.get(position);
				// The keyed tag sits beside the holder tag set through setTag(Object), so the two
				// do not overwrite each other.
				convertView.setTag(R.id.tag_task_id, obj.getInt("taskId"));
				
				ImageLoader.getInstance().displayImage(
		        		"http://www.taskapp.example/img/getImg.action?userId="+obj.getInt("taskBuserId"), holder.user_face, options, animateFirstListener);
				
				String followMeTitle = "正在做，"+obj.getString("taskBtopic");
				
				// The span starts at index 4, just past the four characters of "正在做，", so only the
				// topic text is colored and clickable.
				SpannableString spanStr = new SpannableString(followMeTitle);
				spanStr.setSpan(new ForegroundColorSpan(parentActivity.getResources()
						.getColor(R.color.linkTextColor)), 4, followMeTitle.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The IntentSpan receives the position; its click handler casts the clicked view's
				// tag to Integer as the list index and opens GeneralTaskProcess with that item's
				// taskBid and taskBtopic.
				spanStr.setSpan(new IntentSpan(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							JSONObject obj = followMeTaskList.get((Integer)v.getTag());
							int taskId = obj.getInt("taskBid");
							String taskTopic = obj.getString("taskBtopic");		

							Intent intent = new Intent();
							intent.setClass(parentActivity,
									GeneralTaskProcess.class);
							intent.putExtra("taskId", taskId);
							intent.putExtra("taskTopic", taskTopic);
							parentActivity.startActivityForResult(intent,
									1);							
						} catch (JSONException e) {
							e.printStackTrace();
						}			
					}
				}, position), 4, followMeTitle.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								
				// Without LinkMovementMethod the TextView does not pass taps to the clickable
				// span.
				holder.follow_me_task_topic.setMovementMethod(LinkMovementMethod.getInstance());
				
				holder.taskTitle.setText(obj.getString("topic"));
				holder.follow_me_task_topic.setText(spanStr);
				
				ViewGroup.LayoutParams tvgParams = holder.taskGoAhead.getLayoutParams();	
				// Copying the width into the height keeps the start/stop button square.
				tvgParams.height = tvgParams.width;	
				System.out.println("---tvgParams.width:"+tvgParams.width);
				holder.taskGoAhead.setLayoutParams(tvgParams);		
				holder.taskGoAhead.invalidate();	

				// 复原状态
				if (obj.getInt("taskId") == AlertFragmentActivity.runningTaskId) {
					taskRunBT = holder.taskGoAhead;
					holder.taskGoAhead.setBackgroundResource(R.drawable.task_stop);
				} else {
					holder.taskGoAhead.setBackgroundResource(R.drawable.task_start);
				}				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			// Tags are set on every bind, so a recycled view always points at its current position
			// rather than the one it was first created for.
			holder.taskTitle.setTag(position);
			holder.taskTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject obj = followMeTaskList.get((Integer)v.getTag());
					try {
						int taskId = obj.getInt("taskId");
						String taskTopic = obj.getString("topic");
						
						Intent intent = new Intent();
						intent.setClass(parentActivity,
								GeneralTaskProcess.class);
						intent.putExtra("taskId", taskId);
						intent.putExtra("taskTopic", taskTopic);
						parentActivity.startActivityForResult(intent,
								1);								
							
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			
			holder.taskGoAhead.setTag(position);
			holder.taskGoAhead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					try {
						int curPosition = (Integer) v.getTag();
						JSONObject obj = followMeTaskList.get(curPosition);
						int taskId = obj.getInt("taskId");
						int fmTaskId = obj.getInt("taskBid");
						String taskTopic = obj.getString("topic");
				
						// Clicking the running task stops it and shows the start image; clicking
						// any other task starts it, shows stop on this button and resets the old
						// taskRunBT to start.
						if (taskId == AlertFragmentActivity.runningTaskId) {
							v.setBackgroundResource(R.drawable.task_start);
							stopTask();
							taskRunBT = null;
						} else {
							beginTask(taskId, taskTopic, fmTaskId);
							v.setBackgroundResource(R.drawable.task_stop);
							
							if(taskRunBT != null) {
								taskRunBT.setBackgroundResource(R.drawable.task_start);
								taskRunBT.invalidate();	
							}							
							
							taskRunBT = v;							
						}
						v.invalidate();	
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			});
			
			return convertView;
		}
		
	}
		
	/**
	 * Only the idle scroll state is inspected; the other callbacks do nothing.
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				if (view.getLastVisiblePosition() == (view.getCount())) {
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Returns false, so it never consumes a touch event.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}

	};

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Message msg = new Message();
			switch (v.getId()) {
			case R.id.roll_op:
				Log.i(LOG_TAG, "roll down alert tasks window.");
				// 如果height小于内容的height，就设为内容的height，否则设置为内容height的一半
				Log.i(LOG_TAG, "OnClickListener,popuWindow.getHeight():"+popuWindow.getHeight());
				Log.i(LOG_TAG, "OnClickListener,popuWindow.getContentView().getHeight():"+popuWindow.getContentView().getHeight());
				
				RelativeLayout popWinView = (RelativeLayout) popuWindow.getContentView()
						.findViewById(R.id.alert_tasks_content);
				FrameLayout.LayoutParams tvgParams = (FrameLayout.LayoutParams) popWinView
						.getLayoutParams();
				Log.i(LOG_TAG, "OnClickListener,tvgParams.height:"+tvgParams.height);
				// Toggles the content height: if it is below the content view's height it grows to
				// that height, else it drops to half, e.g. 400 against 800 becomes 800, and on the
				// next click 800 is not below 800 so it returns to 400.
				if (tvgParams.height < popuWindow.getContentView()
						.getHeight()) {
					tvgParams.height = popuWindow.getContentView()
							.getHeight();
				} else {
					tvgParams.height = Double.valueOf(Math.ceil(popuWindow
							.getContentView().getHeight()
							/ 2)).intValue();					
					
				}
				Log.i(LOG_TAG, "OnClickListener,tvgParams.height:"+tvgParams.height);
				popWinView.setLayoutParams(tvgParams);
				popWinView.invalidate();
				
				popWinView.findViewById(R.id.roll_op).invalidate();
				break;
			}
		}
	};
	
}
