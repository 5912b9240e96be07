/*
 * Searches for users by a text query and shows the matches in a list, fetching them from a server
 * one page at a time on background threads. onCreate reads the query and fromType from the intent
 * and starts the first load. Submitting a new query resets the paging state, bumps searchSeq and
 * loads again. Scrolling to the bottom loads the next page. loadUsers stores the parsed reply in
 * the shared field jsonObj and posts a message whose arg1 is the search number. The handler then
 * appends rows to userList and updates the offset. Row taps open a user's page or their friends,
 * fans or posts screens.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 搜索用户activity
 */
public class SearchUser extends AlertFragmentActivity implements OnClickListener, OnScrollListener{

	final static String LOG_TAG = "SearchUser";
	/**
	 * Id of the exact-match user for the current search, or 0 before one is found.
	 * onQueryTextSubmit resets it, and the handler uses it to keep that user out of the fuzzy
	 * results.
	 */
	int accurateUserId;
	private ListView lv;
	private TextView noDataTV;
	private ProgressBar progressBar;
	private String searchContent;
	PopupWindow postItemOperWindow;
	/**
	 * Null until the first successful reply. It is changed only on the main thread, by the handler
	 * and by onQueryTextSubmit, and the adapter reads it directly.
	 */
	List<JSONObject> userList;
	JSONObject curSelectTaskObj;
	/**
	 * Written by loadUsers on a worker thread, then read and set back to null by the handler on
	 * the main thread.
	 */
	JSONObject jsonObj;
	private int lvPageSize = 10;
	/**
	 * Offset sent with the next request; after each reply it equals the number of rows held. With
	 * 10 rows shown, the next request asks for offset=10.
	 */
	private int myLastItemPosition = 0;
	private boolean isLoadingAll = false;
	private String htmlStr = "";
	/**
	 * Holds only loads started by scrolling, so onScrollStateChanged can skip starting one while
	 * the last is still alive.
	 */
	private Thread loadThread;
	/**
	 * Incremented on each submitted search. Every load carries the value it started with, and the
	 * handler drops replies whose value no longer matches.
	 */
	private volatile int searchSeq = 0;
	private ProgressDialog proDialog;
	private DisplayImageOptions options;
	ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
	private int fromType;//为1时关闭后跳转到UserActivity
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	UserDataAdapter mAdapter;
	/**
	 * Search history entries joined by ";3,", stored in preferences under a key that includes the
	 * current user's id.
	 */
	String historyStr = "";
	public interface OnHeadlineSelectedListener {
        public void onArticleSelected(int position);
    }
	   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this runs before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		historyStr = PreferenceUtil.getString(this, "TorvilioAndroidCommon_"+user.getUserId(), "SEARCH_HISTORY");
				
		searchContent = getIntent().getStringExtra("searchContent");
		fromType = getIntent().getIntExtra("fromType", 0);
		// Shows placeholder images while loading, for an empty address and on failure. Images are
		// cached in memory only and drawn with a corner radius of 10.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(10))
		.build();
		
		setContentView(R.layout.search_content);
		lv = (ListView) findViewById(R.id.search_list);
		noDataTV = (TextView) findViewById(R.id.no_data);
		noDataTV.setText(getResources().getString(R.string.no_search_users));
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mAdapter = new UserDataAdapter(this);
		lv.setAdapter(mAdapter);
		lv.setOnScrollListener(this);
		lv.setOnItemClickListener(itemClickListener);
		// The first page is fetched off the main thread because loadUsers makes a blocking network
		// call.
		new Thread(){
			@Override
            public void run() {
				loadUsers();
			}
		}.start();
	}
	
	/**
	 * Only the View overload is overridden, so the layout-id call in onCreate goes through the
	 * other overload and skips this log.
	 */
	@Override
	public void setContentView(View view){
		Log.i(LOG_TAG,"-------------------onCreateView");
		super.setContentView(view);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        
        // Reload the user list when a query is submitted
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // Submitting a query replaces the current results with a fresh first page for the new
        // text.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new OnQueryTextListener() {
        	@Override
            public boolean onQueryTextSubmit(String query) {
        		// The old rows are cleared right away, so they vanish before the new reply
        		// arrives.
        		if(userList != null){
        			userList.clear();
        			mAdapter.notifyDataSetChanged();
        		}
        		myLastItemPosition = 0;
        		accurateUserId = 0;
        		// Any reply still in flight from the previous search now carries an old number and
        		// is ignored by the handler.
        		searchSeq++;
        		searchContent = query;
        		// A blank query is still searched but is not added to the history.
        		if(!searchContent.trim().equals("") ){
        			// The entry is appended as ";3,"+query to historyStr, which is kept in step
        			// with what is stored.
        			historyStr = historyStr+";3,"+searchContent;
        			PreferenceUtil.putString(SearchUser.this, "TorvilioAndroidCommon_"+user.getUserId(),
        					"SEARCH_HISTORY", historyStr);
        		}
                // loadUsers is synchronized, so this load waits until any load already running has
                // finished.
                new Thread(){
        			@Override
                    public void run() {
        				loadUsers();
        			}
        		}.start();
                searchView.onActionViewCollapsed();
                return true;
            }
        	
        	@Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView, so typing does not start
                // a search.
                return false;
            }
        });
		return true;
	}
	
	/**
	 * The search and home items are consumed with true and no further action; all other items go
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		switch (item.getItemId()) {
			case R.id.action_search:
				break;
			case android.R.id.home:
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Builds an oval ShapeDrawable painted with the transparent system color.
	 */
	private Drawable getDrawable(){
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent)); 
		return bgdrawable;
	}
	
	/**
	 * Runs on a worker thread and is synchronized on the activity, so two pages are never
	 * requested at once. It posts a URL with offset and maxsize (offset=0&maxsize=10 for a first
	 * page) along with the query and session id. Success is a reply whose "state" is above 0. The
	 * success message carries no data; the handler reads jsonObj instead.
	 */
	@SuppressWarnings("deprecation")
	private synchronized void loadUsers(){
		// Captured before the request, so a search submitted during it makes this reply stale.
		final int seq = searchSeq;
		// Set before the request so scroll-to-bottom starts no other page. A page that adds
		// users, or a failed request, clears it again.
		isLoadingAll = true;
		String url = "https://www.searchapp.example/mobileFriends/searchUsers.action?offset="+myLastItemPosition+"&maxsize="
				+lvPageSize;
		try {
			Map<String, String>rawParams = new HashMap<String, String>();
			rawParams.put("searchContent", searchContent);
			String dataListStr  = HttpUtil.postRequest(url, rawParams, user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			System.out.println("----------------jsonParser:"+jsonParser);
			// A reply that is not a JSON object fails the cast, and the exception is caught below
			// and reported as a failure.
			jsonObj = (JSONObject) jsonParser.nextValue();
			int state = jsonObj.getInt("state");
			if(state > 0){
				Message message=new Message();
                message.what = LOADING_SUCCESS;
                message.arg1 = seq;
                handler.sendMessage(message);
                return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when state is 0 or less and after any exception.
		Message message=new Message();
        message.what = LOADING_FAIL;
        message.arg1 = seq;
        handler.sendMessage(message);
	}
	static final int LOADING_SUCCESS = 1;
	static final int LOADING_FAIL = 2;
	/**
	 * Created while the activity is constructed on the main thread, so messages are handled there
	 * and touching views is allowed.
	 */
	Handler handler =new Handler(){
		@Override  
        public void handleMessage(Message msg) {  
			int numAdd = 0;
			// A reply to an earlier search is dropped.
			if(msg.arg1 != searchSeq){
				return;
			}
        	if(msg.what == LOADING_SUCCESS){
        		System.out.println("-----------------TASKS_LOADING_SUCCESS");
        		progressBar.setVisibility(View.GONE);
        		// With jsonObj already null, nothing is appended and only the progress bar is
        		// hidden.
        		if(jsonObj != null){
        			if(userList == null){
        				userList = new ArrayList<JSONObject>();
        			}
        			try {
						numAdd = 0;
						// The exact match is appended before this page's fuzzy results, so it
						// heads the first page.
						if(jsonObj.getInt("hasAccurateUser")>0){
							numAdd++;
							JSONObject obj = jsonObj.getJSONObject("accurateUserDto");
							userList.add(obj);
							accurateUserId = obj.getJSONObject("user").getInt("id");
						}
						if(jsonObj.getInt("fuzzyUserSize")>0){
							// numAdd counts the server's fuzzyUserSize, not the rows actually
							// kept. With hasAccurateUser 1 and fuzzyUserSize 3, one of which is
							// the exact match, numAdd is 4 while the list grows by 3.
							numAdd +=jsonObj.getInt("fuzzyUserSize"); 
							JSONArray fuzzyUserDtos = jsonObj.getJSONArray("fuzzyUserDtos");
							for(int i=0;i< fuzzyUserDtos.length(); i++){
								JSONObject obj = fuzzyUserDtos.getJSONObject(i);
								// Skips the exact-match user so it is not listed twice.
								// accurateUserId keeps its value from earlier pages of the same
								// search, and starts at 0.
								if(obj.getJSONObject("user").getInt("id")!=accurateUserId){
									userList.add(obj); 
								}
							}
						}
						// When a page adds nothing, isLoadingAll stays true from loadUsers, so
						// scrolling to the bottom stops asking for more pages.
						if(numAdd > 0){
							isLoadingAll = false;
						}
					} catch (JSONException e) {
						// Rows parsed before the error stay in the list.
						e.printStackTrace();
					}
        			mAdapter.notifyDataSetChanged();
        			if(userList != null && userList.size() > 0){
            			lv.setVisibility(View.VISIBLE);
            			// The next page starts after the rows held; 11 rows give offset=11.
            			myLastItemPosition = userList.size();
            			noDataTV.setVisibility(View.GONE);
            		}else{
            			lv.setVisibility(View.GONE);
            			noDataTV.setVisibility(View.VISIBLE);
            		}
        			// Cleared so the same reply can never be appended twice.
        			jsonObj = null;
        		}
        		
        	}else if(msg.what == LOADING_FAIL){
        		// With no rows on screen, the error replaces the list. Otherwise a toast is shown,
        		// and isLoadingAll is cleared so reaching the bottom can retry.
        		if(userList == null || userList.size() == 0){
        			noDataTV.setText("加载数据出错");
        			lv.setVisibility(View.GONE);
        			noDataTV.setVisibility(View.VISIBLE);
        		}else{
        			Toast.makeText(SearchUser.this, "加载数据出错！", Toast.LENGTH_LONG).show();
        		}
        		progressBar.setVisibility(View.GONE);
        		isLoadingAll = false;
        	}
        	// Removes any other messages with this code that are still queued.
        	handler.removeMessages(msg.what);
        }  
	};
	
	/**
	 * Holds a row's child views so findViewById runs once per inflated row and not on every bind.
	 */
	class UserViewHolder  {
		ImageView user_face;
		TextView user_name;//姓名
		TextView user_remark;//备注
		TextView friends_count;
		TextView fans_count;
		TextView posts_count;
		TextView user_intro;//简介
		LinearLayout user_info_wrap;//最外层的layout
		
	}
	
	/**
	 * Binds each JSON row of userList to a search_user_item layout.
	 */
	class UserDataAdapter extends BaseAdapter{

		private LayoutInflater mInflater = null;

		public UserDataAdapter(Context context)
	    {
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }	
		
		public int getCount() {
			// Reports 0 while userList is still null, so the list shows no rows before the first
			// reply.
			int count = 0;
			if(userList != null ){
				count = userList.size();
			}
			
			return count;
		}
		
		public Object getItem(int position) {
			// Click handlers read userList by position, so no item object is needed here.
			return null;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressWarnings("deprecation")
		public View getView(final int position, View convertView, ViewGroup parent) {
			UserViewHolder holder = null;
			if (convertView == null) {
				holder = new UserViewHolder();
				convertView = mInflater.inflate(R.layout.search_user_item, null);
				holder.user_face = (ImageView) convertView.findViewById(R.id.user_face);
				holder.user_info_wrap = (LinearLayout) convertView.findViewById(R.id.user_info_wrap);
				holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
				holder.user_remark = (TextView) convertView.findViewById(R.id.user_remark);
				holder.friends_count = (TextView) convertView.findViewById(R.id.friends_count);
				holder.fans_count = (TextView) convertView.findViewById(R.id.fans_count);
				holder.posts_count = (TextView) convertView.findViewById(R.id.posts_count);
				holder.user_intro = (TextView) convertView.findViewById(R.id.user_intro);
				
				convertView.setTag(holder);
			} else {
				holder = (UserViewHolder) convertView.getTag();
			}
			// A missing JSON field stops binding at that point, and a recycled row keeps its old
			// text in the views not yet set.
			try {
				JSONObject obj = userList.get(position);
				JSONObject userObj = obj.getJSONObject("user");
				JSONObject userInfoObj = obj.getJSONObject("userInfo");
				// The avatar is fetched by user id from the image endpoint.
				ImageLoader.getInstance().displayImage("http://www.searchapp.example/img/getImg.action?userId="+
						userObj.getInt("id"), holder.user_face, options, animateFirstListener);
				holder.user_name.setText(userObj.getString("nickName"));
				holder.friends_count.setText("关注 "+userInfoObj.getInt("focusUserCount"));
				holder.fans_count.setText("粉丝 "+userInfoObj.getInt("fansCount"));
				holder.posts_count.setText("发布 "+userInfoObj.getInt("postCount"));
				// A blank introduction is replaced by gray placeholder text; a real one is shown
				// in black.
				if(!userInfoObj.getString("introduction").trim().equals("")){
					holder.user_intro.setTextColor(getResources().getColor(R.color.black));
					holder.user_intro.setText(userInfoObj.getString("introduction"));
				}else{
					holder.user_intro.setTextColor(getResources().getColor(R.color.gray));
					holder.user_intro.setText("该用户还没写简介。");
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Positions are stored on every bind because recycled rows move to new positions, and
			// onClick reads the tag back as an Integer.
			holder.friends_count.setTag(position);
			holder.friends_count.setOnClickListener(SearchUser.this);
			holder.fans_count.setTag(position);
			holder.fans_count.setOnClickListener(SearchUser.this);
			holder.posts_count.setTag(position);
			holder.posts_count.setOnClickListener(SearchUser.this);
			holder.user_name.setTag(position);
			holder.user_name.setOnClickListener(SearchUser.this);
			return convertView;
		}
	}
	
	ListView.OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A click can only come from a shown row, so userList is non-null here.
			curSelectTaskObj = userList.get(position);
			try {
				// A row is a user: open that user's page.
				JSONObject userObj = curSelectTaskObj.getJSONObject("user");
				Intent intent = new Intent(SearchUser.this, OtherUserActivity.class);
				intent.putExtra("userId", userObj.getInt("id"));
				intent.putExtra("userName", userObj.getString("nickName"));
				// Request code 1 is used, and onActivityResult only logs the result.
				startActivityForResult(intent, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
    };

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
		Log.i(LOG_TAG,"------------------------onActivityResult-------------resultCode:"+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	/**
	 * The lifecycle callbacks from here only log and then defer to the superclass.
	 */
	@Override
	public void onStart() {
		Log.i(LOG_TAG,"------------------------onStart-------------");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		Log.i(LOG_TAG,"------------------------onResume-------------");
		super.onResume();
	}
	
	@Override
	public void onPause() {
		Log.i(LOG_TAG,"------------------------onPause-------------");
		super.onPause();
	}
	
	@Override
	public void onStop() {
		Log.i(LOG_TAG,"------------------------onStop-------------");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG,"------------------------onDestroy-------------");
		// Opens UserActivity when the screen closes, so the user lands there instead of wherever
		// they came from. A rotation destroys the screen without closing it.
		if(fromType == 1 && isFinishing()){
			Intent intent = new Intent(this, UserActivity.class);
			startActivity(intent);
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		
		// Each clickable child carries its row position as a tag, and the view id picks the target
		// screen.
		switch (v.getId()) {
			case R.id.user_name:
				JSONObject obj = userList.get((Integer)v.getTag());
				Intent intent = new Intent(SearchUser.this, OtherUserActivity.class);
				try {
					JSONObject userObj = obj.getJSONObject("user");
					intent.putExtra("userId", userObj.getInt("id"));
					intent.putExtra("userName", userObj.getString("nickName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The screen is started even if reading the JSON failed, just without the extras.
				startActivity(intent);
				break;
			case R.id.friends_count:
				obj = userList.get((Integer)v.getTag());
				intent = new Intent(SearchUser.this, Friends.class);
				try {
					intent.putExtra("userId", obj.getJSONObject("user").getInt("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
				break;
			case R.id.fans_count:
				obj = userList.get((Integer)v.getTag());
				intent = new Intent(SearchUser.this, Fans.class);
				try {
					intent.putExtra("userId", obj.getJSONObject("user").getInt("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
				break;
			case R.id.posts_count:
				obj = userList.get((Integer)v.getTag());
				intent = new Intent(SearchUser.this, MyPost.class);
				try {
					intent.putExtra("userId", obj.getJSONObject("user").getInt("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// With fromType 1, UserActivity is opened first, under MyPost, and not again by
				// onDestroy, so Back from the posts lands on it.
				if(fromType == 1){
					startActivity(new Intent(this, UserActivity.class));
					fromType = 0;
				}
				startActivity(intent);
				// The search screen closes, so Back from the posts does not return here.
				finish();
				break;
			
		}
		
	}

	/**
	 * Loading more pages is driven only by the list coming to rest.
	 */
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {  
          // 当不滚动时  
          case OnScrollListener.SCROLL_STATE_IDLE:  
              Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
              
              // 判断是否滚动到底部  
              if (view.getLastVisiblePosition() == view.getCount() - 1) {  
	              synchronized (view) {
	            	  // Two guards prevent a second page request: isLoadingAll, which stays set
	            	  // after an empty page, and a scroll load whose thread is still alive.
	            	  if(!isLoadingAll && (loadThread == null || !loadThread.isAlive())){
		            	  progressBar.setVisibility(View.VISIBLE);
		          		  //滚动到底部，加载更多用户
	              			loadThread = new Thread(){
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
          //滚动时  
          case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  
       	   Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
            break;  
          //惯性滑动时  
          case OnScrollListener.SCROLL_STATE_FLING: 
        	  Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
        	  break;
          default: 
          	Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");	  
              break;  
        } 
    }

	/**
	 * Left empty because paging relies only on scroll state changes.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	
}
