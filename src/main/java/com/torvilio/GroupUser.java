/*
 * Shows the user's friends for one group in a grid, fetched page by page from the server, and lets
 * the user either check friends to add to the group or long-press a friend to remove them. The
 * intent extra type picks the mode: 0 lists friends not in the group with checkboxes and
 * add/cancel buttons, and 1 lists friends already in the group and hides those buttons. Network
 * calls run on background threads that store the parsed reply in jsonObj or read userList and
 * selectedPositon, then post a message code to handler, which changes userList, the adapter and
 * the views on the main thread. myLastItemPosition is the paging offset, and isLoadingAll together
 * with loadThread decides whether scrolling to the end may fetch another page. Checkbox choices
 * are kept both in each row's "checked" flag and in checkedUserMap, keyed by grid position.
 */
package com.torvilio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.entities.User;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Listens for clicks on the two buttons and on name labels, and listens to grid scrolling to load
 * further pages.
 */
public class GroupUser extends Activity implements View.OnClickListener,
		AbsListView.OnScrollListener {

	static final String LOG_TAG = "GroupUser";

	/**
	 * Message codes that worker threads post to handler; each one selects a branch in
	 * handleMessage.
	 */
	static final int LOADING_SUCCESS = 1;
	static final int ADD_TO_GROUP_SUC = 2;
	static final int ADD_TO_GROUP_FAIL = 3;
	static final int DEL_TO_GROUP_SUC = 4;
	static final int DEL_TO_GROUP_FAIL = 5;
	static final int LOADING_FAIL = 6;

	private ProgressBar progressBar;

	/**
	 * Last parsed server reply, written by worker threads; the LOADING_SUCCESS branch reads it and
	 * then sets it back to null.
	 */
	JSONObject jsonObj;

	private int groupId;

	/**
	 * Passed through unchanged as the fromType parameter of the add request.
	 */
	private int fromType;

	/**
	 * 0:添加好友
	 * 
	 * 1:移除好友
	 */
	private int type;

	private TextView noDataTV;
	LinearLayout oper_wrap;
	PopupWindow postItemOperWindow;
	JSONObject curSelectTaskObj;

	/**
	 * Grid position picked by long-press; the delete thread reads it to find the friend, and
	 * DEL_TO_GROUP_SUC removes the row at this same position.
	 */
	private int selectedPositon;

	/**
	 * Stays null until the first successful load, so the adapter and handler check it for null.
	 */
	List<JSONObject> userList;

	private User user;

	/**
	 * Sent as maxsize, the number of friends asked for per page.
	 */
	private int lvPageSize = 10;

	/**
	 * Offset of the next page; after each successful load it becomes userList.size(), so after two
	 * full pages of 10 the next request asks from offset 20.
	 */
	private int myLastItemPosition = 0;

	/**
	 * Tracks only loads started by scrolling; the first load from onCreate runs on a thread that
	 * is not stored here.
	 */
	private Thread loadThread;

	Button do_add;
	Button do_candel;

	private GridView gv;

	// 标志是否加载完全部数据
	private boolean isLoadingAll = false;

	/**
	 * Maps grid position to that friend's userId; values become friendIds in the add request and
	 * keys let cancel clear each row's flag.
	 */
	Map<Integer, Integer> checkedUserMap = new HashMap<Integer, Integer>();

	UserDataAdapter mAdapter;

	/**
	 * Image options built in onCreate and shared by every row's avatar load.
	 */
	private DisplayImageOptions options;
	ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();

	// 用作日期的显示格式
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because the window feature can only be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final MainApplication application = (MainApplication) getApplication();
		// Supplies the session id sent with every request in this screen.
		this.user = application.getUser_2();

		// Missing extras read as 0, so with no type the screen is in add mode and with no groupId
		// the group name box is shown.
		groupId = getIntent().getIntExtra("groupId", 0);
		type = getIntent().getIntExtra("type", 0);
		fromType = getIntent().getIntExtra("fromType", 0);

		super.onCreate(savedInstanceState);

		// Shows placeholder images while loading, for an empty URL and on failure, caches only in
		// memory and draws with rounded corners of radius 10.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(false).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		setContentView(R.layout.group_user);

		oper_wrap = (LinearLayout) this.findViewById(R.id.oper_wrap);

		gv = (GridView) this.findViewById(R.id.data_list_wrap);

		noDataTV = (TextView) findViewById(R.id.no_data);

		do_candel = (Button) findViewById(R.id.do_cancel);
		do_add = (Button) findViewById(R.id.do_add);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		mAdapter = new UserDataAdapter(this);

		gv.setAdapter(mAdapter);

		gv.setOnScrollListener(this);

		do_candel.setOnClickListener(this);
		do_add.setOnClickListener(this);

		// Remove mode: no add/cancel bar, a tap opens the friend's page and a long-press asks to
		// remove them.
		if (this.type == 1) {
			oper_wrap.setVisibility(View.GONE);
			gv.setOnItemClickListener(onItemClickListener1);
			// 设置GridView的长按事件
			gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					selectedPositon = position;
					// Asks whether to remove this friend from the group; "yes" calls
					// delFriendToGroup, and returning true consumes the long-press so the item
					// click does not also fire.
					new AlertDialog.Builder(GroupUser.this)
							.setMessage("从分组移除该好友？")
							.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											delFriendToGroup();
										}
									}).setNegativeButton("否", null).show();
					return true;
				}
			});
		} else {
			gv.setOnItemClickListener(onItemClickListener2);
			// groupId 0 means no group yet, so the name box is shown and the add request can carry
			// a new group name.
			if (this.groupId == 0) {
				LinearLayout ll = (LinearLayout) findViewById(R.id.group_name_wrap);
				ll.setVisibility(View.VISIBLE);
			}
		}

		// The first page is fetched off the main thread, since HttpUtil returns the reply only
		// when the request has finished.
		new Thread() {
			@Override
			public void run() {
				loadUsers();
			}
		}.start();

	}

	@Override
	public void setContentView(View view) {
		Log.i(LOG_TAG, "-------------------onCreateView");
		super.setContentView(view);
	}

	/**
	 * Builds a transparent oval shape.
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(
				getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}

	/**
	 * Created as a field while the activity is built on the main thread, so every message is
	 * handled there and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING_SUCCESS:
				progressBar.setVisibility(View.GONE);
				if (jsonObj != null) {
					if (userList == null) {
						userList = new ArrayList<JSONObject>();
					}
					try {
						// Rows are appended only for a non-empty page; each gets "checked" false
						// so getView and the checkbox listener can read and write the flag.
						if (jsonObj.getInt("size") > 0) {
							JSONArray friendDtos = jsonObj
									.getJSONArray("friendDtos");
							for (int i = 0; i < friendDtos.length(); i++) {
								JSONObject obj = friendDtos.getJSONObject(i);
								obj.put("checked", false);
								userList.add(obj);
							}
							// Cleared only when a non-empty page arrives; an empty page leaves
							// isLoadingAll true, so scrolling to the end starts no further load.
							isLoadingAll = false;
							mAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (userList != null && userList.size() > 0) {
						// Moves the offset to the number of rows now held, e.g. 10 rows after the
						// first page gives offset=10 on the next request.
						myLastItemPosition = userList.size();
						noDataTV.setVisibility(View.GONE);
					} else {
						noDataTV.setVisibility(View.VISIBLE);
					}
					// Cleared so a later message cannot append the same reply twice.
					jsonObj = null;
				}
				break;
			case ADD_TO_GROUP_SUC:
				Toast.makeText(GroupUser.this, "添加好友到分组成功！",
						Toast.LENGTH_SHORT).show();
				GroupUser.this.finish();
				break;
			case ADD_TO_GROUP_FAIL:
				Toast.makeText(GroupUser.this, "添加好友到分组失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case DEL_TO_GROUP_SUC:
				// Removes the long-pressed row locally once the server has accepted the removal.
				userList.remove(selectedPositon);
				mAdapter.notifyDataSetChanged();
				Toast.makeText(GroupUser.this, "从分组移除好友成功！",
						Toast.LENGTH_SHORT).show();
				break;
			case DEL_TO_GROUP_FAIL:
				Toast.makeText(GroupUser.this, "从分组移除好友失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case LOADING_FAIL:
				// With no rows on screen the error replaces the empty text; otherwise a toast
				// keeps the rows already loaded visible.
				if (userList == null || userList.size() == 0) {
					noDataTV.setText("加载数据出错！");
					noDataTV.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(GroupUser.this, "加载数据出错！", Toast.LENGTH_LONG)
							.show();
				}
				progressBar.setVisibility(View.GONE);
				// Resets the flag so scrolling to the end again retries the load.
				isLoadingAll = false;
				break;
			default:
				break;
			}

			// Drops any other queued messages with the same code, so two pending LOADING_SUCCESS
			// messages are handled only once.
			GroupUser.this.handler.removeMessages(msg.what);
		}
	};

	/**
	 * Runs on a worker thread; setting isLoadingAll first stops the scroll listener from starting
	 * a second load. The endpoint depends on type, and a state above 0 posts LOADING_SUCCESS,
	 * while any other state or any exception (bad JSON, a non-object reply, a missing state) falls
	 * through to LOADING_FAIL.
	 */
	private void loadUsers() {
		isLoadingAll = true;
		String url;
		if (this.type == 0) {
			url = "https://www.app.example/"
					+ "mobileFriends/findNotInGroupFriends.action?offset="
					+ myLastItemPosition + "&maxsize=" + lvPageSize
					+ "&groupId=" + this.groupId;
		} else {
			url = "https://www.app.example/"
					+ "mobileFriends/findInGroupFriends.action?offset="
					+ myLastItemPosition + "&maxsize=" + lvPageSize
					+ "&groupId=" + this.groupId;
		}
		try {

			// 得到Json字符串
			String dataListStr = HttpUtil.getRequest(url,
					user.getSessionId());
			// 使用JSONTokener对象对字符串进行解析
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			// A reply that is not a JSON object fails this cast; the catch below turns that into
			// LOADING_FAIL.
			jsonObj = (JSONObject) jsonParser.nextValue();

			int state = jsonObj.getInt("state");
			if (state > 0) {
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
				// Returning here keeps the failure message below from also being sent.
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		Message message = new Message();
		message.what = LOADING_FAIL;
		handler.sendMessage(message);
	}

	/**
	 * URL-encodes in UTF-8, so "a b" becomes "a+b"; if UTF-8 were unsupported the text is returned
	 * unencoded.
	 */
	private static String encodeParam(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Proceeds when at least one friend is checked or the group name is not blank; the request
	 * then runs on a worker thread.
	 */
	public void addFriendsToGroup() {
		String groupNameStr = ((EditText) findViewById(R.id.groupName))
				.getText().toString();
		if (checkedUserMap.size() <= 0 && groupNameStr.trim().equals("")) {
			DialogUtil
					.showDialog(GroupUser.this, "你还没有选择要添加到分组的好友！", false);
			return;
		}

		new Thread() {
			@Override
			public void run() {
				Iterator<?> iter = checkedUserMap.entrySet().iterator();
				StringBuilder sb = new StringBuilder();
				while (iter.hasNext()) {
					@SuppressWarnings("unchecked")
					Map.Entry<Integer, Integer> entry = (Map.Entry<Integer, Integer>) iter
							.next();
					// One friendIds parameter per checked friend, e.g. userIds 5 and 9 give
					// "&friendIds=5&friendIds=9", in HashMap iteration order.
					sb.append("&friendIds=" + entry.getValue());
				}
				System.out.println("----ids:" + sb.toString());
				String url = "https://www.app.example/"
						+ "friends/addMobileFriendsToGroup.action?groupIds="
						+ groupId
						+ sb.toString()
						+ "&groupName="
						+ encodeParam(((EditText) findViewById(R.id.groupName)).getText()
								.toString()) + "&fromType=" + fromType;

				try {
					String result = HttpUtil.postRequest(url, null,
							user.getSessionId());
					System.out.println("----------result:" + result);
					// 使用JSONTokener对象对字符串进行解析
					JSONTokener jsonParser = new JSONTokener(result);
					jsonObj = (JSONObject) jsonParser.nextValue();
					int state = jsonObj.getInt("state");
					
					// State 1 shows a success toast and finishes, 2 returns the new group to the
					// caller, and 0 or any exception shows a failure toast; any other state does
					// nothing.
					if (state == 1) {
						Message message = new Message();
						message.what = ADD_TO_GROUP_SUC;
						handler.sendMessage(message);
					} else if(state == 2){
						// The launching intent is reused to carry the new group's JSON text back
						// with the ADD_GROUP_SUC result.
						Intent intent = GroupUser.this.getIntent();
						intent.putExtra("newJsonObjStr", jsonObj.getJSONObject("friendGroup").toString());
						GroupUser.this.setResult(ResultCode.ADD_GROUP_SUC, intent);
						GroupUser.this.finish();
					}else if (state == 0) {
						Message message = new Message();
						message.what = ADD_TO_GROUP_FAIL;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = ADD_TO_GROUP_FAIL;
					handler.sendMessage(message);
				}
			}
		}.start();
	}

	/**
	 * Removes the friend at selectedPositon from this group on a worker thread, using that row's
	 * userId.
	 */
	public void delFriendToGroup() {
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject obj = userList.get(selectedPositon);
					System.out.println("----------obj:" + obj);
					String url = "https://www.app.example/"
							+ "mobileFriends/delMFriendToGroup.action?groupId="
							+ groupId + "&friendId=" + obj.getInt("userId");

					String result = HttpUtil.postRequest(url, null,
							user.getSessionId());
					System.out.println("----------result:" + result);

					// Any reply other than "0" counts as success; an exception, including one from
					// a null reply, counts as failure.
					if (!result.equals("0")) {
						Message message = new Message();
						message.what = DEL_TO_GROUP_SUC;
						handler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = DEL_TO_GROUP_FAIL;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = DEL_TO_GROUP_FAIL;
					handler.sendMessage(message);
				}
			}
		}.start();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE: // 空闲
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
			// Only when scrolling stops with the last row visible is another page fetched.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				synchronized (view) {
					// 当滑动到最后时且没有正在加载更多的则开始加载更多
					if (isLoadingAll == false
							&& (loadThread == null || !loadThread.isAlive())) {
						// The progress bar is shown here and hidden again by the handler on
						// success or failure.
						progressBar.setVisibility(View.VISIBLE);
						loadThread = new Thread() {
							@Override
							public void run() {
								loadUsers();
							}
						};
						loadThread.start();
					}
				}
			}
			break;
		case SCROLL_STATE_FLING: // 惯性滑动
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		case SCROLL_STATE_TOUCH_SCROLL: // 手指在滑动
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		default:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	public interface OnHeadlineSelectedListener {
		public void onArticleSelected(int articlePosition);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------resultCode:"
				+ resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		Log.v(LOG_TAG, "-----------------------taskId----" + this.getTaskId());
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
		super.onDestroy();
	}

	/**
	 * The cancel button, the add button and each row's name label all send their clicks here.
	 */
	@Override
	public void onClick(View v) {
		System.out.println("----------click:" + v.getId());
		switch (v.getId()) {
		case R.id.do_cancel:
			System.out.println("------------checkedUserMap:"
					+ checkedUserMap.size());
			// The first cancel with friends checked clears every selection and asks for a second
			// tap; cancel with nothing checked closes the screen.
			if (checkedUserMap.size() > 0) {
				Iterator<?> iter = checkedUserMap.entrySet().iterator();
				while (iter.hasNext()) {
					@SuppressWarnings("unchecked")
					Map.Entry<Integer, Integer> entry = (Map.Entry<Integer, Integer>) iter
							.next();
					try {
						userList.get(entry.getKey()).put("checked", false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Redraws the rows so their checkboxes show the cleared flags before the map
				// itself is emptied.
				mAdapter.notifyDataSetChanged();
				checkedUserMap.clear();

				Toast.makeText(GroupUser.this, "已取消选择的用户,再次点击退出分组。",
						Toast.LENGTH_SHORT).show();
			} else {
				this.finish();
			}
			break;
		case R.id.do_add:
			addFriendsToGroup();
			break;
		case R.id.user_name:
			// The tag holds the row position set in getView, which picks the friend whose page
			// opens.
			JSONObject obj = userList.get((Integer) v.getTag());
			Intent intent = new Intent(GroupUser.this, OtherUserActivity.class);
			try {
				JSONObject userObj = obj;
				intent.putExtra("userId", userObj.getInt("userId"));
				intent.putExtra("userName", userObj.getString("nickName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 点击GridView条目打开该用户页面
	 */
	AdapterView.OnItemClickListener onItemClickListener1 = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			JSONObject obj = userList.get(position);

			Intent intent = new Intent(GroupUser.this, OtherUserActivity.class);
			try {
				intent.putExtra("userId", obj.getInt("userId"));
				intent.putExtra("userName", obj.getString("nickName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
		}

	};

	/**
	 * Add mode: a tap toggles the row's checkbox, whose change listener from getView then updates
	 * the flag and checkedUserMap.
	 */
	AdapterView.OnItemClickListener onItemClickListener2 = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CheckBox state_ck = (CheckBox) view.findViewById(R.id.state_ck);
			if (state_ck.isChecked()) {
				state_ck.setChecked(false);
			} else {
				state_ck.setChecked(true);
			}
		}

	};

	/**
	 * Reads userList directly, so its count is 0 while the list is null, and each item id is just
	 * its position.
	 */
	class UserDataAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public UserDataAdapter(Context context) {
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			int count = 0;
			if (userList != null) {
				count = userList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Rows are read from userList by position, so no item object is returned here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final UserViewHolder holder;
			// A recycled row view brings its holder in its tag, so the child views are looked up
			// only once per view.
			if (convertView == null) {
				holder = new UserViewHolder();
				convertView = mInflater.inflate(R.layout.group_user_item, null);
				holder.user_face = (ImageView) convertView
						.findViewById(R.id.user_face);
				holder.user_name = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.state_ck = (CheckBox) convertView
						.findViewById(R.id.state_ck);

				convertView.setTag(holder);
			} else {
				holder = (UserViewHolder) convertView.getTag();
			}
			try {
				JSONObject obj = userList.get(position);

				// The avatar is requested by the row's "id" field and drawn with the shared
				// rounded options.
				ImageLoader.getInstance().displayImage(
						"http://www.app.example/" + "img/getImg.action?userId="
								+ obj.getInt("id"), holder.user_face, options,
						animateFirstListener);
				holder.user_name.setText(obj.getString("nickName"));

				if (type == 1) {
					holder.state_ck.setVisibility(View.GONE);
				}

				// The old listener is removed first so restoring a recycled checkbox's state does
				// not fire it and change checkedUserMap for the wrong row.
				holder.state_ck.setOnCheckedChangeListener(null);
				if (obj.getBoolean("checked")) {
					holder.state_ck.setChecked(true);
				} else {
					holder.state_ck.setChecked(false);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Tags store the row's current position so the shared click and change listeners can
			// find the right friend.
			holder.user_name.setTag(position);
			holder.user_name.setOnClickListener(GroupUser.this);
			holder.state_ck.setTag(position);
			holder.state_ck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							System.out.println("-----------onCheckedChanged----");
							try {
								// The position is read from the tag when the change happens, so a
								// recycled checkbox always updates the row it now shows.
								int position = ((Integer) buttonView.getTag())
										.intValue();
								JSONObject obj = userList.get(position);
								if (isChecked) {
									checkedUserMap.put(position,
											obj.getInt("userId"));
									obj.put("checked", true);
								} else {
									checkedUserMap.remove(position);
									obj.put("checked", false);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

			return convertView;
		}
	}

	/**
	 * Holds a row's three child views so getView can rebind them without searching the layout
	 * again.
	 */
	class UserViewHolder {
		TextView user_name;
		ImageView user_face;
		CheckBox state_ck;
	}
}
