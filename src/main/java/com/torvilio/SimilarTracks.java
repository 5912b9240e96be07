/*
 * Shows tracks similar to the one whose trackItemId arrives in the intent. A background thread
 * requests them with the user's session id, stores the parsed reply in jsonObj and posts
 * LOADING_SUC or LOADING_FAIL to handler. The handler runs on the thread that built the activity;
 * it unwraps each trackShow into trackShows, refreshes the grid adapter and toggles the progress
 * bar and empty label. Each cell shows a cover image or HTML cover text, plus a description whose
 * user name opens OtherUserActivity. Tapping a cell opens GeneralTrackProcess. jsonObj is shared:
 * the worker writes it and the handler reads and then clears it.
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
import android.text.method.LinkMovementMethod;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.application.MainApplication;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SimilarTracks extends AlertFragmentActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {

	static final String LOG_TAG = "SimilarTracks";

	/**
	 * Supplies the session id sent with the request.
	 */
	private User user;

	/**
	 * Defaults to 0 if the caller passes no track id.
	 */
	private int trackItemId;

	TextView my_persist;
	TextView time_power;
	ImageView more_type;
	GridView gv;
	TextView noData;
	TextView type_text;
	private ProgressDialog proDialog;
	TimePowerAdapter mAdapter;
	private String htmlStr = "";

	private Thread loadThread;

	private DisplayImageOptions options;

	/**
	 * Values for Message.what, sent from the loading thread and switched on in handler.
	 */
	static final int LOADING_SUC = 1;
	static final int LOADING_FAIL = 2;

	private int lvPageSize = 15;

	JSONObject jsonObj, curSelectObj;

	/**
	 * Set when a load starts; cleared only after a reply with size above zero has been appended.
	 */
	private boolean isLoading = false;

	ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		user = ((MainApplication) (getApplication())).getUser_2();

		trackItemId = getIntent().getIntExtra("trackItemId", 0);

		// Built before super.onCreate; rounding radius 0 keeps square corners, with memory caching
		// on and disk caching off.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(false).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.similar_tracks);
		noData = (TextView) findViewById(R.id.no_data);

		gv = (GridView) findViewById(R.id.data_list_wrap);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mAdapter = new TimePowerAdapter(this);
		gv.setAdapter(mAdapter);

		gv.setOnScrollListener(this);

		gv.setOnItemLongClickListener(onItemLongClickListener);

		gv.setOnItemClickListener(onItemClickListener);

		loadTrackShows();
	}

	@Override
	public void onBackPressed() {
		Log.i(LOG_TAG, "-------------onBackPressed");
		super.onBackPressed();
	}

	/**
	 * Half the screen width, read when the activity is constructed; it fixes the height of both
	 * the image and the text area, so every cell has the same height.
	 */
	private int lHeight = WindowConstant.displayWidth / 2;

	ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();

	// 加载数据
	private void loadTrackShows() {

		isLoading = true;
		Thread thread = new Thread() {

			public void run() {
				String url;

				url = "https://www.trackapp.example/mobileFile/findSimilarTracksOfATrack.action?trackItemId="
						+ trackItemId;
				try {
					// A reply that parses to something other than a JSONObject throws
					// ClassCastException, which the generic catch turns into LOADING_FAIL like a
					// network error.
					String dataListStr = HttpUtil.getRequest(url,
							user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					jsonObj = (JSONObject) jsonParser.nextValue();
					System.out.println("jsonObj:" + jsonObj);
				} catch (org.json.JSONException e1) {
					e1.printStackTrace();
					Message msg = new Message();
					msg.what = LOADING_FAIL;
					handler.sendMessage(msg);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = LOADING_FAIL;
					handler.sendMessage(msg);
					return;
				}
				// Success is posted only after jsonObj is assigned, so the handler always finds
				// the reply in place.
				Message msg = new Message();
				msg.what = LOADING_SUC;
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}

	class TimePowerHolder {

		TextView title;
		TextView content;
		TextView des;
		ImageView show_image;
		LinearLayout content_wrap;
	}

	class TimePowerAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public TimePowerAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reports 0 until the first successful load creates the list.
		 */
		public int getCount() {
			int count = 0;
			if (trackShows != null) {
				count = trackShows.size();
			}
			return count;
		}

		/**
		 * Rows read trackShows directly by position, so no item object is returned here.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TimePowerHolder holder;
			// Heights are set only when a cell is first inflated, because recycled cells keep
			// their layout params.
			if (convertView == null) {
				holder = new TimePowerHolder();
				convertView = mInflater.inflate(R.layout.direction_process_item,
						null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.des = (TextView) convertView.findViewById(R.id.des);
				holder.show_image = (ImageView) convertView
						.findViewById(R.id.show_image);
				holder.content_wrap = (LinearLayout) convertView
						.findViewById(R.id.content_wrap);

				// The casts require show_image and content_wrap to sit inside LinearLayouts in
				// direction_process_item.
				LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) holder.show_image.getLayoutParams();

				lp1.height = lHeight;

				holder.show_image.setLayoutParams(lp1);

				LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) holder.content_wrap.getLayoutParams();

				lp2.height = lHeight;

				holder.content_wrap.setLayoutParams(lp2);

				convertView.setTag(holder);
			} else {
				holder = (TimePowerHolder) convertView.getTag();
			}

			try {
				JSONObject obj = trackShows.get(position);

				holder.title.setText(obj.getString("topic"));

				String coverImage = obj.getString("coverImage");

				// A blank or empty coverImage makes the cell show coverContent rendered from HTML
				// instead of an image.
				if (coverImage != null && !coverImage.trim().equals("")) {

					// 从服务器获取封面图片
					String imgUrl = "http://www.trackapp.example/" + coverImage;
					System.out.println("----------imgUrl:" + imgUrl);

					// coverImage is a server-relative path appended to the host.
					ImageLoader.getInstance().displayImage(imgUrl,
							holder.show_image, options, animateFirstListener);

					holder.show_image.setVisibility(View.VISIBLE);
					holder.content_wrap.setVisibility(View.GONE);
				} else {

					// 展示描述内容
					holder.content.setText(Html.fromHtml(obj
							.getString("coverContent").toString(), null, null));

					holder.show_image.setVisibility(View.GONE);
					holder.content_wrap.setVisibility(View.VISIBLE);
				}

				String des1Str = "";
				des1Str += "已历经" + obj.getInt("sustainedTime") + "天,";
				// org.json returns the text "null" for a JSON null, so a missing endTime means the
				// track is still in progress.
				if (!"null".equals(obj.getString("endTime"))) {
					des1Str += "已经完结<br/>";
				} else {
					des1Str += "仍在路上<br/>";
				}

				des1Str += obj.getInt("countOfReferUser") + "人正一起经历<br/>";
				String des2Str2 = obj.getString("referedUserName");

				int referedUserType = obj.getInt("referedUserType");

				// referedUserType picks the suffix after the user name: 1, 2, or anything else.
				if (referedUserType == 1) {
					des2Str2 += "机构记录";
				} else if (referedUserType == 2) {
					des2Str2 += "特邀记录";
				} else {
					des2Str2 += "记录";
				}

				// Rendering to plain text turns each <br/> into a newline, so span offsets count
				// the characters actually displayed.
				Spanned des1Span = Html.fromHtml(des1Str);
				des1Str = des1Span.toString();

				SpannableString spanStr = new SpannableString(

						(des1Span.toString() + Html.fromHtml(des2Str2)));

				// The span covers the user name right after the description text, measured with
				// the raw name length: a 30-character description with the name "Ann" colours
				// characters 30 to 33.
				int endIndex = des1Str.length()
						+ obj.getString("referedUserName").length();
				spanStr.setSpan(
						new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)),
						des1Str.length(), endIndex,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// The click handler reads the row position from the TextView tag set below, which
				// is rewritten on every bind, so it always matches the row the recycled view now
				// shows.
				spanStr.setSpan(new IntentSpan(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						System.out.println("-----------click");
						try {
							int position = (Integer) v.getTag();
							JSONObject obj = trackShows.get(position);

							// 跳转到人员的展示界面中
							Intent intent = new Intent(SimilarTracks.this,
									OtherUserActivity.class);

							intent.putExtra("userId",
									obj.getInt("referedUserId"));
							startActivity(intent);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, position), des1Str.length(), endIndex,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				holder.des.setText(spanStr);
				// LinkMovementMethod is what lets the clickable span receive taps inside the
				// TextView.
				holder.des.setMovementMethod(LinkMovementMethod.getInstance());

				holder.des.setTag(position);
				// The activity's onClick switch handles no ids, so taps outside the span do
				// nothing.
				holder.des.setOnClickListener(SimilarTracks.this);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	List<JSONObject> trackShows;

	/**
	 * Created during construction, so its messages run on that thread and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			System.out.println("----------------------msg.what:" + msg.what);

			switch (msg.what) {
			case LOADING_SUC:

				progressBar.setVisibility(View.GONE);

				// The list is created once and each load appends to it rather than replacing it.
				if (trackShows == null) {
					trackShows = new ArrayList<JSONObject>();
				}

				if (jsonObj != null) {

					try {

						// 获取更多的列表记录
						int size = jsonObj.getInt("size");
						// A reply with size 0 adds nothing and leaves isLoading set.
						if (size > 0) {

							JSONArray trackShowList = jsonObj
									.getJSONArray("trackShowList");
							for (int i = 0; i < trackShowList.length(); i++) {

								JSONObject obj = trackShowList.getJSONObject(i);
								// trackType 1 is copied into the inner trackShow so item clicks
								// can read it; for other types, trackShow must already hold
								// trackType, otherwise the click's getInt throws and no screen
								// opens.
								if (obj.getInt("trackType") == 1) {

									obj.getJSONObject("trackShow").put(
											"trackType", 1);
								}
								trackShows.add(obj.getJSONObject("trackShow"));
							}
							mAdapter.notifyDataSetChanged();
							isLoading = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The empty label also covers a reply that parsed but added no rows.
				if (trackShows == null || trackShows.size() == 0) {
					noData.setVisibility(View.VISIBLE);
				} else {
					noData.setVisibility(View.GONE);
				}
				// Clearing the reply keeps a later message from reprocessing it.
				jsonObj = null;
				break;
			case LOADING_FAIL:
				progressBar.setVisibility(View.GONE);
				noData.setVisibility(View.VISIBLE);
				jsonObj = null;
				break;

			}
			// Drops any other queued message with the same code, so duplicate posts are not
			// handled twice.
			handler.removeMessages(msg.what);
		}
	};

	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			System.out.println("---------------onItemLongClick:" + position);
			// Returning true consumes the long press, so it does not also fire onItemClick.
			return true;
		}
	};

	/**
	 * 响应用户点击事件
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			System.out.println("---------------onItemClick:" + position);
			try {

				// The grid position indexes trackShows directly, since the adapter rows are built
				// in the same order.
				JSONObject curSelectTrackObj = trackShows.get(position);
				int trackId = curSelectTrackObj.getInt("trackId");
				int trackType = curSelectTrackObj.getInt("trackType");

				String trackContent = curSelectTrackObj.getString("topic");

				// 跳转到经历进程中
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						GeneralTrackProcess.class);

				intent.putExtra("trackId", trackId);
				intent.putExtra("trackType", trackType);
				intent.putExtra("trackContent", trackContent);

				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};

	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

		}
	};

	/**
	 * Gridview 滚动回调函数
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Scroll states are only logged; scrolling never triggers another load.
		switch (scrollState) {
		case SCROLL_STATE_FLING:
			Log.i(LOG_TAG,
					"---------------onScrollStateChanged:SCROLL_STATE_FLING");

			break;
		case SCROLL_STATE_TOUCH_SCROLL:

			break;
		case SCROLL_STATE_IDLE:
			Log.i(LOG_TAG,
					"---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		default:
			Log.i(LOG_TAG,
					"---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		}
	}
}
