/*
 * Shows another user's task as a list of timestamped records beside a vertical time-line bar.
 * Pages are fetched on background threads, and the results are applied on the UI thread through a
 * Handler keyed by message codes. onCreate starts the first page load. Scrolling to the top loads
 * older pages, which are put in front of recordList. Touching the bar maps the touch height to a
 * time in the task's process period, then either jumps to a loaded record or fetches the records
 * in the gap. The fields jsonObj, recordList, isLoading, pointerPosition and curDataBTime carry
 * each worker's result into handleMessage, and the options menu opens related task screens or a
 * copy-request popup.
 */
package com.torvilio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.torvilio.util.HttpUtil;
import com.torvilio.util.RoundTool;
import com.torvilio.util.TaskRecordUtil;
import com.torvilio.util.TimeUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is its own listener for clicks, list scrolling and time-line touches; its onClick
 * switch handles no ids.
 */
public class OtherTaskRecord extends AlertFragmentActivity implements
			OnClickListener, OnScrollListener,OnTouchListener {
	/**
	 * Reads recordList directly, so the list must be changed on the UI thread and followed by
	 * notifyDataSetChanged.
	 */
	RecordListAdapter mAdapter;
	private ListView lv;
	private TextView noRecordsData;
	private RelativeLayout dataWrap;
	private int taskId;
	private int taskUserId;
	private String taskTopic;
	private TextView addRecord;
	//时间轴相关
	private TextView proBeginTime;
	private TextView selectRecordTime;
	private TextView proEndTime;
	ImageView tlPointer;
	private ProgressBar progressBar;
	private int visibleRight = 0;
	/**
	 * Sent as maxsize with each offset-based page request.
	 */
	private int lvPageSize = 10;
	/**
	 * Set while a fetch runs and cleared by the LOADING_SUCCESS and LOCATION_DATA branches.
	 * NO_NEW_DATA sets it true, so later top-of-list scrolls start no load until a time-line touch
	 * produces LOCATION_DATA.
	 */
	private boolean isLoading = false;
	/**
	 * Holds the one background loader; a new loader starts only when this is null or no longer
	 * alive.
	 */
	private Thread loadThread;
	PopupWindow recordItemOperWindow;
	private PopupWindow popuWindow; 
	EditText requestContent;
	private BDLocation bdLocation;
	private LocationClient locationClient;
	/**
	 * Copied from each page response; cycleEnd is read only when this is not -1.
	 */
	private int cycleScope;
	private String cycleEnd;
    JSONObject jsonObj;
    /**
     * delRecord sends this object's dataId and removes this exact object from recordList.
     */
    JSONObject curSelectRecordObj;
	/**
	 * Each page is inserted one item at a time at index 0, which reverses it: a page [a,b,c] puts
	 * c,b,a ahead of the earlier rows.
	 */
	List<JSONObject> recordList;
	/**
	 * beginTimeOfCover of the selected record; it sets the selectRecordTime text and the height of
	 * recordRationLine.
	 */
	String curDataBTime;
	/**
	 * List index handed to lv.setSelection after the handler applies new data.
	 */
	int pointerPosition;
	/**
	 * Equals recordList.size() after each update and is sent as the offset of the next page
	 * request.
	 */
	private int lastItemPosition;
	/**
	 * Parsed from recordList.get(0). Touch times at or after it are looked up locally; earlier
	 * ones trigger a range fetch.
	 */
	Date lastItemDate;
	private String htmlStr="";
	String processPeriodBeginTime;
	String processPeriodEndTime;
	/**
	 * Formatted touch time, sent as beginTimeOfRPd in the range request.
	 */
	String findDataEndTime;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	View loadingView;
	RelativeLayout timeLine;
	RelativeLayout timeLinePointerWrap;
	View recordRationLine;
	View curRationLine;
	View proLine;
	/**
	 * Measured size of proLine, refreshed on every pre-draw; both marker lines are scaled against
	 * this height.
	 */
	int recordRationLineHeight;
	int recordRationLineWidth;
	/**
	 * Epoch milliseconds of the period start, and (next field) the period length. Both are set
	 * only once, from the first response that carries the period bounds.
	 */
	long proBTime;
	long proTimeL;
	View curRecordItemView;
	/**
	 * Side length of each grid image, e.g. displayWidth 1080 gives (1080-30)/3 = 350 px.
	 */
	private int gvImageHeight = (WindowConstant.displayWidth - 30) / 3;
	/**
	 * y1 comes from ACTION_DOWN and y2 from ACTION_UP; only y2 selects a record.
	 */
	float x1,x2,y1,y2;
	
	/**
	 * getItem returns null, so click handlers look records up in recordList by position instead.
	 */
	public class RecordListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		
		public RecordListAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Stays 0 until the first load creates recordList.
			int count = 0;
			if(recordList!=null){
				count = recordList.size();
			}
			Log.i(LOG_TAG, "RecordListAdapter,getview(),count:"+count);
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
		 * Recycles rows through a ViewHolder stored as the view tag, so every visible field is set
		 * again for each position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater
						.inflate(R.layout.record_list_item, null);
				holder.recordTitle = (TextView) convertView.findViewById(R.id.record_title);
				holder.recordContent = (TextView) convertView.findViewById(R.id.record_content);
				holder.info_wrap = (RelativeLayout) convertView.findViewById(R.id.record_info_wrap);
				holder.recordImgWrap = (GridView) convertView.findViewById(R.id.record_img_wrap);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject obj;
			try {
				obj = recordList.get(position);
				int type = obj.getInt("subType");
				String typeContent = "";
				// Reset to visible because a recycled row may have hidden its title.
				holder.recordTitle.setVisibility(View.VISIBLE);
				// subType 9 and 0 get a title and the selectable background; any other subType
				// hides the title and uses the gray background.
				if(type==9){
					typeContent+="历史回忆";
					holder.info_wrap.setBackgroundResource(R.drawable.record_item_selector);
				}else if (type == 0) {
					typeContent+="即时记录";
					holder.info_wrap.setBackgroundResource(R.drawable.record_item_selector);
				} else {
					holder.recordTitle.setVisibility(View.GONE);
					holder.info_wrap.setBackgroundResource(R.drawable.timeline_content_gray);
				}
				
				holder.recordTitle.setText(typeContent);
				// Content is stored as HTML and rendered with Html.fromHtml.
				holder.recordContent.setText(Html.fromHtml(obj.getString("content"),null,null));
				// recordData decodes to a list of image ids, and each id becomes one image URL in
				// the grid.
				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(obj.getString("recordData"));
				if(imgIds.size()>0){
					holder.recordImgWrap.setVisibility(View.VISIBLE);
					String[] imgURLS = new String[imgIds.size()];
					for(int i=0;i<imgIds.size();i++){
						String imgUrl = "http://www.server.example/img/get/" + imgIds.get(i);
						imgURLS[i]=imgUrl;
					}
					holder.recordImgWrap.setAdapter(new ImageAdapter(OtherTaskRecord.this, imgURLS,gvImageHeight));
					// Tagging the grid with the row position lets onImgItemClickListener find the
					// owning record.
					holder.recordImgWrap.setTag(position);
					holder.recordImgWrap.setOnItemClickListener(onImgItemClickListener);
				}else{
					holder.recordImgWrap.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	static final String LOG_TAG = "OtherTaskRecord";
	/**
	 * Message codes for handleMessage; worker threads send only these codes and never touch views.
	 */
	static final int LOADING_SUCCESS = 1;
	static final int DEL_REFRESH = 2;
	static final int DISMISS_POPUWINDOW = 3;
	static final int REFRESH_TIME_LINE = 4;
	static final int LOCATION_DATA = 5;
	static final int ADD_RECORD_SUCCESS = 6;
	static final int NO_NEW_DATA = 7;
	static final int REQUEST_COPT_TASK_SUC =8;
	static final int REQUEST_COPT_TASK_FAIL =9;
	/**
	 * Created on the main thread in a field initializer, so handleMessage runs there and does all
	 * view updates.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("------------msg:"+msg.what);
			// Example: with 10 rows shown and a 10-item page arriving, the new items fill indexes
			// 0..9. pointerPosition 10 keeps the former first row in view, and lastItemPosition
			// becomes 20 for the next offset.
			if (msg.what==LOADING_SUCCESS) {
				progressBar.setVisibility(View.GONE);
				selectRecordTime.setText("--");
				//判断是否有记录
				if(jsonObj!=null){
					try {
						JSONArray processDataList = jsonObj.getJSONArray("processDataList");
						int dataLength = processDataList.length();
						if(dataLength>0){
							for(int i=0;i<dataLength;i++){
								JSONObject obj = processDataList.getJSONObject(i);
								recordList.add(0,obj);
							}
							System.out.println("-------------1 recordList.size:"+recordList.size());
							pointerPosition = dataLength;
							lastItemDate = TimeUtil.StringToDate(recordList.get(0).getString("beginTimeOfCover"));
							// Index dataLength-1 is the newest row of the inserted page, just
							// above the rows that were already there.
							curDataBTime = recordList.get(dataLength - 1).getString("beginTimeOfCover");
							selectRecordTime.setText(curDataBTime);
							lastItemPosition = recordList.size();
							noRecordsData.setVisibility(View.GONE);
							lv.setSelection(pointerPosition);
							mAdapter.notifyDataSetChanged(); 
							// Needs proBTime, proTimeL and the measured line size; while those are
							// still zero the heights clamp to 1.
							setTimeLine();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// An empty list shows the no-records text and hides the data area.
				if (recordList == null || recordList.size()==0) {
					noRecordsData.setVisibility(View.VISIBLE);
					dataWrap.setVisibility(View.GONE);
				}
				isLoading = false;
				// Cleared so a later message cannot apply the same page twice.
				jsonObj = null;
				System.out.println("--------------LOADING_SUCCESS-------------isLoading:"+isLoading);
			} else if (msg.what==DISMISS_POPUWINDOW) {
				recordItemOperWindow.dismiss();
			}else if (msg.what==REFRESH_TIME_LINE) {
				selectRecordTime.setText(curDataBTime);
				refreshTimeLine();
			}else if (msg.what==LOCATION_DATA) {
				if(jsonObj!=null){
					try {
						JSONArray processDataList = jsonObj.getJSONArray("processDataList");
						int dataLength = processDataList.length();
						if(dataLength>0){
							for(int i=0;i<dataLength;i++){
								JSONObject obj = processDataList.getJSONObject(i);
								recordList.add(0,obj);
							}
							pointerPosition = dataLength;
							
							lastItemDate = TimeUtil.StringToDate(recordList.get(0).getString("beginTimeOfCover"));
							curDataBTime = recordList.get(dataLength - 1).getString("beginTimeOfCover");
						}else{
							// The range held no records, so the selection falls back to the first
							// loaded row.
							pointerPosition=0;
							curDataBTime = recordList.get(0).getString("beginTimeOfCover");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				System.out.println("------------------pointerPosition:"+pointerPosition);
				lastItemPosition = recordList.size();
				lv.setSelection(pointerPosition);
				mAdapter.notifyDataSetChanged(); 
				selectRecordTime.setText(curDataBTime);
				refreshTimeLine();
				// The pointer plays its animation and is hidden when the animation ends.
				Animation anim = AnimationUtils.loadAnimation(OtherTaskRecord.this, R.anim.timeline_pointer);   
				tlPointer.setAnimation(anim);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						System.out.println("--------------onAnimationEnd");
						tlPointer.setVisibility(View.GONE);
					}
				});
				jsonObj = null;
				isLoading = false;
			}else if (msg.what==NO_NEW_DATA) {
				isLoading = true;
				System.out.println("--------------NO_NEW_DATA-------------isLoading:"+isLoading);
				progressBar.setVisibility(View.GONE);
			}else if (msg.what==REQUEST_COPT_TASK_SUC) {
				popuWindow.dismiss();
				Toast.makeText(OtherTaskRecord.this, "请求践行任务发送成功！", Toast.LENGTH_LONG).show();
			}else if (msg.what==REQUEST_COPT_TASK_FAIL) {
				Toast.makeText(OtherTaskRecord.this, "请求践行任务发送失败！", Toast.LENGTH_LONG).show();
			}
			// Drops any queued messages with the same code, so a burst of identical messages is
			// handled once.
			handler.removeMessages(msg.what);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		
		// Starts the shared location client and reads the intent extras before super.onCreate;
		// missing ids default to 0.
		locationClient = ((MainApplication)getApplication()).getmLocationClient();
		locationClient.start();
		taskId = getIntent().getIntExtra("taskId", 0);
		taskUserId = getIntent().getIntExtra("taskUserId", 0);
		taskTopic = getIntent().getStringExtra("taskTopic");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_task_record);
		initView();
		setOverflowShowingAlways();
		mAdapter = new RecordListAdapter(OtherTaskRecord.this); 
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(itemClickListener);
		lv.setOnScrollListener(this);
		
	    // The size is read on pre-draw because it is 0 until layout has run; the listener stays
	    // registered, so the size follows later layouts.
	    ViewTreeObserver vto = proLine.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		    @Override
		    public boolean onPreDraw() {
				recordRationLineHeight = proLine.getMeasuredHeight();
				recordRationLineWidth = proLine.getMeasuredWidth();
		        return true;
		    }
		});
		// First page load. LOADING_SUCCESS is sent even if loadRecords failed, and the handler
		// then finds jsonObj null and shows the empty state.
		new Thread() {
			public void run() {
				isLoading=true;
				System.out.println("--------------onCreate-------------isLoading:"+isLoading);
				loadRecords();
				Message msg = new Message();
				msg.what = LOADING_SUCCESS;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	private void initView() {
		lv = (ListView) findViewById(R.id.record_lv);
		noRecordsData = (TextView) findViewById(R.id.no_records);
		dataWrap = (RelativeLayout) findViewById(R.id.data_wrap);
		
		proLine = findViewById(R.id.pro_line);
		recordRationLine = findViewById(R.id.record_ration_line);
		curRationLine = findViewById(R.id.cur_line);
		
		timeLine = (RelativeLayout) findViewById(R.id.time_line);
		timeLinePointerWrap = (RelativeLayout) findViewById(R.id.time_line_pointer_wrap);
		tlPointer = (ImageView) findViewById(R.id.tl_pointer);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		proBeginTime = (TextView) findViewById(R.id.pro_begin_time);
		selectRecordTime = (TextView) findViewById(R.id.select_record_time);
		proEndTime = (TextView) findViewById(R.id.pro_end_time);
		
		timeLinePointerWrap.setOnTouchListener(this);
	}

	/**
	 * Sets both marker heights as a share of the line height. Example: a 10-day period with now
	 * 2.5 days in gives a ratio of 0.25, which on a 400-px line is 100 px. Only the lower bound is
	 * clamped, to 1 px.
	 */
	public void setTimeLine(){
		Date curTime = TimeUtil.getDateTime();
		double curRatio = (double)(curTime.getTime() - proBTime) / proTimeL;
		double curHeight = recordRationLineHeight * curRatio;
		curHeight = RoundTool.round(curHeight, 0, BigDecimal.ROUND_HALF_UP);
		if(curHeight<=0){
			curHeight = 1;
		}
		curRationLine.setLayoutParams(new RelativeLayout.LayoutParams(recordRationLineWidth,(int)curHeight));
		curRationLine.invalidate();
		
		// The second marker uses the selected record's time in place of the current time.
		Date recordTime = TimeUtil.StringToDate(curDataBTime);
		double ratio = (double)(recordTime.getTime() - proBTime) / proTimeL;
		double mRationLineHeight = recordRationLineHeight * ratio;
		mRationLineHeight = RoundTool.round(mRationLineHeight, 0, BigDecimal.ROUND_HALF_UP);
		if(mRationLineHeight<=0){
			mRationLineHeight = 1;
		}
		recordRationLine.setLayoutParams(new RelativeLayout.LayoutParams(recordRationLineWidth,(int)mRationLineHeight));
		recordRationLine.invalidate();
	}
	
	/**
	 * Resizes only the selected-record marker. It clamps before rounding, so a value like 0.3
	 * becomes 1, as the rounding-then-clamp order in setTimeLine would also give.
	 */
	public void refreshTimeLine(){
		Date recordTime = TimeUtil.StringToDate(curDataBTime);
		double ratio = (double)(recordTime.getTime() - proBTime) / proTimeL;
		double height = recordRationLineHeight * ratio;
		if(height<=0){
			height=1;
		}
		height = RoundTool.round(height, 0, BigDecimal.ROUND_HALF_UP);
		recordRationLine.setLayoutParams(new RelativeLayout.LayoutParams(recordRationLineWidth,(int)height));
		recordRationLine.invalidate();
	}
	
	
	/**
	 * Posts the selected record's dataId. A reply of "1" removes the record and sends DEL_REFRESH;
	 * any other number, or a reply that fails to parse, sends DISMISS_POPUWINDOW.
	 */
	public void delRecord() {
		new Thread(){
			public void run(){
				String url = "https://www.server.example/userTask/delTaskRecord.action";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("recordId",curSelectRecordObj.getInt("dataId")+"");
					String result = HttpUtil.postRequest(url, rawParams,user.getSessionId());
					if (Integer.parseInt(result) == 1) {
						recordList.remove(curSelectRecordObj);
						Message message = new Message();
						message.what = DEL_REFRESH;
						handler.sendMessage(message);
					}else{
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
	 * Runs on a worker thread. Requests up to lvPageSize older records starting at
	 * lastItemPosition, e.g. offset=20&maxsize=10 after 20 rows. The parsed answer is left in
	 * jsonObj for the handler.
	 */
	private void loadRecords() {
		isLoading = true;
		System.out.println("---------------offset:" + lastItemPosition);
		String url = "https://www.server.example"
				+ "/mobileTask/findMProcessDataInTimePeriod.action?" 
				+ "offset="	+ lastItemPosition+"&taskId=" + taskId + "&maxsize=" + lvPageSize+ "&isProcOwner=1";
		try {
			// Created before the request so the handler can add to it even when the request fails.
			if (recordList == null) {
				recordList = new ArrayList<JSONObject>();
			}
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			jsonObj = (JSONObject) jsonParser.nextValue();
			visibleRight = jsonObj.getInt("visibleRight");
			this.cycleScope = jsonObj.getInt("cycleScope");
			if(this.cycleScope!=-1){
				this.cycleEnd = jsonObj.getString("cycleEnd");
			}
			// The period bounds are parsed only on the first successful load; later pages keep the
			// stored values.
			if(processPeriodBeginTime==null){
				processPeriodBeginTime = jsonObj.getString("processPeriodBeginTime");
				processPeriodEndTime = jsonObj.getString("processPeriodEndTime");
				Date proPerBTime = TimeUtil.StringToDate(processPeriodBeginTime);
				Date proPerETime = TimeUtil.StringToDate(processPeriodEndTime);
				proTimeL= proPerETime.getTime() - proPerBTime.getTime();
				proBTime= proPerBTime.getTime();
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the touch height to a time: y2 = 100 on a 400-px line in an 8-day period gives begin +
	 * 2 days, truncated to whole seconds. Times at or after lastItemDate are searched locally;
	 * earlier times fetch the gap unless a load is flagged.
	 */
	private void showPointerRecords() {
		double touchYratio = y2/recordRationLineHeight;
		double timeMs = proTimeL * touchYratio;
		// This local Date hides the proBTime field, and the start is parsed again from
		// processPeriodBeginTime.
		Date proBTime = TimeUtil.StringToDate(processPeriodBeginTime);
		Date findDataTime = TimeUtil.addSecondsTODate(proBTime, (int)(timeMs/1000));
		findDataEndTime = tDateFormat.format(findDataTime);
		System.out.println("---------------findDataEndTime:"+findDataEndTime);
		System.out.println("---------------lastItemDate:"+tDateFormat.format(lastItemDate));
		if(findDataTime.getTime()>=lastItemDate.getTime()){
			// Stops at the first record later than the touch time. If none is later,
			// pointerPosition is left on the last index and curDataBTime is not changed.
			for(int i=0;i<recordList.size();i++){
				pointerPosition = i;
				try {
					String objTime = recordList.get(i).getString("beginTimeOfCover");
					Date objHTime = TimeUtil.StringToDate(objTime);
					if(objHTime.getTime()>findDataTime.getTime()){
						curDataBTime = objTime;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			System.out.println("---pointerPosition:"+pointerPosition);
			System.out.println("---curDataBTime:"+curDataBTime);
			Message message = new Message();
			message.what = LOCATION_DATA;
			handler.sendMessage(message);
		}else{
			// The gap between the touch time and lastItemDate is fetched on the loader thread,
			// which then sends LOCATION_DATA itself.
			if(!isLoading){
				if(loadThread==null || !loadThread.isAlive()){
					loadThread = new Thread(){
						public void run(){
							loadPeroidRecords();
							Message msg = new Message();
							msg.what = LOCATION_DATA;
							handler.sendMessage(msg);
						}
					};
					loadThread.start();
				}
				return;
			}else{
				System.out.println("-----------------------s");
				try {
					pointerPosition = 0;
					curDataBTime = recordList.get(0).getString("beginTimeOfCover");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message message = new Message();
				message.what = LOCATION_DATA;
				handler.sendMessage(message);
				return;
			}
		}
	}
	/**
	 * Requests every record between the touch time (beginTimeOfRPd) and the earliest loaded time
	 * (endTimeOfRPd); there is no offset or page size.
	 */
	private void loadPeroidRecords() {
		isLoading = true;
		System.out.println("-------------findDataEndTime:"+findDataEndTime);
		System.out.println("-------------endTimeOfRPd:"+tDateFormat.format(lastItemDate));
		String url = "https://www.server.example"
				+ "/mobileTask/findMProcessDataInTimePeriod.action?"
				+ "beginTimeOfRPd="	+ findDataEndTime
				+ "&taskId=" + taskId 
				+ "&endTimeOfRPd=" + tDateFormat.format(lastItemDate)
				+ "&isProcOwner=1";
		// The date format puts a space between date and time, which is not valid raw in a URL.
		url = url.replaceAll(" ", "%20");
		try {
			if (recordList == null) {
				recordList = new ArrayList<JSONObject>();
			}
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			jsonObj = (JSONObject) jsonParser.nextValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Transparent oval used as the copy popup's background.
	 */
	private Drawable getDrawable() {
		 ShapeDrawable bgdrawable=new ShapeDrawable(new OvalShape());
		 bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
		return bgdrawable;

	}

	/**
	 * The grid's tag holds the row position set in getView. The viewer gets all image URLs of that
	 * record and opens at the clicked index.
	 */
	OnItemClickListener onImgItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int prePosition = (Integer) parent.getTag();
			JSONObject object = recordList.get(prePosition);
			try {
				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(object.getString("recordData"));
				String[] imgUrls = new String[imgIds.size()];
				for(int i=0;i<imgIds.size();i++){
					imgUrls[i] = "http://www.server.example/img/get/"+imgIds.get(i);
				}
				Intent intent = new Intent();
				intent.setClass(OtherTaskRecord.this, ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", position);
				startActivityForResult(intent,1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * A row click selects that record's time and moves the marker through REFRESH_TIME_LINE.
	 */
	OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				JSONObject clickItemObj = recordList.get(position);
				curDataBTime = clickItemObj.getString("beginTimeOfCover");
				System.out.println("----------------curDataBTime:"+curDataBTime);
				Message message = new Message();
				message.what = REFRESH_TIME_LINE;
				handler.sendMessage(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	class ViewHolder {
		public TextView recordTitle;
		public TextView recordContent;
		public RelativeLayout info_wrap;
		public GridView recordImgWrap;
	}
	/**
	 * When scrolling stops with row 0 visible and no load is flagged, the next older page loads.
	 * An empty page sends NO_NEW_DATA, which leaves isLoading set.
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			Log.i(LOG_TAG, "---------------view.getFirstVisiblePosition():"+ view.getFirstVisiblePosition());
			if (view.getFirstVisiblePosition() == 0) {
				synchronized (view) {
					System.out.println("--------------isLoading:"+isLoading);
					if (!isLoading) {
						progressBar.setVisibility(View.VISIBLE);
						if(loadThread==null || !loadThread.isAlive()){
							loadThread = new Thread(){
								public void run(){
									loadRecords();
									try {
										// after a load error there is no answer: no new data
										JSONArray processDataList = jsonObj == null ? new JSONArray() : jsonObj.getJSONArray("processDataList");
										int dataLength = processDataList.length();
										if(dataLength>0){
											Message msg = new Message();
											msg.what = LOADING_SUCCESS;
											handler.sendMessage(msg);
										}else{
											Message msg = new Message();
											msg.what = NO_NEW_DATA;
											handler.sendMessage(msg);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							};
							loadThread.start();
						}
					}
				}
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.i(LOG_TAG,"---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		default:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * Focusable popup centred on the window so its text field can take input; cancel dismisses it
	 * and confirm runs copyTask.
	 */
	public void popuCopyTask(){
		View popuView = getLayoutInflater().inflate(R.layout.copy_task, null);
		TextView copyTitle = (TextView) popuView.findViewById(R.id.copy_title);
		requestContent = (EditText) popuView.findViewById(R.id.request_content);
		copyTitle.setText("想要拥有相同的经历和体验吗？一定有你的理由！告诉 该任务的发布者，如果同意的话，这个任务就会被复制，成为你的任务了。");
		Button cancelBt = (Button) popuView.findViewById(R.id.do_cancle);
		Button sureBt = (Button) popuView.findViewById(R.id.do_sure);
		int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		popuWindow= new PopupWindow(popuView, width, height, true);
		popuWindow.setBackgroundDrawable(getDrawable());
		popuWindow.setOutsideTouchable(true);
		popuWindow.setAnimationStyle(R.style.AppBaseTheme);
		popuWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		popuWindow.update();
		
		System.out.println("-------------cancelBt:"+cancelBt);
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
	 * A blank or whitespace-only request shows a toast and sends nothing.
	 */
	public void copyTask() {
		String requestContentStr = requestContent.getText().toString();
		if(requestContentStr==null || requestContentStr.trim().equals("")){
			Toast.makeText(this, "请求内容不能为空。", Toast.LENGTH_LONG).show();
		}else{
			// Posts taskId, the owner's user id and the text. A reply of "1" dismisses the popup
			// with a success toast; any other reply or an exception shows the failure toast and
			// leaves the popup open.
			new Thread(){
				public void run(){
					String url = "https://www.server.example/userTask/requestTaskCopy.action?";
					try {
						Map<String, String> rawParams = new HashMap<String, String>();
						String requestContentStr = requestContent.getText().toString();
						rawParams.put("taskId", OtherTaskRecord.this.taskId+"");
						rawParams.put("responseUserId", OtherTaskRecord.this.taskUserId+"");
						rawParams.put("requestContent", requestContentStr);
						String result = HttpUtil.postRequest(url, rawParams,user.getSessionId());
						System.out.println("---result:"+result);
						System.out.println("---REQUEST_COPT_TASK_SUC:"+REQUEST_COPT_TASK_SUC);
						if (Integer.parseInt(result) == 1) {
							Message msg = new Message();
							msg.what = REQUEST_COPT_TASK_SUC;
							handler.sendMessage(msg);
						}else{
							handler.sendEmptyMessage(REQUEST_COPT_TASK_FAIL);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(REQUEST_COPT_TASK_FAIL);
					}
				}
			}.start();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.others_task_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Every item except home, task info, copy, propose, share and ref is handled by super. The
	 * relation and light items return true and do nothing.
	 */
	@SuppressLint("NewApi") @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.action_task_relation:
			break;
		case R.id.action_task_info:
			intent.setClass(this, OtherTaskInfo.class);
			intent.putExtra("taskId", this.taskId);
			intent.putExtra("taskUserId", this.taskUserId);
			intent.putExtra("taskTopic", this.taskTopic);
			startActivity(intent);
			break;
		case R.id.action_copy:
			popuCopyTask();
			break;
		case R.id.action_task_propose:
			intent.setClass(this, Propose.class);
			intent.putExtra("taskId", this.taskId);
			startActivityForResult(intent, 1);
			break;
		case R.id.action_task_share_sinna:
			Toast.makeText(this, "Sinna", Toast.LENGTH_SHORT).show();
			break;
		case R.id.action_ref:
			intent = new Intent(this, ReferenceToTasks.class);
			intent.putExtra("taskId", this.taskId);
			startActivityForResult(intent, 1);
			break;
		case R.id.action_light:
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Matches the menu by class simple name and calls its setOptionalIconsVisible through
	 * reflection so item icons show in the overflow; any failure is ignored.
	 */
	private void setOptionalIconsVisible(Menu menu){
        if(menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")){
            try{
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            }catch(Exception e){}
        }
    }
    
	/**
	 * From Honeycomb up, icons are enabled for the action-bar menu only. Below it, a null menu is
	 * read from the support action bar's presenter field. Any other feature id opens the overflow
	 * and returns false.
	 */
	@Override
    public boolean onMenuOpened(int featureId, Menu menu){
		boolean result = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			if(featureId == Window.FEATURE_ACTION_BAR){
	            setOptionalIconsVisible(menu);
	        }
			result =  super.onMenuOpened(featureId, menu);
		}else{
	        ActionBarView actionBarView = (ActionBarView) findViewById(R.id.action_bar);
	        if(featureId == Window.FEATURE_ACTION_BAR){
		        	if(menu == null){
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
	            	result = super.onMenuOpened(featureId, menu);
	        }else{
	        	actionBarView.showOverflowMenu();
	        }
		}
		return result;
    }
    
	/**
	 * Must run after setContentView, because it looks up the action bar view. From Honeycomb up it
	 * sets ViewConfiguration's sHasPermanentMenuKey to false so the overflow button shows. Below
	 * it, it installs a presenter that reserves the overflow slot and a new expanded-view
	 * presenter.
	 */
	@SuppressWarnings("rawtypes") @SuppressLint("NewApi")
	private void setOverflowShowingAlways()
    {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		            ViewConfiguration config = ViewConfiguration.get(this);
		            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		            menuKeyField.setAccessible(true);
		            menuKeyField.setBoolean(config, false);
			}else{
				ActionBarView actionBarView = (ActionBarView) findViewById(R.id.action_bar);
				// Routes submenu opens to the window callback and closes the options menu when a
				// menu closes.
				MenuPresenter.Callback menuCallback = new MenuPresenter.Callback(){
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
					@Override
					public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
						closeOptionsMenu();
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
				Constructor contructor = Class.forName("android.support.v7.internal.widget.ActionBarView$ExpandedActionViewMenuPresenter").getDeclaredConstructor(
						new Class[]{actionBarView.getClass()});
				contructor.setAccessible(true);
				Object expandedMenuPresenter = contructor.newInstance(new Object[]{actionBarView});
            	expandedMenuPresenterField.set(actionBarView, expandedMenuPresenter);
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Shows a toast for the propose and reference result codes. For REF_TO_TASK a missing do_ref
	 * extra defaults to 1 and counts as success.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------requestCode:"+requestCode);
		if(resultCode == ResultCode.PROPOSE_SUCCESS){
			Toast.makeText(this, "推荐成功！", Toast.LENGTH_LONG).show();
		}else if(resultCode == ResultCode.PROPOSE_FAIL){
			Toast.makeText(this, "推荐失败！", Toast.LENGTH_LONG).show();
		}else if(resultCode == ResultCode.REF_TO_TASK){
			Toast.makeText(this, data.getIntExtra("do_ref", 1) > 0 ? "倾听到任务修改成功！" : "倾听到任务修改失败！", Toast.LENGTH_LONG).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	/**
	 * y is measured in timeLinePointerWrap coordinates but divided by proLine's height in
	 * showPointerRecords. Returning true consumes every event, so ACTION_UP reaches this listener.
	 */
	@Override
	//按下时显示时间轴指针，抬起时按指针位置定位记录
	@SuppressLint("NewApi")
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.time_line_pointer_wrap:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				x1 = event.getX();
				y1 = event.getY();
				tlPointer.setVisibility(View.VISIBLE);
				tlPointer.setY(y1);
				tlPointer.invalidate();
			}
			if(event.getAction() == MotionEvent.ACTION_UP){
				x2 = event.getX();
				y2 = event.getY();
				tlPointer.setY(y2);
				tlPointer.invalidate();
				showPointerRecords();
			}
			break;
		default:
			break;
		}
		return true;
	}
	/**
	 * These lifecycle overrides only log and call super.
	 */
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

	
}
