/*
 * Shows search results for posts, tasks or tracks in a paged list. A worker thread posts the query
 * to the content-search endpoint, and the main-thread handler receives each parsed page, appends
 * it to postList and refreshes the adapter. The first page loads when the screen is created.
 * Submitting a query from the action bar clears the list and restarts at offset zero, and
 * scrolling to the last row once the list settles fetches the next page. These paths share three
 * fields: myLastItemPosition is the next offset, isLoadingMyPost keeps loads from overlapping, and
 * searchCount lets the handler drop pages of an earlier query. Each row shows a post, or its
 * track, record or task announcement, with clickable spans and image grids that open detail,
 * image, task or track screens.
 */
package com.torvilio;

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
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The class is its own scroll listener, which drives paging, and its own click listener. The user
 * field, used for the session id, the history key and the owner check, comes from the superclass.
 */
public class SearchPost extends AlertFragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener{
	
	static final String LOG_TAG = "SearchPost";
	/**
	 * Codes that the handler switches on. Only LOADING_SUCCESS and LOADING_FAIL come from
	 * loadPost, and both carry in arg1 the query count their load started under.
	 */
	static final int LOADING_SUCCESS = 1; 
	static final int POST_REFRESH = 2;
	static final int DISMISS_POPUWINDOW = 3;
	static final int DOWN_REFRESH_SUCCESS = 5;
	static final int LOADING_FAIL = 6;
	
	/**
	 * Rows gathered across every page of the current query. It stays null until the first
	 * successful page, is appended to only by the handler on the main thread, and is cleared when
	 * a new query is submitted.
	 */
	List<JSONObject> postList;
	PostListAdapter mAdapter;
		
	private ListView lv;
		
	/**
	 * Sent as maxsize, so each request asks for at most 10 rows starting at myLastItemPosition.
	 */
	private int lvPageSize = 10;
	
	/**
	 * Only loads started by scrolling are kept here, so a still-running one of them blocks another
	 * scroll-triggered load.
	 */
	private Thread loadThread;
	
	/**
	 * Set true when loadPost starts. The handler clears it only on a non-empty page or a failure,
	 * so an empty page or a parse error leaves it true and scrolling starts no further load until
	 * the next query resets it.
	 */
	private boolean isLoadingMyPost= false;
	PopupWindow postItemOperWindow;
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Scratch reference to the page being handled; it is set and cleared within one
	 * LOADING_SUCCESS message.
	 */
	JSONObject jsonObj;
	private ProgressBar progressBar;
	
	private TextView noDataTV;
	
	/**
	 * Offset of the next page, equal to the row count after the last successful page, and reset to
	 * 0 on a new query. Example: after pages of 10 and 7 rows it is 17.
	 */
	private int myLastItemPosition;
	private int searchCount; // queries submitted so far; each load's messages carry the count it began under
	/**
	 * The row picked by the last touch or popup, with the view it was taken from; POST_REFRESH
	 * clears both.
	 */
	JSONObject curSelectObj;
	View curPostItemView;
	/**
	 * Image cell height for the grids: a third of the display width after subtracting 10, using
	 * integer division. Example: a width of 1080 gives 1070/3 = 356.
	 */
	private int gvImageHeight = (WindowConstant.displayWidth-10)/3;
	private SearchView searchView;
	private String searchContent;
	/**
	 * Persisted search history; each non-blank submitted query is appended to it and saved again.
	 */
	String historyStr="";
	/**
	 * 0, 1 or 2 for the type codes po, ta and tr. It keeps its default of 0 for any other code,
	 * and it is written into each history entry.
	 */
	private int searchType;
	/**
	 * Type code from the launching intent, sent unchanged as the type parameter of every search
	 * request.
	 */
	private String type;
	
	/**
	 * Text for a query with no rows, chosen in onCreate from the type code; it stays empty for an
	 * unknown code.
	 */
	String noDataStr = "";
	
	/**
	 * Runs on the main thread. loadPost runs on a worker and hands its parsed page over only
	 * in a message, so every list and view change happens here.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// A load of an earlier query is dropped before it can add its page or remove the
			// current query's message.
			if((msg.what == LOADING_SUCCESS || msg.what == LOADING_FAIL) && msg.arg1 != searchCount)
				return;
			// A positive size appends each entry of postMaps in order. A zero size adds nothing,
			// but the adapter is still refreshed and the offset is still set.
			if(msg.what == LOADING_SUCCESS){
				jsonObj = (JSONObject) msg.obj;
				progressBar.setVisibility(View.GONE);
				if(jsonObj !=null){
					if(postList==null)
						postList = new ArrayList<JSONObject>();
					try{
						int size = jsonObj.getInt("size");
						if(size > 0){
							JSONArray postMaps = jsonObj.getJSONArray("postMaps");
							for(int i=0;i<postMaps.length();i++){
								JSONObject postMap = postMaps.getJSONObject(i);
								postList.add(postMap);
							}
							// Only a non-empty page clears the flag, which is what lets scrolling
							// start the next load.
							isLoadingMyPost = false;
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
					mAdapter.notifyDataSetChanged();
					// The next request's offset is the total row count, so pages follow each other
					// without overlap. Example: after 10 rows the next request sends offset=10.
					myLastItemPosition = postList.size();
				}
				// After the append, an empty list replaces the list view with the no-data text.
				// Otherwise the list is shown again, which matters after an earlier empty result
				// hid it.
				if(postList == null ||(postList!=null&&postList.size()==0)){
					lv.setVisibility(View.GONE);		
					noDataTV.setText(noDataStr);
					noDataTV.setVisibility(View.VISIBLE);
				}else{
					lv.setVisibility(View.VISIBLE);	
					noDataTV.setVisibility(View.GONE);
				}
				jsonObj = null;
				System.out.println("------------isLoadingMyPost:"+isLoadingMyPost);
			}else if(msg.what == POST_REFRESH){
				postItemOperWindow.dismiss();
				if(postList==null || postList.size()==0){
					noDataTV.setText(noDataStr);
					noDataTV.setVisibility(View.VISIBLE);
				}else{
					noDataTV.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
				}
				curSelectObj = null;
				curPostItemView = null;
			}else if(msg.what == DISMISS_POPUWINDOW){
				postItemOperWindow.dismiss();
			}else if(msg.what == LOADING_FAIL){
				if(postList == null || postList.size()==0){
					noDataTV.setText("加载数据出错");
					lv.setVisibility(View.GONE);		
					noDataTV.setVisibility(View.VISIBLE);	
				}else{
					Toast.makeText(SearchPost.this, "加载数据出错！", Toast.LENGTH_LONG).show();
				}
				isLoadingMyPost = false;
				progressBar.setVisibility(View.GONE);
			}
			// Removes any still-queued messages with the same code, so if two pages of the current
			// query are queued, only the first one is applied.
			handler.removeMessages(msg.what);
		}	
	};
	
	/**
	 * The no-title feature is requested before any content is set, which the window requires.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// History is stored per user under a preference name built from the user id.
		historyStr = PreferenceUtil.getString(SearchPost.this, "TorvilioAndroidCommon_"+user.getUserId(), "SEARCH_HISTORY");
		
		// Both extras are required; a missing type makes the equals call below throw.
		searchContent = getIntent().getStringExtra("searchContent");
		type = getIntent().getStringExtra("type");
		
		setContentView(R.layout.search_content);
		
		lv = (ListView) findViewById(R.id.search_list);
		noDataTV = (TextView) findViewById(R.id.no_data);
		
		// Maps the type code to searchType and to the matching no-data text.
		if(type.equals("po")){
			searchType = 0;
			noDataStr = getResources().getString(R.string.no_search_posts);
		}else if(type.equals("ta")){
			searchType = 1;
			noDataStr = getResources().getString(R.string.no_search_tasks);
		}else if(type.equals("tr")){
			searchType = 2;
			noDataStr = getResources().getString(R.string.no_search_tracks);
		}
		noDataTV.setText(noDataStr);
		
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mAdapter = new PostListAdapter(this);
		lv.setAdapter(mAdapter);
		lv.setOnScrollListener(this);
		
		// This first load is not stored in loadThread, so only isLoadingMyPost, which is set once
		// loadPost starts running, stops a scroll load from overlapping it.
		new Thread(){

			@Override
			public void run() {
				loadPost();
			}
		}.start();
		
	}

	/**
	 * Logs, then hands the view to the superclass unchanged.
	 */
	@Override
	public void setContentView(View view) {
		Log.i(LOG_TAG, "-------------------onCreateView");
		super.setContentView(view);
	}

	/**
	 * v's tag must be the row position as an Integer; that row becomes the current selection. A
	 * focusable popup with a delete button then opens just below v, sized to wrap its content in
	 * width and fixed at 100 pixels high.
	 */
	private void showPostOperWindow(View v) {
		curSelectObj = this.postList.get((Integer)v.getTag());
		curPostItemView = lv.getChildAt((Integer)v.getTag());
		
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View oper_v = inflater.inflate(R.layout.post_list_oper, null);
	    Button doDel = (Button) oper_v.findViewById(R.id.do_del);
	    
	    postItemOperWindow = new PopupWindow(oper_v,  ViewGroup.LayoutParams.WRAP_CONTENT,100);
	    postItemOperWindow.setFocusable(true);
	    postItemOperWindow.setBackgroundDrawable(this.getDrawable());
	    postItemOperWindow.setOutsideTouchable(true);
	    postItemOperWindow.showAsDropDown(v,0,0);
	    
	    // The delete button reports to this activity's onClick.
	    doDel.setOnClickListener(this);
	}

	/**
	 * Colours the range start..end of spanStr and makes it clickable. type picks the target: 0
	 * opens the track item in GeneralTrackProcess, while 1 and 2 open the task in
	 * GeneralTaskProcess; 3 and 4 open the track or task of the row's forwarded post. position is
	 * the row index in postList.
	 */
	private void setSpinningText(SpannableString spanStr,int start,int end,int type,int position) throws JSONException{
		spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), start,end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The row position and link type travel with the span as a two-int tag and are read back
		// in onClick, so each link resolves its own row when tapped.
		int[] tag = new int[2];
		tag[0] = position;
		tag[1] = type;
		spanStr.setSpan(new IntentSpan(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					int[] tags = (int[]) v.getTag();
					int position = tags[0];
					int type = tags[1];
					JSONObject postObj = postList.get(position);
					// Types 3 and 4 switch to the forwarded post and become 0 and 1. Example: type
					// 4 reads taskId from forwardPostMap and opens the task screen.
					if(type >= 3){
						postObj = postObj.getJSONObject("forwardPostMap");
						type -= 3;
					}
					// Each getInt throws JSONException on a missing key, which goes to the catch
					// below with no screen opened.
					int postUserId = postObj.getInt("postUserId");
					if(type== 0){//焦点
						int trackItemId = postObj.getInt("trackItemId");
						int findTraskItem = postObj.getInt("findTraskItem");
						// A non-positive findTraskItem means the track cannot be opened, so a
						// dialog is shown instead of navigating.
						if(findTraskItem > 0){
							String trackItemContent = postObj.getString("trackItemContent");
							int trackType = postObj.getInt("trackType");
							
							Intent intent = new Intent();
							intent.setClass(SearchPost.this, GeneralTrackProcess.class);
							intent.putExtra("trackId", trackItemId);
							intent.putExtra("trackUserId",postUserId);
							intent.putExtra("trackContent", trackItemContent);
							intent.putExtra("trackType", trackType);
							startActivityForResult(intent, 1);
						}else{
							DialogUtil.showDialog(SearchPost.this, "该焦点被删除或隐藏！", false);
						}						
					}else if(type == 1){
						int taskId = postObj.getInt("taskId");
						int findTask = postObj.getInt("findTask");
						if(findTask > 0){
							String taskTopic = postObj.getString("taskTopic");
							int taskType = postObj.getInt("taskType");
							
							Intent intent = new Intent();
							intent.setClass(SearchPost.this, GeneralTaskProcess.class);
							intent.putExtra("taskId", taskId);
							intent.putExtra("taskUserId",postUserId);
							intent.putExtra("taskTopic", taskTopic);
							intent.putExtra("taskType", taskType);
							intent.putExtra("tabIndex", 0);
							startActivityForResult(intent, 1);
						}else{
							DialogUtil.showDialog(SearchPost.this, "该任务被删除或隐藏！", false);
						}						
					}else if(type == 2){
						// Both values are read and discarded; a missing key still throws and ends
						// the click in the catch.
						postObj.getInt("findRecord");
						postObj.getInt("recordId");
						
						int taskId = postObj.getInt("taskId");
						int findTask = postObj.getInt("findTask");
						if(findTask > 0){
							String taskTopic = postObj.getString("taskTopic");
							int taskType = postObj.getInt("taskType");
							
							Intent intent = new Intent();
							intent.setClass(SearchPost.this, GeneralTaskProcess.class);
							intent.putExtra("taskId", taskId);
							intent.putExtra("taskUserId",postUserId);
							intent.putExtra("taskTopic", taskTopic);
							intent.putExtra("taskType", taskType);
							startActivityForResult(intent, 1);
						}else{
							DialogUtil.showDialog(SearchPost.this, "该记录的任务被删除或隐藏！", false);
						}						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}, tag), start,end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	/**
	 * 进行文本高亮设置
	 * @throws JSONException 
	 */
	private SpannableString setSpinningText(String textStr,int position) throws JSONException{
		SpannableString spanStr = new SpannableString(textStr);
		
		// A mention is @ followed by one or more characters other than @, ^, whitespace or colon,
		// then at most one space, colon, comma or semicolon. Example: in "hi @amy: ok" the match
		// is "@amy:", from 3 to 8. A comma is not excluded from the name part, so it is swallowed
		// there when more name characters follow.
		Pattern referer_pattern = 
				Pattern.compile("@([^@^\\s^:]{1,})([\\s\\:\\,\\;]{0,1})");
		Matcher matchr = referer_pattern.matcher(textStr);
		// index counts mentions in text order and is used as the index into toUserMaps, so the nth
		// mention maps to the nth entry.
		int index = 0;
		while(matchr.find()) {			
			spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), matchr.start(),matchr.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int[] tag = new int[2];
			tag[0] = position;
			tag[1] = index;
			spanStr.setSpan(new IntentSpan(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						int[] tags = (int[]) v.getTag();
						int position = tags[0];
						int index = tags[1];
						
						JSONObject postObj = postList.get(position);
						JSONArray toUserMaps = postObj
								.getJSONArray("toUserMaps");
						JSONObject toUserMap = toUserMaps
								.getJSONObject(index);

						// A tap only resolves and logs the mentioned user's id. When toUserMaps
						// has fewer entries than the text has mentions, getJSONObject throws and
						// the tap ends in the catch.
						int userId = toUserMap.getInt("userId");
						System.out.println("----------------cur at userId:"+userId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}			
			}, tag), matchr.start(),matchr.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			index++;
		}
		return spanStr;
	}

	/**
	 * 获取透明背景
	 * @return
	 */
	private Drawable getDrawable(){
		// Fully transparent oval used as the popup background, so only the inflated layout is
		// visible.
		ShapeDrawable bgdrawable=new ShapeDrawable(new OvalShape());    
		bgdrawable.getPaint().setColor(this.getResources().getColor(android.R.color.transparent));       
		return bgdrawable;
	}
	
	/**
	 * Row views found once per inflated row and kept as the row view's tag, so a recycled row
	 * skips all the findViewById calls.
	 */
	class ViewHolder {
		public ImageView postUserFace;
		public TextView postUserName;
		public TextView postContent;
		public RelativeLayout postWrap;
		public TextView postTime;
		public TextView repost;
		public TextView comment;
		public GridView postImgWrap;
		public TextView delForwardWrap;
		public RelativeLayout forwardPostWrap;
		public ImageView forwardPostUserFace;
		public TextView forwardPostUserName;
		public TextView forwardPostContent;
		public TextView forwardPostTime;
		public TextView forwardRepost;
		public TextView forwardComment;
		public GridView forwardPostImgWrap;
		public ImageView moreOper;		
	}
	
	/**
	 * Runs on a worker thread and touches no views. It captures searchCount before the request, so
	 * a query submitted while this request is running makes its result stale.
	 */
	private void loadPost(){
		isLoadingMyPost = true;
		int count = searchCount;
		// Offset and page size go in the query string, while the search text is sent as a form
		// parameter. Example: the second page of a post search sends offset=10&maxsize=10&type=po.
		String url = "https://www.social.example/mobileSocial/contentSearch.action?offset="+ myLastItemPosition
				+ "&maxsize=" + lvPageSize+"&type="+type;
		try {
			Map<String,String> rawParams = new HashMap<String,String>();
			rawParams.put("searchContent", searchContent);
			
			// Blocks this worker until the response arrives; the request carries the user's
			// session id.
			String dataListStr = HttpUtil.postRequest(url,rawParams,user.getSessionId());
				
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			// Handed to the handler in the message. A response whose state is not
			// positive, or any network or parse exception, ends in LOADING_FAIL.
			JSONObject page = (JSONObject) jsonParser.nextValue();
		    int state = page.getInt("state");
		    if(state > 0){
		    	Message message = new Message();
				message.what = LOADING_SUCCESS;
				message.obj = page;
				message.arg1 = count;
				handler.sendMessage(message);
				return;
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message message = new Message();
		message.what = LOADING_FAIL;
		message.arg1 = count;
		handler.sendMessage(message);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Wires the action-bar search box; each submitted query resets paging and starts a new load.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the default SearchView behaviour; nothing is
				// searched until submit.
				return false;
			}
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// The flag and offset are reset and searchCount is raised before the load starts.
				// The new load therefore begins at offset 0, and any reply still coming for the
				// old query fails the handler's count check.
				isLoadingMyPost = false;
				if(postList != null)
					postList.clear();
				mAdapter.notifyDataSetChanged();
				myLastItemPosition = 0;
				searchCount++;
				searchContent = query;
				// A blank query is still searched but is not written to history.
				if(searchContent.trim().equals("")){
				}else{
					// Appends ";<searchType>,<query>" to historyStr, for example ";0,bike" for a
					// post search.
					PreferenceUtil.putString(SearchPost.this, "TorvilioAndroidCommon_"+user.getUserId(), "SEARCH_HISTORY", historyStr += ";"+searchType+","+searchContent);
				}
				// Like the first load, this thread is not stored in loadThread.
				new Thread(){
					
					@Override
					public void run() {
						loadPost();
					}
				}.start();
				// Collapses the search box once the query is submitted.
				searchView.onActionViewCollapsed();
				return true;
			}
		});
		return true;
	}

	/**
	 * Home and the search item are consumed without any action; every other item goes to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.action_search:{
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Paging trigger: once scrolling comes to rest with the last row visible, a load of the next
	 * page starts unless one is already running.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// 空闲状态
		case SCROLL_STATE_IDLE:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
			// 判断滚动到底部
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				// Both tests are needed. loadThread covers loads started here, while
				// isLoadingMyPost covers loads started elsewhere and an empty last page.
				synchronized (view) {
					System.out.println("-----------isLoadingMyPost:"+isLoadingMyPost);
					if (!isLoadingMyPost
							&& (loadThread == null || !loadThread
									.isAlive())) {
						// The handler hides the progress bar again on both success and failure.
						progressBar.setVisibility(View.VISIBLE);
						//加载更多数据
						loadThread = new Thread() {
							@Override
							public void run() {
								loadPost();
							}
						};
						loadThread.start();
					}
				}
			}
			break;
		// 惯性滚动
		case SCROLL_STATE_FLING:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		// 手指拖动滚动
		case SCROLL_STATE_TOUCH_SCROLL:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		default:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
	}

	/**
	 * Paging is decided only when scrolling settles, so per-frame scroll events are ignored.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	/**
	 * Callback contract with one method that takes a row position.
	 */
	public interface OnHeadlineSelectedListener {
        public void onArticleSelected(int position);
    }
	
	/**
	 * Only logs the result code before passing the result to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------resultCode:"+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * These lifecycle overrides only log and defer to the superclass.
	 */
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
		super.onDestroy();
	}
	
	/**
	 * Only the add_post id does anything here: it opens the post editor with request code 1.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_post: {
				System.out.println("---------------bbs---AddMultiPost,postId:");
				Intent intent = new Intent(SearchPost.this, AddMultiPost.class);
				startActivityForResult(intent, 1);
				break;
			}
		}
	}	
	
	/**
	 * Binds postList rows to list item views. It reads postList directly, so notifyDataSetChanged
	 * must follow every change to that list.
	 */
	public class PostListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
		private DisplayImageOptions options;
		
		public PostListAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// One options object serves every avatar load in every row.
			options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.ic_empty) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_error) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.displayer(new RoundedBitmapDisplayer(10)) // 设置成圆角图片
				.build(); // 构建完成
		}
		// 获得条目数
		public int getCount() {
			// A null list, as before the first page, counts as no rows.
			int count = 0;
			if (postList != null)
				count = postList.size();
			return count;
		}
		// 获得条目
		public Object getItem(int position) {
			// Rows are read straight from postList by position, so no item object is returned
			// here.
			return null;
		}
		// 获得条目ID
		public long getItemId(int position) {
			return position;
		}
		
		// 获得条目视图
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated only when none is recycled; otherwise the holder saved in its
			// tag is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.bbs_list_item, null);
				holder.postUserFace = (ImageView) convertView.findViewById(R.id.post_user_face);
				holder.postUserName = (TextView) convertView.findViewById(R.id.post_user_name);
				holder.postContent = (TextView) convertView.findViewById(R.id.post_content);
				holder.postTime = (TextView) convertView.findViewById(R.id.post_time);
				holder.repost = (TextView) convertView.findViewById(R.id.repost);
				holder.comment = (TextView) convertView.findViewById(R.id.comment);
				holder.postImgWrap = (GridView) convertView.findViewById(R.id.post_img_wrap);
				holder.delForwardWrap = (TextView) convertView.findViewById(R.id.del_forward_wrap);
				holder.postWrap = (RelativeLayout) convertView.findViewById(R.id.post_wrap);
				holder.forwardPostWrap = (RelativeLayout) convertView.findViewById(R.id.forward_post_wrap);
				holder.forwardPostUserFace = (ImageView) convertView.findViewById(R.id.forward_post_user_face);
				holder.forwardPostUserName = (TextView) convertView.findViewById(R.id.forward_post_user_name);
				holder.forwardPostContent = (TextView) convertView.findViewById(R.id.forward_post_content);
				holder.forwardPostTime = (TextView) convertView.findViewById(R.id.forward_post_time);
				holder.forwardRepost = (TextView) convertView.findViewById(R.id.forward_repost);
				holder.forwardComment = (TextView) convertView.findViewById(R.id.forward_comment);
				holder.forwardPostImgWrap = (GridView) convertView.findViewById(R.id.forward_post_img_wrap);
				holder.moreOper = (ImageView) convertView.findViewById(R.id.more_social_oper);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject obj = postList.get(position);
				
				// Avatars are fetched by the poster's user id through the shared image loader,
				// which caches them in memory and on disk.
				ImageLoader.getInstance().displayImage("http://www.social.example/img/getImg.action?userId="+obj.getInt("postUserId"), holder.postUserFace, options,animateFirstListener);
				
			    holder.postUserName.setText(obj.getString("postUserName"));
			    
			    SpannableString spanStr = null;
			    
			    // The text is chosen in priority order: track, then record, then task, then the
			    // plain post text. Example: trackItemId 0 with recordId 5 takes the record branch
			    // even when taskId is positive.
			    if(obj.getInt("trackItemId") > 0){//焦点
			    	String trackItemContent = obj.isNull("trackItemContent") ? null : obj.getString("trackItemContent");
			    	if(trackItemContent != null){
			    		String str1 = "后面一段时间我会开始聚焦这个内容:";
			    		String str3 = "大家可以关注我的这个焦点。如果有相关信息或建议，也请帮忙告诉我。多谢了！";
			    		spanStr = new SpannableString(str1+trackItemContent+str3);
			    		int len1 = str1.length();
			    		int len2 = trackItemContent.length();
			    		// The link covers only the track text between the fixed prefix and suffix.
			    		// Example: with a 17-character prefix and a 5-character content it spans
			    		// 17 to 22.
			    		setSpinningText(spanStr, len1, len1+len2, 0, position);
					}else{
						spanStr = new SpannableString("该发布焦点已被删除");
					}
			    }else if(obj.getInt("recordId") > 0){//记录
			    	String str = null;
			    	if(obj.getInt("trackItemId")==0  ){
			    		str = "任务";
			    	}else{
			    		str = "焦点";
			    	}
			    	String recordContent = obj.isNull("recordConent") ? null : obj.getString("recordConent");
			    	String str1 = "来自"+str;
			    	if(recordContent != null){
				    	String taskTopic = obj.isNull("taskTopic") ? null : obj.getString("taskTopic");
				    	spanStr = new SpannableString(str1+taskTopic+"的记录:"+recordContent);
				    	if(taskTopic != null){
					    	int len1 = str1.length();
				    		int len2 = taskTopic.length();
				    		// Link type 1 over the topic opens the record's task, not the record
				    		// itself.
				    		setSpinningText(spanStr, len1, len1+len2, 1, position);
				    	}
			    	}else{
			    		spanStr = new SpannableString("该发布记录已被删除");
			    	}
			    }else if(obj.getInt("taskId") > 0){//任务
			    	String trackOrtaskStr = "";
			    	// taskType 0 selects one lead-in and any other value selects the other; in
			    	// both cases the link covers only the topic.
			    	if(obj.getInt("taskType") == 0){
			    		trackOrtaskStr = "要着手这个任务了:";
			    	}else{
			    		trackOrtaskStr = "创建了这个方法:";
			    	}
			    	String taskTopic = obj.isNull("taskTopic") ? null : obj.getString("taskTopic");
			    	if(taskTopic != null){
			    		String str3 = "如果有相关信息或建议，也请帮忙告诉我。多谢了！";
						spanStr = new SpannableString(trackOrtaskStr+taskTopic+str3);
						int len1 = trackOrtaskStr.length();
			    		int len2 = taskTopic.length();
			    		setSpinningText(spanStr, len1, len1+len2, 1, position);
			    	}else{
			    		spanStr = new SpannableString("该发布任务已被删除");
			    	}
			    }else{
			    	 // The HTML is reduced to plain text before mentions are highlighted, so its
			    	 // markup and formatting are not shown.
			    	 Spanned htmlContent = Html.fromHtml(obj.getString("postContent"), null, null);
					 spanStr = setSpinningText(htmlContent.toString(),position);
			    }
			    
			    holder.postContent.setText(spanStr);			    
			    // Lets the text view pass taps on to the link spans set above.
			    holder.postContent.setMovementMethod(LinkMovementMethod.getInstance());
			   
			    // The grid shows only when imgSize is positive, with one URL per entry of imgIds.
			    // The tag's second slot stays 0, which tells onImgItemClickListener to read this
			    // post's own imgIds.
			    if(obj.getInt("imgSize") > 0){
			    	holder.postImgWrap.setVisibility(View.VISIBLE);
			    	JSONArray array = obj.getJSONArray("imgIds");
					String[] imgURLS = new String[array.length()];
					for(int i=0;i<array.length();i++){
						String imgUrl = "http://www.social.example/img/get/"+array.getInt(i);
						imgURLS[i]=imgUrl;
					}
					holder.postImgWrap.setAdapter(new ImageAdapter(SearchPost.this,
									imgURLS,gvImageHeight));
					
					int tags[] = new int[2];
					tags[0] = position;
					holder.postImgWrap.setTag(tags);
					holder.postImgWrap.setOnItemClickListener(onImgItemClickListener);
			    }else{
			    	holder.postImgWrap.setVisibility(View.GONE);
			    }
			    
			    // A forwarded post with postState -1 shows only a removal notice. Any other
			    // forwarded post is rendered like the main one, but with link types 3 and 4 so
			    // that taps resolve through forwardPostMap.
			    if(obj.getInt("forwardPostId") > 0){
			    	JSONObject forwardPostMap = obj.getJSONObject("forwardPostMap");
			    	int postState = forwardPostMap.getInt("postState");
			    	if(postState == -1){
				    	holder.delForwardWrap.setVisibility(View.VISIBLE);
				    	holder.forwardPostWrap.setVisibility(View.GONE);
				    	holder.delForwardWrap.setText("该发布已被删除或被隐藏");
			    	}else{
				    	holder.delForwardWrap.setVisibility(View.GONE);
				    	holder.forwardPostWrap.setVisibility(View.VISIBLE);
				    	
				    	ImageLoader.getInstance().displayImage("http://www.social.example/img/getImg.action?userId="+forwardPostMap.getInt("postUserId"), holder.forwardPostUserFace, options,animateFirstListener);
				    	
				    	holder.forwardPostUserName.setText(forwardPostMap.getString("postUserName"));
				    	SpannableString forwardSpanStr = new SpannableString("");
				    	
				    	 if(forwardPostMap.getInt("trackItemId") > 0){//焦点
						    	String trackItemContent = forwardPostMap.isNull("trackItemContent") ? null : forwardPostMap.getString("trackItemContent");
						    	if(trackItemContent != null){
						    		String str1 = "后面一段时间我会开始聚焦这个内容:";
						    		String str3 = "大家可以关注我的这个焦点。如果有相关信息或建议，也请帮忙告诉我。多谢了！";
						    		SpannableString spanStr1 = new SpannableString(str1+trackItemContent+str3);
						    		int len1 = str1.length();
						    		int len2 = trackItemContent.length();
						    		// Type 3 marks the forwarded track, so a click on this link
						    		// reads its fields from forwardPostMap of that row's object
						    		// in postList.
						    		setSpinningText(spanStr1, len1, len1+len2, 3, position);
						    		forwardSpanStr = spanStr1;
						    	}else{
						    		forwardSpanStr = new SpannableString("该发布焦点已被删除");
						    	}
						    }else if(forwardPostMap.getInt("recordId") > 0){//记录
						    	String str = null;
								if (forwardPostMap.getInt("trackItemId") == 0) {
									str = "任务";
								} else {
									str = "焦点";
								}
								String recordContent = forwardPostMap.isNull("recordConent") ? null : forwardPostMap.getString("recordConent");
								String str1 = "来自" + str;
								if (recordContent != null) {
									String taskTopic = forwardPostMap.isNull("taskTopic") ? null : forwardPostMap.getString("taskTopic");
									SpannableString spanStr1 = new SpannableString(str1 + taskTopic
											+ "的记录:" + recordContent);
									if (taskTopic != null) {
										int len1 = str1.length();
										int len2 = taskTopic.length();
										// Type 4 opens the task behind the forwarded record.
										setSpinningText(spanStr1, len1, len1 + len2, 4, position);
									}
									forwardSpanStr = spanStr1;
								} else {
									forwardSpanStr = new SpannableString("该发布记录已被删除");
								}
						    }else if(forwardPostMap.getInt("taskId") > 0){//任务
						    	String trackOrtaskStr = "";
						    	if(forwardPostMap.getInt("taskType") == 0){
						    		trackOrtaskStr = "要着手这个任务了:";
						    	}else{
						    		trackOrtaskStr = "创建了这个方法:";
						    	}
						    	String taskTopic = forwardPostMap.isNull("taskTopic") ? null : forwardPostMap.getString("taskTopic");
						    	if(taskTopic != null){
						    		String str3 = "如果有相关信息或建议，也请帮忙告诉我。多谢了！";
						    		SpannableString spanStr1 = new SpannableString(trackOrtaskStr+taskTopic+str3);
									int len1 = trackOrtaskStr.length();
						    		int len2 = taskTopic.length();
						    		setSpinningText(spanStr1, len1, len1+len2, 4, position);
						    		forwardSpanStr = spanStr1;
						    	}else{
						    		forwardSpanStr = new SpannableString("该发布任务已被删除");
						    	}
						    }else{
						    	 Spanned forwardHtmlContent = 
						    			 Html.fromHtml(forwardPostMap.getString("postContent"), null, null);																		
						    	 forwardSpanStr = setSpinningText(forwardHtmlContent.toString(),position);
						    }
				    	
				    	holder.forwardPostContent.setText(forwardSpanStr);
				    	holder.forwardPostContent.setMovementMethod(LinkMovementMethod.getInstance());
				    	  if (forwardPostMap.getInt("imgSize") > 0) {
				    		  holder.forwardPostImgWrap.setVisibility(View.VISIBLE);
							JSONArray array = forwardPostMap.getJSONArray("imgIds");
							String[] imgURLS = new String[array.length()];
								for (int i = 0; i < array.length(); i++) {
									String imgUrl = "http://www.social.example/img/get/"
											+ array.getInt(i);
									imgURLS[i] = imgUrl;
								}
								holder.forwardPostImgWrap.setAdapter(new ImageAdapter(SearchPost.this,
												imgURLS,gvImageHeight));
	
								int tags[] = new int[2];
								tags[0] = position;
								// A second slot of 1 makes an image tap read the forwarded post's
								// imgIds.
								tags[1] = 1;
								holder.forwardPostImgWrap.setTag(tags);
								holder.forwardPostImgWrap.setOnItemClickListener(onImgItemClickListener);
						  }else {
								holder.forwardPostImgWrap.setVisibility(View.GONE);
						  }
				    	holder.forwardPostTime.setText(forwardPostMap.getString("postTime"));
				    	int repostCount = forwardPostMap.getInt("repostCount");
					    holder.forwardRepost.setText("转发("+repostCount+")");
				    	int commentCount = forwardPostMap.getInt("commentCount");
					    holder.forwardComment.setText("评论("+commentCount+")");
			    	}
			    }else{
			    	// Both forward areas are hidden because a recycled row view may still show
			    	// them from another row.
			    	holder.delForwardWrap.setVisibility(View.GONE);
			    	holder.forwardPostWrap.setVisibility(View.GONE);
			    }
			    holder.postTime.setText(obj.getString("postTime"));  
				int repostCount = obj.getInt("repostCount");
			    holder.repost.setText("转发("+repostCount+")");
				int commentCount = obj.getInt("commentCount");
			    holder.comment.setText("评论("+commentCount+")");
			    if(obj.getInt("postUserId") == user.getUserId()){
				    holder.moreOper.setVisibility(View.VISIBLE);
			   }else{
				    holder.moreOper.setVisibility(View.GONE);
			   }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Tags and touch listeners are set after the try, so they are in place even when
			// binding stopped at a bad field. Each tag is the row position used to index postList.
			holder.postWrap.setTag(position);
			holder.postWrap.setOnTouchListener(onTouchListener);
			holder.forwardPostWrap.setTag(position);
			holder.forwardPostWrap.setOnTouchListener(onTouchListener);
			
			holder.repost.setTag(position);
			holder.repost.setOnTouchListener(onTouchListener);
			holder.comment.setTag(position);
			holder.comment.setOnTouchListener(onTouchListener);
			
			holder.forwardRepost.setTag(position);
			holder.forwardRepost.setOnTouchListener(onTouchListener);
			holder.forwardComment.setTag(position);
			holder.forwardComment.setOnTouchListener(onTouchListener);
			
			holder.moreOper.setVisibility(View.GONE);
			
			return convertView;
		}
	}
	
	/**
	 * The grid's tag gives the row and which post owns the images, and the URLs are rebuilt from
	 * imgIds the same way getView builds them. Example: tapping the third image of a forwarded
	 * post opens the viewer at index 2 with the forwarded post's URLs.
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adp, View view, int position,
				long id) {
			int[] tags = (int[]) adp.getTag();
			int prePosition = tags[0];
			int type = tags[1];
			int imgIndex = position;
			JSONObject obj = postList.get(prePosition);
			
			JSONArray array;
			try {
				if(type == 0){
					array = obj.getJSONArray("imgIds");
				}else{
					array = obj.getJSONObject("forwardPostMap").getJSONArray("imgIds");
				}
				String[] imgUrls = new String[array.length()];
				for (int i = 0; i < array.length(); i++) {
					imgUrls[i] = "http://www.social.example/img/get/"
							+ array.getInt(i);
				}
				// 显示图片
				Intent intent = new Intent();
				intent.setClass(SearchPost.this, ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", imgIndex);
				startActivityForResult(intent, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Acts only on ACTION_UP but returns true for every event, so these views consume the whole
	 * gesture. Each case opens SocialPostShow with the post as JSON text and a tab index: 0 for
	 * the post, 1 for comments, 2 for reposts. The forward views pass forwardPostMap instead of
	 * the row itself.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Intent intent = new Intent();
			System.out.println("-------------v.getId():" + v.getId());
			switch (v.getId()) {
			case R.id.post_wrap: {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Records the tapped row and view as the current selection before the detail
					// screen opens.
					curSelectObj = postList.get((Integer) v.getTag());
					curPostItemView = v;
					intent.setClass(SearchPost.this,SocialPostShow.class);
					intent.putExtra("postObj", curSelectObj.toString());
					intent.putExtra("tabIndex", 0);
					startActivityForResult(intent, 1);
				}
				break;
			}
			case R.id.forward_post_wrap: {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					curSelectObj = postList.get((Integer) v.getTag());
					curPostItemView = v;
					try {
						// A row without a forwardPostMap throws here, and the tap then opens
						// nothing.
						JSONObject forwardPostMap = curSelectObj.getJSONObject("forwardPostMap");
						intent.setClass(SearchPost.this,SocialPostShow.class);
						intent.putExtra("postObj", forwardPostMap.toString());
						intent.putExtra("tabIndex", 0);
						startActivityForResult(intent, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
			case R.id.forward_repost: {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						curSelectObj = postList.get((Integer) v.getTag());
						curPostItemView = v;
						try {
							JSONObject forwardPostMap = curSelectObj.getJSONObject("forwardPostMap");
							intent.setClass(SearchPost.this,SocialPostShow.class);
							intent.putExtra("postObj", forwardPostMap.toString());
							intent.putExtra("tabIndex", 2);
							startActivityForResult(intent, 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			case R.id.forward_comment: {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						curSelectObj = postList.get((Integer) v.getTag());
						curPostItemView = v;
						try {
							JSONObject forwardPostMap = curSelectObj.getJSONObject("forwardPostMap");
							intent.setClass(SearchPost.this,SocialPostShow.class);
							intent.putExtra("postObj", forwardPostMap.toString());
							intent.putExtra("tabIndex", 1);
							startActivityForResult(intent, 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			case R.id.repost: {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					curSelectObj = postList.get((Integer) v.getTag());
					curPostItemView = v;
					intent.setClass(SearchPost.this,SocialPostShow.class);
					intent.putExtra("postObj", curSelectObj.toString());
					intent.putExtra("tabIndex", 2);
					startActivityForResult(intent, 1);
				}
				break;
			}
			case R.id.comment: {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					curSelectObj = postList.get((Integer) v.getTag());
					curPostItemView = v;
					intent.setClass(SearchPost.this,SocialPostShow.class);
					intent.putExtra("postObj", curSelectObj.toString());
					intent.putExtra("tabIndex", 1);
					startActivityForResult(intent, 1);
				}
				break;
			}
			}
			return true;
		}
	};
}
