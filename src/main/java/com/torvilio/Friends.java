/*
 * Shows a paged list of people linked to the user named by the userId extra, fetched as JSON on
 * worker threads and handed to the main thread through a Handler that branches on the message
 * codes below. Row taps all go through onClick, which records selectPositon and starts a remark,
 * group, follow or unfollow request; each request thread reads friendList at that position and
 * posts a success code or OPER_FAIL, and the handler then patches that row's JSON and its
 * on-screen view. The group popup collects checkbox toggles into addGroupIds and removeGroupIds,
 * doGroup sends them, and DO_GROUP_SUC merges them into the row's friendGroupIds. When scrolling
 * stops at the last row and no load is running, the next page is fetched from offset
 * lastItemPosition.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Friends extends AlertFragmentActivity implements OnClickListener, OnScrollListener {

	static final String LOG_TAG = "Friends";
	/**
	 * Codes used as msg.what: worker threads send one and handleMessage branches on it, so each
	 * value must stay distinct.
	 */
	static final int LOADING_SUC = 1;
	static final int REMARK_SUC = 2;
	static final int DEL_SUC = 3;
	static final int DO_GROUP_SUC = 4;
	static final int ADD_SUC = 5;
	static final int LOADING_FAIL = 6;
	static final int OPER_FAIL = 7;

	/**
	 * When true, opening another user's friend or fan list from a row also finishes this screen;
	 * read from the needFinish extra, default true.
	 */
	private boolean needFinish = true;
	
	/**
	 * Owner of the shown list, 0 when the intent has no userId extra; getView compares it with the
	 * signed-in user to choose between the operations toggle and the follow and message buttons.
	 */
	private int userId;
	
	ListView lv;
	/**
	 * Rows in display order. It is created by the first LOADING_SUC and appended to on each later
	 * page, so it is null until then; every position tag set in getView indexes into it.
	 */
	List<JSONObject> friendList;
	FriendDataAdapter mAdapter;
	ProgressBar progressBar;
	TextView noData;
	PopupWindow popupGroupWindow;
	PopupWindow popupRemarkWindow;
	private ProgressDialog proDialog;
	EditText remark;
	/**
	 * Last parsed page response, written by loadFriends on a worker thread, then read and set back
	 * to null by the LOADING_SUC branch.
	 */
	JSONObject jsonObj;
	/**
	 * Index into friendList of the row the current remark, group, follow or unfollow targets;
	 * onClick sets it before starting the operation, and both the worker and the success branch
	 * read it again.
	 */
	int selectPositon;
	/**
	 * Page size and offset sent with each load; lastItemPosition becomes friendList.size() after a
	 * successful load, so after a first page of 20 rows the next request asks for offset 20.
	 */
	private int lvPageSize = 20;
	private int lastItemPosition = 0;

	// 用户的所有分组，用于移动用户到分组用
	List<JSONObject> groupList = new ArrayList<JSONObject>();
	/**
	 * Pending group changes for the selected row, filled by checkbox taps in the group popup, sent
	 * by doGroup and cleared when the popup opens and after DO_GROUP_SUC.
	 */
	List<Integer> addGroupIds = new ArrayList<Integer>();
	List<Integer> removeGroupIds = new ArrayList<Integer>();

	/**
	 * Guards scroll-triggered loads; set when a load starts and cleared when LOADING_SUC or
	 * LOADING_FAIL is handled.
	 */
	private boolean isLoading = false;

	private DisplayImageOptions options;
	ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
	
	// 异步任务
	private Thread loadThread;

	/**
	 * Created while the activity is constructed on the main thread, so its messages run there and
	 * every view and adapter update from a worker result happens in this method.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Appends the page's friendDtos to friendList, each marked visibleOper 0 so the row
			// first shows its info panel, then replaces groupList when the response says isUser is
			// 1.
			if (msg.what == LOADING_SUC) {
				progressBar.setVisibility(View.GONE);
				if (friendList == null) {
					friendList = new ArrayList<JSONObject>();
				}
				if (jsonObj != null) {
					JSONObject obj;
					try {
						// With size 0 nothing is appended, but isUser and the group list are still
						// read below.
						int size = jsonObj.getInt("size");
						if (size > 0) {
							JSONArray friends = jsonObj.getJSONArray("friendDtos");
							for (int i = 0; i < friends.length(); i++) {
								obj = friends.getJSONObject(i);
								obj.put("visibleOper", 0);
								friendList.add(obj);
							}
							mAdapter.notifyDataSetChanged();
							isLoading = false;
						}
						// isUser 1 replaces groupList wholesale with this response's friendGroups;
						// any other value keeps the groups loaded before.
						int isUser = jsonObj.getInt("isUser");
						if (isUser == 1) {
							groupList.clear();
							JSONArray groups = jsonObj.getJSONArray("friendGroups");
							for (int i = 0; i < groups.length(); i++) {
								obj = groups.getJSONObject(i);
								groupList.add(obj);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (friendList.size() == 0) {
					noData.setVisibility(View.VISIBLE);
				} else {
					// The next page starts after every row already held, e.g. 40 rows gives offset
					// 40.
					lastItemPosition = friendList.size();
					noData.setVisibility(View.GONE);
				}
				// Clearing the response means a later LOADING_SUC without a fresh parse appends
				// nothing.
				jsonObj = null;
				isLoading = false;
			} else if (msg.what == REMARK_SUC) {
				JSONObject obj = friendList.get(selectPositon);
				// Reads the text from the remark popup's field, which is still open because it is
				// dismissed only at the end of this branch.
				String remarkStr = remark.getText().toString();
				try {
					obj.put("remark", remarkStr);
					obj.put("visibleOper", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				View view = lv.getChildAt(selectPositon
						- lv.getFirstVisiblePosition());
				TextView remarkView = (TextView) view
						.findViewById(R.id.user_remark);
				remarkView.setText("(" + remarkStr + ")");
				remarkView.setVisibility(View.VISIBLE);
				LinearLayout user_info_wrap = (LinearLayout) view
						.findViewById(R.id.user_info_wrap);
				LinearLayout user_oper_wrap = (LinearLayout) view
						.findViewById(R.id.user_oper_wrap);
				user_info_wrap.setVisibility(View.VISIBLE);
				user_oper_wrap.setVisibility(View.GONE);

				popupRemarkWindow.dismiss();
				proDialog.dismiss();
			} else if (msg.what == DEL_SUC) {
				JSONObject obj = friendList.get(selectPositon);
				try {
					obj.put("isFocused", 0);
					obj.put("visibleOper", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				View view = lv.getChildAt(selectPositon
						- lv.getFirstVisiblePosition());
				TextView add_friend = (TextView) view.findViewById(R.id.add_friend);
				if (add_friend.isShown()) {
					add_friend.setText("加关注");
					add_friend.setTag(new int[]{selectPositon, 0});
					add_friend.setBackgroundColor(getResources().getColor(R.color.orange));
				} else {
					TextView do_del = (TextView) view.findViewById(R.id.do_del);
					do_del.setText("添加关注");
					do_del.setTag(new int[]{selectPositon, 0});
				}

				proDialog.dismiss();
			} else if (msg.what == ADD_SUC) {
				JSONObject obj = friendList.get(selectPositon);
				try {
					obj.put("isFocused", 1);
					obj.put("visibleOper", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				View view = lv.getChildAt(selectPositon
						- lv.getFirstVisiblePosition());
				TextView add_friend = (TextView) view.findViewById(R.id.add_friend);
				if (add_friend.isShown()) {
					add_friend.setText("已关注");
					add_friend.setTag(new int[]{selectPositon, 1});
					add_friend.setBackgroundColor(getResources().getColor(R.color.blue));
				} else {
					TextView do_del = (TextView) view.findViewById(R.id.do_del);
					do_del.setText("取消关注");
					do_del.setTag(new int[]{selectPositon, 1});
				}

				proDialog.dismiss();
			} else if (msg.what == DO_GROUP_SUC) {
				JSONObject obj = friendList.get(selectPositon);
				try {
					obj.put("visibleOper", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					JSONArray groupIdArrays = obj.getJSONArray("friendGroupIds");
					System.out.println("--------------groupIdArrays:"
							+ groupIdArrays.length());
					List<Integer> groupIds = new ArrayList<Integer>();
					if (groupIdArrays.length() > 0) {
						for (int i = 0; i < groupIdArrays.length(); i++) {
							groupIds.add(groupIdArrays.getInt(i));
						}
					}

					for (int i = 0; i < addGroupIds.size(); i++) {
						groupIds.add(addGroupIds.get(i));
					}

					for (int i = 0; i < removeGroupIds.size(); i++) {
						// get returns an Integer, so this calls remove(Object) and drops the first
						// equal value rather than removing by index.
						groupIds.remove(removeGroupIds.get(i));
					}

					JSONArray newGroupArray = new JSONArray();
					for (int i = 0; i < groupIds.size(); i++) {
						newGroupArray.put(groupIds.get(i));
					}

					obj.put("friendGroupIds", newGroupArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Pending lists are cleared only on success; on OPER_FAIL they stay so a second
				// confirm resends the same changes.
				addGroupIds.clear();
				removeGroupIds.clear();

				View view = lv.getChildAt(selectPositon
						- lv.getFirstVisiblePosition());
				LinearLayout user_info_wrap = (LinearLayout) view
						.findViewById(R.id.user_info_wrap);
				LinearLayout user_oper_wrap = (LinearLayout) view
						.findViewById(R.id.user_oper_wrap);
				user_info_wrap.setVisibility(View.VISIBLE);
				user_oper_wrap.setVisibility(View.GONE);

				popupGroupWindow.dismiss();
				proDialog.dismiss();
			} else if (msg.what == LOADING_FAIL) {
				if (friendList != null && friendList.size() != 0) {
					Toast.makeText(Friends.this, "加载数据出错！", Toast.LENGTH_LONG).show();
				} else {
					noData.setText("加载数据出错");
					noData.setVisibility(View.VISIBLE);
				}
				progressBar.setVisibility(View.GONE);
				isLoading = false;
			} else if (msg.what == OPER_FAIL) {
				if (proDialog != null) {
					proDialog.dismiss();
				}
				Toast.makeText(Friends.this, "操作失败！", Toast.LENGTH_SHORT).show();
			}

			// Drops any further queued messages with the same code so they are not handled again.
			handler.removeMessages(msg.what);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features have to be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏

		// Both extras are read before setup; a missing userId gives 0 and a missing needFinish
		// gives true.
		userId = getIntent().getIntExtra("userId", 0);
		needFinish = getIntent().getBooleanExtra("needFinish", true);
		
		super.onCreate(savedInstanceState);
		
		// Avatar display: placeholder while loading, separate images for an empty URI and a
		// failure, memory and disk caching, EXIF orientation, and corners rounded by 10 pixels.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		setContentView(R.layout.friends_content);

		noData = (TextView) findViewById(R.id.no_data);
		lv = (ListView) findViewById(R.id.data_list_wrap);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mAdapter = new FriendDataAdapter(this);
		lv.setAdapter(mAdapter);

		// The activity receives scroll events itself so it can fetch the next page.
		lv.setOnScrollListener(this);

		// 初次加载数据
		Thread thread = new Thread() {
			@Override
			public void run() {
				isLoading = true;
				loadFriends();
			}
		};
		thread.start();

	}

	@Override
	public void onBackPressed() {
		// Logs, then keeps the default back behaviour.
		Log.i(LOG_TAG, "-------------onBackPressed");

		super.onBackPressed();
	}

	/**
	 * Blocking, so call it only from a worker thread. Asks for lvPageSize rows from
	 * lastItemPosition, parses the reply into jsonObj and posts LOADING_SUC; a null body, a parse
	 * error or a non-object reply (the cast throws) falls through to LOADING_FAIL.
	 */
	private void loadFriends() {
		isLoading = true;
		// 加载更新的数据
		String url = "https://www.friends-app.example/mobileFriends/findMFriends.action?uId="
			+ userId + "&offset=" + lastItemPosition + "&maxsize=" + lvPageSize;
		try {
			// The session id from the inherited user object goes with the request.
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			if (dataListStr != null) {
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				jsonObj = (JSONObject) jsonParser.nextValue();
				Message message = new Message();
				message.what = LOADING_SUC;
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
		handler.sendMessage(message);
	}

	/**
	 * Opens the group picker for the row at selectPositon: clears pending changes, builds a
	 * GroupDataAdapter seeded with that friend's current group ids and shows a focusable popup
	 * centred on screen, 100 pixels narrower than the display width.
	 */
	public void popuGroup() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View re_oper = inflater.inflate(R.layout.friend_group, null);
		addGroupIds.clear();
		removeGroupIds.clear();

		Button group_cancel = (Button) re_oper.findViewById(R.id.group_cancel);
		Button group_sure = (Button) re_oper.findViewById(R.id.group_sure);

		TextView no_data = (TextView) re_oper.findViewById(R.id.no_data);
		ListView groupLv = (ListView) re_oper.findViewById(R.id.group_lv);
		GroupDataAdapter groupDataAdapter = new GroupDataAdapter(this,
				selectPositon);
		groupLv.setAdapter(groupDataAdapter);

		popupGroupWindow = new PopupWindow(re_oper,
				WindowConstant.displayWidth - 100,
				LayoutParams.WRAP_CONTENT);
		popupGroupWindow.setFocusable(true);
		popupGroupWindow.setBackgroundDrawable(getDrawable());
		popupGroupWindow.setOutsideTouchable(true);

		popupGroupWindow.showAtLocation(getWindow().getDecorView(),
				Gravity.CENTER, 0, 0);

		// Item taps, not the checkboxes' own clicks, update the pending add and remove lists.
		groupLv.setOnItemClickListener(onItemClickListener);

		// With no groups loaded the popup shows its no-data text instead of the list.
		if (groupList.size() > 0) {
			groupLv.setVisibility(View.VISIBLE);
			no_data.setVisibility(View.GONE);
		} else {
			groupLv.setVisibility(View.GONE);
			no_data.setVisibility(View.VISIBLE);
		}

		group_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupGroupWindow.dismiss();
			}
		});

		group_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm sends the pending changes; cancel above only closes the popup and leaves
				// them until the next popuGroup clears them.
				doGroup();
			}
		});

	}

	/**
	 * With no pending changes the popup simply closes and no request is made.
	 */
	public void doGroup() {
		if (addGroupIds.size() > 0 || removeGroupIds.size() > 0) {
			proDialog = ProgressDialog.show(Friends.this, "", "正在处理分组……");
			Thread thread = new Thread() {
				public void run() {
					try {
						// Each id becomes a repeated query parameter, e.g. addGroupIds [4, 9]
						// gives &addGroupIds=4&addGroupIds=9.
						StringBuilder addGroupSb = new StringBuilder();
						for (int i = 0; i < addGroupIds.size(); i++) {
							addGroupSb.append("&addGroupIds="
									+ String.valueOf(addGroupIds.get(i)));
						}

						StringBuilder removeGroupSb = new StringBuilder();
						for (int i = 0; i < removeGroupIds.size(); i++) {
							removeGroupSb.append("&removeGroupIds="
									+ String.valueOf(removeGroupIds.get(i)));
						}
						System.out.println("-----------removeGroupSb:"
								+ removeGroupSb.toString());

						JSONObject obj = friendList.get(selectPositon);
						int selectUserId = obj.getInt("userId");
						String url = "https://www.friends-app.example/mobileFriends/upFriendToGroups.action?friendId="
								+ selectUserId + addGroupSb.toString()
								+ removeGroupSb.toString();
						System.out.println("---------url:" + url);
						String result = HttpUtil.getRequest(url, user
								.getSessionId());

						// The reply is read as a bare integer; any value above 0 is success, and a
						// non-numeric or null reply throws and ends in OPER_FAIL.
						if (Integer.parseInt(result) > 0) {
							Message message = new Message();
							message.what = DO_GROUP_SUC;
							handler.sendMessage(message);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(OPER_FAIL);
				}
			};
			thread.start();
		} else {
			popupGroupWindow.dismiss();
		}
	}

	// 设置备注
	public void popuRemark() {
		// Stores the popup's EditText in the remark field, which doRemark and the REMARK_SUC
		// branch read later.
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View re_oper = inflater.inflate(R.layout.do_remark, null);

		Button do_cancel = (Button) re_oper.findViewById(R.id.do_cancel);
		Button do_sure = (Button) re_oper.findViewById(R.id.do_sure);
		remark = (EditText) re_oper.findViewById(R.id.remark);

		popupRemarkWindow = new PopupWindow(re_oper,
				WindowConstant.displayWidth - 100,
				LayoutParams.WRAP_CONTENT);
		popupRemarkWindow.setFocusable(true);
		popupRemarkWindow.setBackgroundDrawable(getDrawable());
		popupRemarkWindow.setOutsideTouchable(true);

		popupRemarkWindow.showAtLocation(getWindow().getDecorView(),
				Gravity.CENTER, 0, 0);

		do_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupRemarkWindow.dismiss();
			}
		});

		do_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String remarkStr = remark.getText().toString();
				// Whitespace-only text is rejected here, so doRemark starts only with non-blank
				// text.
				if (!remarkStr.trim().equals("")) {
					doRemark();
				} else {
					Toast.makeText(Friends.this, "备注不能为空！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

	}

	/**
	 * Sends the remark, URL-encoded as UTF-8, for the friend at selectPositon; the reply is a JSON
	 * object whose state above 0 means success. A missing state, a non-object reply or a network
	 * error all lead to OPER_FAIL.
	 */
	public void doRemark() {
		proDialog = ProgressDialog.show(Friends.this, "", "正在保存……");
		Thread thread = new Thread() {
			public void run() {
				String dataListStr = "";
				try {
					JSONObject obj = friendList.get(selectPositon);
					int selectUserId = obj.getInt("userId");
					String url = "https://www.friends-app.example/friends/upFriendRemark.action?userId="
							+ selectUserId
							+ "&remark="
							+ URLEncoder.encode(remark.getText().toString(), "UTF-8");
					dataListStr = HttpUtil.getRequest(url, user.getSessionId());

					JSONTokener jsonParser = new JSONTokener(dataListStr);
					JSONObject jsonObj = (JSONObject) jsonParser.nextValue();

					int state = jsonObj.getInt("state");
					if (state > 0) {
						Message message = new Message();
						message.what = REMARK_SUC;
						handler.sendMessage(message);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(OPER_FAIL);
			}
		};
		thread.start();
	}

	/**
	 * Same flow as doRemark for unfollowing, with fromFriendList=1 added; on success DEL_SUC keeps
	 * the row in the list but flips it to not followed.
	 */
	public void doDelFriend() {
		proDialog = ProgressDialog.show(Friends.this, "", "正在删除……");
		Thread thread = new Thread() {
			public void run() {
				String dataListStr = "";
				try {
					JSONObject obj = friendList.get(selectPositon);
					int selectUserId = obj.getInt("userId");
					String url = "https://www.friends-app.example/friends/delFriend.action?friendId="
							+ selectUserId + "&fromFriendList=1";
					dataListStr = HttpUtil.getRequest(url, user.getSessionId());

					JSONTokener jsonParser = new JSONTokener(dataListStr);
					JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
					int state = jsonObj.getInt("state");
					if (state > 0) {
						Message message = new Message();
						message.what = DEL_SUC;
						handler.sendMessage(message);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(OPER_FAIL);
			}
		};
		thread.start();
	}
	
	/**
	 * Same flow for following the friend at selectPositon; on success ADD_SUC flips the row to
	 * followed.
	 */
	public void doAddFriend() {
		proDialog = ProgressDialog.show(Friends.this, "", "正在添加……");
		Thread thread = new Thread() {
			public void run() {
				String dataListStr = "";
				try {
					JSONObject obj = friendList.get(selectPositon);
					int selectUserId = obj.getInt("userId");
					String url = "https://www.friends-app.example/friends/addFriend.action?friendId="
							+ selectUserId;
					dataListStr = HttpUtil.getRequest(url, user.getSessionId());

					JSONTokener jsonParser = new JSONTokener(dataListStr);
					JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
					int state = jsonObj.getInt("state");
					if (state > 0) {
						Message message = new Message();
						message.what = ADD_SUC;
						handler.sendMessage(message);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(OPER_FAIL);
			}
		};
		thread.start();
	}

	// 设置popupwindow背景透明
	private Drawable getDrawable() {
		// Gives the popups a non-null background whose paint is transparent, so only their
		// inflated layout is visible.
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(
				getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}

	// 内部实现类
	class FriendDataAdapter extends BaseAdapter {
		/**
		 * Inflater for friend_item rows, taken from the context handed to the constructor.
		 */
		private LayoutInflater mInflater = null;

		public FriendDataAdapter(Context contect) {
			mInflater = (LayoutInflater) contect
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Returns 0 while friendList is still null, before the first page has arrived.
		 */
		@Override
		public int getCount() {
			int count = 0;
			if (friendList != null) {
				count = friendList.size();
			}
			return count;
		}

		/**
		 * Always null; callers read rows from friendList by position instead.
		 */
		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row through the FriendViewHolder kept in its tag, then binds it to
		 * friendList at position. Tags and listeners are set again on every call so a recycled
		 * view points at its new row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 声明该变量，是为了使用时方便一些，也可以不使用
			FriendViewHolder holder;
			if (convertView == null) {
				holder = new FriendViewHolder();
				convertView = mInflater.inflate(R.layout.friend_item, null);
				holder.user_face = (ImageView) convertView
						.findViewById(R.id.user_face);
				holder.to_oper = (ImageView) convertView
						.findViewById(R.id.to_oper);
				holder.user_info_wrap = (LinearLayout) convertView
						.findViewById(R.id.user_info_wrap);
				holder.user_oper_wrap = (LinearLayout) convertView
						.findViewById(R.id.user_oper_wrap);
				holder.do_fans = (LinearLayout) convertView
						.findViewById(R.id.do_fans);
				holder.user_name = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.user_remark = (TextView) convertView
						.findViewById(R.id.user_remark);
				holder.friends_count = (TextView) convertView
						.findViewById(R.id.friends_count);
				holder.fans_count = (TextView) convertView
						.findViewById(R.id.fans_count);
				holder.posts_count = (TextView) convertView
						.findViewById(R.id.posts_count);
				holder.user_intro = (TextView) convertView
						.findViewById(R.id.user_intro);
				holder.do_msg = (TextView) convertView
						.findViewById(R.id.do_msg);
				holder.do_remark = (TextView) convertView
						.findViewById(R.id.do_remark);
				holder.do_group = (TextView) convertView
						.findViewById(R.id.do_group);
				holder.do_del = (TextView) convertView.findViewById(R.id.do_del);
				holder.add_friend = (TextView) convertView.findViewById(R.id.add_friend);
				holder.to_msg = (TextView) convertView.findViewById(R.id.to_msg);
				convertView.setTag(holder);
			} else {
				holder = (FriendViewHolder) convertView.getTag();
			}

			// 设置数据信息
			try {
				JSONObject obj = friendList.get(position);

				// 获取用户头像
				ImageLoader.getInstance().displayImage(
						"http://www.friends-app.example/img/getImg.action?userId="
								+ obj.getInt("userId"), holder.user_face,
						options, animateFirstListener);
				 
				holder.user_name.setText(obj.getString("nickName"));
				holder.friends_count.setText("关注 "
						+ obj.getInt("focusUserCount"));
				holder.fans_count.setText("粉丝 " + obj.getInt("fansCount"));
				holder.posts_count.setText("发布 " + obj.getInt("postCount"));
				String introduction = obj.getString("introduction");
				// A missing introduction key throws JSONException, which skips the rest of this
				// try block, though the tags and listeners after it are still set.
				if (introduction != null && !introduction.trim().equals("")) {
					holder.user_intro.setTextColor(getResources().getColor(
							R.color.black));
					holder.user_intro.setText(introduction);
				} else {
					holder.user_intro.setTextColor(getResources().getColor(
							R.color.gray));
					holder.user_intro.setText("该用户还没写简介。");
				}
				
				// 处理添加关注
				if (obj.getInt("isFocused") == 1) {
					holder.add_friend.setText("已关注");
					holder.add_friend.setTag(new int[]{position, 1});
					holder.add_friend.setBackgroundColor(getResources().getColor(R.color.blue));
					holder.do_del.setText("取消关注");
				} else {
					holder.add_friend.setText("加关注");
					holder.add_friend.setTag(new int[]{position, 0});
					holder.add_friend.setBackgroundColor(getResources().getColor(R.color.orange));
					holder.do_del.setText("添加关注");
				}

				// On the signed-in user's own list the row gets the to_oper toggle and its remark;
				// on another user's list it gets follow and message buttons, except the row for
				// the signed-in user, whose do_fans area is hidden.
				if (userId == user.getUserId()) {// 自己
					holder.to_oper.setVisibility(View.VISIBLE);
					String remarkStr = obj.getString("remark");
					if (remarkStr != null && !remarkStr.trim().equals("")) {
						holder.user_remark.setVisibility(View.VISIBLE);
						holder.user_remark.setText("(" + remarkStr + ")");
					} else {
						holder.user_remark.setVisibility(View.GONE);
					}
				} else {// 别人
					if (user.getUserId() == obj.getInt("userId")) {// 自己
						holder.do_fans.setVisibility(View.GONE);
					} else {
						holder.do_fans.setVisibility(View.VISIBLE);
						holder.to_oper.setVisibility(View.GONE);
						holder.add_friend.setOnClickListener(Friends.this);
						holder.to_msg.setTag(position);
						holder.to_msg.setOnClickListener(Friends.this);
					}
				}

				// visibleOper is kept in the row's JSON, so a row scrolled away and back reopens
				// on the panel it last showed: 0 for info, anything else for operations.
				int visibleOper = obj.getInt("visibleOper");
				if (visibleOper == 0) {// 显示用户信息
					holder.user_info_wrap.setVisibility(View.VISIBLE);
					holder.user_oper_wrap.setVisibility(View.GONE);
				} else {// 显示操作
					holder.user_info_wrap.setVisibility(View.GONE);
					holder.user_oper_wrap.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			holder.friends_count.setTag(position);
			holder.friends_count.setOnClickListener(Friends.this);
			holder.fans_count.setTag(position);
			holder.fans_count.setOnClickListener(Friends.this);
			holder.posts_count.setTag(position);
			holder.posts_count.setOnClickListener(Friends.this);
			holder.do_msg.setTag(position);
			holder.do_msg.setOnClickListener(Friends.this);
			holder.do_remark.setTag(position);
			holder.do_remark.setOnClickListener(Friends.this);
			holder.do_group.setTag(position);
			holder.do_group.setOnClickListener(Friends.this);
			// optInt gives 0 when isFocused is absent, so such rows offer the follow action.
			holder.do_del.setTag(new int[]{position, friendList.get(position).optInt("isFocused")});
			holder.do_del.setOnClickListener(Friends.this);
			holder.to_oper.setTag(position);
			holder.to_oper.setOnClickListener(Friends.this);
			holder.user_name.setTag(position);
			holder.user_name.setOnClickListener(Friends.this);

			return convertView;
		}
	}

	/**
	 * One listener for every row control, chosen by view id. Most tags hold an Integer position;
	 * do_del and add_friend hold int[]{position, isFocused}.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.do_del:
			int[] tags = (int[]) v.getTag();
			selectPositon = tags[0];
			int isFriend = tags[1];
			// A tag value of 1 means the row is followed, so the tap unfollows; anything else
			// follows.
			if (isFriend == 1) {
				doDelFriend();
			} else {
				doAddFriend();
			}
			break;
		case R.id.do_msg:
			JSONObject doMsgObj = friendList.get((Integer) v.getTag());

			Intent idoMsg = new Intent(Friends.this, PrivateMsg.class);
			try {
				idoMsg.putExtra("userId", doMsgObj.getInt("userId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			startActivity(idoMsg);
			break;
		case R.id.do_remark:
			selectPositon = (Integer) v.getTag();
			popuRemark();
			break;
		case R.id.do_group:
			selectPositon = (Integer) v.getTag();
			popuGroup();

			break;
		// Flips the visible row between its info and operations panels and records the choice in
		// visibleOper, so getView restores it after scrolling.
		case R.id.to_oper:
			View view = lv.getChildAt((Integer) v.getTag()
					- lv.getFirstVisiblePosition());
			LinearLayout user_info_wrap = (LinearLayout) view
					.findViewById(R.id.user_info_wrap);
			LinearLayout user_oper_wrap = (LinearLayout) view
					.findViewById(R.id.user_oper_wrap);

			JSONObject obj = friendList.get((Integer) v.getTag());
			if (user_info_wrap.getVisibility() == View.VISIBLE) {
				try {
					obj.put("visibleOper", 1);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				user_info_wrap.setVisibility(View.GONE);
				user_oper_wrap.setVisibility(View.VISIBLE);
			} else {
				try {
					obj.put("visibleOper", 0);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				user_info_wrap.setVisibility(View.VISIBLE);
				user_oper_wrap.setVisibility(View.GONE);
			}

			break;
		case R.id.user_name:
			JSONObject userObj = friendList.get((Integer) v.getTag());

			Intent nintent = new Intent(Friends.this, OtherUserActivity.class);
			try {
				nintent.putExtra("userId",
						userObj.getInt("userId"));
				nintent.putExtra("userName", userObj.getString("nickName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(nintent);
			break;
		case R.id.friends_count:
			JSONObject friendObj = friendList.get((Integer) v.getTag());

			// Opens another instance of this screen for the tapped user; the current one closes
			// when needFinish is true.
			Intent ifrend = new Intent(Friends.this, Friends.class);
			try {
				ifrend.putExtra("userId", friendObj.getInt("userId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			startActivity(ifrend);
			if (needFinish) {
				finish();
			}
			break;
		case R.id.fans_count:
			JSONObject fansObj = friendList.get((Integer) v.getTag());

			Intent ifans = new Intent(Friends.this, Fans.class);
			try {
				ifans.putExtra("userId", fansObj.getInt("userId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			startActivity(ifans);
			if (needFinish) {
				finish();
			}
			break;
		case R.id.posts_count:
			JSONObject postObj = friendList.get((Integer) v.getTag());

			Intent ipost = new Intent(Friends.this, MyPost.class);
			try {
				ipost.putExtra("userId", postObj.getInt("userId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Opened for a result with request code 1, unlike the other navigations here.
			startActivityForResult(ipost, 1);
			break;
		case R.id.add_friend:
			// Same follow or unfollow decision as do_del, from the tag getView or a success branch
			// set.
			int[] tags1 = (int[]) v.getTag();
			selectPositon = tags1[0];
			int isFriend1 = tags1[1];
			if (isFriend1 == 1) {
				doDelFriend();
			} else {
				doAddFriend();
			}
			break;
		case R.id.to_msg:
			JSONObject msgObj = friendList.get((Integer) v.getTag());

			Intent imsg = new Intent(Friends.this, PrivateMsg.class);
			try {
				imsg.putExtra("userId", msgObj.getInt("userId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			startActivity(imsg);
			break;
		}

	}

	/**
	 * Child views of one friend_item row, kept as the row's tag so getView skips findViewById on
	 * reuse.
	 */
	class FriendViewHolder {
		ImageView to_oper;
		ImageView user_face;
		LinearLayout user_info_wrap;
		LinearLayout user_oper_wrap;
		LinearLayout do_fans;
		TextView user_name;
		TextView user_remark;
		TextView friends_count;
		TextView fans_count;
		TextView posts_count;
		TextView user_intro;
		TextView do_msg;
		TextView do_remark;
		TextView do_group;
		TextView do_del;
		TextView add_friend;
		TextView to_msg;
	}

	// 分组的适配器
	class GroupDataAdapter extends BaseAdapter {
		/**
		 * Inflater for friend_group_item rows.
		 */
		private LayoutInflater mInflater = null;
		/**
		 * Group ids the selected friend belonged to when the popup opened; it stays fixed while
		 * the popup is open and decides which boxes start checked.
		 */
		List<Integer> groupIds = new ArrayList<Integer>();

		public GroupDataAdapter(Context contect, int friendPosition) {
			mInflater = (LayoutInflater) contect
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A missing friendGroupIds key is caught and leaves groupIds empty, so every box
			// starts unchecked.
			JSONObject friendObj = friendList.get(friendPosition);
			System.out.println("-----------friendObj:" + friendObj);
			try {
				JSONArray groupIdArrays = friendObj
						.getJSONArray("friendGroupIds");
				if (groupIdArrays.length() > 0) {
					for (int i = 0; i < groupIdArrays.length(); i++) {
						groupIds.add(groupIdArrays.getInt(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			// Returns 0 when groupList is null; otherwise one row per loaded group.
			int count = 0;
			if (groupList != null)
				count = groupList.size();
			return count;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Checkbox tag 1 marks an original membership and 0 a non-member; the item listener reads
		 * this tag, not the checked state alone, to pick which pending list to change.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			System.out.println("-------------getView");
			GroupViewHolder holder;
			if (convertView == null) {
				holder = new GroupViewHolder();
				convertView = mInflater.inflate(R.layout.friend_group_item,
						null);
				holder.groupName = (TextView) convertView
						.findViewById(R.id.groupName);
				holder.state_ck = (CheckBox) convertView
						.findViewById(R.id.state_ck);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}

			try {
				JSONObject obj = groupList.get(position);
				holder.groupName.setText(obj.getString("groupName"));
				int groupId = obj.getInt("id");
				if (groupIds.contains(groupId)) {
					holder.state_ck.setTag(1);
					holder.state_ck.setChecked(true);
				} else {
					holder.state_ck.setTag(0);
					holder.state_ck.setChecked(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Child views of a group row, kept as the row's tag for reuse.
	 */
	class GroupViewHolder {
		TextView groupName;
		CheckBox state_ck;
	}

	/**
	 * For a non-member (tag 0), checking adds the id to addGroupIds and unchecking takes it out;
	 * for a member (tag 1), unchecking adds it to removeGroupIds and rechecking takes it out. Two
	 * taps on the same row cancel out, e.g. member 5 unchecked then rechecked leaves
	 * removeGroupIds empty.
	 */
	OnItemClickListener onItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			CheckBox stateCK = (CheckBox) view.findViewById(R.id.state_ck);
			int stateTag = (Integer) stateCK.getTag();

			JSONObject obj = groupList.get(position);

			System.out.println("-------------stateTag:" + stateTag);
			try {
				int groupId = obj.getInt("id");
				if (stateTag == 0) {
					if (stateCK.isChecked()) {
						stateCK.setChecked(false);
						// Casting to Integer selects remove(Object); a plain int would remove by
						// index.
						addGroupIds.remove((Integer) groupId);
					} else {
						stateCK.setChecked(true);
						addGroupIds.add(groupId);
					}
				} else {
					System.out.println("---------removeGroupIds:"
							+ removeGroupIds.size());
					if (stateCK.isChecked()) {
						stateCK.setChecked(false);
						removeGroupIds.add(groupId);
					} else {
						stateCK.setChecked(true);
						removeGroupIds.remove((Integer) groupId);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Only the idle state starts work; fling, touch scroll and any other state are just logged.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
			Log.i(LOG_TAG,
					"---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		}
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
			// Fires when the last adapter row is visible, e.g. with 20 rows last visible position
			// 19 equals count minus 1, so the next page loads from offset 20.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				synchronized (view) {
					if (!isLoading) {
						// A new load starts only when none is flagged and any earlier loadThread
						// has finished.
						if (loadThread == null || !loadThread.isAlive()) {
							progressBar.setVisibility(View.VISIBLE);
							loadThread = new Thread() {
								@Override
								public void run() {
									loadFriends();
								}
							};
							loadThread.start();
						}
					}
				}
			}
			break;
		}
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
			Log.i(LOG_TAG,
					"---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
		default: {
			Log.i(LOG_TAG,
					"---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
		}
	}

	/**
	 * Nothing happens during scrolling; paging is decided in onScrollStateChanged once scrolling
	 * stops.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
