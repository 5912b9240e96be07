/*
 * Shows the signed-in user's track items in a paged ListView, fetching each page of up to 15 items
 * over HTTP on a background thread. loadListViewData requests the page that starts at
 * lvLastItemPosition, stores the parsed reply in the shared jsonObj field and posts
 * LOADING_SUCCESS or LOADING_FAIL to handler. handler runs on the main thread, appends the items
 * to trackList, advances the offset and refreshes TrackListAdapter. A new page is requested when
 * scrolling stops with the last row visible, or when the no-data text is tapped after a failure.
 * Row taps and row buttons open other activities for the chosen item, finding it by the list
 * position stored in view tags in getView.
 */
package com.torvilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.common.ResultCode;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.TaskRecordUtil;
import com.torvilio.util.TimeUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own click listener for the no-data text and its own scroll listener for the
 * ListView; both are registered during onCreate.
 */
public class MyTrackItems extends AlertFragmentActivity implements View.OnClickListener,AbsListView.OnScrollListener{
	final static String LOG_TAG = "MyTrackItems";

	/**
	 * Message codes that loadListViewData posts to handler; handleMessage switches on them and
	 * then drops any other queued message with the same code.
	 */
	final static int LOADING_SUCCESS = 1;
	final static int LOADING_FAIL = 2;

	private GestureDetector mGestureDetector; 
	
	// Followings are for track list
	private ListView lv;
	public interface OnHeadlineSelectedListener {
		public void onArticleSelected(int articleIndex); 
	}
	OnHeadlineSelectedListener mCallback;
	TrackListAdapter mAdapter;
	/**
	 * Every item fetched so far, in server order. It stays null until the first successful reply,
	 * so getCount checks for null. The positions stored in view tags index into this list.
	 */
	List<JSONObject> trackList;
	TextView noDatas;
	/**
	 * Item and row view last opened by showTrack.
	 */
	JSONObject curSelectTrackObj;
	View curTrackItemView;
	/**
	 * Reply of the latest request, written by the loader thread before it posts its message and
	 * cleared by handler once LOADING_SUCCESS is handled.
	 */
	JSONObject jsonObj;
	View loadingView;
	private ProgressBar progressBar;
	int curTracksDataFrom = 0;
	/**
	 * Items asked for per request, and the offset of the next request. The offset becomes
	 * trackList.size() after each non-empty page, so with 15 per page the second request starts at
	 * 15.
	 */
	private int lvPageSize = 15;
	private int lvLastItemPosition = 0;
	/**
	 * Set when a request starts and cleared by handler after a non-empty page or a failure;
	 * onScrollStateChanged starts no new request while it is true.
	 */
	private boolean isLoading = false;
	/**
	 * Thread running the current or last request; onClick and onScrollStateChanged start a new one
	 * only after isAlive on this thread reports false.
	 */
	private Thread loadTracksThread;
	/**
	 * Set in onDestroy so that handler ignores any reply a still-running loader posts afterwards.
	 */
	private boolean destroyed = false;
	
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

/**
 *---------------------------------------* Activity livecycle Begin *---------------------------------------*
 */

	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreate");
        super.onCreate(savedInstanceState);//调用父类
        setContentView(R.layout.my_tracks);
        
        initView();
        
        mAdapter = new TrackListAdapter(this);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(itemClickListener);
		lv.setOnScrollListener(this);
		System.out.println("--------------------2");
		
		mGestureDetector = new GestureDetector(this, new MyGestureListener());  
		
		// The first page is fetched off the main thread, and its result comes back through
		// handler.
		loadTracksThread = new Thread() {
			public void run() {
				loadListViewData();
			}
		};
		loadTracksThread.start();
    }
	
	public void setContentView(View view) {
		Log.i(LOG_TAG, "-------------------onCreateView");
		super.setContentView(view);
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the returned track id for this result code; every result is then passed on to
		// the superclass.
		if(resultCode == ResultCode.REPLACE_TIME_POWER_REFER_SUC) {
			System.out.println("--------------trackId:" + data.getIntExtra("trackId", 0));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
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
		destroyed = true;
		// Drops replies that are already queued; together with destroyed, this keeps a late reply
		// from touching the views of a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
/**
 *---------------------------------------* Activity livecycle End *---------------------------------------*
 */
	
/**
 *---------------------------------------* ListView onClick *---------------------------------------*
 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.no_datas:
			Log.i(LOG_TAG, "onClick,R.id.no_datas,noDatas.isClickable():" + noDatas.isClickable());
			noDatas.setText(R.string.load_running);
			Log.i(LOG_TAG, "onClick,R.id.no_datas,START_LOADING");
			// A finished Thread cannot be started again, so a new Thread wraps the old one as its
			// Runnable, and its run() still calls loadListViewData. If a request is still running,
			// none is started and the text only shows the loading message.
			if(!loadTracksThread.isAlive()) {
				(loadTracksThread = new Thread(loadTracksThread)).start();
			}
			// Further taps are ignored until a failure in handler makes the text clickable again.
			noDatas.setClickable(false);
			break;
		default:
			break;
		}
	}
	
	private void initView() {
		lv = (ListView) findViewById(R.id.track_list);
		noDatas = (TextView) findViewById(R.id.no_datas);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);

		// The no-data text doubles as a retry button, handled in onClick.
		noDatas.setOnClickListener(this);
		
		//turn on the clickable after data already be loaded.
		noDatas.setClickable(false);
	}
/**
 *---------------------------------------* ListView Adapter *---------------------------------------*
 */
	public class TrackListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

        public TrackListAdapter(Context context) {

              this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
        	// Zero rows until the first reply has created trackList.
        	int count = 0;
        	if(MyTrackItems.this.trackList != null)
        		count = MyTrackItems.this.trackList.size();
            return count;

        }

        @Override
        public Object getItem(int position) {
              // Rows are read from trackList by position, not through getItem, which returns null.
              return null;
        }

        @Override
        public long getItemId(int position) {
              return position;
        }

        /**
         * Binds one trackList entry to a new or recycled row view and attaches its click handlers.
         * The handlers capture nothing and read positions from view tags at click time.
         * R.id.tag_holder keeps the ViewHolder. R.id.tag_list_position and the tags of the
         * similar-matches and compare-change views are rewritten on every call, so a recycled row
         * reports the entry it now shows.
         */
        @Override
        public View getView(final int position, View converView, ViewGroup parent) {
        	ViewHolder holder;
        	if(converView == null){
	            holder = new ViewHolder();
	            converView = mInflater.inflate(R.layout.track_list_item, null);
	            holder.trackTitle = (TextView)converView.findViewById(R.id.track_title);
	            Log.i(LOG_TAG, "converView,holder.trackTitle:" + holder.trackTitle);
	            holder.trackPlanBeginTime = (TextView)converView.findViewById(R.id.track_plan_b);
	            holder.trackPlanEndTime = (TextView)converView.findViewById(R.id.track_plan_e);
	            holder.trackStaticsTotalTimeTitle = (TextView)converView.findViewById(R.id.track_statics_total_time_title);
	            // The layout's own title text is kept in the tag so that rows of other types can
	            // restore it after a type 1 item has replaced it on the same recycled view.
	            holder.trackStaticsTotalTimeTitle.setTag(holder.trackStaticsTotalTimeTitle.getText());
	            holder.trackStaticsTotalTimeValue = (TextView)converView.findViewById(R.id.track_statics_total_time_value);
	            holder.trackStaticsAccuInProcValue = (TextView)converView.findViewById(R.id.track_statics_accu_in_proc_value);
	            holder.trackProcessDynamicTitle = (TextView)converView.findViewById(R.id.track_process_dynamic_title);
	            holder.trackProcessDynamicCont = (TextView)converView.findViewById(R.id.track_process_dynamic_cont);
	            holder.trackProcessDynamicImgs = (GridView)converView.findViewById(R.id.track_process_dynamic_imgs);
	            holder.trackSimilarMatches = (TextView)converView.findViewById(R.id.track_similar_matches_value);
	            holder.trackEchoes = (TextView)converView.findViewById(R.id.track_echoes_value);
	            holder.trackProcessDynamic = converView.findViewById(R.id.track_process_dynamic);
	            holder.trackProcessCompareChange = (Button)converView.findViewById(R.id.track_process_compare_change);
	            // These plain tags are set only when the view is first inflated, so on a recycled
	            // row they keep the old position. showTrack reads R.id.tag_list_position instead,
	            // and the echoes and dynamics handlers do not read their tags.
	            converView.setTag(position);
	            holder.trackSimilarMatches.setTag(position);
	            holder.trackEchoes.setTag(position);
	            holder.trackProcessDynamic.setTag(position);
	            holder.trackProcessCompareChange.setTag(position);
	            converView.setTag(R.id.tag_holder, holder);
        	}else{  
                //　得到保存的holder 
                holder = (ViewHolder) converView.getTag(R.id.tag_holder);  
            }
        	converView.setTag(R.id.tag_list_position, position);
        	holder.trackSimilarMatches.setTag(position);
        	// A missing or mistyped key throws JSONException, which stops binding at that field
        	// and leaves the rest of the row as it was. The click handlers below are still
        	// attached.
        	try {
        		converView.setTag(R.id.tag_track_id, MyTrackItems.this.trackList.get(position).getString("trackItemId"));
				holder.trackTitle.setText(MyTrackItems.this.trackList.get(position).getString("trackItemContent"));
				holder.trackPlanBeginTime.setText(MyTrackItems.this.trackList.get(position).getString("auxTaskTodayBTime"));
				holder.trackPlanEndTime.setText(MyTrackItems.this.trackList.get(position).getString("auxTaskTodayETime"));
				
				// Type 1 items show sustainedTime under the totalTime title; all other types show
				// totalExecutePeriodTime under the layout's original title.
				if(MyTrackItems.this.trackList.get(position).getInt("trackItemType") == 1) {
					holder.trackStaticsTotalTimeTitle.setText(getResources().getString(R.string.totalTime));
					String timeLengthStr = TimeUtil.getWordsOfTimeLength(MyTrackItems.this.trackList.get(position).getLong("sustainedTime"), 1);
					// An empty phrase from TimeUtil is replaced by a fixed placeholder; otherwise
					// the phrase is prefixed with 约 (about).
					if(timeLengthStr.equals("")) {
						timeLengthStr = "刚刚开始";
					} else {
						timeLengthStr = "约" + timeLengthStr;
					}
					holder.trackStaticsTotalTimeValue.setText(timeLengthStr);
					// Rounding mode 0 is BigDecimal.ROUND_UP, which rounds away from zero: 2.1
					// becomes 3. Here the double result prints as "3.0", while the other branch
					// uses intValue and prints "3".
					double tnumOfSec = new BigDecimal(MyTrackItems.this.trackList.get(position).getDouble("accumOfPayoutFromPerson")).setScale(0, 0).doubleValue();
					String accumStr = tnumOfSec + "";
					holder.trackStaticsAccuInProcValue.setText(accumStr);
				} else {
					holder.trackStaticsTotalTimeTitle.setText((CharSequence) holder.trackStaticsTotalTimeTitle.getTag());
					String timeLengthStr = TimeUtil.getWordsOfTimeLength(MyTrackItems.this.trackList.get(position).getLong("totalExecutePeriodTime"), 1);
					if(timeLengthStr.equals("")) {
						timeLengthStr = "还没有";
					} else {
						timeLengthStr = "约" + timeLengthStr;
					}
					holder.trackStaticsTotalTimeValue.setText(timeLengthStr);
					int tnumOfSec = new BigDecimal(MyTrackItems.this.trackList.get(position).getDouble("accumOfPayoutFromPerson")).setScale(0, 0).intValue();
					String accumStr = tnumOfSec + "";
					Log.i(LOG_TAG, "converView,accumStr:" + accumStr);
					holder.trackStaticsAccuInProcValue.setText(accumStr);
				}
				converView.setPadding(2, 2, 2, 2);
				converView.findViewById(R.id.track_survey).setBackgroundResource(R.drawable.top_bottom_radius_shape);
				holder.trackProcessDynamic.setBackgroundResource(R.drawable.bottom_radius_shape);
				// The dynamics panel is hidden on every bind, which also resets a recycled row
				// that showed it.
				holder.trackProcessDynamic.setVisibility(View.GONE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        	converView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	showTrack(v);
                	
                }
        	});
        	holder.trackSimilarMatches.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	showSimilarMatchesOfTrack(v);
                }
        	});
        	holder.trackEchoes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	showEchoesOfTrack(v);
                	
                }
        	});
        	holder.trackProcessDynamic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	showTimePowerOfTrack(v);
                	
                }
        	});
        	// Rewritten on every bind, unlike the tag set at inflation, so changeTimePowerOfTrack
        	// receives the row's current position.
        	holder.trackProcessCompareChange.setTag(position);//point current list item
        	holder.trackProcessCompareChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	changeTimePowerOfTrack(v);
                	
                }
        	});
        	
        return converView;}
   }
	
/**
 *---------------------------------------* List View holder *---------------------------------------*
 */
	class ViewHolder
    {
        public TextView trackTitle;
        public TextView trackPlanBeginTime;
        public TextView trackPlanEndTime;
        public TextView trackStaticsTotalTimeTitle;
        public TextView trackStaticsTotalTimeValue;
        public TextView trackStaticsAccuInProcValue;
        public TextView trackProcessDynamicTitle;
        public TextView trackProcessDynamicCont;
        public GridView trackProcessDynamicImgs;
        
        public TextView trackSimilarMatches;
        public TextView trackEchoes;
        
        public View trackProcessDynamic;
        public Button trackProcessCompareChange;
    }
	
	/**
	 * Opens ShowImageActivity for the images of one item. The GridView's own tag must hold the
	 * item's list position as an Integer. recordData is decoded by TaskRecordUtil into image ids,
	 * each id is appended to the image base address, and the tapped grid position becomes the
	 * starting index.
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A missing tag yields null, and unboxing it throws NullPointerException.
			int prePosition = (Integer)parent.getTag();
			try {
				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(trackList.get(prePosition).getString("recordData"));
				String tmpImgStr;
				String[] imgUrls = new String[imgIds.size()];
				for(int i=0;i<imgIds.size();i++) {
					tmpImgStr = "http://www.footprints.example/img/get/" + String.valueOf(imgIds.get(i));
					imgUrls[i] = tmpImgStr;
				}
				Intent intent = new Intent();
				intent.setClass(MyTrackItems.this, ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", position);
				startActivityForResult(intent, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Only logs; each row view gets its own click listener in getView, which calls showTrack.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position,long id)
	    {
	        Log.v(LOG_TAG, "你点击了ListView条目" + position); //在LogCat中输出信息
	    }
	};	
	
	/**
	 * Opens the tapped item, chosen by the row's R.id.tag_list_position and kept in
	 * curSelectTrackObj together with the row view. An item whose auxTaskId equals runningTaskId
	 * opens RunTask, and any other item opens TrackRecord. Both receive the same extras, with
	 * trackItemContent sent as both trackContent and taskTopic.
	 */
	public void showTrack(View v) {
    	System.out.println("Click on the item on ListItem ");
    	try {
    		curSelectTrackObj = trackList.get((Integer)v.getTag(R.id.tag_list_position));
    		curTrackItemView = v;
    		int trackId = curSelectTrackObj.getInt("trackItemId");
    		int taskId = curSelectTrackObj.getInt("auxTaskId");
    		// trackUserId is the signed-in user's id, taken from user rather than from the item.
    		int trackUserId = user.getUserId();//当前用户
    		String trackContent = curSelectTrackObj.getString("trackItemContent");
    		
        	Intent intent = new Intent();
        	Log.i(LOG_TAG, "showTrack,taskId:" + taskId);
        	Log.i(LOG_TAG, "showTrack,runningTaskId:" + runningTaskId);
        	if(taskId == runningTaskId) {//转到正在运行任务的足迹
        		intent.setClass(MyTrackItems.this, RunTask.class);
        	} else {
        		intent.setClass(MyTrackItems.this, TrackRecord.class);
        	}
			intent.putExtra("trackId", trackId);
			intent.putExtra("taskId", taskId);
			intent.putExtra("trackUserId", trackUserId);
			intent.putExtra("trackContent", trackContent);
			intent.putExtra("taskTopic", trackContent);
			intent.putExtra("trackType", curSelectTrackObj.getInt("trackItemType"));
			startActivityForResult(intent, 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens SimilarTracks for the item at the position in the tapped view's plain tag, which
	 * getView rewrites on every bind.
	 */
	public void showSimilarMatchesOfTrack(View v) {
    	System.out.println("Click on showSimilarMatchesOfTrack of the item on ListItem ");
    	int position = (Integer)v.getTag();
    	try {
    		JSONObject obj = trackList.get(position);
        	Intent intent = new Intent(this, SimilarTracks.class);
        	intent.putExtra("trackItemId", obj.getInt("trackItemId"));
        	startActivityForResult(intent, 1);
    	} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void showEchoesOfTrack(View v) {
    	System.out.println("Click on showEchoOfTrack of the item on ListItem ");
    	
	}
	
	public void showTimePowerOfTrack(View v) {
    	System.out.println("Click on showTimePowerOfTrack of the item on ListItem ");
    	
	}
	
	/**
	 * Opens TimePower for the item at the position stored in the compare-change button's tag.
	 */
	public void changeTimePowerOfTrack(View v) {
    	System.out.println("-------------changeTimePowerOfTrack");
    	int position = (Integer)v.getTag();
    	try {
    		JSONObject obj = trackList.get(position);
	    	Intent intent = new Intent(this, TimePower.class);
	    	intent.putExtra("trackId", obj.getInt("trackItemId"));
	    	startActivityForResult(intent, 1);
    	} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
/**
 *---------------------------------------* Track List View Begin*---------------------------------------*
 */ 
	
	/*
	 * 加载ListView的数据
	 */
	private void loadListViewData() {
		// Set before the request so that the scroll handler does not start a second one while this
		// runs on the worker thread.
		isLoading = true;
		// After two pages of 15 the offset is 30, so this asks for up to 15 items starting at 30.
		String url = "https://www.footprints.example/mobileFile/findUserTrackItems.action?offset=" + lvLastItemPosition + "&maxsize=" + lvPageSize;
		try {
			// Blocking request carrying the user's session id. Any exception, including a
			// ClassCastException when the reply is not a JSON object, falls through to
			// LOADING_FAIL.
			String trackListDataStr = HttpUtil.getRequest(url,user.getSessionId());
			Log.d(LOG_TAG, "loadListViewData,trackListDataStr:" + trackListDataStr);
			JSONTokener jsonParser = new JSONTokener(trackListDataStr);
			jsonObj = (JSONObject) jsonParser.nextValue();
			int state = jsonObj.getInt("state");
			// Only a positive state counts as success; the items are read later on the main thread
			// from jsonObj.
			if(state > 0) {//加载成功
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		//加载不成功才执行到这
		Message message = new Message();
		message.what = LOADING_FAIL;
		handler.sendMessage(message);
	}
	
	/**
	 * Created on the main thread along with the activity, so handleMessage runs there and may
	 * touch views and trackList.
	 */
	Handler handler = new Handler() {
	    public void handleMessage(Message msg) {
	    	if(destroyed) {
	    		return;
	    	}
	    	switch (msg.what) {
			case LOADING_SUCCESS:
				// The list is created on the first successful reply, even an empty one.
				if(trackList == null) {
					trackList = new ArrayList<JSONObject>();
				}
				if(jsonObj != null) {
					try {
						// A page of size 0 appends nothing and leaves both the offset and
						// isLoading unchanged.
						if(jsonObj.getInt("size") > 0) {
							JSONArray trackitemDataList = jsonObj.getJSONArray("trackitemDataList");
							for(int i=0; i<trackitemDataList.length(); i++) {
								JSONObject trackObj = trackitemDataList.getJSONObject(i);
								trackList.add(trackObj);
							}
							// The next request starts after the last item held: 15 items and then
							// 12 more give an offset of 27.
							lvLastItemPosition = trackList.size();
							isLoading = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				progressBar.setVisibility(View.GONE);
				// The adapter is told about new rows only when the list holds at least one.
				if(trackList.size() > 0) {
					mAdapter.notifyDataSetChanged();
					noDatas.setClickable(false);
				}
				// Cleared so that a later message cannot reuse this reply.
				jsonObj = null;
				break;

			case LOADING_FAIL:
				isLoading = false;
				// With no rows, the error goes into the no-data text; with rows already shown, a
				// toast is used and the rows stay visible.
				if(trackList == null || trackList.size() == 0) {
					noDatas.setText("加载数据出错！");
				} else {
					Toast.makeText(MyTrackItems.this, "加载数据出错！", Toast.LENGTH_LONG).show();
				}
				// Lets the user tap the text to retry through onClick.
				noDatas.setClickable(true);
				progressBar.setVisibility(View.GONE);
				break;
			
			default:
				break;
			}
	    	
	    	// Drops any other queued message with the same code, so identical replies waiting in
	    	// the queue are not handled again.
	    	handler.removeMessages(msg.what);
	    }
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState)
        {
        case SCROLL_STATE_FLING://利用手指快速滑动屏幕时，手指在屏幕上移动的速度大于某个特定的值。
            Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
            break;
        case SCROLL_STATE_IDLE://当滚屏停止时，这里是空闲状态。
        	Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
            // Scrolling stopped with the last row on screen: with 15 rows, the last visible
            // position is 14, which equals 15 - 1, so the next page is requested.
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
            	synchronized (view) {
                    // A loader starts only when no request is marked in progress and the previous
                    // thread has ended, so requests never overlap.
                    if (!isLoading &&(loadTracksThread == null || !loadTracksThread.isAlive())) {//在加载中，或者加载线程在执行的时候不接着再执行，以防线程过多
                    	// The footer progress bar stays visible until handler hides it, whichever
                    	// way the request ends.
                    	progressBar.setVisibility(View.VISIBLE);//设置底部视图显示
                    	loadTracksThread = new Thread() {
            				public void run() {
            					loadListViewData();
            				}
            			};
            			loadTracksThread.start();
                    }
                }
			}
            
            break;
        case SCROLL_STATE_TOUCH_SCROLL://滚屏时，是否有手指在屏幕上的状态。
        	Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
              break;
        default:
        	Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
            break;
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	/**
	 * Gesture callbacks that only log; single taps and flings report themselves as handled by
	 * returning true.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {  
		
		@Override  
        public boolean onSingleTapUp(MotionEvent ev) {  
            Log.d("onSingleTapUp", ev.toString());  
            return true;  
        }  
  
        @Override  
        public void onShowPress(MotionEvent ev) {  
            Log.d("onShowPress", ev.toString());  
        }  
  
        @Override  
        public void onLongPress(MotionEvent ev) {  
            Log.d("onLongPress", ev.toString());  
         }  
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {  
            return true;  
        }
	}
}
