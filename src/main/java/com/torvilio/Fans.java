/*
 * Activity that shows a paged list of the users who follow a given user, fetched as JSON from a
 * server on background threads and handed to the main thread through a Handler. onCreate reads the
 * logged-in user and the target userId, binds the adapter and starts a first call to loadFans.
 * loadFans parks the parsed reply in jsonObj and posts LOADING_SUC or LOADING_FAIL, and the
 * handler appends entries to fansList and advances the paging offset. Reaching the last row while
 * idle starts the next page. Row taps reach onClick through view tags: follow toggles run a
 * request thread whose result the handler writes back into the entry and the visible row, and
 * other taps open screens for that row's user.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.application.MainApplication;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;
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

public class Fans extends AlertFragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener {

	static final String LOG_TAG = "Fans";
	/**
	 * Message codes sent from worker threads to the handler, which branches on them in
	 * handleMessage.
	 */
	static final int LOADING_SUC = 1;
	static final int REMARK_SUC = 2;
	static final int DEL_SUC = 3;
	static final int DO_GROUP_SUC = 4;
	static final int ADD_SUC = 5;
	static final int LOADING_FAIL = 6;
	static final int OPER_FAIL = 7;
	ListView lv;
	TextView noData;
	/**
	 * Entries from every loaded page, in server order; null until the first LOADING_SUC, and the
	 * adapter reports zero rows while it is null.
	 */
	List<JSONObject> fansList;
	/**
	 * Hand-off slot: written by loadFans on a worker thread, read and then reset to null by the
	 * handler.
	 */
	JSONObject jsonObj;
	/**
	 * List index of the row whose follow button was tapped; set in onClick before doDelFriend or
	 * doAddFriend, then read by the worker and the handler.
	 */
	int selectPositon;

	ProgressBar progressBar;

	/**
	 * Taken from the intent, default true; when true, opening the friends or fans screen for a row
	 * also finishes this one.
	 */
	private boolean needFinish = true;

	private ProgressDialog proDialog;
	private User user;
	private int userId;
	/**
	 * lastItemPosition is the request offset and equals the number of entries held; after two full
	 * pages it is 40, so the next request asks for offset=40&maxsize=20.
	 */
	private int lvPageSize = 20;
	private int lastItemPosition = 0;
	/**
	 * Set while a page request is in flight so the scroll listener does not start a second one.
	 */
	private boolean isLoading = false;

	FriendDataAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainApplication application = (MainApplication) getApplication();
		user = application.getUser_2();
		// Defaults to 0 when the caller passes no userId extra.
		userId = getIntent().getIntExtra("userId", 0);
		needFinish = getIntent().getBooleanExtra("needFinish", true);

		super.onCreate(savedInstanceState);

		// Rounded avatars with radius 10, cached in memory only, with stub, empty and error images
		// for each load state.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub) // resource or drawable
		.showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
		.showImageOnFail(R.drawable.ic_error) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(10))
		.build();

		setContentView(R.layout.friends_content);
		noData = (TextView)findViewById(R.id.no_data);
		noData.setText("还没有用户对你关注");
		lv = (ListView)findViewById(R.id.data_list_wrap);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);

		mAdapter = new FriendDataAdapter(this);
		lv.setAdapter(mAdapter);
		// The scroll listener drives paging; see onScrollStateChanged.
		lv.setOnScrollListener(this);

		//重新刷新列表
		new Thread(){
			public void run() {
				isLoading = true;
				loadFans();
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		Log.i(LOG_TAG, "-------------onBackPressed");
		super.onBackPressed();

	}

	/**
	 * Runs on a worker thread and reports only through the handler. A non-null reply that parses
	 * is stored in jsonObj and ends with LOADING_SUC; a null reply, a parse error or any other
	 * exception falls through to LOADING_FAIL, and the early return keeps both from being sent.
	 */
	private void loadFans(){
		isLoading = true;
		String url = "https://www.app-host.example/mobileFriends/findMFans.action?uId="+userId+"&offset="+lastItemPosition+"&maxsize="+lvPageSize;

		try{
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			if(dataListStr!=null){
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				// A reply whose top-level value is not an object fails this cast, and the generic
				// catch turns that into LOADING_FAIL.
				jsonObj = (JSONObject) jsonParser.nextValue();

				Message message = new Message();
				message.what = LOADING_SUC;
				handler.sendMessage(message);
				return;
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		Message message = new Message();
		message.what = Fans.LOADING_FAIL;
		handler.sendMessage(message);
	}

	/**
	 * Shows a blocking progress dialog on the main thread, then sends the request on a worker. The
	 * target id comes from userDto.user.id of the selected entry. A state above zero posts
	 * DEL_SUC; any other state or any exception posts OPER_FAIL, which dismisses the dialog.
	 */
	public void doDelFriend(){
		proDialog = ProgressDialog.show(this, "", "正在删除……");
		new Thread(){
			@Override
			public void run() {
				try{
					int selectUserId = fansList.get(selectPositon).getJSONObject("userDto").getJSONObject("user").getInt("id");
					String url = "https://www.app-host.example/friends/delFriend.action?friendId="+selectUserId+"&fromfansList=1";;
					String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					if(json.getInt("state")> 0){
						Message msg = new Message();
						msg.what = DEL_SUC;
						handler.sendMessage(msg);
						return;
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(OPER_FAIL);
			}
		}.start();
	}

	/**
	 * Same flow as doDelFriend, but the target id is read from the entry's top-level userId field,
	 * and success posts ADD_SUC.
	 */
	public void doAddFriend(){
		proDialog = ProgressDialog.show(this, "", "正在添加……");
		new Thread(){
			@Override
			public void run() {
				try{
					int selectUserId = fansList.get(selectPositon).getInt("userId");
					String url = "https://www.app-host.example/friends/addFriend.action?friendId="+selectUserId;;
					String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					JSONObject json = (JSONObject) jsonParser.nextValue();
					if(json.getInt("state")> 0){
						Message msg = new Message();
						msg.what = ADD_SUC;
						handler.sendMessage(msg);
						return;
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(OPER_FAIL);
			}
		}.start();
	}

	/**
	 * Dispatches on the tapped view's id. getView tags each clickable view with its row position,
	 * or with int[]{position, flag} for follow buttons, so every branch gets its entry from
	 * fansList by that position.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.do_del:
				// Flag 1 means the row's user is followed, so the tap unfollows; any other value
				// follows.
				int[] delTags = (int[])v.getTag();
				selectPositon = delTags[0];
				int isDelFriend = delTags[1];

				if(isDelFriend==1){
					doDelFriend();
				}else{
					doAddFriend();
				}

				break;
			case R.id.to_oper:
				// Switches the row's parent between its info panel and its operations panel,
				// whichever is showing.
				View paretView = (View)v.getParent();
				LinearLayout user_info_wrap = (LinearLayout)paretView.findViewById(R.id.user_info_wrap);
				LinearLayout user_oper_wrap = (LinearLayout)paretView.findViewById(R.id.user_oper_wrap);
				if(user_info_wrap.getVisibility()==View.VISIBLE){
					user_info_wrap.setVisibility(View.GONE);
					user_oper_wrap.setVisibility(View.VISIBLE);
				}else{
					user_info_wrap.setVisibility(View.VISIBLE);
					user_oper_wrap.setVisibility(View.GONE);
				}
				break;
			case R.id.user_name:
				int positon11 = (Integer)v.getTag();
				JSONObject obj11 = fansList.get(positon11);
				Intent intent11 = new Intent(this, OtherUserActivity.class);
				try {
					intent11.putExtra("userId", obj11.getJSONObject("userDto").getJSONObject("user").getInt("id"));
					intent11.putExtra("userName", obj11.getString("nickName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent11);
				break;
			case R.id.friends_count:
				int positon1 = (Integer)v.getTag();
				JSONObject obj1 = fansList.get(positon1);
				Intent intent1 = new Intent(this, Friends.class);
				try {
					intent1.putExtra("userId", obj1.getJSONObject("userDto").getJSONObject("user").getInt("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent1);
				// Only when the caller allowed it; the target is a new screen, not this one
				// reused.
				if(needFinish){
					finish();
				}
				break;
			case R.id.fans_count:
				int positon2 = (Integer)v.getTag();
				JSONObject obj2 = fansList.get(positon2);
				Intent intent2 = new Intent(this, Fans.class);
				try {
					intent2.putExtra("userId", obj2.getJSONObject("userDto").getJSONObject("user").getInt("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent2);
				if(needFinish){
					finish();
				}
				break;
			case R.id.posts_count:
				int positon = (Integer)v.getTag();
				JSONObject obj = fansList.get(positon);
				Intent intent3 = new Intent(this, MyPost.class);
				try {
					intent3.putExtra("userId", obj.getJSONObject("userDto").getJSONObject("user").getInt("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent3);
				// Unlike the friends and fans branches, this one finishes regardless of
				// needFinish.
				finish();
				break;
			case R.id.add_friend:
				// getView sets this tag to {position, isFocused}, and the handler rewrites it
				// after each toggle, so a second tap reverses the first.
				int[] addTags = (int[])v.getTag();
				selectPositon = addTags[0];
				int isFriend = addTags[1];

				if(isFriend==1){
					doDelFriend();
				}else{
					doAddFriend();
				}

				break;
			case R.id.to_msg:
				int positon4 = (Integer)v.getTag();
				JSONObject obj4 = fansList.get(positon4);
				Intent intent4 = new Intent(this, PrivateMsg.class);
				try {
					intent4.putExtra("userId", obj4.getJSONObject("userDto").getJSONObject("user").getInt("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent4);
				break;
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// do nothing

	}
	/*
	 * (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	public void onScrollStateChanged(final AbsListView view,
			int scrollState) {
		// Only SCROLL_STATE_IDLE does anything; the other states just log.
		switch(scrollState){

		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
			// True when the last adapter row is on screen, for example last visible position 19
			// with 20 rows loaded.
			if(view.getLastVisiblePosition()==(view.getCount()-1)){
				synchronized(view){
					// Starts a page load only if none is flagged and the last scroll-started
					// thread has ended; the check and the start are done under one lock on the
					// list view.
					if(!isLoading&&(loadThread==null||!loadThread.isAlive())){
						// Hidden again by the handler on both LOADING_SUC and LOADING_FAIL.
						progressBar.setVisibility(View.VISIBLE);
						loadThread = new Thread(){
							public void run() {
								loadFans();
							}
						};
						loadThread.start();

					}
				}
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		default:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;

		}

	}
	private Thread loadThread;

	/**
	 * Rows are drawn straight from fansList; getItem returns null, so click handling looks entries
	 * up by the position stored in view tags instead.
	 */
	class FriendDataAdapter extends BaseAdapter {
		private LayoutInflater mInflater=null;
		public FriendDataAdapter(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public int getCount() {
			return fansList!=null?fansList.size():0;
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row and caches its views in a FriendViewHolder only when there is no recycled
		 * view; a recycled row gets its holder from the tag and is fully rebound below.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendViewHolder holder=null;
			if (convertView == null) {
				holder=new FriendViewHolder();
				convertView = mInflater.inflate(R.layout.friend_item, null);
				holder.user_face = (ImageView)convertView.findViewById(R.id.user_face);
				holder.to_oper = (ImageView)convertView.findViewById(R.id.to_oper);
				holder.user_info_wrap = (LinearLayout)convertView.findViewById(R.id.user_info_wrap);
				holder.user_oper_wrap = (LinearLayout)convertView.findViewById(R.id.user_oper_wrap);
				holder.do_fans = (LinearLayout)convertView.findViewById(R.id.do_fans);
				holder.user_name = (TextView)convertView.findViewById(R.id.user_name);
				holder.user_remark = (TextView)convertView.findViewById(R.id.user_remark);
				holder.friends_count = (TextView)convertView.findViewById(R.id.friends_count);
				holder.fans_count = (TextView)convertView.findViewById(R.id.fans_count);
				holder.posts_count = (TextView)convertView.findViewById(R.id.posts_count);
				holder.user_intro = (TextView)convertView.findViewById(R.id.user_intro);
				holder.add_friend = (TextView)convertView.findViewById(R.id.add_friend);
				holder.to_msg = (TextView)convertView.findViewById(R.id.to_msg);
				convertView.setTag(holder);
			}else{
				holder=(FriendViewHolder) convertView.getTag();
			}

			try {
				// Each entry holds userDto.user (id, nickName), userDto.userInfo (counts and
				// introduction) and a top-level isFocused flag.
				JSONObject obj = fansList.get(position);
				JSONObject userDto = obj.getJSONObject("userDto");
				JSONObject userObj = userDto.getJSONObject("user");
				JSONObject userInfoObj = userDto.getJSONObject("userInfo");

				// The avatar is fetched by user id with the shared options, so stub, error and
				// rounding rules apply.
				ImageLoader.getInstance().displayImage("http://www.app-host.example/img/getImg.action?userId="+userObj.getInt("id"), holder.user_face,
						options, animateFirstListener);
				holder.user_name.setText(userObj.getString("nickName"));
				holder.friends_count.setText("关注 "+userInfoObj.getInt("focusUserCount"));
				holder.fans_count.setText("粉丝 "+userInfoObj.getInt("fansCount"));
				holder.posts_count.setText("发布 "+userInfoObj.getInt("postCount"));

				String introduction = userInfoObj.getString("introduction");
				// A blank or whitespace-only introduction shows a gray placeholder, and a real one
				// is drawn in black.
				if(introduction==null||introduction.trim().equals("")){
					holder.user_intro.setTextColor(Fans.this.getResources().getColor(R.color.gray));
					holder.user_intro.setText("该用户还没写简介。");
				}else{
					holder.user_intro.setTextColor(Fans.this.getResources().getColor(R.color.black));
					holder.user_intro.setText(userInfoObj.getString("introduction"));
				}
				

				//列表项是登录用户本人时隐藏关注按钮
				if(user.getUserId()==userObj.getInt("id")){
					holder.do_fans.setVisibility(View.GONE);
				}else{

					holder.do_fans.setVisibility(View.VISIBLE);

					if(obj.getInt("isFocused")==1){
						holder.add_friend.setText("已关注");
						holder.add_friend.setTag(new int[]{position,1});
						holder.add_friend.setBackgroundColor(Fans.this.getResources().getColor(R.color.blue));
					}else{						
						holder.add_friend.setText("加关注");
						holder.add_friend.setTag(new int[]{position,0});
						holder.add_friend.setBackgroundColor(Fans.this.getResources().getColor(R.color.orange));
					}
				}
				// The operations toggle is hidden on every row of this list.
				holder.to_oper.setVisibility(View.GONE);
				holder.add_friend.setOnClickListener(Fans.this);

				holder.to_msg.setTag(position);
				holder.to_msg.setOnClickListener(Fans.this);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			holder.friends_count.setTag(position);
			holder.friends_count.setOnClickListener(Fans.this);
			holder.fans_count.setTag(position);
			holder.fans_count.setOnClickListener(Fans.this);
			holder.posts_count.setTag(position);
			holder.posts_count.setOnClickListener(Fans.this);
			holder.to_oper.setTag(position);
			holder.to_oper.setOnClickListener(Fans.this);
			holder.user_name.setTag(position);
			holder.user_name.setOnClickListener(Fans.this);
			return convertView;
		}
	}

	class FriendViewHolder {
		LinearLayout user_info_wrap;
		LinearLayout user_oper_wrap;
		ImageView user_face;
		TextView user_name;
		ImageView to_oper;
		TextView friends_count;
		TextView to_msg;
		TextView fans_count;
		TextView posts_count;
		TextView user_intro;
		TextView user_remark;
		LinearLayout do_fans;
		TextView add_friend;
	}

	/**
	 * Created with the activity, so it runs on the thread that constructs it, the main thread;
	 * worker results change views only here.
	 */
	Handler handler= new Handler(){
		/*
		 * (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==LOADING_SUC){
				progressBar.setVisibility(View.GONE);

				if(fansList==null){
					fansList = new ArrayList<JSONObject>();
				}
				if(jsonObj!=null){
					try {
						// A page with size 0 appends nothing, and isLoading is still reset further
						// down.
						int size = jsonObj.getInt("size");
						if(size>0){
							JSONArray fanses = jsonObj.getJSONArray("fanses");
							for(int i=0;i<fanses.length();i++){
								JSONObject obj = fanses.getJSONObject(i);
								fansList.add(obj);
							}
							mAdapter.notifyDataSetChanged();
							isLoading = false;
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(fansList.size()==0){
					noData.setVisibility(View.VISIBLE);
				}else{
					// Next offset equals the number of entries held, so each request continues
					// where the last one ended.
					lastItemPosition = fansList.size();
					noData.setVisibility(View.GONE);
				}

				// Cleared so a stale reply is not appended twice.
				jsonObj = null;
				isLoading = false;

			}else if(msg.what==Fans.DEL_SUC){
				// Updates the stored entry so the row redraws correctly after recycling, then
				// patches the visible row directly instead of refreshing the whole list.
				JSONObject object = fansList.get(selectPositon);
				try {
					object.put("isFocused",0);
				}catch (JSONException e) {
					e.printStackTrace();
				}
				// Child index is adapter position minus the first visible position; position 25
				// with first visible 20 gives child 5.
				View view = lv.getChildAt(selectPositon-lv.getFirstVisiblePosition());
				TextView add_friend = (TextView)view.findViewById(R.id.add_friend);
				add_friend.setText("加关注");
				add_friend.setTag(new int[]{selectPositon,0});
				add_friend.setBackgroundColor(Fans.this.getResources().getColor(R.color.orange));
				proDialog.dismiss();

			}else if(msg.what==Fans.ADD_SUC){
				JSONObject object = fansList.get(selectPositon);
				try {
					object.put("isFocused", 1);
				}catch (JSONException e) {
					e.printStackTrace();
				}
				View view = lv.getChildAt(selectPositon-lv.getFirstVisiblePosition());
				TextView add_friend = (TextView)view.findViewById(R.id.add_friend);
				add_friend.setText("已关注");
				add_friend.setTag(new int[]{selectPositon,1});
				add_friend.setBackgroundColor(Fans.this.getResources().getColor(R.color.blue));
				proDialog.dismiss();
			}else if(msg.what==Fans.LOADING_FAIL){

				// With nothing loaded the empty-state label shows the error; once rows exist a
				// toast is used so the list stays visible.
				if(fansList==null||fansList.size()==0){
					noData.setText("加载数据出错！");
					noData.setVisibility(View.VISIBLE);
				}else{
					Toast.makeText(Fans.this, "加载数据出错！", Toast.LENGTH_LONG).show();
				}
				progressBar.setVisibility(View.GONE);
				isLoading = false;
			}else if(msg.what==Fans.OPER_FAIL){
				if(proDialog!=null){
					proDialog.dismiss();
				}
				Toast.makeText(Fans.this, "操作失败！", Toast.LENGTH_SHORT).show();
			}
			// Drops any queued messages with the same code.
			handler.removeMessages(msg.what);
		}
	};

	private DisplayImageOptions options;
	/**
	 * Listener passed to every avatar load in getView.
	 */
	ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();

}
