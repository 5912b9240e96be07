/*
 * Shows two views of one user's records: a list of today's records and a grid of tracks, each
 * fetched over HTTP on a background thread. onCreate starts the records fetch, which stores the
 * parsed response in jsonObj and posts LOADING_SUC; handler then flattens it into lightenDataList
 * on the main thread and refreshes LightenDataAdapter. The first tap on the track tab calls
 * loadLightenTrack, which stores trackJsonObj and posts LOADING_TRACK_SUC so handler can append to
 * trackList for TimePowerAdapter. The worker threads only write the JSON fields, and handler turns
 * them into list items.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.torvilio.util.TaskRecordUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles clicks on both tab labels itself and registers itself as the scroll listener of both the
 * list and the grid.
 */
public class LightenData extends AlertFragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener{

	static final String LOG_TAG = "LightenData";

	TextView switch_to_data, switch_to_track;
	LinearLayout switch_wrap;

	TextView show_data_title;

	ProgressBar progressBar;
	ListView lv;
	GridView lighten_track_gv;

	TextView noData;

	JSONObject jsonObj;
	List<JSONObject> lightenDataList;
	LightenDataAdapter mAdapter;

	JSONObject trackJsonObj;
	List<JSONObject> trackList;
	TimePowerAdapter tpAdapter;

	/**
	 * Records which tab is selected: 0 for today's records, 1 for tracks.
	 */
	int dataForm = 0;

	private String sessionId;

	/**
	 * isLoadingTrack keeps loadLightenTrack from starting a second request while one is still
	 * running; handler clears it when LOADING_TRACK_SUC arrives.
	 */
	private boolean isLoading = false;
	private boolean isLoadingTrack = false;

	/**
	 * Height of each thumbnail cell passed to ImageAdapter: a third of the screen width after a 10
	 * pixel margin, with integer division, so a 1080 wide screen gives (1080 - 10) / 3 = 356.
	 */
	private int gvImageHeight = (WindowConstant.displayWidth - 10) / 3;

	private ProgressDialog proDialog;

	static final int LOADING_SUC = 1;
	static final int LOADING_TRACK_SUC = 2;

	private DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Display options for the track cover images in TimePowerAdapter: placeholder drawables
		// while loading, for an empty URI and on failure, a memory cache but no disk cache, and a
		// corner radius of 0.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(0))
		.build();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lighten_data_content);

		switch_to_data = (TextView)findViewById(R.id.switch_to_data);
		switch_to_track = (TextView)findViewById(R.id.switch_to_track);

		switch_wrap = (LinearLayout)findViewById(R.id.switch_wrap);

		noData = (TextView)findViewById(R.id.no_data);
		noData.setText("当前还没有点亮生活的数据。");
		lv = (ListView)findViewById(R.id.data_list_wrap);
		lighten_track_gv = (GridView)findViewById(R.id.lighten_track_gv);

		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		mAdapter = new LightenDataAdapter(this);
		lv.setAdapter(mAdapter);
		lv.setOnScrollListener(this);

		tpAdapter = new TimePowerAdapter(this);
		lighten_track_gv.setAdapter(tpAdapter);
		lighten_track_gv.setOnScrollListener(this);
		lighten_track_gv.setOnItemLongClickListener(onItemLongClickListener);
		lighten_track_gv.setOnItemClickListener(onItemClickListener);

		switch_to_data.setOnClickListener(this);
		switch_to_track.setOnClickListener(this);

		// The request runs off the main thread because HttpUtil.getRequest does network I/O. The
		// message is sent whether or not loading worked, so handler still runs and sees jsonObj as
		// null after a failure.
		Thread t1 = new Thread(){
			@Override
			public void run(){
				isLoading = true;
				loadLigDatas();
				Message message = new Message();
				message.what = LightenData.LOADING_SUC;
				handler.sendMessage(message);
			}
		};
		t1.start();

	}

	/**
	 * The field is initialised on the thread that builds the activity, which is the main thread,
	 * so handleMessage runs there and may touch views and adapters that the worker threads must
	 * not.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			switch (msg.what) {

			case LOADING_SUC:
				if (lightenDataList == null) {
					lightenDataList = new ArrayList<JSONObject>();
				}
				// The response nests maps keyed by index: lJsonMaps holds lJsonMap0 to
				// lJsonMapN-1, and each holds rJsonMaps with rJsonMap0 and up. Keys are built from
				// the loop counter up to length(), so a gap in the numbering throws JSONException
				// and ends parsing, keeping the items already added.
				if (jsonObj != null) {
					try {
						if (jsonObj.getInt("lTaskSize") > 0) {
							JSONObject lJsonMaps = jsonObj.getJSONObject("lJsonMaps");
							for (int k = 0; k < lJsonMaps.length(); k++) {
								JSONObject rJsonMaps = lJsonMaps.getJSONObject("lJsonMap" + k).getJSONObject("rJsonMaps");
								for (int i = 0; i < rJsonMaps.length(); i++) {
									JSONArray processDataList = rJsonMaps.getJSONObject("rJsonMap" + i)
											.getJSONArray("processDataList");
									int dataLength = processDataList.length();
									if (dataLength > 0) {
										for (int j=0; j<dataLength; j++) {
											JSONObject obj = processDataList.getJSONObject(j);
											// Each record is inserted at index 0, so the list ends
											// up in reverse of response order: records A, B, C in
											// one processDataList become C, B, A, and later groups
											// come before earlier ones.
											lightenDataList.add(0,obj);
										}
										mAdapter.notifyDataSetChanged();
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// jsonObj stays null when the request or the parse in loadLigDatas failed.
					noData.setText("今日数据加载失败。");
				}
				// The empty view is shown for a failed load and also for a successful response
				// with no records.
				if (lightenDataList == null || lightenDataList.size() == 0) {
					noData.setVisibility(View.VISIBLE);
				} else {
					noData.setVisibility(View.GONE);
				}
				isLoading = false;
				break;

			case LOADING_TRACK_SUC:
				isLoadingTrack = false;
				lighten_track_gv.setVisibility(View.VISIBLE);
				if (trackList == null) {
					trackList = new ArrayList<JSONObject>();
				}
				if (trackJsonObj != null) {
					try {
						// New tracks are appended after the existing ones, so each later page
						// lands behind the offset that requested it.
						if (trackJsonObj.getInt("size") > 0) {
							JSONArray specialTPShows = trackJsonObj.getJSONArray("specialTPShows");
							for (int i=0; i<specialTPShows.length(); i++) {
								JSONObject obj = specialTPShows.getJSONObject(i);
								trackList.add(obj);
							}
							tpAdapter.notifyDataSetChanged();

							isLoadingTrack = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (trackList == null || trackList.size() == 0) {
					noData.setText("没有倾听“点亮生活”的焦点！");
					noData.setVisibility(View.VISIBLE);
				} else {
					noData.setVisibility(View.GONE);
				}
				progressBar.setVisibility(View.GONE);
				break;

			}
			// Drops any queued messages of the same kind.
			handler.removeMessages(msg.what);
		}
	};

	public void onBackPressed() {
		Log.i(LOG_TAG, "-------------onBackPressed");
		super.onBackPressed();
	}

	private void loadLigDatas() {
		String url = "https://www.host.example/mobileTask/findTodayLigData.action";
		try {
			// The tokenizer's first value is cast to JSONObject. Any other response shape throws
			// and is caught below, which leaves jsonObj as it was, null on the first load.
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			JSONTokener jsonParser  = new JSONTokener(dataListStr);
			jsonObj = (JSONObject) jsonParser.nextValue();
			System.out.println("jsonObj:" + jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadLightenTrack() {
		// Returns at once while a track request is still running, so repeated taps on the tab
		// start one request at a time.
		if (isLoadingTrack) {
			return;
		}
		isLoadingTrack = true;
		isLoading = true;
		Thread t1 = new Thread(){
			@Override
			public void run(){
				// The offset is the number of tracks already held: 0 on the first request, 12
				// after twelve tracks have been loaded.
				int offset = 0;
				if (trackList != null) {
					offset = trackList.size();
				}
				String url = "https://www.host.example/mobileFile/findMReferenceOfLightMyLife.action?&offset=" + offset + "&maxsize=0";
				try {
					String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
					JSONTokener jsonParser  = new JSONTokener(dataListStr);
					trackJsonObj = (JSONObject) jsonParser.nextValue();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Posted on success and on failure alike, so handler always clears isLoadingTrack.
				Message message = new Message();
				message.what = LightenData.LOADING_TRACK_SUC;
				handler.sendMessage(message);
			}
		};
		t1.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.switch_to_data:
			switch_to_data.setTextColor(this.getResources().getColor(R.color.black));
			switch_to_track.setTextColor(this.getResources().getColor(R.color.darkerGray));
			dataForm = 0;

			// With no records, the empty text replaces the track grid. Otherwise the record list
			// is shown and the grid is hidden.
			if (lightenDataList == null || lightenDataList.size() == 0) {
				noData.setText("今日没有内容。");
				noData.setVisibility(View.VISIBLE);
				lighten_track_gv.setVisibility(View.GONE);
			} else {
				noData.setVisibility(View.GONE);
				lighten_track_gv.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
			}

			break;

		case R.id.switch_to_track:
			switch_to_track.setTextColor(this.getResources().getColor(R.color.black));
			switch_to_data.setTextColor(this.getResources().getColor(R.color.darkerGray));
			dataForm  = 1;
			// A null trackJsonObj means no track response has been parsed yet, so this fetches it.
			// After a failed request it stays null, and the next tap on the tab tries again.
			if (trackJsonObj == null) {
				lv.setVisibility(View.GONE);
				noData.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				loadLightenTrack();
			} else {
				if (trackList == null || trackList.size() == 0) {
					noData.setText("没有“点亮生活”的焦点！");
					noData.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
				} else {
					noData.setVisibility(View.GONE);
					lv.setVisibility(View.GONE);
					lighten_track_gv.setVisibility(View.VISIBLE);
				}
			}
			break;

		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * The grid's tag holds the list position set in getView, which picks the record. The URL array
	 * is rebuilt the same way as the thumbnails, so imgIndex points at the tapped image in the
	 * viewer.
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int prePosition = (Integer)parent.getTag();
			JSONObject object = lightenDataList.get(prePosition);
			try {
				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(object.getString("recordData"));
				String[] imgUrls = new String[imgIds.size()];
				for (int i=0; i<imgIds.size(); i++) {
					imgUrls[i] = "http://www.host.example/img/get/" + imgIds.get(i);
				}
				Intent intent = new Intent();
				intent.setClass(LightenData.this, ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", position);
				startActivityForResult(intent, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returning true consumes the long press, so the grid does not also report it as a click.
	 */
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			System.out.println("---------------onItemLongClick:" + position);
			return true;
		}
	};

	/**
	 * Grid positions map straight onto trackList indexes, just as TimePowerAdapter.getView reads
	 * them.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(LOG_TAG, "---------------onItemClick:" + position);
			JSONObject curSelectTrackObj;
			try {
				curSelectTrackObj = trackList.get(position);
				int trackId = curSelectTrackObj.getInt("trackId");
				String trackContent = curSelectTrackObj.getString("topic");
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), GeneralTrackProcess.class);
				intent.putExtra("trackId", trackId);
				intent.putExtra("trackContent", trackContent);
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Backs the record list from lightenDataList. The count is 0 until the first load, and getItem
	 * returns null, so callers index lightenDataList by position.
	 */
	class LightenDataAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public LightenDataAdapter(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			int count = 0;
			if (lightenDataList != null) {
				count = lightenDataList.size();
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LightenViewHolder holder;
			// Recycled rows keep their holder in the view tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new LightenViewHolder();
				convertView = mInflater.inflate(R.layout.lighten_data_item, null);
				holder.taskTitle = (TextView)convertView.findViewById(R.id.task_topic);
				holder.record_time = (TextView)convertView.findViewById(R.id.record_time);
				holder.correspond_time = (TextView)convertView.findViewById(R.id.correspond_time);
				holder.recordContent = (TextView)convertView.findViewById(R.id.record_content);
				holder.recordImgWrap = (GridView)convertView.findViewById(R.id.record_img_wrap);
				convertView.setTag(holder);
			} else {
				holder = (LightenViewHolder)convertView.getTag();
			}
			try {
				JSONObject obj = lightenDataList.get(position);
				holder.taskTitle.setText(obj.getString("taskTopic"));
				holder.record_time.setText(obj.getString("beginTimeOfCover"));
				// Shows only the part after the first space, e.g. "day time" becomes "time".
				holder.correspond_time.setText(obj.getString("relaBeginTimeOfCover").split(" ")[1]);
				holder.recordContent.setText(Html.fromHtml(obj.getString("content"), null, null));

				// Each decoded id becomes one image URL, and records with no ids hide the
				// thumbnail grid.
				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(obj.getString("recordData"));
				if (imgIds.size() > 0) {
					holder.recordImgWrap.setVisibility(View.VISIBLE);
					String[] imgURLS = new String[imgIds.size()];
					for (int i=0; i<imgIds.size(); i++) {
						String imgUrl = "http://www.host.example/img/get/" + imgIds.get(i);
						imgURLS[i] = imgUrl;
					}
					// Each bind gives the row a fresh ImageAdapter, because a recycled row may
					// hold a different record's images.
					holder.recordImgWrap.setAdapter(new ImageAdapter(LightenData.this, imgURLS, gvImageHeight));
					// the list position lets the image click listener find its record
					holder.recordImgWrap.setTag(Integer.valueOf(position));
					holder.recordImgWrap.setOnItemClickListener(onImgItemClickListener);
				} else {
					holder.recordImgWrap.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Backs the track grid from trackList with the same count and item rules as
	 * LightenDataAdapter. Each cell shows a cover image or cover text, then a description line
	 * whose user name can be tapped.
	 */
	class TimePowerAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public TimePowerAdapter(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			int count = 0;
			if (trackList != null) {
				count = trackList.size();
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			System.out.println("-------------getView");
			TimePowerHolder holder;
			if (convertView == null) {
				holder = new TimePowerHolder();
				convertView = mInflater.inflate(R.layout.direction_process_item, null);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.content = (TextView)convertView.findViewById(R.id.content);
				holder.des = (TextView)convertView.findViewById(R.id.des);
				holder.show_image = (ImageView)convertView.findViewById(R.id.show_image);
				holder.content_wrap = (LinearLayout)convertView.findViewById(R.id.content_wrap);
				convertView.setTag(holder);
			} else {
				holder = (TimePowerHolder)convertView.getTag();
			}
			try {
				JSONObject obj = trackList.get(position);
				holder.title.setText(obj.getString("topic"));
				String coverImage = obj.getString("coverImage");
				// Both branches set the visibility of both views because recycled cells may come
				// from the other branch. A blank coverImage falls back to the HTML in
				// coverContent.
				if (coverImage != null && !coverImage.trim().equals("")) {
					String imgUrl = "http://www.host.example/" + coverImage;
					System.out.println("----------imgUrl:" + imgUrl);
					ImageLoader.getInstance().displayImage(imgUrl, holder.show_image, options, animateFirstListener);
					holder.show_image.setVisibility(View.VISIBLE);
					holder.content_wrap.setVisibility(View.GONE);
				} else {
					holder.content.setText(Html.fromHtml(obj.getString("coverContent").toString(), null, null));
					holder.show_image.setVisibility(View.GONE);
					holder.content_wrap.setVisibility(View.VISIBLE);
				}

				// The text is built as HTML so that each <br/> becomes a line break in
				// Html.fromHtml.
				String des1Str = "已历经" + obj.getInt("sustainedTime") + "天,";

				// org.json's getString returns the text "null" for a JSON null, so a null endTime
				// takes the second wording.
				if (!"null".equals(obj.getString("endTime"))) {
					des1Str += "已经完结<br/>";
				} else {
					des1Str += "仍在路上<br/>";
				}
				des1Str += obj.getInt("countOfReferUser") + "人正一起经历<br/>";

				String des2Str2 = obj.getString("referedUserName");

				// The suffix after the user name depends on referedUserType: 1 and 2 each get
				// their own wording, and every other value gets the default.
				int referedUserType = obj.getInt("referedUserType");
				if (referedUserType == 1) {
					des2Str2 += "机构记录";
				} else if (referedUserType == 2) {
					des2Str2 += "特邀记录";
				} else {
					des2Str2 += "记录";
				}

				// The plain text of the first part is kept so its length marks where the user name
				// starts in the joined text. If it is 20 characters long and the name is 4, both
				// spans cover 20 to 24.
				Spanned des1Span = Html.fromHtml(des1Str);
				des1Str = des1Span.toString();
				SpannableString spanStr = new SpannableString(des1Span.toString() + Html.fromHtml(des2Str2));
				// the user name right after the description is shown as a clickable link
				int startIndex = des1Str.length();
				int endIndex = des1Str.length() + obj.getString("referedUserName").length();
				spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The click handler finds its row from the tag on the clicked view rather than
				// from the captured position.
				spanStr.setSpan(new IntentSpan(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						System.out.println("-----------click");
						try {
							int position = (Integer)v.getTag();
							JSONObject obj = trackList.get(position);
							Intent intent = new Intent(LightenData.this, OtherUserActivity.class);
							intent.putExtra("userId", obj.getInt("referedUserId"));
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, position), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				holder.des.setText(spanStr);
				// The tag is rewritten on every bind, so a recycled cell always carries the
				// position of the track it now shows.
				holder.des.setTag(Integer.valueOf(position));
				holder.des.setOnClickListener(LightenData.this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * One listener is shared by every cover image load in TimePowerAdapter.
	 */
	ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();

	/**
	 * Holds the views of one track grid cell between binds.
	 */
	class TimePowerHolder {
		TextView title;
		TextView content;
		TextView des;
		ImageView show_image;
		LinearLayout content_wrap;
	}

	/**
	 * Holds the views of one record row, including the nested thumbnail grid.
	 */
	class LightenViewHolder {
		public TextView taskTitle;
		public TextView record_time;
		public TextView correspond_time;
		public TextView recordContent;
		public GridView recordImgWrap;
	}

	/**
	 * Reports the end of this page to the analytics agent, named by LOG_TAG, and onResume reports
	 * its start.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG);
		MobclickAgent.onResume(this);
	}

}
