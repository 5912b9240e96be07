/*
 * Shows one track's records as a time-ordered list next to a proportional time axis, and lets the
 * user add, edit, delete, comment on, share and extract records. Each network call runs on a plain
 * background thread. The thread puts the parsed JSON in the shared jsonObj field (or in
 * message.obj) and posts a code to the main-thread handler, which merges the data into recordList,
 * refreshes the adapter and resizes the axis views. The first page is applied only after a
 * pre-draw listener has measured the layout heights that initTimeAxis needs. Older pages load when
 * the list is scrolled to its top, and a touch on the axis jumps to, or fetches, the records near
 * that point in time.
 */
package com.torvilio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.internal.view.menu.ActionMenuPresenter;
import android.support.v7.internal.view.menu.BaseMenuPresenter;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.support.v7.internal.view.menu.MenuPresenter;
import android.support.v7.internal.widget.ActionBarView;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.torvilio.adapter.ImageAdapter;
import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.custom.view.QrCodeImgShowWindow;
import com.torvilio.process.services.NewService;
import com.torvilio.sinna.SinaWeiboUtil;
import com.torvilio.util.CommonUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.torvilio.util.TaskRecordUtil;
import com.torvilio.util.TimeUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity itself is the click, scroll and touch listener and the info fragment's callback, so
 * most widgets register `this` and onClick dispatches on view id. Almost all state lives in fields
 * shared between the main thread and the loader threads.
 */
public class TrackRecord extends AlertFragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener, View.OnTouchListener,TrackInfoFragment.TrackInfoFragToProClickListener {
	static final String LOG_TAG = "TrackRecord";
	protected RelativeLayout dataWrapView;
	protected EditText record_input;
	protected TextView sub_record;
	protected Button pourer_to_listeners;
	protected Button listener_to_pourers;
	protected TextView add_task;
	protected TextView add_record;
	protected LinearLayout record_oper_wrap;
	protected LinearLayout more_oper_wrap;
	protected ImageView turn_ref;
	protected ImageView turn_record;
	protected RelativeLayout ref_oper_wrap;
	protected ImageView add_more;
	protected ProgressBar progressBar;
	/**
	 * Starts as the intent extra and is replaced by the server's taskId when the first page
	 * arrives; later requests and child activities use the replaced value.
	 */
	protected int taskId;
	protected int trackId;
	protected int transToWayId;
	protected int trackType;
	/**
	 * Owner of the track; compared with the logged-in user to decide who may open the record
	 * operations popup.
	 */
	protected int trackUserId;
	/**
	 * Written by the share thread from the result of CommonUtil.getShareStr, which may be null.
	 */
	protected String shareStr;
	// 存储弹出操作对话框窗体的引用。
	PopupWindow recordItemOperWindow;
	/**
	 * Hand-off slot between threads: a loader writes the parsed response here and the handler case
	 * that consumes it sets it back to null. Because there is one slot, isLoading and the
	 * loadThread liveness checks keep loads from overlapping.
	 */
	JSONObject jsonObj;
	/**
	 * Filled by getProcessDataSocialInfo; RECORD_HAS_COMMENT reads index 0 as postId, index 1 as
	 * the comment count and index 2 as transToWayId.
	 */
	JSONArray commentArray;
	/**
	 * Set by updateAnchorTime: 0 when now is at or before the period start, 1 at or after the
	 * period end, 2 strictly inside the period.
	 */
	int positionOfCurTimeInProcessPeriod = 0;
	/**
	 * Created lazily by loadRecords or loadPeroidRecords. The adapter reads it directly, so every
	 * change must be followed by mAdapter.notifyDataSetChanged on the main thread.
	 */
	List<JSONObject> recordList;
	/**
	 * Record chosen by the last long press; delete, edit, comment, extract and the social lookup
	 * all act on it. DEL_REFRESH and UP_RECORD_SUC remove it from recordList by object identity.
	 */
	JSONObject curSelectRecordObj;
	protected TextView selectedTimeView;
	/**
	 * processOperWrapView and its height field are logged during layout; the axis itself is sized
	 * from the heights measured in onCreate.
	 */
	View processOperWrapView;
	int processOperWrapViewH;
	View processTimeShowpWrapView;
	/**
	 * Touch target over the shrunken axis; onTouch maps a finger position inside it to a time.
	 */
	RelativeLayout timeLinePointerWrap;
	ImageView tlPointer;
	RelativeLayout timeAxisShrankView;
	RelativeLayout tasHistoryWrapView;
	RelativeLayout tasFutureWrapView;
	View tasSelTimeHistoryView;
	View tasSelTimeFutureView;
	protected ListView lv;
	protected TextView noRecordsData;
	/**
	 * Spacer made visible when the selected-time bar is showing and the list is at its first row,
	 * so the bar does not cover the top record.
	 */
	protected View listViewStuffView;
	View loadingView;
	protected String cycleEnd;
	protected int cycleScope;
	private LocationClient locationClient;
	private BDLocation bdLocation;
	View trackRecordLayout;
	TextView do_comment;
	TextView to_way;
	View to_way_gap;
	RelativeLayout timeAxisExpandedView;
	RelativeLayout layerTimeAxisExpandedView;

	/**
	 * Message codes for the handler; each value from -3 to 21 is used once, so a code maps to
	 * exactly one case.
	 */
	static final int START_LOADING = -1;
	static final int FIRST_LOADING_SUCCESS = 0;
	static final int LOADING_SUCCESS = 1;
	static final int DEL_REFRESH = 2;
	static final int DISMISS_POPUWINDOW = 3;
	static final int REFRESH_TIME_LINE = 4;
	static final int LOCATION_DATA = 5;
	static final int ADD_RECORD_SUCCESS = 6;
	static final int NO_NEW_DATA = 7;
	static final int NEW_PROCESS_DATA = 8;
	static final int RECORD_HAS_COMMENT = 9;
	static final int TRANS_TO_WAY_SUCCESS = 10;
	static final int TRANS_TO_WAY_FAIL = 11;
	static final int UP_RECORD_SUC = 12;
	static final int TASK_TRANS_TO_WAY_SUCCESS = 13;
	static final int TASK_TRANS_TO_WAY_FAIL = 14;
	static final int LOAD_ERROR = 15;
	static final int LIGHT_MY_LIFE_SUC = 16;
	static final int LIGHT_MY_LIFE_FAIL = 17;
	static final int RE_LIGHT_MY_LIFE_SUC = 18;
	static final int GET_SHARESTR_SUC = 19;
	static final int GET_SHARESTR_FAIL = 20;
	static final int ADD_RECORD_FAIL = 21;
	/**
	 * Negative codes sit apart from the 0..21 range; HAVE_TIME_AXIS_HEIGHT releases the waiting
	 * first-load thread.
	 */
	final static int HAVE_TIME_AXIS_HEIGHT = -2;
	final static int NO_PROCESS_DATA = -3;

	protected Fragment curFragment = null;
	protected TrackInfoFragment trackInfoFragment = null;
	/**
	 * When true, onCreate adds the info fragment and does not post START_LOADING itself.
	 */
	protected boolean needShowProcInfoFirst = false;

	/**
	 * Built by makeFirstLoadingThreadForProcessData and started by START_LOADING or by the retry
	 * tap on the empty view. A Thread can be started once, so it is rebuilt before each start.
	 */
	protected Thread loadProcessDataThread = null;
	/**
	 * Passed to AddMultiRecord when adding or editing records.
	 */
	protected int visibleRight = 0;// 任务是否可见的标志
	private boolean haveModifiedOfConfig = false;
	protected int isVisible = -1;// 任务是否启用的标志位
	/**
	 * Page size sent as maxsize with each paged request.
	 */
	protected int lvPageSize = 10;
	/**
	 * Shared by paging and by axis lookups; callers start a new thread only when this is null or
	 * no longer alive.
	 */
	protected Thread loadThread;
	/**
	 * Set to true by the loaders on their worker thread and cleared by the handler cases that
	 * finish a load; while true, scroll paging and axis fetches are skipped.
	 */
	protected boolean isLoading = false;
	/**
	 * Offset for the next paged request: it equals the number of records held, so each page
	 * continues where the last one ended.
	 */
	protected int lastItemPosition;// 存储OffsetPage的开始位置
	protected int newlyLoadedDataSize = 0;
	// 鼠标操作相关属性
	float x1 = 0;
	float x2 = 0;
	float y1 = 0;
	float y2 = 0;
	/**
	 * Single selection: the tapped row is drawn orange, and getView checks these fields so that
	 * recycled rows keep or lose the highlight correctly.
	 */
	boolean hasSelectedProcData = false;
	int pointerPosition;
	View curRecordItemView;
	// 收起时间轴的显示高度
	int timeAxisShrankShowH = 0;
	// 时间轴有效高度
	int timeAxisShrankValidH = 0;
	// 展开时间轴的显示高度
	int timeAxisExpandedShowH = 0;
	// 时间轴有效高度
	int timeAxisExpandedValidH = 0;
	// 流程展示时间条的高度
	int processTimeShowpWrapViewH;
	// 时间轴计算比例
	double timeAxisRatio = 0;
	// 时间轴计算基准时间
	Date baseTimeOfAxis = null;
	/**
	 * The current time clamped into the process period by updateAnchorTime; axis distances are
	 * measured from it.
	 */
	Date anchorTimeForTimeDistance = null;
	int tasHistoryWrapViewH = 0;
	int tasFutureWrapViewH = 0;
	int timeDistanceInSelAndCur = 0;
	/**
	 * processPeriodBeginTime stays null until the first successful load. ADD_RECORD_SUCCESS treats
	 * null as "no axis yet" and reloads instead of inserting.
	 */
	Date processPeriodBeginTime = null, processPeriodEndTime = null, curSelectedItemBTime = null;
	/**
	 * Volatile so the first-load thread, which spins on this flag, sees the value written by the
	 * main thread.
	 */
	volatile int hadTimeAxisHeight = 0;
	String curSelectedItemBTimeStr;
	int curSelectedProcDataPosition;
	String processPeriodBeginTimeStr;
	String processPeriodEndTimeStr;
	RecordListAdapter mAdapter;
	/**
	 * proBTime is the period start in milliseconds and proTimeL the period length. For example, a
	 * 10-day period gives proTimeL = 864,000,000.
	 */
	long proBTime, proTimeL;
	protected ProgressDialog proDialog;
	private String htmlStr = "";
	protected String trackContent;
	protected String taskTopic;
	// 列表项滚动至最顶端时，需要确定一个阈值来处理加载更多项的函数，这里是第一项的阈值
	int loadingThresthOfFirstItemViewTopToOriginOfListView = 0;
	/**
	 * Despite the name, this time becomes beginTimeOfRPd in loadPeroidRecords, the start of the
	 * fetched gap.
	 */
	String findDataEndTime;
	/**
	 * beginTimeOfCover of recordList[0], the earliest loaded record; axis touches before it
	 * trigger a fetch ending here.
	 */
	Date lastItemDate;
	protected int activityLayoutId = R.layout.task_record;
	/**
	 * The pattern matches the beginTimeOfCover strings, so values parse and format back and forth
	 * without loss.
	 */
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected SinaWeiboUtil weibo_sina;
	/**
	 * Three thumbnails per row. For example, a displayWidth of 720 gives (720 - 30) / 3 = 230 px
	 * per image.
	 */
	private int gvImageHeight = (WindowConstant.displayWidth - 30) / 3;
	/**
	 * Created on the main thread without a looper argument, so every case here runs on the UI
	 * thread. Background threads touch views only by posting a code here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			System.out.println("------------msg:" + msg.what);
			switch(msg.what) {
			// Empty track: hides the list and shows the empty view, which is clickable and retries
			// the first load.
			case NO_PROCESS_DATA:
				progressBar.setVisibility(View.GONE);
				dataWrapView.setVisibility(View.GONE);
				noRecordsData.setVisibility(View.VISIBLE);
				isLoading = false;
				jsonObj = null;
				System.out.println("--------------NO_PROCESS_DATA-------------isLoading:"+isLoading);
				break;
			// Applies the social info fetched for the popup. Marking findComment true caches
			// postId and commentCount on the record, so reopening the popup for the same record
			// skips the request.
			case RECORD_HAS_COMMENT:
				if(recordItemOperWindow!=null&&do_comment!=null) {
					try {
						curSelectRecordObj.put("findComment", true);
						System.out.println("----------p postId:"+commentArray.get(0));
						curSelectRecordObj.put("postId", commentArray.get(0));
						// A positive postId means a discussion exists, so the comment entry is
						// enabled and shows its count.
						if((Integer)commentArray.get(0)>0) {
							curSelectRecordObj.put("commentCount", commentArray.get(1));
							do_comment.setText("评论("+commentArray.get(1)+")");
							do_comment.setTextColor(Color.WHITE);
							do_comment.setOnClickListener(TrackRecord.this);
						}
						// A positive id shows the extract-to-way entry and its divider.
						transToWayId = (Integer)commentArray.get(2);
						System.out.println("----------p transToWayId:"+transToWayId);
						if(transToWayId > 0) {
							to_way_gap.setVisibility(View.VISIBLE);
							to_way.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
				// 时间轴高度已获取
			case HAVE_TIME_AXIS_HEIGHT:
				Log.v(LOG_TAG, "handle.handleMessage,timeAxisShrankShowH:" + timeAxisShrankShowH);
				hadTimeAxisHeight = 1;
				break;
			// The thread was built in onCreate; starting it from a message lets onCreate finish
			// first.
			case START_LOADING:
				Log.i(LOG_TAG, "handler,START_LOADING");
				progressBar.setVisibility(View.VISIBLE);
				if (processTimeShowpWrapView.getVisibility() == View.VISIBLE) {
					listViewStuffView.setVisibility(View.VISIBLE);
				}
				loadProcessDataThread.start();
				break;
			// First page: fills ids and period data from the response, then builds the axis. It
			// needs the heights measured in onCreate, which the loader waited for.
			case FIRST_LOADING_SUCCESS:
				if (jsonObj != null) {
					try {
						taskId = jsonObj.getInt("taskId");
						trackUserId = jsonObj.getInt("userId");
						JSONArray processDataList = jsonObj.getJSONArray("processDataList");
						// 加载第一页的最新数据
						int dataLength = processDataList.length();
						if (dataLength > 0) {
							JSONObject obj;
							// Each item is inserted at index 0, so the server array is reversed in
							// front of the existing list; [a, b, c] becomes c, b, a, then the old
							// rows.
							for (int i = 0; i < dataLength; i++) {
								obj = processDataList.getJSONObject(i);
								obj.put("findComment", false);
								recordList.add(0, obj);
							}
							Log.i(LOG_TAG, "makeFirstLoadingThreadForProcessData,Thread,recordList.size:" + recordList.size());
						}
						Log.i(LOG_TAG, "handler,trackContent:" + trackContent);
						visibleRight = jsonObj.getInt("visibleRight");
						cycleScope = jsonObj.getInt("cycleScope");
						if (jsonObj.has("cycleEnd")) {
							cycleEnd = jsonObj.getString("cycleEnd");
						}
						// Period bounds are read from the first response only; later pages do not
						// change the axis scale.
						if (processPeriodBeginTime == null) {
							processPeriodBeginTimeStr = jsonObj.getString("processPeriodBeginTime");
							processPeriodEndTimeStr = jsonObj.getString("processPeriodEndTime");
							processPeriodBeginTime = TimeUtil.StringToDate(processPeriodBeginTimeStr);
							processPeriodEndTime = TimeUtil.StringToDate(processPeriodEndTimeStr);
							proTimeL = processPeriodEndTime.getTime() - processPeriodBeginTime.getTime();
							proBTime = processPeriodBeginTime.getTime();
						}
						if (recordList != null && recordList.size() > 0) {
							// Selecting index size scrolls to the end of the list, and the
							// selected time is taken from the last element.
							pointerPosition = recordList.size();
							lastItemDate = TimeUtil.StringToDate(recordList.get(0).getString("beginTimeOfCover"));
							curSelectedItemBTimeStr = recordList.get(recordList.size() - 1).getString("beginTimeOfCover");
							curSelectedItemBTime = TimeUtil.StringToDate(curSelectedItemBTimeStr);
							lastItemPosition = recordList.size();
							selectedTimeView.setText(curSelectedItemBTimeStr);
							noRecordsData.setVisibility(View.GONE);
							lv.setSelection(pointerPosition);
							mAdapter.notifyDataSetChanged();
							// initTimeAxis needs the period dates, the measured heights and
							// curSelectedItemBTime, all of which are set just above.
							initTimeAxis();
							// 列表项滚动至最顶端时，需要确定一个阈值来处理加载更多项的函数，这里是第一项的阈值
							loadingThresthOfFirstItemViewTopToOriginOfListView = Double.valueOf(processTimeShowpWrapViewH * 1.5).intValue();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else {
					// 无工作项目
					Message message = new Message();
					message.what = NO_PROCESS_DATA;
					handler.sendMessage(message);
				}
				progressBar.setVisibility(View.GONE);
				isLoading = false;
				jsonObj = null;
				System.out.println("--------------FIRST_LOADING_SUCCESS-------------isLoading:"+isLoading);
				break;
			// Older page: rows are prepended and lastItemPosition grows by their number, so the
			// next offset skips them. The axis is not rebuilt.
			case LOADING_SUCCESS:
				if (jsonObj != null) {
					try {
						JSONArray dataStream = jsonObj.getJSONArray("processDataList");
						// 加载更多内容(每页条数)
						int dataLength = dataStream.length();
						if (dataLength > 0) {
							JSONObject obj;
							for (int i = 0; i < dataLength; i++) {
								obj = dataStream.getJSONObject(i);
								obj.put("findComment", false);
								recordList.add(0, obj);
							}
							Log.i(LOG_TAG, "makeLoadingThreadForProcessDataWithPage,Thread,recordList.size:" + recordList.size());
						}
						if (recordList != null && recordList.size() > 0) {
							lastItemPosition = recordList.size();
							noRecordsData.setVisibility(View.GONE);
							mAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				progressBar.setVisibility(View.GONE);
				isLoading = false;
				jsonObj = null;
				System.out.println("--------------LOADING_SUCCESS-------------isLoading:"+isLoading);
				break;
			// The server had no older rows; jsonObj is left as is and loading is unblocked.
			case NO_NEW_DATA:
				isLoading = false;
				if (processTimeShowpWrapView.getVisibility() == View.VISIBLE) {
					listViewStuffView.setVisibility(View.VISIBLE);
				}
				System.out.println("--------------NO_NEW_DATA-------------isLoading:"+isLoading);
				progressBar.setVisibility(View.GONE);
				break;
			// Reached after the server returned 1 for the delete. It assumes the operations popup
			// exists, because it dismisses it without a null check.
			case DEL_REFRESH:
				Toast.makeText(TrackRecord.this, "删除成功！", Toast.LENGTH_LONG).show();
				// JSONObject does not override equals, so this removes the exact instance the long
				// press selected.
				recordList.remove(curSelectRecordObj);
				lastItemPosition = recordList.size();
				recordItemOperWindow.dismiss();
				if (recordList != null && recordList.size() > 0) {
					noRecordsData.setVisibility(View.GONE);
					lv.setSelection(pointerPosition);
					mAdapter.notifyDataSetChanged();
				} else {
					noRecordsData.setVisibility(View.VISIBLE);
					dataWrapView.setVisibility(View.GONE);
				}
				break;
			case DISMISS_POPUWINDOW:
				recordItemOperWindow.dismiss();
				break;
			// Re-parses curSelectedItemBTimeStr and moves the selection markers; a string that
			// does not parse leaves the markers where they were.
			case REFRESH_TIME_LINE:
				Log.i(LOG_TAG, "updateTimeDistanceOfSelTime,curSelectedItemBTimeStr:" + curSelectedItemBTimeStr);
				selectedTimeView.setText(curSelectedItemBTimeStr);
				try {
					curSelectedItemBTime = tDateFormat.parse(curSelectedItemBTimeStr);
					Log.i(LOG_TAG, "updateTimeDistanceOfSelTime,curSelectedItemBTime:" + curSelectedItemBTime);
					updateTimeDistanceOfSelTime(curSelectedItemBTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				break;
			// 计算鼠标位置的相关时间数据,计算完毕后滚动至该记录
			case LOCATION_DATA:
				if (jsonObj != null) {
					try {
						JSONArray processDataList = jsonObj.getJSONArray("processDataList");
						int dataLength = processDataList.length();
						if (dataLength > 0) {
							JSONObject obj;
							for (int i = 0; i < dataLength; i++) {
								obj = processDataList.getJSONObject(i);
								obj.put("findComment", false);
								recordList.add(0, obj);
							}
							// The new rows occupy indices 0..dataLength-1; the selected time comes
							// from index dataLength-1, the last row of the fetched gap.
							pointerPosition = dataLength;
							lastItemDate = TimeUtil.StringToDate(recordList.get(0).getString("beginTimeOfCover"));
							curSelectedItemBTimeStr = recordList.get(dataLength - 1).getString("beginTimeOfCover");
						} else {
							// Empty gap: jumps to the top row.
							pointerPosition = 0;
							curSelectedItemBTimeStr = recordList.get(0).getString("beginTimeOfCover");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				System.out.println("------------------pointerPosition:" + pointerPosition);
				lastItemPosition = recordList.size();
				lv.setSelection(pointerPosition);
				mAdapter.notifyDataSetChanged();
				selectedTimeView.setText(curSelectedItemBTimeStr);
				curSelectedItemBTime = TimeUtil.StringToDate(curSelectedItemBTimeStr);
				updateTimeDistanceOfSelTime(curSelectedItemBTime);
				// Plays the pointer animation and hides the pointer when it ends, so the marker
				// disappears after each lookup.
				Animation anim = AnimationUtils.loadAnimation(TrackRecord.this, R.anim.timeline_pointer);
				tlPointer.setAnimation(anim);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						System.out.println("--------------onAnimationEnd");
						tlPointer.setVisibility(View.GONE);
					}
				});
				jsonObj = null;
				isLoading = false;
				break;
			// The new record arrives in msg.obj from addRecord, or in jsonObj (with msg.obj null)
			// from onActivityResult; jsonObj is cleared only when it was the source.
			case ADD_RECORD_SUCCESS:
				sub_record.setClickable(true);
				// No axis yet (the track was empty): reloading through the empty view's click
				// builds the list and axis from scratch.
				if (processPeriodBeginTime == null) {
					// 空焦点的第一条记录：时间轴尚未建立，重新加载
					Toast.makeText(TrackRecord.this, "添加成功！", Toast.LENGTH_LONG).show();
					record_input.setText("");
					if (msg.obj == null) {
						jsonObj = null;
					}
					onClick(noRecordsData);
					break;
				}
				// Walks from the end while entries are newer than the new record. For example,
				// with beginTimes 10, 20, 30 and a new time of 25: i=2 (30 > 25) gives addIndex 2,
				// then i=1 (20) stops the walk, so the record goes in at 2.
				int addIndex = recordList.size();
				try {
					JSONObject processDataDto = ((JSONObject) (msg.obj != null ? msg.obj : jsonObj)).getJSONObject("processDataDto");
					processDataDto.put("findComment", false);
					String proTime = processDataDto.getString("beginTimeOfCover");
					Date proHTime = TimeUtil.StringToDate(proTime);
					for (int i = recordList.size() - 1; i >= 0; --i) {
						try {
							JSONObject obj = recordList.get(i);
							String objTime = obj.getString("beginTimeOfCover");
							Date objHTime = TimeUtil.StringToDate(objTime);
							if (objHTime.getTime() > proHTime.getTime()) {
								addIndex -= 1;
								continue;
							} else {
								break;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// 比已加载的所有记录都早时不插入
					if (addIndex == 0 && recordList.size() != 0) {
					} else {
						pointerPosition = addIndex;
						curSelectedItemBTimeStr = tDateFormat.format(proHTime);
						recordList.add(addIndex, processDataDto);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				Toast.makeText(TrackRecord.this, "添加成功！", Toast.LENGTH_LONG).show();
				record_input.setText("");
				lastItemPosition = recordList.size();
				lv.setSelection(addIndex);
				mAdapter.notifyDataSetChanged();
				selectedTimeView.setText(curSelectedItemBTimeStr);
				curSelectedItemBTime = TimeUtil.StringToDate(curSelectedItemBTimeStr);
				updateTimeDistanceOfSelTime(curSelectedItemBTime);
				if (msg.obj == null) {
					jsonObj = null;
				}
				break;
			// Edited record: the old object is removed, then the updated one is re-inserted at its
			// time position using the same backward walk as for adds. The data always comes from
			// jsonObj, set in onActivityResult.
			case UP_RECORD_SUC:
				int addIndex2 = recordList.size();
				try {
					JSONObject processDataDto = jsonObj.getJSONObject("processDataDto");
					String proTime = processDataDto.getString("beginTimeOfCover");
					Date proHTime = TimeUtil.StringToDate(proTime);
					recordList.remove(curSelectRecordObj);
					addIndex2 = recordList.size();
					for (int i = recordList.size() - 1; i >= 0; --i) {
						try {
							JSONObject obj = recordList.get(i);
							String objTime = obj.getString("beginTimeOfCover");
							Date objHTime = TimeUtil.StringToDate(objTime);
							if (objHTime.getTime() > proHTime.getTime()) {
								addIndex2 -= 1;
								continue;
							} else {
								break;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// If the edited time is older than every remaining row, nothing is inserted
					// and the record is then no longer in the list.
					if (addIndex2 == 0 && recordList.size() != 0) {
					} else {
						pointerPosition = addIndex2;
						curSelectedItemBTimeStr = tDateFormat.format(proHTime);
						processDataDto.put("findComment", false);
						// Both branches place the record at addIndex2; add() handles the end of
						// the list.
						if (addIndex2 == recordList.size()) {
							recordList.add(processDataDto);
						} else {
							recordList.add(addIndex2, processDataDto);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				Toast.makeText(TrackRecord.this, "修改成功！", Toast.LENGTH_SHORT).show();
				mAdapter.notifyDataSetChanged();
				lv.setSelection(pointerPosition);
				selectedTimeView.setText(curSelectedItemBTimeStr);
				curSelectedItemBTime = TimeUtil.StringToDate(curSelectedItemBTimeStr);
				updateTimeDistanceOfSelTime(curSelectedItemBTime);
				jsonObj = null;
				break;
			case RE_LIGHT_MY_LIFE_SUC:
				Toast.makeText(TrackRecord.this, "已经重新开始陪伴你！",Toast.LENGTH_LONG).show();
				break;
				
			case LIGHT_MY_LIFE_SUC:
				Toast.makeText(TrackRecord.this, "已经开始陪伴你，让它点亮你的生活！",Toast.LENGTH_LONG).show();
				break;
				
			case LIGHT_MY_LIFE_FAIL:
				Toast.makeText(TrackRecord.this, "点亮生活失败！",Toast.LENGTH_LONG).show();
				break;
				
			// The share text is parsed as a JSON array and element 1 is passed to the share
			// activity; a parse failure shows the share-failed toast.
			case GET_SHARESTR_SUC:
				JSONTokener tokener = new JSONTokener((String) msg.obj);
				try {
					JSONArray shareObj = (JSONArray) tokener.nextValue();
					System.out.println("-----shareObj.getString(1):"+shareObj.getString(1));
					Intent intent = new Intent();
					intent.setClass(TrackRecord.this, WBShareActivity.class);
					intent.putExtra("shareStr", shareObj.getString(1));
					startActivityForResult(intent,1);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(TrackRecord.this, "分享失败！", Toast.LENGTH_SHORT).show();
				}
				break;
				
			// Re-enables the send button that onClick disabled before addRecord.
			case ADD_RECORD_FAIL:
				sub_record.setClickable(true);
				Toast.makeText(TrackRecord.this, "添加失败！", Toast.LENGTH_SHORT).show();
				break;
				
			case GET_SHARESTR_FAIL:
				Toast.makeText(TrackRecord.this, "分享失败！", Toast.LENGTH_SHORT).show();
				break;
				
			// With nothing loaded, the retry view is shown; with rows already present, only a
			// toast appears and the list stays.
			case LOAD_ERROR:
				progressBar.setVisibility(View.GONE);
				Toast.makeText(TrackRecord.this, "加载出错！", Toast.LENGTH_SHORT).show();
				isLoading = false;
				if (recordList.size() == 0) {
					dataWrapView.setVisibility(View.GONE);
					noRecordsData.setVisibility(View.VISIBLE);
					isLoading = false;
					jsonObj = null;
				}
				break;
			// The four extract results dismiss both the popup and the progress dialog from
			// recordTransToWay, so they assume both were created.
			case TRANS_TO_WAY_SUCCESS:
				recordItemOperWindow.dismiss();
				proDialog.dismiss();
				Toast.makeText(TrackRecord.this, "提取记录到方法成功！", Toast.LENGTH_LONG).show();
				break;
			case TASK_TRANS_TO_WAY_SUCCESS:
				recordItemOperWindow.dismiss();
				proDialog.dismiss();
				Toast.makeText(TrackRecord.this, "提取任务到方法成功！", Toast.LENGTH_LONG).show();
				break;
			case TRANS_TO_WAY_FAIL:
				recordItemOperWindow.dismiss();
				proDialog.dismiss();
				Toast.makeText(TrackRecord.this, "提取记录到方法失败！", Toast.LENGTH_LONG).show();
				break;
			case TASK_TRANS_TO_WAY_FAIL:
				recordItemOperWindow.dismiss();
				proDialog.dismiss();
				Toast.makeText(TrackRecord.this, "提取任务到方法失败！", Toast.LENGTH_LONG).show();
				break;
			// Any other code just hides the progress bar.
			default:
				progressBar.setVisibility(View.GONE);
				break;
			}
			// Drops queued messages carrying the same code, so bursts of one code are handled
			// once.
			handler.removeMessages(msg.what);
		}

	};

	/**
	 * Exposes the handler so that SinaWeiboUtil, given it in onCreate, can post codes to this
	 * activity.
	 */
	public Handler getHandler() {
		return handler;
	}

	public int getStartLoadingCaseValue() {
		return START_LOADING;
	}

	/**
	 * Intent extras are read before setContentView because initView uses trackType to hide the
	 * record controls. The pre-draw listener is registered before loading starts because the
	 * first-load thread waits for it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		weibo_sina = SinaWeiboUtil.getInstance(this, getHandler());
		// Starts the application's shared location client; addRecord adds coordinates when
		// bdLocation is set.
		locationClient = ((MainApplication) getApplication()).getmLocationClient();
		locationClient.start();
		Intent trackIntent = getIntent();
		this.trackId = trackIntent.getIntExtra("trackId", 0);
		this.taskId = trackIntent.getIntExtra("taskId", 0);
		trackType = trackIntent.getIntExtra("trackType", 0);
		Log.i(LOG_TAG, "onCreate,taskId:" + this.taskId);
		this.trackUserId = trackIntent.getIntExtra("trackUserId", 0);
		// taskTopic and trackContent both start from the trackContent extra.
		this.taskTopic = this.trackContent = trackIntent.getStringExtra("trackContent");
		setContentView(R.layout.track_record);
		Log.v(LOG_TAG, "onCreate");
		Log.v(LOG_TAG, "onCreate,initView");
		initView();
		Log.v(LOG_TAG, "onCreate,ViewTreeObserver");
		trackRecordLayout = this.findViewById(R.id.track_record);
		Log.v(LOG_TAG, "onCreate,trackRecordLayout:" + trackRecordLayout);
		// 布局完成后获取各视图的高度
		ViewTreeObserver vto = trackRecordLayout.getViewTreeObserver();
		// Removes itself, so it runs once. Returning false cancels this draw pass after the
		// heights are captured.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				trackRecordLayout.getViewTreeObserver().removeOnPreDrawListener(this);
				// The shrunken axis gets the height of the data area; the expanded axis gets the
				// whole layout height.
				timeAxisShrankShowH = dataWrapView.getHeight();
				timeAxisExpandedShowH = trackRecordLayout.getHeight();
				processTimeShowpWrapViewH = processTimeShowpWrapView.getHeight();
				Log.v(LOG_TAG, "taskRecordLayout.vto.OnPreDrawListener,onPreDraw,trackRecordLayout.getHeight():" + trackRecordLayout.getHeight());
				Log.v(LOG_TAG, "taskRecordLayout.vto.OnPreDrawListener,onPreDraw,processOperWrapView.getHeight():" + processOperWrapView.getHeight());
				Log.v(LOG_TAG, "taskRecordLayout.vto.OnPreDrawListener,onPreDraw,timeAxisShrankShowH:" + timeAxisShrankShowH);
				Log.v(LOG_TAG, "taskRecordLayout.vto.OnPreDrawListener,onPreDraw,processTimeShowpWrapViewH:" + processTimeShowpWrapViewH);
				Message message = new Message();
				message.what = HAVE_TIME_AXIS_HEIGHT;
				handler.sendMessage(message);
				return false;
			}
		});
		setOverflowShowingAlways();
		setUpActionBar();
		if (needShowProcInfoFirst) {
			initTrackInfoFragment();
		}
		// Created after initView so that lv exists; the adapter reads recordList on each bind.
		mAdapter = new RecordListAdapter(this);
		lv.setAdapter(mAdapter);
		// 响应点击项单击事件
		lv.setOnItemClickListener(itemClickListener);
		lv.setOnItemLongClickListener(itemLongClickListener);
		lv.setOnScrollListener(this);
		progressBar.setVisibility(View.VISIBLE);
		// Only builds the thread; START_LOADING, posted below or by the info fragment path, starts
		// it.
		makeFirstLoadingThreadForProcessData();
		if (!needShowProcInfoFirst) {
			Message message = new Message();
			message.what = START_LOADING;
			handler.sendMessage(message);
		}
	}

	/**
	 * Replaces the task_record container with a new info fragment. Unlike initTrackInfoFragment,
	 * it sets no tag and no callback listener.
	 */
	private void setDefaultFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		trackInfoFragment = new TrackInfoFragment();
		transaction.replace(R.id.task_record, trackInfoFragment);
		transaction.commit();
	}

	/**
	 * Finds all widgets and wires them to onClick. The four service entries are local because only
	 * their clicks matter.
	 */
	protected void initView() {
		processTimeShowpWrapView = this.findViewById(R.id.process_time_show_wrap);
		processOperWrapView = this.findViewById(R.id.process_oper_wrap);
		record_oper_wrap = (LinearLayout) this.findViewById(R.id.record_oper_wrap);
		listViewStuffView = this.findViewById(R.id.list_view_stuff);
		timeAxisShrankView = (RelativeLayout) this.findViewById(R.id.time_axis_shrank);
		tasHistoryWrapView = (RelativeLayout) this.findViewById(R.id.tas_history_wrap);
		tasFutureWrapView = (RelativeLayout) this.findViewById(R.id.tas_future_wrap);
		tasSelTimeHistoryView = this.findViewById(R.id.tas_selected_time_history_post);
		tasSelTimeFutureView = this.findViewById(R.id.tas_selected_time_future_post);
		timeAxisExpandedView = (RelativeLayout) this.findViewById(R.id.time_axis_expanded);
		layerTimeAxisExpandedView = (RelativeLayout) this.findViewById(R.id.layer_time_axis_expanded);
		lv = (ListView) this.findViewById(R.id.record_lv);
		noRecordsData = (TextView) findViewById(R.id.no_records);
		dataWrapView = (RelativeLayout) findViewById(R.id.data_wrap);
		timeLinePointerWrap = (RelativeLayout) this.findViewById(R.id.time_line_pointer_wrap);
		tlPointer = (ImageView) findViewById(R.id.tl_pointer);
		progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
		selectedTimeView = (TextView) this.findViewById(R.id.selected_time);
		turn_ref = (ImageView) this.findViewById(R.id.turn_ref);
		turn_record = (ImageView) this.findViewById(R.id.turn_record);
		add_more = (ImageView) this.findViewById(R.id.add_more);
		sub_record = (TextView) this.findViewById(R.id.sub_record);
		add_task = (TextView) this.findViewById(R.id.add_task);
		add_record = (TextView) this.findViewById(R.id.add_record);
		TextView record_progress = (TextView) this.findViewById(R.id.record_progress);
		TextView record_mood = (TextView) this.findViewById(R.id.record_mood);
		TextView need_rest = (TextView) this.findViewById(R.id.need_rest);
		TextView be_staring = (TextView) this.findViewById(R.id.be_staring);
		record_input = (EditText) this.findViewById(R.id.record_input);
		pourer_to_listeners = (Button) this.findViewById(R.id.pourer_to_listeners);
		listener_to_pourers = (Button) this.findViewById(R.id.listener_to_pourers);
		ref_oper_wrap = (RelativeLayout) this.findViewById(R.id.ref_oper_wrap);
		record_oper_wrap = (LinearLayout) this.findViewById(R.id.record_oper_wrap);
		more_oper_wrap = (LinearLayout) this.findViewById(R.id.more_oper_wrap);
		turn_ref.setOnClickListener(this);
		turn_record.setOnClickListener(this);
		add_more.setOnClickListener(this);
		sub_record.setOnClickListener(this);
		pourer_to_listeners.setOnClickListener(this);
		listener_to_pourers.setOnClickListener(this);
		add_record.setOnClickListener(this);
		add_task.setOnClickListener(this);
		record_progress.setOnClickListener(this);
		record_mood.setOnClickListener(this);
		need_rest.setOnClickListener(this);
		be_staring.setOnClickListener(this);
		noRecordsData.setOnClickListener(this);
		// 编辑框根据状态改变布局
		Log.v(LOG_TAG, "initView,init views,trackType:" + trackType);
		// Tracks of type 6 hide the record input controls and the gap above them; the menu and
		// popup apply the same split.
		if (trackType == 6) {
			record_oper_wrap.setVisibility(View.GONE);
			findViewById(R.id.h_gap).setVisibility(View.GONE);
		} else {
			record_oper_wrap.setVisibility(View.VISIBLE);
		}
		// Empty or whitespace-only input shows the add-more button; any text swaps it for the send
		// button.
		record_input.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String recordInputText = record_input.getText().toString();
				if (recordInputText == null || recordInputText.trim().equals("")) {
					add_more.setVisibility(View.VISIBLE);
					sub_record.setVisibility(View.GONE);
				} else {
					add_more.setVisibility(View.GONE);
					sub_record.setVisibility(View.VISIBLE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		timeLinePointerWrap.setOnTouchListener(this);
	}

	/**
	 * Adds the fragment under the tag "trackInfo", which the menu, back key and callback look up.
	 * It then tells the fragment to load through its handler, and sets its flag so it does not
	 * start record loading itself.
	 */
	protected void initTrackInfoFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		trackInfoFragment = new TrackInfoFragment();
		trackInfoFragment.setNeedStartProcDataLoading(false);
		trackInfoFragment.setTrackInfoFragToProClickListener(this);
		transaction.add(R.id.track_record, trackInfoFragment, "trackInfo");
		transaction.commit();
		Message message = new Message();
		message.what = TrackInfoFragment.START_LOADING;
		trackInfoFragment.handler.sendMessage(message);
	}

	/**
	 * Outcomes: jsonObj null gives LOAD_ERROR, an empty processDataList gives NO_PROCESS_DATA, and
	 * otherwise the thread waits for the layout heights and posts FIRST_LOADING_SUCCESS. A JSON
	 * error also gives LOAD_ERROR.
	 */
	protected void makeFirstLoadingThreadForProcessData() {
		loadProcessDataThread = new Thread() {
			public void run() {
				System.out.println("--------------onCreate-------------isLoading:"+isLoading);
				loadRecords();
				try {
					Log.i(LOG_TAG, "makeFirstLoadingThreadForProcessData,Thread,jsonObj:" + jsonObj);
					if (jsonObj != null) {
						JSONArray processDataList = jsonObj.getJSONArray("processDataList");
						int dataLength = processDataList.length();
						if (dataLength > 0) {
							newlyLoadedDataSize = dataLength;
							Log.i(LOG_TAG, "onCreate,Thread,hadTimeAxisHeight:" + hadTimeAxisHeight);
							// 等待时间轴高度就绪
							while (hadTimeAxisHeight != 1) {
								Log.i(LOG_TAG, "makeFirstLoadingThreadForProcessData,Thread,hadTimeAxisHeight:" + hadTimeAxisHeight);
							}
							Message message = new Message();
							message.what = FIRST_LOADING_SUCCESS;
							handler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = NO_PROCESS_DATA;
							handler.sendMessage(message);
						}
					} else {
						Message message = new Message();
						message.what = LOAD_ERROR;
						handler.sendMessage(message);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					Message message = new Message();
					message.what = LOAD_ERROR;
					handler.sendMessage(message);
				}
			}
		};
	}

	/**
	 * Same request as the first load but with the current offset and no height wait, because the
	 * axis already exists; an empty page posts NO_NEW_DATA.
	 */
	protected void makeLoadingThreadForProcessDataWithPage() {
		loadThread = new Thread() {
			public void run() {
				loadRecords();
				try {
					Log.i(LOG_TAG, "makeLoadingThreadForProcessDataWithPage,Thread,jsonObj:" + jsonObj);
					if (jsonObj != null) {
						JSONArray processDataList = jsonObj.getJSONArray("processDataList");
						int dataLength = processDataList.length();
						if (dataLength > 0) {
							newlyLoadedDataSize = dataLength;
							Message message = new Message();
							message.what = LOADING_SUCCESS;
							handler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = NO_NEW_DATA;
							handler.sendMessage(message);
						}
					} else {
						Message message = new Message();
						message.what = LOAD_ERROR;
						handler.sendMessage(message);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					Message message = new Message();
					message.what = LOAD_ERROR;
					handler.sendMessage(message);
				}
			}
		};
	}

	/**
	 * Tapping the selected row again clears the selection and hides the time bar. Tapping another
	 * row restores the previous row's normal background, if that row is on screen, highlights this
	 * one and moves the axis markers.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				Log.i(LOG_TAG, "view:" + view);
				RelativeLayout info_wrap = (RelativeLayout) view.findViewById(R.id.record_info_wrap);
				if (hasSelectedProcData && curSelectedProcDataPosition == position) {
					listViewStuffView.setVisibility(View.GONE);
					processTimeShowpWrapView.setVisibility(View.GONE);
					info_wrap.setBackgroundResource(getBackgroundSourceOfProcData(recordList, curSelectedProcDataPosition));
					hasSelectedProcData = false;
				} else {
					Log.i(LOG_TAG, "onItemClick,----------------curSelectedProcDataPosition:" + curSelectedProcDataPosition);
					Log.i(LOG_TAG, "onItemClick,----------------parent.getFirstVisiblePosition():" + parent.getFirstVisiblePosition());
					// Child indices count from the first visible row, so an off-screen previous
					// row yields null; getView recolors it when it is bound again.
					View lastSelView = parent.getChildAt(curSelectedProcDataPosition - parent.getFirstVisiblePosition());
					Log.i(LOG_TAG, "onItemClick,----------------lastSelView:" + lastSelView);
					if (lastSelView != null && curSelectedProcDataPosition != position) {
						Log.i(LOG_TAG, "onItemClick,----------------info_wrap.getBackground():" + info_wrap.getBackground());
						RelativeLayout c_info_wrap = (RelativeLayout) lastSelView.findViewById(R.id.record_info_wrap);
						c_info_wrap.setBackgroundResource(getBackgroundSourceOfProcData(recordList, curSelectedProcDataPosition));
					}
					info_wrap.setBackgroundResource(R.drawable.timeline_content_orange);
					hasSelectedProcData = true;
					curSelectedProcDataPosition = position;
					curRecordItemView = view;
					JSONObject clickItemObj = recordList.get(position);
					curSelectedItemBTimeStr = clickItemObj.getString("beginTimeOfCover");
					selectedTimeView.setText(curSelectedItemBTimeStr);
					processTimeShowpWrapView.setVisibility(View.VISIBLE);
					// 列表显示最上端时处理
					if (((Integer) view.getTag(R.id.tag_list_position)).intValue() == 0) {
						listViewStuffView.setVisibility(View.VISIBLE);
					}
					curSelectedItemBTime = TimeUtil.StringToDate(curSelectedItemBTimeStr);
					updateTimeDistanceOfSelTime(curSelectedItemBTime);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};
	/**
	 * Only non-task records with subType 9 or 0 open the popup, and then only for the track owner
	 * or the record's author. Returning true consumes the press, so no click follows it.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			curSelectRecordObj = recordList.get(position);
			curRecordItemView = lv.getChildAt(position);
			Log.i(LOG_TAG, "OnItemLongClickListener,curRecordItemView:" + curRecordItemView);
			Log.i(LOG_TAG, "OnItemLongClickListener,trackUserId:" + trackUserId);
			Log.i(LOG_TAG, "OnItemLongClickListener,user.getUserId():" + user.getUserId());
			try {
				String datType = curSelectRecordObj.getString("dataType");
				Log.i(LOG_TAG, "OnItemLongClickListener,datType:" + datType);
				if (!datType.equals("task")) {
					int type = curSelectRecordObj.getInt("subType");
					Log.i(LOG_TAG, "OnItemLongClickListener,type:" + type);
					Log.i(LOG_TAG, "OnItemLongClickListener,curSelectRecordObj.getInt('userId'):" + curSelectRecordObj.getInt("userId"));
					if (type == 9 || type == 0) {
						if (trackUserId == user.getUserId()) {
							popuOperRecord();
						} else {
							if (user.getUserId() == curSelectRecordObj.getInt("userId")) {
								popuOperRecord();
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}

	};
	
	/**
	 * The grid's tag holds its row position (set in getView). Every image id of that record
	 * becomes a URL, and the viewer opens at the tapped image.
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			int prePosition = (Integer) parent.getTag();
			JSONObject object = recordList.get(prePosition);
			try {
				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(object.getString("recordData"));
				String[] imgUrls = new String[imgIds.size()];
				for(int i=0;i<imgIds.size();i++) {
					imgUrls[i] = "http://www.trackapp.example/img/get/" + String.valueOf(imgIds.get(i));
				}
				Intent intent = new Intent();
				intent.setClass(TrackRecord.this, ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", position);
				startActivityForResult(intent, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A new popup is built for each long press. The transparent background lets
	 * setOutsideTouchable close it on an outside tap. Comment and extract entries come from the
	 * record's cached social info or from a fresh request.
	 */
	public void popuOperRecord() {
		View popuView = this.getLayoutInflater().inflate(R.layout.record_list_oper, null);
		recordItemOperWindow = new PopupWindow(popuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		recordItemOperWindow.setBackgroundDrawable(getDrawable());
		recordItemOperWindow.setOutsideTouchable(true);
		recordItemOperWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		recordItemOperWindow.update();
		LinearLayout oper_wrap = (LinearLayout) popuView.findViewById(R.id.oper_wrap);
		TextView do_del = (TextView) popuView.findViewById(R.id.do_del);
		TextView do_up = (TextView) popuView.findViewById(R.id.do_up);
		do_comment = (TextView) popuView.findViewById(R.id.do_comment);
		to_way = (TextView) popuView.findViewById(R.id.to_way);
		to_way_gap = popuView.findViewById(R.id.to_way_gap);
		oper_wrap.setOnClickListener(this);
		do_del.setOnClickListener(this);
		if (trackType == 6) {
			do_up.setVisibility(View.GONE);
			do_comment.setVisibility(View.GONE);
			popuView.findViewById(R.id.do_up_gap).setVisibility(View.GONE);
			popuView.findViewById(R.id.do_del_gap).setVisibility(View.GONE);
		} else {
			do_up.setOnClickListener(this);
			to_way.setOnClickListener(this);
			try {
				Log.v(LOG_TAG, "--------------findComment:" + curSelectRecordObj.getBoolean("findComment"));
				// findComment is false for rows as loaded, so the first popup for a record fetches
				// social info and RECORD_HAS_COMMENT fills the entries when it returns.
				if (curSelectRecordObj.getBoolean("findComment")) {
					try {
						System.out.println("--------------postId:" + curSelectRecordObj.getInt("postId"));
						if (curSelectRecordObj.getInt("postId") > 0) {
							do_comment.setTextColor(Color.WHITE);
							do_comment.setText("评论(" + curSelectRecordObj.getInt("commentCount") + ")");
							do_comment.setOnClickListener(TrackRecord.this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					System.out.println("--------------transToWayId:" + transToWayId);
				} else {
					getProcessDataSocialInfo();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sizes both axes from the heights measured in onCreate. The usable length is the shrunken
	 * height minus the time bar; for example, a 1000 px data area and an 80 px bar give 920 px.
	 * Then it anchors at now and places the selection markers.
	 */
	public void initTimeAxis() {
		Log.i(LOG_TAG, "initTimeAxis");
		Log.i(LOG_TAG, "initTimeAxis,timeAxisShrankShowH:" + timeAxisShrankShowH);
		Log.i(LOG_TAG, "initTimeAxis,timeAxisExpandedShowH:" + timeAxisExpandedShowH);
		RelativeLayout.LayoutParams tlViewParams = (RelativeLayout.LayoutParams) timeAxisShrankView.getLayoutParams();
		tlViewParams.height = timeAxisShrankShowH;
		timeAxisShrankView.setLayoutParams(tlViewParams);
		View timeAxisStuff = this.findViewById(R.id.time_axis_stuff);
		ViewGroup.LayoutParams tvgParams = timeAxisStuff.getLayoutParams();
		tvgParams.height = processTimeShowpWrapViewH;
		timeAxisStuff.setLayoutParams(tvgParams);
		timeAxisStuff.invalidate();
		TextView taeProcBeginView = (TextView) timeAxisExpandedView.findViewById(R.id.tae_process_begin_time);
		tvgParams = taeProcBeginView.getLayoutParams();
		tvgParams.height = processTimeShowpWrapViewH;
		taeProcBeginView.setLayoutParams(tvgParams);
		taeProcBeginView.setText(processPeriodBeginTimeStr);
		taeProcBeginView.invalidate();
		Log.i(LOG_TAG, "initTimeAxis,processOperWrapView,h:" + processOperWrapView.getHeight());
		Log.i(LOG_TAG, "initTimeAxis,h_gap,h:" + findViewById(R.id.h_gap).getHeight());
		TextView taeProcEndView = (TextView) timeAxisExpandedView.findViewById(R.id.tae_process_end_time);
		tvgParams = taeProcEndView.getLayoutParams();
		tvgParams.height = timeAxisExpandedShowH - timeAxisShrankShowH;
		taeProcEndView.setLayoutParams(tvgParams);
		taeProcEndView.setText(processPeriodEndTimeStr);
		taeProcEndView.invalidate();
		timeAxisExpandedValidH = timeAxisShrankValidH = (timeAxisShrankShowH - processTimeShowpWrapViewH);
		Calendar curTime = Calendar.getInstance();
		updateAnchorTime(curTime.getTime());
		Log.i(LOG_TAG, "initTimeAxis,anchorTimeForTimeDistance:" + anchorTimeForTimeDistance);
		configTimeAxisShrankView(timeAxisShrankValidH, processPeriodBeginTime, processPeriodEndTime, anchorTimeForTimeDistance);
		Log.i(LOG_TAG, "initTimeAxis,curSelectedItemBTime:" + curSelectedItemBTime);
		updateTimeDistanceOfSelTime(curSelectedItemBTime);
		TextView selectedTimeView = ((TextView) this.findViewById(R.id.selected_time));
		// Tapping the selected time toggles the expanded axis overlay; tapping the overlay outside
		// the inner axis closes it.
		selectedTimeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTimeAxisExpaned();
			}
		});
		layerTimeAxisExpandedView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				layerTimeAxisExpandedView.setVisibility(View.GONE);
			}
		});
		// 拦截点击，避免点击展开的时间轴时关闭外层
		timeAxisExpandedView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Reconfigures the shrunken axis when the clock has moved from inside the period (2) to past
	 * its end (1); in every other case the sizes stay as they are.
	 */
	public void refreshTimeAxisSrankView() {
		Log.i(LOG_TAG, "refreshTimeAxisSrankView");
		Calendar curTime = Calendar.getInstance();
		int oldPositionOfCurTimeInProcessPeriod = positionOfCurTimeInProcessPeriod;
		updateAnchorTime(curTime.getTime());
		if (positionOfCurTimeInProcessPeriod == 1) {
			if (oldPositionOfCurTimeInProcessPeriod == 2) {
				configTimeAxisShrankView(timeAxisShrankValidH, processPeriodBeginTime, processPeriodEndTime, anchorTimeForTimeDistance);
			}
		}
	}

	/**
	 * timeAxisRatio is milliseconds per pixel, rounded up. Example: a 10-day period (864,000,000
	 * ms) over 920 px gives 939,131. With the anchor 4 days in, history = ceil(345,600,000 /
	 * 939,131) = 368 px and future = ceil(518,400,000 / 939,131) = 552 px, together 920.
	 */
	public void configTimeAxisShrankView(int timeAxisValidH, Date processPeriodBeginTime, Date processPeriodEndTime, Date anchorTimeForTimeDistance) {
		Log.i(LOG_TAG, "configTimeAxis");
		timeAxisRatio = Double.valueOf(Math.ceil(Math.abs(processPeriodEndTime.getTime() - processPeriodBeginTime.getTime()) / (double) timeAxisValidH));
		baseTimeOfAxis = processPeriodBeginTime;
		// For a zero-length period the ratio is 0 and these divisions give NaN or Infinity, which
		// intValue turns into 0 or Integer.MAX_VALUE.
		tasHistoryWrapViewH = Double.valueOf(Math.ceil((anchorTimeForTimeDistance.getTime() - processPeriodBeginTime.getTime()) / timeAxisRatio)).intValue();
		Log.i(LOG_TAG, "configTimeAxis,tasHistoryWrapViewH:" + tasHistoryWrapViewH);
		RelativeLayout.LayoutParams tvgParams2 = (RelativeLayout.LayoutParams) tasHistoryWrapView.getLayoutParams();
		tvgParams2.height = tasHistoryWrapViewH;
		tasHistoryWrapView.setLayoutParams(tvgParams2);
		tasFutureWrapViewH = Double.valueOf(Math.ceil((processPeriodEndTime.getTime() - anchorTimeForTimeDistance.getTime()) / timeAxisRatio)).intValue();
		Log.i(LOG_TAG, "configTimeAxis,tasFutureWrapViewH:" + tasFutureWrapViewH);
		RelativeLayout.LayoutParams tvgParams1 = (RelativeLayout.LayoutParams) tasFutureWrapView.getLayoutParams();
		tvgParams1.height = tasFutureWrapViewH;
		tasFutureWrapView.setLayoutParams(tvgParams1);
		tasHistoryWrapView.invalidate();
		tasFutureWrapView.invalidate();
	}

	/**
	 * Clamps the given time into the period. Both period dates must already be set by the first
	 * load.
	 */
	public void updateAnchorTime(Date curTime) {
		Log.i(LOG_TAG, "updateAnchorTime");
		if (curTime.getTime() <= processPeriodBeginTime.getTime()) {
			anchorTimeForTimeDistance = processPeriodBeginTime;
			positionOfCurTimeInProcessPeriod = 0;
		} else if (curTime.getTime() >= processPeriodEndTime.getTime()) {
			anchorTimeForTimeDistance = processPeriodEndTime;
			positionOfCurTimeInProcessPeriod = 1;
		} else {
			anchorTimeForTimeDistance = curTime;
			positionOfCurTimeInProcessPeriod = 2;
		}
	}

	/**
	 * Sizes one marker by the pixel distance between the selected time and the anchor, and sets
	 * the other to 0. Example at 939,131 ms/px: a record 2 days before the anchor gives
	 * ceil(172,800,000 / 939,131) = 184 px on the history side.
	 */
	public void updateTimeDistanceOfSelTime(Date curSelectedItemBTime) {
		Log.i(LOG_TAG, "updateTimeDistanceOfSelTime");
		Log.i(LOG_TAG, "updateTimeDistanceOfSelTime,curSelectedItemBTime:" + curSelectedItemBTime);
		long timeDiff = curSelectedItemBTime.getTime() - anchorTimeForTimeDistance.getTime();
		Log.i(LOG_TAG, "updateTimeDistanceOfSelTime,timeDiff:" + timeDiff);
		Log.i(LOG_TAG, "updateTimeDistanceOfSelTime,timeAxisRatio:" + timeAxisRatio);
		if (timeDiff < 0) {
			timeDistanceInSelAndCur = Double.valueOf(Math.ceil(-1 * timeDiff / timeAxisRatio)).intValue();
			Log.i(LOG_TAG, "updateTimeDistanceOfSelTime,timeDistanceInSelAndCur:" + timeDistanceInSelAndCur);
			RelativeLayout.LayoutParams tvgParams = (RelativeLayout.LayoutParams) tasSelTimeHistoryView.getLayoutParams();
			tvgParams.height = timeDistanceInSelAndCur;
			tasSelTimeHistoryView.setLayoutParams(tvgParams);
			tasSelTimeHistoryView.invalidate();
			RelativeLayout.LayoutParams tvgParams1 = (RelativeLayout.LayoutParams) tasSelTimeFutureView.getLayoutParams();
			tvgParams1.height = 0;
			tasSelTimeFutureView.setLayoutParams(tvgParams1);
			tasSelTimeFutureView.invalidate();
		} else {
			timeDistanceInSelAndCur = Double.valueOf(Math.ceil(timeDiff / timeAxisRatio)).intValue();
			RelativeLayout.LayoutParams tvgParams = (RelativeLayout.LayoutParams) tasSelTimeFutureView.getLayoutParams();
			tvgParams.height = timeDistanceInSelAndCur;
			tasSelTimeFutureView.setLayoutParams(tvgParams);
			tasSelTimeFutureView.invalidate();
			RelativeLayout.LayoutParams tvgParams1 = (RelativeLayout.LayoutParams) tasSelTimeHistoryView.getLayoutParams();
			tvgParams1.height = 0;
			tasSelTimeHistoryView.setLayoutParams(tvgParams1);
			tasSelTimeHistoryView.invalidate();
		}
	}

	/**
	 * Copies the shrunken axis sizes onto the expanded axis. The two marker posts use their last
	 * laid-out heights rather than their pending layout params, so a change made in the same frame
	 * is not yet reflected.
	 */
	public void refreshTimeAxisExpandedView() {
		Log.i(LOG_TAG, "refreshTimeAxisExpandedView");
		RelativeLayout taeHistoryWrapView = (RelativeLayout) timeAxisExpandedView.findViewById(R.id.tae_history_wrap);
		RelativeLayout taeFutureWrapView = (RelativeLayout) timeAxisExpandedView.findViewById(R.id.tae_future_wrap);
		View taeSelTimeHistoryView = timeAxisExpandedView.findViewById(R.id.tae_selected_time_history_post);
		View taeSelTimeFutureView = timeAxisExpandedView.findViewById(R.id.tae_selected_time_future_post);
		Log.i(LOG_TAG, "refreshTimeAxisExpandedView,tasHistoryWrapViewH:" + tasHistoryWrapViewH);
		ViewGroup.LayoutParams tvgParams1 = taeHistoryWrapView.getLayoutParams();
		tvgParams1.height = this.tasHistoryWrapViewH;
		taeHistoryWrapView.setLayoutParams(tvgParams1);
		Log.i(LOG_TAG, "refreshTimeAxisExpandedView,tasFutureWrapViewH:" + tasFutureWrapViewH);
		tvgParams1 = taeFutureWrapView.getLayoutParams();
		tvgParams1.height = this.tasFutureWrapViewH;
		taeFutureWrapView.setLayoutParams(tvgParams1);
		Log.i(LOG_TAG, "refreshTimeAxisExpandedView,tasSelTimeHistoryView.getHeight():" + tasSelTimeHistoryView.getHeight());
		tvgParams1 = taeSelTimeHistoryView.getLayoutParams();
		tvgParams1.height = tasSelTimeHistoryView.getHeight();
		taeSelTimeHistoryView.setLayoutParams(tvgParams1);
		Log.i(LOG_TAG, "refreshTimeAxisExpandedView,tasSelTimeFutureView.getHeight():" + tasSelTimeFutureView.getHeight());
		tvgParams1 = taeSelTimeFutureView.getLayoutParams();
		tvgParams1.height = tasSelTimeFutureView.getHeight();
		taeSelTimeFutureView.setLayoutParams(tvgParams1);
		taeHistoryWrapView.invalidate();
		taeFutureWrapView.invalidate();
		taeSelTimeHistoryView.invalidate();
		taeSelTimeFutureView.invalidate();
	}

	/**
	 * Refreshes the sizes before toggling, so the overlay matches the current selection.
	 */
	public void showTimeAxisExpaned() {
		Log.i(LOG_TAG, "showTimeAxisExpaned");
		refreshTimeAxisExpandedView();
		if (layerTimeAxisExpandedView.getVisibility() == View.VISIBLE) {
			layerTimeAxisExpandedView.setVisibility(View.GONE);
		} else {
			layerTimeAxisExpandedView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returning true claims the gesture; without it the wrap would not receive the ACTION_UP that
	 * triggers the lookup.
	 */
	@SuppressLint("NewApi")
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.time_line_pointer_wrap:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				x1 = event.getX();
				y1 = event.getY();
				tlPointer.setVisibility(View.VISIBLE);
				tlPointer.setY(y1);
				tlPointer.invalidate();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				x2 = event.getX();
				y2 = event.getY();
				tlPointer.setY(y2);
				tlPointer.invalidate();
				showPointerRecords();
			}
			break;
		}
		return true;
	}

	/**
	 * Maps the release height to a time. For example, y2 = 460 on a 920 px axis is a ratio of 0.5;
	 * over a 10-day period that is 432,000,000 ms, so the target is 5 days after the start,
	 * truncated to whole seconds. Targets inside the loaded range are found locally; earlier ones
	 * need a fetch.
	 */
	private void showPointerRecords() {
		double touchYratio = y2 / timeAxisShrankValidH;
		double timeMs = proTimeL * touchYratio;
		TimeUtil.StringToDate(processPeriodBeginTimeStr);
		Date findDataTime = TimeUtil.addSecondsTODate(processPeriodBeginTime, (int)timeMs/1000);
		findDataEndTime =  tDateFormat.format(findDataTime);
		System.out.println("---------------findDataEndTime:"+findDataEndTime);
		System.out.println("---------------lastItemDate:"+tDateFormat.format(lastItemDate));
		if(findDataTime.getTime() >= lastItemDate.getTime()) {
			// 1.计算距离这一点的最近一项日志数据
			for (int i = 0; i < recordList.size(); i++) {
				pointerPosition = i;
				JSONObject obj;
				try {
					obj = recordList.get(i);
					String objTime = obj.getString("beginTimeOfCover");
					Date objHTime = TimeUtil.StringToDate(objTime);
					if (objHTime.getTime() > findDataTime.getTime()) {
						curSelectedItemBTimeStr = objTime;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			System.out.println("---pointerPosition:" + pointerPosition);
			System.out.println("---curSelectedItemBTimeStr:" + curSelectedItemBTimeStr);
			Message message = new Message();
			message.what = LOCATION_DATA;
			handler.sendMessage(message);
		} else {
			// No load running: fetches the gap between the target and the earliest loaded record,
			// then LOCATION_DATA merges it. If loadThread is still alive, nothing is posted.
			if (!isLoading) {
				if (loadThread == null || !loadThread.isAlive()) {
					loadThread = new Thread() {
						public void run() {
							loadPeroidRecords();
							Message message = new Message();
							message.what = LOCATION_DATA;
							handler.sendMessage(message);

						}
					};
					loadThread.start();
				}
			} else {
				System.out.println("-----------------------s");
				try {
					pointerPosition = 0;
					curSelectedItemBTimeStr = recordList.get(0).getString("beginTimeOfCover");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message message = new Message();
				message.what = LOCATION_DATA;
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * The server answers with an integer; 1 posts DEL_REFRESH, and any other answer or any
	 * exception just closes the popup, leaving the list unchanged.
	 */
	public void delRecord() {
		new Thread() {
			public void run() {
				String url = "https://www.trackapp.example/userTask/delTaskRecord.action";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("recordId", String.valueOf(curSelectRecordObj.getInt("dataId")));
					String result = HttpUtil.postRequest(url, rawParams, user.getSessionId());
					int state = Integer.parseInt(result);
					if (state == 1) {
						Message message = new Message();
						message.what = DEL_REFRESH;
						handler.sendMessage(message);
					} else {
						// 删除失败，关闭弹出框
						Message message = new Message();
						message.what = DISMISS_POPUWINDOW;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = DISMISS_POPUWINDOW;
					handler.sendMessage(message);
				}
			}
		}.start();
	}

	/**
	 * The location fields are sent only when bdLocation is set; upToPost is 0 and
	 * newHistoryRTimeStr is empty. The parsed response object travels in message.obj, and both
	 * result cases re-enable the send button.
	 */
	private void addRecord() {
		new Thread() {
			public void run() {
				String content = record_input.getText().toString();
				String url = "https://www.trackapp.example/mobileTask/addRecord.action".replaceAll(" ", "%20");
				Map<String, String> params = new HashMap<String, String>();
				if (bdLocation != null) {
					params.put("longitude", Double.toString(bdLocation.getLongitude()));
					params.put("latitude", Double.toString(bdLocation.getLatitude()));
					params.put("addrStr", bdLocation.getAddrStr());
				}
				params.put("macAddress", WindowConstant.getMacAddress(TrackRecord.this));
				params.put("MANUFACTURER", WindowConstant.MANUFACTURER);
				params.put("taskId", taskId + "");
				params.put("recordContent", content);
				int addToPost = 0;
				params.put("upToPost", addToPost + "");
				String newHistoryRTime = "";
				params.put("newHistoryRTimeStr", newHistoryRTime);
				try {
					String dataListStr = HttpUtil.postFileRequest(url, params, null, user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					JSONObject addedObj = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
					message.what = ADD_RECORD_SUCCESS;
					message.obj = addedObj;
					handler.sendMessage(message);
				} catch (Exception e1) {
					e1.printStackTrace();
					Message message = new Message();
					message.what = ADD_RECORD_FAIL;
					handler.sendMessage(message);
				}
			}
		}.start();

	}

	/**
	 * Runs on a worker thread. It requests lvPageSize rows starting at lastItemPosition. An empty
	 * body sets jsonObj to null; if the request or parse throws, jsonObj keeps whatever it held.
	 */
	protected void loadRecords() {
		isLoading = true;
		System.out.println("---------------offset:"+lastItemPosition);
		String url = "https://www.trackapp.example/mobileTask/findMProcessDataInTimePeriod.action?trackId=" + trackId + "&offset=" + lastItemPosition + "&maxsize=" + lvPageSize
				+ "&isProcOwner=1";
		try {
			if (recordList == null) {
				recordList = new ArrayList<JSONObject>();
			}
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			Log.i(LOG_TAG, "dataListStr:" + dataListStr);
			if (dataListStr != null && !dataListStr.equals("")) {
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				// 此时的JSONTokener的内部变量连同字符串将变成一个JSON对象
				jsonObj = (JSONObject) jsonParser.nextValue();
			} else {
				jsonObj = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests rows between findDataEndTime and lastItemDate for this task. The time format
	 * contains a space, so spaces are replaced with %20 to keep the query valid.
	 */
	private void loadPeroidRecords() {
		isLoading = true;
		System.out.println("-------------findDataEndTime:"+findDataEndTime);
		System.out.println("-------------endTimeOfRPd:"+tDateFormat.format(lastItemDate));
		String url = ("https://www.trackapp.example/mobileTask/findMProcessDataInTimePeriod.action?beginTimeOfRPd="
				+ findDataEndTime + "&taskId=" + taskId + "&endTimeOfRPd="
				+ tDateFormat.format(lastItemDate)
				+ "&isProcOwner=1").replaceAll(" ", "%20");
		try {
			if (recordList == null) {
				recordList = new ArrayList<JSONObject>();
			}
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			Log.i(LOG_TAG, "dataListStr:" + dataListStr);
			if (dataListStr != null && !dataListStr.equals("")) {
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				// 此时的JSONTokener的内部变量连同字符串将变成一个JSON对象
				jsonObj = (JSONObject) jsonParser.nextValue();
			} else {
				jsonObj = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Transparent oval used as the popup background; nothing is drawn, but the popup has a
	 * background set.
	 */
	private Drawable getDrawable() {
		final ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(
				getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}

	
	/**
	 * When scrolling stops with the first row fully visible (its top at 0 or below the list top),
	 * an older page is requested. This happens only if no load is flagged and no loadThread is
	 * alive; stopping anywhere else hides the spacer.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// 当停止滚动时
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			Log.i(LOG_TAG, "---------------view.getFirstVisiblePosition():" + view.getFirstVisiblePosition());
			boolean needLoading = false;
			if (view.getFirstVisiblePosition() == 0) {
				needLoading = false;
				// Assumes the list has at least one child when the first visible position is 0.
				if (view.getChildAt(0).getTop() >= 0) {
					if (processTimeShowpWrapView.getVisibility() == View.VISIBLE) {
						listViewStuffView.setVisibility(View.VISIBLE);
					}
					needLoading = true;
				}
			} else {
				listViewStuffView.setVisibility(View.GONE);
			}
			if (needLoading) {
				synchronized (view) {
					Log.i(LOG_TAG, "--------------isLoading:" + isLoading);
					if (!isLoading) {
						if (loadThread == null) {
							progressBar.setVisibility(View.VISIBLE);
							makeLoadingThreadForProcessDataWithPage();
							loadThread.start();
						} else if (!loadThread.isAlive()) {
							progressBar.setVisibility(View.VISIBLE);
							makeLoadingThreadForProcessDataWithPage();
							loadThread.start();
						}
					}
				}
			}
			break;
		// 开始滚动
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		default:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}

	}

	/**
	 * Unused; paging is decided in onScrollStateChanged, once scrolling is idle.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * Shows the up arrow, which onOptionsItemSelected handles as finish.
	 */
	private void setUpActionBar() {
		ActionBar actionBar = getSupportActionBar();
		Log.i(LOG_TAG, "actionBar.getNavigationMode:" + actionBar.getNavigationMode());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	
	/**
	 * Tracks of type 6 get the public menu, others the full track menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (trackType != 6) {
			inflater.inflate(R.menu.track_menu, menu);
		} else {
			inflater.inflate(R.menu.public_track_menu, menu);
		}
		Log.i(LOG_TAG, "onCreateOptionsMenu");
		Log.i(LOG_TAG, "-------------trackType:" + trackType);
		return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * The run item shows pause when this task is the one recorded as running in
	 * AlertFragmentActivity, and play otherwise.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (trackType != 6) {
			if (AlertFragmentActivity.runningTaskId == taskId) {
				menu.findItem(R.id.action_proc_run).setIcon(R.drawable.w_playback_pause);
			} else {
				menu.findItem(R.id.action_proc_run).setIcon(R.drawable.w_playback_play);
			}
		}
		Log.i(LOG_TAG, "onPrepareOptionsMenu");
		return super.onPrepareOptionsMenu(menu);
	}

	
	/**
	 * One Intent is created up front and used by the items that start activities. Each handled
	 * item returns true; any other id goes to the superclass.
	 */
	@SuppressLint("NewApi") public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		case R.id.action_light:
			lightMyLife();
			return true;
		case R.id.action_qr_code:
			QrCodeImgShowWindow qr_img_win = new QrCodeImgShowWindow(this,"http://www.trackapp.example/img/get-qrcode?trackItemId="+trackId);
			qr_img_win.popuShow();
			return true;
		// Toggles the info fragment if it exists, and creates it the first time.
		case R.id.action_proc_info:
			FragmentManager fm = getSupportFragmentManager();
			curFragment = fm.findFragmentByTag("trackInfo");
			if (curFragment != null) {
				if (curFragment.isHidden()) {
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.show(curFragment);
					transaction.commit();
				} else {
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.hide(curFragment);
					transaction.commit();
				}
			} else {
				initTrackInfoFragment();
			}
			return true;
		case R.id.action_proc_propose:
			intent.setClass(this, Propose.class);
			intent.putExtra("taskId", taskId);
			startActivityForResult(intent, 1);
			return true;
		// The share text is fetched off the main thread; GET_SHARESTR_SUC opens the share screen
		// with it.
		case R.id.action_track_share_sinna:
			new Thread() {
				public void run() {
					String str = CommonUtil.getShareStr(0, 2, trackId, user.getSessionId());
					shareStr = str;
					if (str != null) {
						Message message = new Message();
						message.what = GET_SHARESTR_SUC;
						message.obj = str;
						handler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = GET_SHARESTR_FAIL;
						handler.sendMessage(message);
					}
				}
			}.start();
			return true;
		case R.id.action_proc_run:
			// Requires a positive taskId and a non-empty topic; otherwise the item is consumed and
			// does nothing.
			if (taskId > 0 && !taskTopic.equals("")) {
				if (trackType == 6) {
					Toast.makeText(this, "视角类型的焦点不能开始执行。", Toast.LENGTH_SHORT).show();
				} else {
					Log.i(LOG_TAG, "startActivity,action_proc_run");
					// Stops this task when it is running; otherwise starts it and, if it is not
					// already in the alert list, adds an alert entry whose stop time is one day
					// after the start.
					if (AlertFragmentActivity.runningTaskId == taskId) {
						stopTask();
					} else {
						Date beginDate = TimeUtil.getDateTime();
						beginTask(taskId, taskTopic, beginDate);
						if (!checkIsInAlertTasks(taskId)) {
							JSONObject alertTask = new JSONObject();
							try {
								alertTask.put("taskId", taskId);
								alertTask.put("topic", trackContent);
								alertTask.put("startTime", tDateFormat.format(beginDate));
								alertTask.put("stopTime", tDateFormat.format(TimeUtil.addDayToDate(beginDate, 1)));
								alertTask.put("extendCount", 0);
								alertTask.put("isAlert", 0);
								alertTaskList.add(alertTask);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				return true;
			}
			return true;
		case R.id.action_proc_edit:
			intent.setClass(this, EditTrackItem.class);
			intent.putExtra("trackId", trackId);
			startActivityForResult(intent, 1);
			return true;
		case R.id.action_proc_echo:
			intent.setClass(this, Echo.class);
			intent.putExtra("taskId", taskId);
			intent.putExtra("trackId", trackId);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * 使菜单栏选项的图标显示出来,这里使用反射方式
	 * 
	 * @param menu
	 */
	private void setOptionalIconsVisible(Menu menu) {
		// Limited to classes named MenuBuilder, where the private setOptionalIconsVisible exists.
		// Reflection errors are swallowed, so icons just stay hidden.
		if (menu != null) {
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (Exception e) {
				}
			}
		}
	}


	/**
	 * From API level 14 the platform menu is used directly. On older versions the menu is read
	 * from the action bar's presenter by reflection when it is null, and opening a non-action-bar
	 * menu shows the overflow instead and returns false.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (Build.VERSION.SDK_INT >= 14) {
			if (featureId == Window.FEATURE_ACTION_BAR) {
				setOptionalIconsVisible(menu);
			}
			return super.onMenuOpened(featureId, menu);
		} else {
			ActionBarView actionBarView = (ActionBarView) findViewById(R.id.action_bar);
			if (featureId == Window.FEATURE_ACTION_BAR) {
				if (menu == null) {
					try {
						Field menuPresenterField = actionBarView.getClass().getSuperclass().getDeclaredField("mActionMenuPresenter");
						menuPresenterField.setAccessible(true);
						ActionMenuPresenter menuPresenter = (ActionMenuPresenter) menuPresenterField.get(actionBarView);
						Field menuField = BaseMenuPresenter.class.getDeclaredField("mMenu");
						menuField.setAccessible(true);
						menu = (Menu) menuField.get(menuPresenter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				setOptionalIconsVisible(menu);
				return super.onMenuOpened(featureId, menu);
			}
			actionBarView.showOverflowMenu();
			return false;
		}
	}

	/**
	 * On API level 14 and above this clears the private sHasPermanentMenuKey flag, so the overflow
	 * button appears even on devices with a menu key. On older versions the action bar's
	 * presenters are replaced with ones that reserve an overflow slot. Any failure is printed and
	 * ignored.
	 */
	private void setOverflowShowingAlways() {
		try {
			if (Build.VERSION.SDK_INT >= 14) {
				ViewConfiguration config = ViewConfiguration.get(this);
				Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			} else {
				ActionBarView actionBarView = (ActionBarView) findViewById(R.id.action_bar);
				MenuPresenter.Callback menuCallback = new MenuPresenter.Callback() {

					@Override
					public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
						TrackRecord.this.closeOptionsMenu();
					}

					@Override
					public boolean onOpenSubMenu(MenuBuilder subMenu) {
						Window.Callback cb = TrackRecord.this.getWindow().getCallback();
						boolean result = false;
						if (cb != null) {
							cb.onMenuOpened(Window.FEATURE_ACTION_BAR, subMenu);
							result = true;
						}
						return result;
					}

				};
				Field menuPresenterField = actionBarView.getClass().getSuperclass().getDeclaredField("mActionMenuPresenter");
				menuPresenterField.setAccessible(true);
				ActionMenuPresenter menuPresenter = new ActionMenuPresenter(this);
				menuPresenter.setReserveOverflow(true);
				menuPresenter.setCallback(menuCallback);
				menuPresenter.setId(R.id.action_menu_presenter);
				menuPresenterField.set(actionBarView, menuPresenter);
				Field expandedMenuPresenterField = actionBarView.getClass().getDeclaredField("mExpandedMenuPresenter");
				expandedMenuPresenterField.setAccessible(true);
				Constructor<?> contructor = Class.forName("android.support.v7.internal.widget.ActionBarView$ExpandedActionViewMenuPresenter")
						.getDeclaredConstructor(actionBarView.getClass());
				contructor.setAccessible(true);
				Object expandedMenuPresenter = contructor.newInstance(actionBarView);
				expandedMenuPresenterField.set(actionBarView, expandedMenuPresenter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Results are routed by resultCode, since every child activity is started with request code 1.
	 * New and edited records go through jsonObj and the matching handler case with no msg.obj.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------requestCode:" + requestCode);
		if (resultCode == ResultCode.ADD_MULTI_RECORD_SUC) {
			String newJsonObjStr = data.getStringExtra("newJsonObjStr");
			if (newJsonObjStr != null) {
				JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
				try {
					jsonObj = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
					message.what = ADD_RECORD_SUCCESS;
					handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (resultCode == ResultCode.UP_RECORD_SUC) {
			String newJsonObjStr = data.getStringExtra("newJsonObjStr");
			if (newJsonObjStr != null) {
				JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
				try {
					jsonObj = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
					message.what = UP_RECORD_SUC;
					handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (resultCode == ResultCode.UP_TRACK_SUC) {
			Intent intent = this.getIntent();
			intent.putExtra("trackId", data.getIntExtra("trackId", 0));
			intent.putExtra("trackUserId", data.getIntExtra("trackUserId", 0));
			intent.putExtra("trackContent", data.getStringExtra("trackContent"));
			this.setResult(ResultCode.UP_TRACK_SUC, intent);
			curFragment = this.getSupportFragmentManager().findFragmentByTag("trackInfo");
			if (curFragment != null) {
				((TrackInfoFragment) curFragment).setNeedStartProcDataLoading(false);
				Message message = new Message();
				message.what = TrackInfoFragment.START_LOADING;
				((TrackInfoFragment) curFragment).handler.sendMessage(message);

			}
		} else if (resultCode == ResultCode.PROPOSE_SUCCESS) {
			// 无需处理
		} else if (resultCode == ResultCode.PROPOSE_FAIL) {
			// 无需处理
		} else if (resultCode == ResultCode.REF_TO_TASK) {
			Toast.makeText(TrackRecord.this, data.getIntExtra("do_ref", 1) > 0 ? "倾听到任务修改成功！" : "倾听到任务修改失败！", Toast.LENGTH_LONG).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hides the progress bar before every click; the retry case below shows it again.
	 */
	@Override
	public void onClick(View v) {
		Log.i(LOG_TAG, "onClick,v.getId()" + v.getId());
		progressBar.setVisibility(View.GONE);
		switch (v.getId()) {
		case R.id.add_task:
			Intent intent = new Intent(this, AddTask.class);
			intent.putExtra("taskId", this.taskId);
			intent.putExtra("taskTopic", taskTopic);
			intent.putExtra("cycleScope", this.cycleScope);
			intent.putExtra("cycleEnd", this.cycleEnd);
			startActivityForResult(intent, 1);
			break;
		case R.id.do_del:
			delRecord();
			break;
		case R.id.add_record:
			Intent intent2 = new Intent(this, AddMultiRecord.class);
			intent2.putExtra("taskId", this.taskId);
			intent2.putExtra("visibleRight", visibleRight);
			startActivityForResult(intent2, 1);
			break;

		case R.id.do_up:
			if (recordItemOperWindow != null) {
				recordItemOperWindow.dismiss();
			}
			Intent intent3 = new Intent(this, AddMultiRecord.class);
			intent3.putExtra("recordObjStr", curSelectRecordObj.toString());
			intent3.putExtra("visibleRight", visibleRight);
			startActivityForResult(intent3, 1);
			break;
		// Retry path: the thread is rebuilt before it is started, because a finished Thread cannot
		// be restarted.
		case R.id.no_records:
			noRecordsData.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			dataWrapView.setVisibility(View.VISIBLE);
			Log.i(LOG_TAG, "handler,START_LOADING");
			progressBar.setVisibility(View.VISIBLE);
			if (processTimeShowpWrapView.getVisibility() == View.VISIBLE) {
				listViewStuffView.setVisibility(View.VISIBLE);
			}
			makeFirstLoadingThreadForProcessData();
			loadProcessDataThread.start();
			break;
		case R.id.do_comment:
			Intent intent5 = new Intent(this, SocialPostShow.class);
			try {
				intent5.putExtra("postId", curSelectRecordObj.getInt("postId"));
				intent5.putExtra("postUserId", this.user.getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent5.putExtra("tabIndex", 1);
			startActivityForResult(intent5, 1);
			break;

		case R.id.to_way:
			recordTransToWay();
			break;
		// 全新悬浮按钮的不同的控制类
		case R.id.turn_ref:
			ref_oper_wrap.setVisibility(View.VISIBLE);
			record_oper_wrap.setVisibility(View.GONE);
			more_oper_wrap.setVisibility(View.GONE);
			break;
		case R.id.add_more:
			if (more_oper_wrap.getVisibility() == View.VISIBLE) {
				more_oper_wrap.setVisibility(View.GONE);
			} else {
				more_oper_wrap.setVisibility(View.VISIBLE);
			}
			break;
		// The button stays disabled until ADD_RECORD_SUCCESS or ADD_RECORD_FAIL, which stops a
		// double submit; the keyboard is hidden first.
		case R.id.sub_record:
			sub_record.setClickable(false);
			InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			addRecord();
			break;
		case R.id.turn_record:
			ref_oper_wrap.setVisibility(View.GONE);
			record_oper_wrap.setVisibility(View.VISIBLE);
			break;
		case R.id.oper_wrap:
			recordItemOperWindow.dismiss();
			break;
		case R.id.listener_to_pourers:
			Intent intent4 = new Intent(this, ToReference.class);
			intent4.putExtra("taskId", this.taskId);
			startActivityForResult(intent4, 1);
			break;
		case R.id.pourer_to_listeners:
			Intent intent6 = new Intent(this, ReferenceTo.class);
			intent6.putExtra("taskId", this.taskId);
			startActivityForResult(intent6, 1);
			break;
		case R.id.record_progress:
			Intent intent_progress = new Intent(this, NewService.class);
			intent_progress.putExtra("service", "record_progress");
			startActivity(intent_progress);
			break;
		case R.id.record_mood:
			Intent intent_mood = new Intent(this, NewService.class);
			intent_mood.putExtra("service", "record_mood");
			startActivity(intent_mood);
			break;
		case R.id.need_rest:
			Intent intent_rest = new Intent(this, NewService.class);
			intent_rest.putExtra("service", "need_rest");
			startActivity(intent_rest);
			break;
		case R.id.be_staring:
			Intent intent_staring = new Intent(this, NewService.class);
			intent_staring.putExtra("service", "be_staring");
			startActivity(intent_staring);
			break;
		}

	}

	@Override
	public void onResume() {
		Log.i(LOG_TAG, "------------------------onResume-------------");
		super.onResume();
		// Analytics page tracking, paired with the matching calls in onPause.
		MobclickAgent.onPageStart(LOG_TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}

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
	 * Back first hides a visible info fragment, and finishes the activity only when no fragment is
	 * showing. Back always returns true, so the superclass never handles it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		Log.i(LOG_TAG, "------------------------onKeyDown-------------");
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			boolean isFinish = true;
			FragmentManager fm = getSupportFragmentManager();
			curFragment = fm.findFragmentByTag("trackInfo");
			if (curFragment != null) {
				if (curFragment.isVisible()) {
					FragmentTransaction transaction = fm.beginTransaction();
					transaction.hide(curFragment);
					transaction.commit();
					isFinish = false;
				}
			}
			if (isFinish) {
				finish();
			}
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	

	/**
	 * Hides the fragment tagged "trackInfo", which is expected to exist when it calls back.
	 */
	@Override
	public void onTrackInfoFragToProClick() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		curFragment = fm.findFragmentByTag("trackInfo");
		Log.i(LOG_TAG,"onTrackInfoFragToProClick,curFragment"+curFragment);
		transaction.hide(curFragment);
		transaction.commit();
	}

	/**
	 * Reads recordList directly; getItem returns null, so callers index recordList themselves, and
	 * ids are positions.
	 */
	public class RecordListAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public RecordListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			int count = 0;
			if (recordList != null) {
				count = recordList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles rows through ViewHolder. The position tag is rewritten on every bind, because a
		 * recycled view can show a different row. Task rows describe an execution or cycle and its
		 * duration; record rows show a title by subType, or by author in type-6 tracks.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.process_data_list_item, null);
				holder.recordTitle = (TextView) convertView.findViewById(R.id.record_title);
				holder.recordContent = (TextView) convertView.findViewById(R.id.record_content);
				holder.info_wrap = (RelativeLayout) convertView.findViewById(R.id.record_info_wrap);
				holder.recordImgWrap = (GridView) convertView.findViewById(R.id.record_img_wrap);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			convertView.setTag(R.id.tag_list_position, position);
			try {
				int backGroundResc;
				JSONObject obj = recordList.get(position);
				String dataType = obj.getString("dataType");
				int type = obj.getInt("subType");
				String exeOrCyc = obj.getString("exeOrCyc");
				int preTaskId = obj.getInt("taskId");
				String titleContent = "";
				String content;
				if (dataType.equals("task")) {
					holder.recordTitle.setVisibility(View.GONE);
					backGroundResc = R.drawable.timeline_content;
					int numOfSubCoverPeriod = obj.getInt("numOfSubCoverPeriod");
					String exeOrCycStr;
					if (exeOrCyc.equals("e")) {
						exeOrCycStr = "次执行";
					} else if (exeOrCyc.equals("c")) {
						exeOrCycStr = "个循环周期";
					} else {
						exeOrCycStr = "循环周期";
					}
					StringBuilder sb_dataStream = new StringBuilder();
					sb_dataStream.append("任务");
					// 说明取得的是其他工序的数据
					if (taskId != preTaskId) {
						String tmpTaskTopic = obj.getString("taskTopic");
						sb_dataStream.append("(" + tmpTaskTopic.substring(0, (tmpTaskTopic.length() > 15 ? 15 : tmpTaskTopic.length())) + ")");
					}
					sb_dataStream.append("的" + "第" + numOfSubCoverPeriod + exeOrCycStr);
					content = sb_dataStream.toString();
					Date bTime = tDateFormat.parse(obj.getString("beginTimeOfCover"));
					Date eTime = null;
					// An empty endTimeOfCover means the execution is still running, so no duration
					// is computed.
					if (!obj.getString("endTimeOfCover").equals("")) {
						eTime = tDateFormat.parse(obj.getString("endTimeOfCover"));
					}
					if (eTime != null) {
						String timeLengthStr = TimeUtil.getWordsOfTimeLength(eTime.getTime() - bTime.getTime(),1);
						content += "\n" + "时长" + timeLengthStr;
					} else {
						content += "\n" + "还未结束";
					}
				} else {
					holder.recordTitle.setVisibility(View.VISIBLE);
					if (trackType == 6) {
						backGroundResc = R.drawable.timeline_content_lightblue;
						String userName = obj.getString("userName");
						titleContent += "由用户" + userName + "记录";
						SpannableString spanStr = new SpannableString(titleContent);
						// The prefix before the user name is 3 characters long, so the color span
						// covers exactly the name; the click span starts one character earlier.
						spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)),3, 3+userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
						//使点击字符有响应
						View.OnClickListener listener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								System.out.println("-----------click");
								try {
									// Expects the clicked view's tag to hold the row position.
									int position = (Integer) v.getTag();
									JSONObject obj = recordList.get(position);
									Intent intent = new Intent(TrackRecord.this,OtherUserActivity.class);
									intent.putExtra("userId", obj.getInt("userId"));
									startActivity(intent);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}
						};
						spanStr.setSpan(new IntentSpan(listener,position), 2, 3+userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.recordTitle.setText(spanStr);
						holder.recordTitle.setMovementMethod(LinkMovementMethod.getInstance());
					} else if (type == 9) {
						titleContent += "历史回忆";
						backGroundResc = R.drawable.timeline_content_lightblue;
					} else if (type == 0) {
						titleContent += "即时记录";
						backGroundResc = R.drawable.timeline_content_lightblue;
					} else {
						backGroundResc = R.drawable.timeline_content_gray;
						// 其他
						holder.recordTitle.setVisibility(View.GONE);
					}
					if (trackType != 6) {
						holder.recordTitle.setText(titleContent);
					}
					content = obj.getString("content");
				}
				// The selected row's orange background overrides the type color.
				if (hasSelectedProcData && curSelectedProcDataPosition == position) {
					backGroundResc = R.drawable.timeline_content_orange;
				}
				holder.info_wrap.setBackgroundResource(backGroundResc);
				holder.recordContent.setText(Html.fromHtml(content,null,null));
				// The grid gets a new adapter on each bind, and its tag is the row position that
				// onImgItemClickListener reads back.
				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(obj.getString("recordData"));
				if(imgIds.size()>0) {
					holder.recordImgWrap.setVisibility(View.VISIBLE);
					String[] imgURLS = new String[imgIds.size()];
					for (int i = 0; i < imgIds.size(); i++) {
						String imgUrl = "http://www.trackapp.example/img/get/" + String.valueOf(imgIds.get(i));
						imgURLS[i] = imgUrl;
					}
					holder.recordImgWrap.setAdapter(new ImageAdapter(TrackRecord.this, imgURLS, gvImageHeight));
					holder.recordImgWrap.setTag(position);
					holder.recordImgWrap.setOnItemClickListener(onImgItemClickListener);
				} else {
					holder.recordImgWrap.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Holds the row views looked up once per inflated row.
	 */
	class ViewHolder {
		public TextView recordTitle;
		public TextView recordContent;
		public RelativeLayout info_wrap;
		public GridView recordImgWrap;
	}

	/**
	 * Repeats getView's color rules without the selection and type-6 cases. It is used to restore
	 * a row after deselection, so both places must stay in step.
	 */
	public int getBackgroundSourceOfProcData(List<JSONObject> tRecordList, int tPosition) throws JSONException {
		int resultSource;
		int type = tRecordList.get(tPosition).getInt("subType");

		if (tRecordList.get(tPosition).getString("dataType").equals("task")) {
			resultSource = R.drawable.timeline_content;
		} else {
			if (type == 9) {
				resultSource = R.drawable.timeline_content_lightblue;
			} else if (type == 0) {
				resultSource = R.drawable.timeline_content_lightblue;
			} else {
				resultSource = R.drawable.timeline_content_gray;
			}
		}
		return resultSource;
	}

	/**
	 * Sends the record's dataId and the current transToWayId. The JSON array reply goes into
	 * commentArray for RECORD_HAS_COMMENT; any failure closes the popup.
	 */
	public void getProcessDataSocialInfo() {
		new Thread() {
			public void run() {
				String url = "https://www.trackapp.example/social/getProcessDataSocialInfo.action";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("recordId", String.valueOf(curSelectRecordObj.getInt("dataId")));
					rawParams.put("transToWayId", String.valueOf(transToWayId));
					String result = HttpUtil.postRequest(url, rawParams, user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(result);
					commentArray = (JSONArray) jsonParser.nextValue();
					Message message = new Message();
					message.what = RECORD_HAS_COMMENT;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = DISMISS_POPUWINDOW;
					handler.sendMessage(message);
				}
			}
		}.start();
	}

	/**
	 * The progress dialog opened here is closed by the TRANS_TO_WAY_SUCCESS and TRANS_TO_WAY_FAIL
	 * cases; a reply state above 0 counts as success.
	 */
	private void recordTransToWay() {
		proDialog = ProgressDialog.show(TrackRecord.this, "", "正在提取……");
		new Thread() {
			public void run() {
				record_input.getText().toString();
				String url = "https://www.trackapp.example/mobileTask/transMRecordToWay.action";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("recordId", String.valueOf(curSelectRecordObj.getInt("dataId")));
					String result = HttpUtil.postRequest(url, rawParams, user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject obj = (JSONObject) jsonParser.nextValue();
					if (obj.getInt("state") > 0) {
						Message message = new Message();
						message.what = TRANS_TO_WAY_SUCCESS;
						handler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = TRANS_TO_WAY_FAIL;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = TRANS_TO_WAY_FAIL;
					handler.sendMessage(message);
				}
			}
		}.start();
	}
	
	/**
	 * The server answers 0 for failure, 1 for newly lit and 2 for lit again; any other integer
	 * posts nothing, and an exception counts as failure.
	 */
	public void lightMyLife() {
		new Thread() {
			public void run() {
				try {
					String url = "https://www.trackapp.example/file/addReferenceForLightMyLife.action?";
					Map<String,String> rawParams = new HashMap<String,String>();  
					rawParams.put("trackId", String.valueOf(trackId));
					String result = HttpUtil.postRequest(url, rawParams, user.getSessionId());
					int state = Integer.parseInt(result);
					if(state == 0) {
						Message msg = new Message();
						msg.what = LIGHT_MY_LIFE_FAIL;
						handler.sendMessage(msg);
					} else if(state == 1) {
						Message msg = new Message();
						msg.what = LIGHT_MY_LIFE_SUC;
						handler.sendMessage(msg);
					} else if(state == 2){
						Message msg = new Message();
						msg.what = RE_LIGHT_MY_LIFE_SUC;
						handler.sendMessage(msg);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = LIGHT_MY_LIFE_FAIL;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

}
