/*
 * Shows a paged list of track items that match a text query, fetched from a server in pages of
 * lvPageSize and appended as the user scrolls to the bottom. Each fetch runs loadListViewData on a
 * new background thread, which posts the parsed reply or a failure to handler on the UI thread.
 * handler then appends rows, advances the offset and switches between the list and the empty-state
 * view. A volatile generation counter, raised on each new search, lets handler drop replies from
 * earlier queries, and isLoading blocks paging while a fetch runs or after the server returns an
 * empty page.
 */
package com.torvilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.common.ResultCode;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.TaskRecordUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * user and runningTaskId, read below, are not declared here and are inherited from
 * AlertFragmentActivity.
 */
public class SearchTrackItems extends AlertFragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener {
	static final String LOG_TAG = "SearchTrackItems";
	/**
	 * Values for Message.what that loadListViewData sends and handler switches on.
	 */
	static final int LOADING_SUCCESS = 1;
	static final int LOADING_FAIL = 2;
	OnHeadlineSelectedListener mCallback;
	JSONObject jsonObj;
	Button addNewTrackView;
	View loadingView, curTrackItemView;
	RelativeLayout loadTipsView;

	private ListView lv;
	private TextView noDataTV;
	private ProgressBar progressBar;
	private RelativeLayout tracksContentView;
	private Thread loadTracksThread;
	int curTracksDataFrom = 0;
	private String searchContent;
	/**
	 * lvPageSize is sent as maxsize on each request. lvLastItemPosition is the offset of the next
	 * page and equals the number of rows already held after each successful page, e.g. 0, then 15,
	 * then 30.
	 */
	private int lvPageSize = 15, lvLastItemPosition = 0;
	/**
	 * True while a fetch runs, and also kept true after the server returns a page of size 0.
	 * Scrolling to the end then stops asking for pages until a new search resets it.
	 */
	private boolean isLoading = false;
	/**
	 * Volatile because worker threads read it while the UI thread changes it. Each fetch captures
	 * the current value and sends it back in msg.arg1 for handler to compare.
	 */
	private volatile int loadGeneration = 0;
	JSONObject curSelectTrackObj;
	TrackListAdapter mAdapter;
	/**
	 * Null until the first LOADING_SUCCESS creates it. The adapter and every click listener index
	 * into it by row position.
	 */
	List<JSONObject> trackList;
	private GestureDetector mGestureDetector;
	/**
	 * Search history string loaded in onCreate and extended with each non-blank submitted query.
	 */
	String historyStr = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreate");
		super.onCreate(savedInstanceState);
		// The preference file name joins a fixed prefix with the user id, so each user's history
		// is stored apart.
		historyStr = PreferenceUtil.getString(this, "TorvilioAndroidCommon_" + user.getUserId(), "SEARCH_HISTORY");
		// The query from the launching intent becomes the searchContent POST field of the first
		// request.
		searchContent = this.getIntent().getStringExtra("searchContent");

		setContentView(R.layout.search_content);

		lv = (ListView) findViewById(R.id.search_list);
		noDataTV = (TextView) findViewById(R.id.no_data);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mAdapter = new TrackListAdapter(this);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(itemClickListener);
		lv.setOnScrollListener(this);
		System.out.println("--------------------2");
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		// The first page is fetched off the UI thread because HttpUtil.postRequest blocks. Its
		// result arrives through handler.
		loadTracksThread = new Thread() {
			public void run() {
				loadListViewData();
			}
		};
		loadTracksThread.start();
	}

	@Override
	public void setContentView(View view) {
		Log.i(LOG_TAG, "-------------------onCreateView");
		super.setContentView(view);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this result code is inspected, and it just logs the returned trackId. The list is
		// not reloaded.
		if (resultCode == ResultCode.REPLACE_TIME_POWER_REFER_SUC) {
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

	public void onDestroy() {
		Log.i(LOG_TAG, "------------------------onDestroy-------------");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	public interface OnHeadlineSelectedListener {
		public void onArticleSelected(int position);
	}

	/**
	 * The row index comes from the view's tag_list_position tag. A track whose auxTaskId equals
	 * runningTaskId opens RunTask, and any other opens TrackRecord. For example, auxTaskId 7 with
	 * runningTaskId 7 opens RunTask.
	 */
	public void showTrack(View v) {
		System.out.println("Click on the item on ListItem ");
		try {
			// curSelectTrackObj and curTrackItemView are overwritten with the tapped row and its
			// view.
			curSelectTrackObj = trackList.get((Integer) v.getTag(R.id.tag_list_position));
			curTrackItemView = v;
			int trackId = curSelectTrackObj.getInt("trackItemId");
			int taskId = curSelectTrackObj.getInt("auxTaskId");
			int trackUserId = user.getUserId();
			String trackContent = curSelectTrackObj.getString("trackItemContent");
			Intent intent = new Intent();
			Log.i(LOG_TAG, "showTrack,taskId:" + taskId);
			Log.i(LOG_TAG, "showTrack,runningTaskId:" + runningTaskId);
			if (taskId == runningTaskId) {
				intent.setClass(this, RunTask.class);
			} else {
				intent.setClass(this, TrackRecord.class);
			}
			intent.putExtra("trackId", trackId);
			intent.putExtra("taskId", taskId);
			intent.putExtra("trackUserId", trackUserId);
			intent.putExtra("trackContent", trackContent);
			this.startActivityForResult(intent, 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void showSimilarMatchesOfTrack(View v) {
		System.out.println("Click on showSimilarMatchesOfTrack of the item on ListItem ");
		// The view's plain tag must hold the row index as an Integer.
		int position = (Integer) v.getTag();
		try {
			JSONObject obj = trackList.get(position);
			Intent intent = new Intent(this, SimilarTracks.class);
			intent.putExtra("trackItemId", obj.getInt("trackItemId"));
			this.startActivityForResult(intent, 1);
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

	public void changeTimePowerOfTrack(View v) {
		System.out.println("-------------changeTimePowerOfTrack");
		int position = (Integer) v.getTag();
		try {
			JSONObject obj = trackList.get(position);
			Intent intent = new Intent(this, TimePower.class);
			// The id is read from trackItemId but passed to TimePower under the key trackId.
			intent.putExtra("trackId", obj.getInt("trackItemId"));
			this.startActivityForResult(intent, 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// Submitting a query in this SearchView restarts the list from offset 0 with the new text.
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// isLoading is cleared and loadGeneration raised before the new thread starts. Any
				// reply from an older fetch then fails the arg1 check in handler, so its rows
				// can't be appended to the new results.
				isLoading = false;
				loadGeneration++;
				if (trackList != null)
					trackList.clear();
				mAdapter.notifyDataSetChanged();
				// Resetting the offset makes the new query start at its first page.
				lvLastItemPosition = 0;
				searchContent = query;
				// Blank or whitespace-only queries are still searched but not recorded. Others are
				// appended to historyStr as ";2," plus the query, and the whole string is saved
				// back.
				if (!searchContent.trim().equals("")) {
					PreferenceUtil.putString(SearchTrackItems.this, "TorvilioAndroidCommon_" + user.getUserId(), "SEARCH_HISTORY", historyStr += ";2," + searchContent);
				}
				loadTracksThread = new Thread() {
					@Override
					public void run() {
						loadListViewData();
					}
				};
				loadTracksThread.start();
				searchView.onActionViewCollapsed();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the default SearchView handling, so a search
				// starts only on submit.
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The search and home items are consumed with no action. Every other item goes to the
		// superclass.
		boolean b = true;
		switch (item.getItemId()) {
		case R.id.action_search:
			break;
		case android.R.id.home:
            break;

		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	/**
	 * Caches a row's child views in convertView's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	class ViewHolder {
		public TextView track_content;
		public TextView track_type;
		public TextView creat_time;
		public TextView track_comment;
		public TextView track_record;
		public ImageView comment_iv;
		public LinearLayout track_record_wrap;
		public LinearLayout track_comment_wrap;
	}

	public class TrackListAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public TrackListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reports 0 rows until the first successful load creates trackList.
			int count = 0;
			if (trackList != null)
				count = trackList.size();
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when the ListView has none to recycle.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.search_track_list_item, null);
				holder.track_content = (TextView) convertView.findViewById(R.id.track_content);
				holder.track_type = (TextView) convertView.findViewById(R.id.track_type);
				holder.creat_time = (TextView) convertView.findViewById(R.id.creat_time);
				holder.track_comment = (TextView) convertView.findViewById(R.id.track_comment);
				holder.track_record = (TextView) convertView.findViewById(R.id.track_record);
				holder.comment_iv = (ImageView) convertView.findViewById(R.id.comment_iv);
				holder.track_comment_wrap = (LinearLayout) convertView.findViewById(R.id.track_comment_wrap);
				holder.track_record_wrap = (LinearLayout) convertView.findViewById(R.id.track_record_wrap);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject obj = trackList.get(position);
				holder.track_content.setText(obj.getString("content"));
				holder.creat_time.setText(obj.getString("creatTime"));
				holder.track_comment.setText(obj.getInt("commentNum") + "");
				holder.track_record.setText(obj.getInt("recordNum") + "");
				holder.track_type.setText(obj.getString("trackTypeCont"));
				// A positive socialPostId shows the icon and makes the comment area open
				// SocialPostShow on tab index 1. Otherwise the comment count is replaced by a
				// fixed label and the listener is cleared, because a recycled row could still hold
				// the previous row's listener.
				if (obj.getInt("socialPostId") > 0) {
					holder.comment_iv.setVisibility(View.VISIBLE);
					// The position is stored in the tag and read at click time because this view
					// is reused for other positions. The listener therefore always looks up the
					// row the view currently shows.
					holder.track_comment_wrap.setTag(position);
					holder.track_comment_wrap.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								curSelectTrackObj = trackList.get((Integer) v.getTag());
								curTrackItemView = v;
								int trackItemId = curSelectTrackObj.getInt("id");
								int socialPostId = curSelectTrackObj.getInt("socialPostId");
								Intent intent = new Intent();
								intent.setClass(SearchTrackItems.this, SocialPostShow.class);
								intent.putExtra("trackItemId", trackItemId);
								intent.putExtra("postId", socialPostId);
								intent.putExtra("tabIndex", 1);
								SearchTrackItems.this.startActivityForResult(intent, 1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					holder.track_comment.setText("未发布");
					holder.comment_iv.setVisibility(View.GONE);
					holder.track_comment_wrap.setOnClickListener(null);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Tapping the record count opens GeneralTrackProcess with the track's id, owner,
			// content and type.
			holder.track_record.setTag(position);
			holder.track_record.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						curSelectTrackObj = trackList.get((Integer) v.getTag());
						curTrackItemView = v;
						int trackItemId = curSelectTrackObj.getInt("id");
						int trackUserId = curSelectTrackObj.getInt("userId");
						int trackType = curSelectTrackObj.getInt("trackType");
						String trackItemContent = curSelectTrackObj.getString("content");
						Intent intent = new Intent();
						intent.setClass(SearchTrackItems.this, GeneralTrackProcess.class);
						intent.putExtra("trackId", trackItemId);
						intent.putExtra("trackUserId", trackUserId);
						intent.putExtra("trackContent", trackItemContent);
						intent.putExtra("trackType", trackType);
						SearchTrackItems.this.startActivityForResult(intent, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}

	}

	/**
	 * Built while the activity is constructed on the main thread, so its messages run on the UI
	 * thread, where trackList and the views are touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING_SUCCESS:
				// Drops stale replies. For example, a fetch started under generation 0 that
				// finishes after a submit raised it to 1 is ignored.
				if (msg.arg1 != loadGeneration)
					return;
				jsonObj = (JSONObject) msg.obj;
				progressBar.setVisibility(View.GONE);
				if (trackList == null)
					trackList = new ArrayList<JSONObject>();
				if (jsonObj != null) {
					try {
						// "size" is the number of items in this page. A value of 0 means no more
						// results, so isLoading stays true and blocks further paging.
						int size = jsonObj.getInt("size");
						if (size > 0) {
							JSONArray trackitemDataList = jsonObj.getJSONArray("trackItemMaps");
							for (int i = 0; i < trackitemDataList.length(); i++) {
								JSONObject trackObj = trackitemDataList.getJSONObject(i);
								trackList.add(trackObj);
							}
							// The next offset equals the rows held. After two pages of 15 the next
							// request uses offset 30.
							lvLastItemPosition = trackList.size();
							isLoading = false;
						} else {// 已经加载完
							isLoading = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mAdapter.notifyDataSetChanged();
				// The list is shown only when rows exist, so an empty first page shows noDataTV
				// instead.
				if (trackList != null && trackList.size() > 0) {
					lv.setVisibility(View.VISIBLE);
					noDataTV.setVisibility(View.GONE);
				} else {
					lv.setVisibility(View.GONE);
					noDataTV.setVisibility(View.VISIBLE);
				}
				jsonObj = null;
				break;
			case LOADING_FAIL:
				if (msg.arg1 != loadGeneration)
					return;
				// Clearing isLoading lets a later scroll to the end retry the failed page.
				isLoading = false;
				// With no rows the error goes into the empty-state view. With rows already on
				// screen, a toast leaves them visible.
				if (trackList == null || trackList.size() == 0) {
					noDataTV.setText("加载数据出错！");
					lv.setVisibility(View.GONE);
					if (loadTipsView != null)
						loadTipsView.setVisibility(View.VISIBLE);
					noDataTV.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(SearchTrackItems.this, "加载数据出错！", Toast.LENGTH_LONG).show();
				}
				progressBar.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			// Also removes any still-queued messages with the same code once this one is handled.
			handler.removeMessages(msg.what);
		}
	};

	/**
	 * Runs on a worker thread and reports back only through handler messages.
	 */
	private void loadListViewData() {
		// Set at the start so the scroll handler won't start another page while this one runs.
		isLoading = true;
		// Captured before the network call. A submit during the request changes loadGeneration, so
		// this reply carries the old value.
		final int generation = loadGeneration;
		// Offset and page size go in the query string, and the search text goes in the POST body.
		String url = "https://www.tracksite.example/mobileFile/searchMTrackItems.action?offset=" + lvLastItemPosition + "&maxsize=" + lvPageSize;
		try {
			Map<String, String> rawParams = new HashMap<String, String>();
			rawParams.put("searchContent", searchContent);// 搜索内容
			String trackListDataStr = HttpUtil.postRequest(url, rawParams,user.getSessionId());
			Log.d(LOG_TAG, "loadListViewData,trackListDataStr:" + trackListDataStr);
			JSONTokener jsonParser = new JSONTokener(trackListDataStr);
			JSONObject result = (JSONObject) jsonParser.nextValue();
			int state = result.getInt("state");
			// Only a positive state counts as success. A non-positive state, a parse error, a
			// non-object reply or any other exception falls through to LOADING_FAIL below.
			if (state > 0) {
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				message.arg1 = generation;
				message.obj = result;
				handler.sendMessage(message);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message message = new Message();
		message.what = LOADING_FAIL;
		message.arg1 = generation;
		handler.sendMessage(message);
	}

	/**
	 * These gesture callbacks only log, and report taps and flings as handled.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		public boolean onSingleTapUp(MotionEvent ev) {
			Log.d("onSingleTapUp", ev.toString());
			return true;
		}

		public void onShowPress(MotionEvent ev) {
			Log.d("onShowPress", ev.toString());
		}

		public void onLongPress(MotionEvent ev) {
			Log.d("onLongPress", ev.toString());
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
			// Asks for the next page when scrolling stops with the last row visible, e.g. 15 rows
			// and last visible position 14.
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				synchronized (view) {
					if (!isLoading) {
						// Besides isLoading, this skips the load while a previous fetch thread is
						// still alive.
						if (loadTracksThread == null || !loadTracksThread.isAlive()) {
							progressBar.setVisibility(View.VISIBLE);// 显示进度
							loadTracksThread = new Thread() {
								public void run() {
									loadListViewData();
								}
							};
							loadTracksThread.start();
						}
					}
				}
			}
			break;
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

	@Override
	public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
	}

	/**
	 * 图片列表项的点击监听
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The parent's tag holds the trackList index of the track that owns this image list.
			// position is the index within its images.
			int prePosition = (Integer) parent.getTag();// 记录img列表所在的任务记录位置
			try {
				// TaskRecordUtil decodes recordData into image ids, and each id becomes an image
				// URL. ShowImageActivity gets the whole array plus the tapped index.
				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(trackList.get(prePosition).getString("recordData"));
				String[] imgUrls = new String[imgIds.size()];
				for (int i = 0; i < imgIds.size(); i++) {
					imgUrls[i] = "http://www.tracksite.example/img/get/" + imgIds.get(i);
				}
				Intent intent = new Intent();
				intent.setClass(SearchTrackItems.this, ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", position);
				SearchTrackItems.this.startActivityForResult(intent, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * listview item的点击监听
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		// view是调用getView(int position, View convertView, ViewGroup parent)中新声明的convertView,即调用BaseAdapter时新生成的item(即view).
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row taps only log the position. Actions come from the listeners set on views inside
			// each row.
			Log.v(LOG_TAG, "你点击了ListView条目" + position);
		}
	};
}
