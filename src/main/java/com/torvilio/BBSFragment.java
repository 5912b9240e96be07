/*
 * Shows a feed of social posts in a pull-to-refresh list, fetched as JSON from the server.
 * Background threads fill jsonObj (the next page, by offset) or latestJsonObj (newer posts, by the
 * top post's time) and then post a message. The main-thread handler merges those results into
 * postList. The adapter, the click and touch listeners and the clickable text spans all look posts
 * up in postList by list position. Scrolling to the bottom loads the next page, and pulling down
 * loads newer posts. A reply with a failed session state triggers an automatic login and a retry,
 * and taps open a post, its comments or reposts, a user page, images, or the linked track or task.
 */
package com.torvilio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.custom.view.RefreshListView;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.torvilio.util.LoginHandler;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.common.UpdateAlertConstant;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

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
 * Serves as the click listener for the two user-name views in each row and as the scroll listener
 * that starts paging.
 */
public class BBSFragment extends BaseFragment implements
		View.OnClickListener,AbsListView.OnScrollListener {
	
	static final String LOG_TAG = "BBSFragment";
	
	private DisplayImageOptions options;
	
	private View fragLayout;
	private RefreshListView lv;
	PostListAdapter mAdapter;
	private TextView noDataTV;
	private ProgressBar progressBar;
	/**
	 * Number of posts asked for per page; it is sent as maxsize.
	 */
	private int lvPageSize = 20;
	/**
	 * True while a page request is in flight, and the scroll listener starts no load while it is
	 * set. The handler clears it only when a page held posts, and loadSocialPost clears it on an
	 * exception, so an empty page leaves it set and scrolling starts no further load.
	 */
	private boolean isLoadingSocialPost = false;
	/**
	 * The post last tapped. delPost sends its id, and on success the handler removes this same
	 * object from postList.
	 */
	JSONObject curSelectObj;
	/**
	 * Popup for per-post operations; the handler dismisses it after a delete attempt, whatever the
	 * server answered.
	 */
	PopupWindow postItemOperWindow;
	View curPostItemView;
	/**
	 * The list the adapter shows; it stays null until the first result or new post arrives. Pages
	 * are appended at the end, while pulled and newly added posts go to the front.
	 */
	List<JSONObject> postList;
	OnHeadlineSelectedListener mCallback;
	/**
	 * Result of the last paging request. loadSocialPost nulls it first, so a failed request or
	 * failed parse leaves it null and the handler adds nothing.
	 */
	JSONObject jsonObj;
	// The newer posts that a pull loads; apart from jsonObj, which paging fills at the same time.
	JSONObject latestJsonObj;
	/**
	 * Cell height handed to every ImageAdapter, one third of the display width, taken once when
	 * the fragment object is built.
	 */
	private int gvImageHeight =  WindowConstant.displayWidth/3;
	/**
	 * Thread of the last scroll-triggered page load; a new one starts only after this one has
	 * finished.
	 */
	private Thread loadThread;
	/**
	 * Set by loadLatestPost and cleared by the handler only when newer posts actually arrived.
	 */
	private boolean isLoadingLatestPost = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Avatar settings shared by every image load in the adapter: placeholder, empty and error
		// drawables, memory-only caching, EXIF orientation respected, and corners rounded by 5
		// pixels.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub) 
		.showImageForEmptyUri(R.drawable.ic_empty) 
		.showImageOnFail(R.drawable.ic_error) 
		.cacheInMemory(true) 
		.cacheOnDisk(false) 
		.considerExifParams(true) 
		.displayer(new RoundedBitmapDisplayer(5)) 
		.build();
		
		Log.i(LOG_TAG, "-------------------onCreate");
		super.onCreate(savedInstanceState);
		//设置fragment不重新创建
		setRetainInstance(true);
		// Loads the first page off the main thread, then posts LOADING_SUCCESS so the handler
		// merges jsonObj into postList on the main thread. Because the instance is retained,
		// onCreate runs once, and this first load is not repeated when the activity is recreated.
		new Thread(){
			public void run(){
				loadSocialPost();
				Message message = new Message();
				message.what=LOADING_SUCCESS;
				handler.sendMessage(message);
			}
		}.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreateView");
		// A fresh list and adapter are built on each view creation. The adapter reads postList
		// directly, so posts kept by the retained fragment appear again at once.
		fragLayout = inflater.inflate(R.layout.bbs_tab_content, container, false);
		lv = (RefreshListView)fragLayout.findViewById(R.id.post_list);
		noDataTV = (TextView)fragLayout.findViewById(R.id.no_data);
		progressBar = (ProgressBar)fragLayout.findViewById(R.id.progress_bar);
		// Stays visible until the handler processes its first result message.
		progressBar.setVisibility(View.VISIBLE);
		mAdapter = new PostListAdapter(getActivity());
		lv.setAdapter(mAdapter);
		lv.setOnScrollListener(this);
		lv.setOnItemClickListener(onItemClickListener);
		
		// Pull-to-refresh fetches posts newer than the current top post in a background task.
		// onPostExecute runs on the main thread, ends the refresh animation, and hands the result
		// to the handler through DOWN_REFRESH_SUCCESS.
		lv.setonRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override 
            public void onRefresh() { 
                new AsyncTask<Void, Void, Void>() { 
                    @Override 
                    protected Void doInBackground(Void... params) { 
                    	loadLatestPost();
                        return null; 
                    } 
                    @Override 
                    protected void onPostExecute(Void result) { 
                    	lv.onRefreshComplete();
                    	Message message = new Message();
                    	message.what=DOWN_REFRESH_SUCCESS;
        		    	handler.sendMessage(message);
                    } 
                }.execute();  
            } 
		});  
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		return fragLayout;
	}
	
	/**
	 * Codes the handler switches on: 1 appends a fetched page, 2 removes a deleted post, 3 closes
	 * the popup, 4 puts a newly added post on top, and 5 puts newer pulled posts on top.
	 */
	static final int LOADING_SUCCESS = 1;
	static final int POST_REFRESH = 2;
	static final int DISMISS_POPUWINDOW = 3;
	static final int ADD_POST_SUCCESS = 4;
	static final int DOWN_REFRESH_SUCCESS = 5;
	/**
	 * Offset of the next page request, reset to postList.size() after every change to the list.
	 * For example, after two pages of 20 it is 40, and a pull that adds 3 newer posts makes it 43,
	 * so the next page starts past everything already shown.
	 */
	private int socialLastItemPosition;

	/**
	 * Created with the fragment, so its messages run on the main thread. Every change to postList
	 * and to the views goes through here rather than through the worker threads.
	 */
	Handler handler = new Handler() {
	    public void handleMessage(Message msg) {
	        if(msg.what==LOADING_SUCCESS){
	        	// jsonObj is null when the request or parsing failed; in that case only the
	        	// empty-state text and the spinner are updated.
	        	if(jsonObj!=null){
	        		if(postList==null){
	        			postList = new ArrayList<JSONObject>();
	        		}
	        		try {
						// A missing size or postMaps throws a JSONException, which skips the
						// append, but the adapter is still notified below.
						int size = jsonObj.getInt("size");
						if(size>0){
							JSONArray postMaps = jsonObj.getJSONArray("postMaps");
							for(int i=0;i<postMaps.length();i++){
								JSONObject postMap = postMaps.getJSONObject(i);
								postList.add(postMap);
							}
							isLoadingSocialPost = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		mAdapter.notifyDataSetChanged();
	        		socialLastItemPosition = postList.size();
	        	}
	        	// The no-data text shows whenever the list is absent or empty, after success and
	        	// failure alike.
	        	if(postList!=null && postList.size()>0){
					noDataTV.setVisibility(View.GONE);
				}else{
					noDataTV.setVisibility(View.VISIBLE);
				}
	        	progressBar.setVisibility(View.GONE);
	        	
	        }else if(msg.what==DOWN_REFRESH_SUCCESS){
	        	// latestJsonObj is null after a failed request, and that case only shows a toast.
	        	if(latestJsonObj!=null){
	        		if(postList==null){
	        			postList = new ArrayList<JSONObject>();
	        		}
	        		try {
						int size = latestJsonObj.getInt("size");
						if(size>0){
							JSONArray postMaps = latestJsonObj.getJSONArray("postMaps");
							// Walks the new posts from last to first and inserts each at index 0,
							// which keeps the server's order at the top. For [A,B,C] it inserts C,
							// then B, then A, leaving A,B,C ahead of the older posts.
							for(int i=postMaps.length()-1;i>=0;i--){
								JSONObject postMap = postMaps.getJSONObject(i);
								postList.add(0,postMap);
							}
							isLoadingLatestPost = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		mAdapter.notifyDataSetChanged();
	        		socialLastItemPosition = postList.size();
	        	}else{
	        		Toast.makeText(getActivity(), "没有更新的数据。", Toast.LENGTH_SHORT).show();
	        	}
	        	if(postList!=null && postList.size()>0){
					noDataTV.setVisibility(View.GONE);
				}else{
					noDataTV.setVisibility(View.VISIBLE);
				}
	        	progressBar.setVisibility(View.GONE);
	        }else if(msg.what==POST_REFRESH){
	        	// Removes the object carried by the message, which delPost set to curSelectObj.
	        	postList.remove(msg.obj);
	        	mAdapter.notifyDataSetChanged();
	        	postItemOperWindow.dismiss();
	        	if(postList!=null && postList.size()>0){
	        		socialLastItemPosition = postList.size();
	        		noDataTV.setVisibility(View.GONE);
				}else{
					noDataTV.setVisibility(View.VISIBLE);
				}
	        	// The selected post is gone, so the selection and its view are cleared.
	        	curSelectObj = null;
				curPostItemView = null;
	        }else if(msg.what==ADD_POST_SUCCESS){
	        	try {
					// The result JSON wraps the new post under postMap, and it goes to the front
					// just like a pulled post.
					JSONObject postMap = ((JSONObject) msg.obj).getJSONObject("postMap");
					if(postList==null){
	        			postList = new ArrayList<JSONObject>();
	        		}
					postList.add(0,postMap);
					socialLastItemPosition = postList.size();
	        		Toast.makeText(getActivity(), "发布成功！", Toast.LENGTH_LONG).show();
					mAdapter.notifyDataSetChanged();  
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }else if(msg.what==DISMISS_POPUWINDOW){
	        	postItemOperWindow.dismiss();
	        }else{
	        	// Any other code only hides the spinner.
	        	progressBar.setVisibility(View.GONE);
	        }
	        // Drops any messages with the same code still waiting in the queue, so identical
	        // results queued together are handled only once.
	        handler.removeMessages(msg.what);
	    }
	};
	
	// Makes the given range clickable; the click opens the track or task the post refers to
	private void setSpinningText(SpannableString spanStr,int start,int end,int type,int originalOrForward,int position) throws JSONException{
		// The tag packs what the click needs: the list position, the link type, and whether to
		// read the post itself (0) or its forwardPostMap (1). The listener reads these back from
		// v.getTag() as an int[3] in this order.
		int[] tag = new int[3];
		tag[0] = position;
		tag[1] = type;
		tag[2] = originalOrForward;
		
		spanStr.setSpan(new IntentSpan(new View.OnClickListener(){
			
			@Override 
			public void onClick(View v) { 
				System.out.println("-----------onClick---v");
				try {
					int[] tags = (int[])v.getTag();
					int position = tags[0];
					int type = tags[1];
					int originalOrForward = tags[2];
					JSONObject postObj = null;
					// The post is looked up again at click time by position, so the link follows
					// whatever postList holds at that index by then.
					if(originalOrForward==0){
						postObj = postList.get(position);
					}else{
						postObj = postList.get(position).getJSONObject("forwardPostMap");
					}
					int postUserId = postObj.getInt("postUserId");
					// Type 0 is a track link. A findTraskItem of 0 or less means the track is
					// gone, so a dialog is shown instead of the track screen.
					if(type==0){
						int trackItemId = postObj.getInt("trackItemId");
						int findTraskItem = postObj.getInt("findTraskItem");
						if(findTraskItem>0){
							String trackItemContent = postObj.getString("trackItemContent");
							int trackType = postObj.getInt("trackType");
							Intent intent = new Intent();
							intent.setClass(getActivity(), GeneralTrackProcess.class);
							intent.putExtra("trackId", trackItemId);
							intent.putExtra("trackUserId", postUserId);
							intent.putExtra("trackContent", trackItemContent);
							intent.putExtra("trackType", trackType);
							getActivity().startActivityForResult(intent, 1);
						}else{
							DialogUtil.showDialog(getActivity(), "该焦点被删除或隐藏！", false);
						}
					}else if(type==1){
						int taskId = postObj.getInt("taskId");
						int findTask = postObj.getInt("findTask");
						if(findTask>0){
							String taskTopic = postObj.getString("taskTopic");
							int taskType = postObj.getInt("taskType");
							Intent intent = new Intent();
							intent.setClass(getActivity(), GeneralTaskProcess.class);
							intent.putExtra("taskId", taskId);
							intent.putExtra("taskUserId", postUserId);
							intent.putExtra("taskTopic", taskTopic);
							intent.putExtra("taskType", taskType);
							getActivity().startActivityForResult(intent, 1);
						}else{
							DialogUtil.showDialog(getActivity(), "该任务被删除或隐藏！", false);
						}
					}else if(type==2){
						int taskId = postObj.getInt("taskId");
						int findTask = postObj.getInt("findTask");
						if(findTask>0){
							String taskTopic = postObj.getString("taskTopic");
							int taskType = postObj.getInt("taskType");
							Intent intent = new Intent();
							intent.setClass(getActivity(), GeneralTaskProcess.class);
							intent.putExtra("taskId", taskId);
							intent.putExtra("taskUserId", postUserId);
							intent.putExtra("taskTopic", taskTopic);
							intent.putExtra("taskType", taskType);
							getActivity().startActivityForResult(intent, 1);
						}else{
							DialogUtil.showDialog(getActivity(), "该记录的任务被删除或隐藏！", false);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},
		tag), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
	}
	
	
	// Highlights each @mention and links it to the mentioned user's page
	private SpannableString setSpinningText(String textStr,int position) throws JSONException{
		return setSpinningText(textStr, position, 0);
	}
	
	private SpannableString setSpinningText(String textStr,int position,int originalOrForward) throws JSONException{
		SpannableString spanStr = new SpannableString(textStr);
		// A mention is @ followed by one or more characters other than @, ^, whitespace or colon.
		// At most one trailing space, colon, comma or semicolon is matched with it and coloured
		// too.
		Pattern referer_pattern = Pattern.compile("@([^@^\\s^:]{1,})([\\s\\:\\,\\;]{0,1})");//”@(名字)(分隔符)“
		Matcher matchr = referer_pattern.matcher(textStr);
		int index = 0;
		while(matchr.find()){
			spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)),
					matchr.start(),matchr.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			int[] tag = new int[3];
			tag[0] = position;
			tag[1] = index;
			tag[2] = originalOrForward;
			spanStr.setSpan(new IntentSpan(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					try{
						int[] tags = (int[])v.getTag();
						int position = tags[0];
						int index = tags[1];
						// tags[2] == 1 means the text came from the forwarded post, so that post's
						// own toUserMaps must be used.
						JSONObject postObj = postList.get(position);
						if(tags[2]==1){
							postObj = postObj.getJSONObject("forwardPostMap");
						}
						JSONArray toUserMaps = postObj.getJSONArray("toUserMaps");
						JSONObject userObj = toUserMaps.getJSONObject(index);
						Intent intent = new Intent(getActivity(),OtherUserActivity.class);
						intent.putExtra("userId", userObj.getInt("userId"));
						intent.putExtra("userName", userObj.getString("userName"));
						startActivity(intent);
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			},tag),matchr.start(),matchr.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
			index++;
		}
		return spanStr;
	}
	
	
	/**
	 * Returns a transparent oval ShapeDrawable.
	 */
	private Drawable getDrawable(){
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape()); 
		bgdrawable.getPaint().setColor(getActivity().getResources().getColor(android.R.color.transparent));//这里可以设置颜色  
		return bgdrawable;
	}
	
	/**
	 * Deletes curSelectObj on the server from a background thread, so curSelectObj must be set
	 * before the call. A reply of "1" sends POST_REFRESH with that post. Any other reply, or an
	 * exception, only sends DISMISS_POPUWINDOW, and the post stays in the list.
	 */
	public void delPost(){
		System.out.println("----------------delPost");
		new Thread() {
			public void run() {
				String url = "https://www.bbs-service.example/social/delUserPost.action";
				
				try {
					Map<String,String> rawParams = new HashMap<String,String>();  
					// The id is read on the worker thread, so curSelectObj must still point at the
					// chosen post when the thread runs.
					rawParams.put("postId",curSelectObj.getInt("id")+"");
					String returnStr = HttpUtil.postRequest(url, rawParams,user.getSessionId());
					if(returnStr.equals("1")){
						Message message = new Message();
						message.what=POST_REFRESH;
						message.obj = curSelectObj;
				    	handler.sendMessage(message);
					}else{
						Message message = new Message();
						message.what=DISMISS_POPUWINDOW;
				    	handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what=DISMISS_POPUWINDOW;
			    	handler.sendMessage(message);
				}
			}
		}.start();
		
	}
	
	/**
	 * getItemId returns the position, so id indexes postList directly.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println("----------------bbsShow onItemClick");
			curSelectObj = postList.get((int) id);
			curPostItemView = view;
			
			Intent intent = new Intent(getActivity(),SocialPostShow.class);
			intent.putExtra("postObj", curSelectObj.toString());
			intent.putExtra("tabIndex", 0);
			startActivity(intent);
		}
		
	};
	
	/**
	 * Opens the image viewer for a post's picture grid. The grid's tag holds the row position and
	 * a type, 0 for the post's own images and 1 for the forwarded post's, while position is the
	 * tapped picture.
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int[] tags = (int[])parent.getTag();
			int prePosition = tags[0];
			int type = tags[1];
			int imgIndex = position;
			JSONObject obj = postList.get(prePosition);
			try {
				JSONArray array;
				if(type==0){
					array = obj.getJSONArray("imgIds");
				}else{
					array = obj.getJSONObject("forwardPostMap").getJSONArray("imgIds");
				}
				// Image URLs are built from the numeric ids in the same order as the grid, so
				// imgIndex points at the tapped picture.
				String[] imgUrls = new String[array.length()];
				for(int i=0;i<array.length();i++){
					String imgUrl = "http://www.bbs-service.example/img/get/"+array.getInt(i);
					imgUrls[i] = imgUrl;
				}
				Intent intent = new Intent();
				intent.setClass(getActivity(), ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", imgIndex);
				startActivityForResult(intent, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	};
	
	/**
	 * Shared by the tappable parts of each row. It acts only on ACTION_UP and returns true for
	 * every event, so these views consume all their touches. Each view's tag is its row position,
	 * and tabIndex selects the tab SocialPostShow opens: 0 for the post, 1 for comments, 2 for
	 * reposts.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Intent intent = new Intent();
			System.out.println("-------------v.getId():"+v.getId());
			switch (v.getId()) {
			case R.id.post_wrap:{
				if(event.getAction() == MotionEvent.ACTION_UP){
					curSelectObj = postList.get((Integer)v.getTag());
					curPostItemView = v;
					intent.setClass(getActivity(), SocialPostShow.class);
					intent.putExtra("postObj", curSelectObj.toString());
					intent.putExtra("tabIndex", 0);
					getActivity().startActivityForResult(intent, 1);
				}
				
			}break;
			case R.id.post_content:{
				if(event.getAction() == MotionEvent.ACTION_UP){
					curSelectObj = postList.get((Integer)v.getTag());
					curPostItemView = v;
					intent.setClass(getActivity(), SocialPostShow.class);
					intent.putExtra("postObj", curSelectObj.toString());
					intent.putExtra("tabIndex", 0);
					getActivity().startActivityForResult(intent, 1);
				}
			}break;
			// The forward cases send the forwarded post's JSON rather than the row's own post.
			case R.id.forward_post_wrap:{
				if(event.getAction() == MotionEvent.ACTION_UP){
					curSelectObj = postList.get((Integer)v.getTag());
					curPostItemView = v;
					try {
						JSONObject forwardPostMap = curSelectObj.getJSONObject("forwardPostMap");
						intent.setClass(getActivity(), SocialPostShow.class);
						intent.putExtra("postObj", forwardPostMap.toString());
						intent.putExtra("tabIndex", 0);
						getActivity().startActivityForResult(intent, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}break;
			case R.id.forward_repost:{
				if(event.getAction() == MotionEvent.ACTION_UP){
					if(event.getAction() == MotionEvent.ACTION_UP){
						curSelectObj = postList.get((Integer)v.getTag());
						curPostItemView = v;
						try {
							JSONObject forwardPostMap = curSelectObj.getJSONObject("forwardPostMap");
							intent.setClass(getActivity(), SocialPostShow.class);
							intent.putExtra("postObj", forwardPostMap.toString());
							intent.putExtra("tabIndex", 2);
							getActivity().startActivityForResult(intent, 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}break;
			case R.id.forward_comment:{
				if(event.getAction() == MotionEvent.ACTION_UP){
					if(event.getAction() == MotionEvent.ACTION_UP){
						curSelectObj = postList.get((Integer)v.getTag());
						curPostItemView = v;
						try {
							JSONObject forwardPostMap = curSelectObj.getJSONObject("forwardPostMap");
							intent.setClass(getActivity(), SocialPostShow.class);
							intent.putExtra("postObj", forwardPostMap.toString());
							intent.putExtra("tabIndex", 1);
							getActivity().startActivityForResult(intent, 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}break;
			case R.id.repost:{
				if(event.getAction() == MotionEvent.ACTION_UP){
					curSelectObj = postList.get((Integer)v.getTag());
					curPostItemView = v;
					intent.setClass(getActivity(), SocialPostShow.class);
					intent.putExtra("postObj", curSelectObj.toString());
					intent.putExtra("tabIndex", 2);
					getActivity().startActivityForResult(intent, 1);
				}
			}break;
			case R.id.comment:{
				if(event.getAction() == MotionEvent.ACTION_UP){
					curSelectObj = postList.get((Integer)v.getTag());
					curPostItemView = v;
					intent.setClass(getActivity(), SocialPostShow.class);
					intent.putExtra("postObj", curSelectObj.toString());
					intent.putExtra("tabIndex", 1);
					getActivity().startActivityForResult(intent, 1);
				}
			}break;
			}
			return true;
		}
	};
	
	
	/**
	 * Runs on a background thread. It asks for posts newer than the top post's postTime, sending
	 * an empty lastTime when the list is empty, and leaves the parsed reply in latestJsonObj,
	 * which stays null if the request or parsing fails.
	 */
	private void loadLatestPost(){
		isLoadingLatestPost = true;
		latestJsonObj = null;
		try{
			String url = "https://www.bbs-service.example/mobileSocial/findLatestPosts.action?lastTime="+(postList==null||postList.isEmpty() ? "" : postList.get(0).get("postTime"));
			// Spaces in the time value are escaped as %20; no other characters are encoded.
			url = url.replaceAll(" ", "%20");
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			latestJsonObj = (JSONObject) jsonParser.nextValue();
			int state = latestJsonObj.getInt("state");
			// A state of 0 or less is treated as a lost session. With a saved account and
			// password, an automatic login runs and the update service is told to restart its
			// session. Otherwise the login screen opens and no retry happens.
			if(state<=0){
				SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(getActivity(), "userInfo_"+user.getUserId());
				if(!sharedPreferences.getString("USER_ACCOUNT", "").equals("")
						&&!sharedPreferences.getString("PASS_WORD", "").equals("")){
					String oldSessionId = String.valueOf(user.getSessionId());
					Thread autoLogin = new Thread(new LoginHandler(getActivity()));
					autoLogin.start();
					Intent serverIntent = new Intent();
					serverIntent.setAction("com.torvilio.UpdateAlertService.NEWDATA");
					serverIntent.putExtra("cmd", UpdateAlertConstant.CMD_START_UP_TASK_SESSION);
					getActivity().sendBroadcast(serverIntent);
					// the login updates the shared user in place; try again only with a new session
					autoLogin.join();
					if(!oldSessionId.equals(String.valueOf(user.getSessionId())))
						loadLatestPost();
				}else{
					Intent intent = new Intent();
					intent.setClass(getActivity(), Login.class);
					startActivity(intent);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on a background thread. It fetches lvPageSize posts starting at socialLastItemPosition
	 * into jsonObj, using the same session-recovery path as loadLatestPost.
	 */
	private void loadSocialPost(){
		System.out.println("-------------------loadSocialPost");
		isLoadingSocialPost = true;
		jsonObj = null;
		String url = "https://www.bbs-service.example/mobileSocial/findMPosts.action?offset="+socialLastItemPosition+"&maxsize="+lvPageSize;
		try{
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			System.out.println("-------------dataListStr:"+dataListStr);
			jsonObj = (JSONObject) jsonParser.nextValue();
			int state = jsonObj.getInt("state");
			if(state<=0){
				SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(getActivity(), "userInfo_"+user.getUserId());
				if(!sharedPreferences.getString("USER_ACCOUNT", "").equals("")
						&&!sharedPreferences.getString("PASS_WORD", "").equals("")){
					String oldSessionId = String.valueOf(user.getSessionId());
					Thread autoLogin = new Thread(new LoginHandler(getActivity()));
					autoLogin.start();
					Intent serverIntent = new Intent();
					serverIntent.setAction("com.torvilio.UpdateAlertService.NEWDATA");
					serverIntent.putExtra("cmd", UpdateAlertConstant.CMD_START_UP_TASK_SESSION);
					getActivity().sendBroadcast(serverIntent);
					// the login updates the shared user in place; try again only with a new session
					autoLogin.join();
					if(!oldSessionId.equals(String.valueOf(user.getSessionId())))
						loadSocialPost();
				}else{
					Intent intent = new Intent();
					intent.setClass(getActivity(), Login.class);
					startActivity(intent);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			// Clears the flag so a later scroll can try again. jsonObj may still hold the parsed
			// reply if the failure came after parsing.
			isLoadingSocialPost = false;
		}
	}
	
	/**
	 * Callback for reporting a selected position to a host.
	 */
	public interface OnHeadlineSelectedListener {
        public void onArticleSelected(int position);
    }

	/**
	 * Paging is triggered only when scrolling stops with the last row visible.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE: {
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
			// 判断滚动到底部
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				// Locks on the list view, so checking the flag and the thread and then starting
				// the thread happen as one step.
				synchronized (view) {
					// Both conditions must hold: no page in flight and no earlier loader still
					// alive.
					if (!isLoadingSocialPost
							& (loadThread == null || !loadThread.isAlive())) {
						progressBar.setVisibility(View.VISIBLE);
						loadThread = new Thread() {
							public void run() {
								loadSocialPost();
								Message message = new Message();
								message.what = LOADING_SUCCESS;
								handler.sendMessage(message);
							}
						};
						loadThread.start();
					}
				}
			}
		}
			break;
		case SCROLL_STATE_FLING:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
		default:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Binds postList entries to bbs_list_item rows. The row position set as a tag is the key every
	 * listener uses to find the post again.
	 */
	public class PostListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		
		private ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
		
		public PostListAdapter(Context context){
			//根据context上下文加载布局 
			this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

		/**
		 * Reports 0 until postList exists, so the list is empty before the first result.
		 */
		@Override
		public int getCount() {
			int count = 0;
			if(postList!=null){
				count = postList.size();
			}
			return count;
		}

		/**
		 * Returns null, and callers read postList instead.
		 */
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
			
			ViewHolder holder ;
			// A row's views are looked up once when it is inflated and kept in a ViewHolder on the
			// row's tag; recycled rows reuse them.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.bbs_list_item, null);
				holder.postUserFace= (ImageView)convertView.findViewById(R.id.post_user_face);
				holder.postUserName = (TextView)convertView.findViewById(R.id.post_user_name);
				holder.postContent = (TextView)convertView.findViewById(R.id.post_content);
				holder.postTime = (TextView)convertView.findViewById(R.id.post_time);
				holder.repost = (TextView)convertView.findViewById(R.id.repost);
				holder.comment = (TextView)convertView.findViewById(R.id.comment);
				holder.postImgWrap = (GridView)convertView.findViewById(R.id.post_img_wrap);
				holder.delForwardWrap = (TextView)convertView.findViewById(R.id.del_forward_wrap);
				holder.postWrap = (RelativeLayout)convertView.findViewById(R.id.post_wrap);
				holder.forwardPostWrap = (RelativeLayout)convertView.findViewById(R.id.forward_post_wrap);
				holder.forwardPostUserFace = (ImageView)convertView.findViewById(R.id.forward_post_user_face);
				holder.forwardPostUserName = (TextView)convertView.findViewById(R.id.forward_post_user_name);
				holder.forwardPostContent = (TextView)convertView.findViewById(R.id.forward_post_content);
				holder.forwardPostTime = (TextView)convertView.findViewById(R.id.forward_post_time);
				holder.forwardRepost = (TextView)convertView.findViewById(R.id.forward_repost);
				holder.forwardComment = (TextView)convertView.findViewById(R.id.forward_comment);
				holder.forwardPostImgWrap = (GridView)convertView.findViewById(R.id.forward_post_img_wrap);
				holder.moreOper = (ImageView)convertView.findViewById(R.id.more_social_oper);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			//绑定数据
			try {
				JSONObject obj = postList.get(position);
				ImageLoader.getInstance().displayImage("http://www.bbs-service.example/img/getImg.action?userId="+obj.getInt("postUserId"), holder.postUserFace, options, animateFirstListener);
				holder.postUserName.setText(obj.getString("postUserName"));
				holder.postUserName.setTag(position);
				holder.postUserName.setOnClickListener(BBSFragment.this);
				SpannableString spanStr;
				// Content branches are tried in order: a track post, then a record, then a task,
				// and otherwise plain HTML with mentions. For example, a post with trackItemId 5
				// and taskId 9 is shown as a track post.
				if(obj.getInt("trackItemId")>0){
					String trackItemContent = obj.isNull("trackItemContent") ? null : obj.getString("trackItemContent");
					if(trackItemContent!=null){
						String str1 = "后面一段时间我会开始聚焦这个内容:";
						String str3 = "大家可以关注我的这个焦点。如果有相关信息或建议，也请帮忙告诉我。多谢了！";
						spanStr = new SpannableString(str1+trackItemContent+str3);
						int len1 = str1.length();
						int len2 = trackItemContent.length();
						
						// The span covers only the inserted content. With a 17-character prefix
						// and a 4-character track text it runs from 17 to 21.
						setSpinningText(spanStr, len1, len1+len2, 0,0,position);
					}else{
						spanStr = new SpannableString("该发布焦点已被删除");
					}
				}else if(obj.getInt("recordId")>0){
					String trackOrtaskStr;
					if(obj.getInt("trackItemId")==0){
						trackOrtaskStr = "任务";
					}else{
						trackOrtaskStr = "焦点";
					}
					String recordContent = obj.isNull("recordConent") ? null : obj.getString("recordConent");
					String str1 = "来自"+trackOrtaskStr;
					
					if(recordContent!=null){
						String taskTopic = obj.isNull("taskTopic") ? null : obj.getString("taskTopic");
						// The task topic part becomes the link, which opens the task (type 1).
						spanStr = new SpannableString(str1+taskTopic+"的记录:"+recordContent);
						if(taskTopic!=null){
							int len1 = str1.length();
							int len2 = taskTopic.length();
							setSpinningText(spanStr, len1, len1+len2, 1,0,position);
						}
					}else{
						spanStr = new SpannableString("该发布记录已被删除");
					}
				}else if(obj.getInt("taskId")>0){
					String trackOrtaskStr;
					if(obj.getInt("taskType")==0){
						trackOrtaskStr = "要着手这个任务了:";
					}else{
						trackOrtaskStr = "创建了这个方法:";
					}
					String taskTopic = obj.isNull("taskTopic") ? null : obj.getString("taskTopic");
					if(taskTopic!=null){
						String str3 = "如果有相关信息或建议，也请帮忙告诉我。多谢了！";
						spanStr = new SpannableString(trackOrtaskStr+taskTopic+str3);
						int len1 = trackOrtaskStr.length();
						int len2 = taskTopic.length();
						setSpinningText(spanStr, len1, len1+len2, 1,0,position);
					}else{
						spanStr = new SpannableString("该发布任务已被删除");
					}
				}else{
					//普通发布
					Spanned htmlContent = Html.fromHtml(obj.getString("postContent"),null,null);
					spanStr = setSpinningText(htmlContent.toString(),position);
				}
				holder.postContent.setText(spanStr);
				// LinkMovementMethod lets the clickable spans inside the text receive taps.
				holder.postContent.setMovementMethod(LinkMovementMethod.getInstance());
				//设置图片
				if(obj.getInt("imgSize")>0){
					holder.postImgWrap.setVisibility(View.VISIBLE);
					JSONArray array = obj.getJSONArray("imgIds");
					String[] imgURLS = new String[array.length()];
					for(int i=0;i<array.length();i++){
						String imgUrl = "http://www.bbs-service.example/img/get/"+array.getInt(i);
						imgURLS[i] = imgUrl;
					}
					holder.postImgWrap.setAdapter(new ImageAdapter(getActivity(),imgURLS,gvImageHeight));
					// tags[1] stays 0, which marks the post's own images for
					// onImgItemClickListener.
					int[] tags = new int[2];
					tags[0] = position;
					holder.postImgWrap.setTag(tags);
					holder.postImgWrap.setOnItemClickListener(onImgItemClickListener);
				}else{
					holder.postImgWrap.setVisibility(View.GONE);
				}
				//设置转发
				if(obj.getInt("forwardPostId")>0){
					JSONObject forwardPostMap = obj.getJSONObject("forwardPostMap");
					int postState = forwardPostMap.getInt("postState");
					if(postState==-1){
						holder.delForwardWrap.setVisibility(View.VISIBLE);
						holder.forwardPostWrap.setVisibility(View.GONE);
						holder.delForwardWrap.setText("该发布已被删除或被隐藏");
					}else{
						holder.delForwardWrap.setVisibility(View.GONE);
						holder.forwardPostWrap.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage("http://www.bbs-service.example/img/getImg.action?userId="+forwardPostMap.getInt("postUserId"), holder.forwardPostUserFace, options, animateFirstListener);
						holder.forwardPostUserName.setText(forwardPostMap.getString("postUserName"));
						holder.forwardPostUserName.setTag(position);
						holder.forwardPostUserName.setOnClickListener(BBSFragment.this);
						SpannableString forwardSpanStr = new SpannableString("");
						if(forwardPostMap.getInt("trackItemId")>0){
							String trackItemContent = forwardPostMap.isNull("trackItemContent") ? null : forwardPostMap.getString("trackItemContent");
							if(trackItemContent!=null){
								String str1 = "后面一段时间我会开始聚焦这个内容:";
								String str3 = "大家可以关注我的这个焦点。如果有相关信息或建议，也请帮忙告诉我。多谢了！";
								forwardSpanStr = new SpannableString(str1+trackItemContent+str3);
								int len1 = str1.length();
								int len2 = trackItemContent.length();
								// Same layout rules as the post itself, but with originalOrForward
								// 1 so clicks read forwardPostMap.
								setSpinningText(forwardSpanStr, len1, len1+len2, 0,1,position);
							}else{
								forwardSpanStr = new SpannableString("该发布焦点已被删除");
							}
						}else if(forwardPostMap.getInt("recordId")>0){
							String trackOrtaskStr;
							if(forwardPostMap.getInt("trackItemId")==0){
								trackOrtaskStr = "任务";
							}else{
								trackOrtaskStr = "焦点";
							}
							String recordContent = forwardPostMap.isNull("recordConent") ? null : forwardPostMap.getString("recordConent");
							String str1 = "来自"+trackOrtaskStr;
							
							if(recordContent!=null){
								String taskTopic = forwardPostMap.isNull("taskTopic") ? null : forwardPostMap.getString("taskTopic");
								forwardSpanStr = new SpannableString(str1+taskTopic+"的记录:"+recordContent);
								if(taskTopic!=null){
									int len1 = str1.length();
									int len2 = taskTopic.length();
									setSpinningText(forwardSpanStr, len1, len1+len2, 1,1,position);
								}
							}else{
								forwardSpanStr = new SpannableString("该发布记录已被删除");
							}
						}else if(forwardPostMap.getInt("taskId")>0){
							String trackOrtaskStr;
							if(forwardPostMap.getInt("taskType")==0){
								trackOrtaskStr = "要着手这个任务了:";
							}else{
								trackOrtaskStr = "创建了这个方法:";
							}
							String taskTopic = forwardPostMap.isNull("taskTopic") ? null : forwardPostMap.getString("taskTopic");
							if(taskTopic!=null){
								String str3 = "如果有相关信息或建议，也请帮忙告诉我。多谢了！";
								forwardSpanStr = new SpannableString(trackOrtaskStr+taskTopic+str3);
								int len1 = trackOrtaskStr.length();
								int len2 = taskTopic.length();
								setSpinningText(forwardSpanStr, len1, len1+len2, 1,1,position);
							}else{
								forwardSpanStr = new SpannableString("该发布任务已被删除");
							}
						}else{
							//普通发布
							Spanned forwardHtmlContent = Html.fromHtml(forwardPostMap.getString("postContent"),null,null);
							forwardSpanStr = setSpinningText(forwardHtmlContent.toString(),position,1);
						}
						holder.forwardPostContent.setText(forwardSpanStr);
						holder.forwardPostContent.setMovementMethod(LinkMovementMethod.getInstance());
						//设置图片
						if(forwardPostMap.getInt("imgSize")>0){
							holder.forwardPostImgWrap.setVisibility(View.VISIBLE);
							JSONArray array = forwardPostMap.getJSONArray("imgIds");
							String[] imgURLS = new String[array.length()];
							for(int i=0;i<array.length();i++){
								String imgUrl = "http://www.bbs-service.example/img/get/"+array.getInt(i);
								imgURLS[i] = imgUrl;
							}
							holder.forwardPostImgWrap.setAdapter(new ImageAdapter(getActivity(),imgURLS,gvImageHeight));
							int[] tags = new int[2];
							tags[0] = position;
							tags[1] = 1;
							holder.forwardPostImgWrap.setTag(tags);
							holder.forwardPostImgWrap.setOnItemClickListener(onImgItemClickListener);
						}else{
							holder.forwardPostImgWrap.setVisibility(View.GONE);
						}
						holder.forwardPostTime.setText(forwardPostMap.getString("postTime"));
						int repostCount = forwardPostMap.getInt("repostCount");
						holder.forwardRepost.setText("转发("+repostCount+")");
						int commentCount = forwardPostMap.getInt("commentCount");
						holder.forwardComment.setText("评论("+commentCount+")");
					}
				}else{
					holder.delForwardWrap.setVisibility(View.GONE);
					holder.forwardPostWrap.setVisibility(View.GONE);
				}
				holder.postTime.setText(obj.getString("postTime"));
				int repostCount = obj.getInt("repostCount");
				holder.repost.setText("转发("+repostCount+")");
				int commentCount = obj.getInt("commentCount");
				holder.comment.setText("评论("+commentCount+")");
				if(obj.getInt("postUserId")==user.getUserId()){
					holder.moreOper.setVisibility(View.VISIBLE);
				}else{
					holder.moreOper.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// These tags and listeners are set after the try block, so they are in place even if
			// binding threw part way through.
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
	 * Holds one row's views so getView looks them up only once per inflated row.
	 */
	class ViewHolder{
		public RelativeLayout postWrap ;
		public ImageView postUserFace;
		public TextView postUserName;
		public TextView postContent;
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
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------resultCode:"+resultCode);
		if(resultCode == ResultCode.ADD_MULTI_POST_SUC){
			String newJsonObjStr = data.getStringExtra("newJsonObjStr");
			if(newJsonObjStr!=null){
				JSONTokener jsonParser = new JSONTokener(newJsonObjStr);  
				try {
					Message message = new Message();
	            	message.what=ADD_POST_SUCCESS;
	            	message.obj = jsonParser.nextValue();
			    	handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onAttach(Activity activity) {
		Log.i(LOG_TAG, "------------------------onAttach-------------");
		super.onAttach(activity);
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
	    // Analytics page tracking starts on resume and ends on pause, so each visible period is
	    // counted.
	    MobclickAgent.onPageStart("BBSFragment");	
	}
	
	@Override
	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();
		MobclickAgent.onPageEnd("BBSFragment");	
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

	@Override
	public void onDetach() {
		Log.i(LOG_TAG, "------------------------onDetach-------------");
		super.onDetach();
	}

	/**
	 * Opens the user page for the author of the post or of the forwarded post. Both name views
	 * carry their row position as a tag, set in getView.
	 */
	@Override
	public void onClick(View v) {
		 switch(v.getId()){
	        case R.id.post_user_name:{
	        	curSelectObj = postList.get((Integer)v.getTag());
				curPostItemView = v;
	            Intent intent = new Intent(getActivity(),OtherUserActivity.class);
	            try {
					intent.putExtra("userId", curSelectObj.getInt("postUserId"));
					intent.putExtra("userName", curSelectObj.getString("postUserName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            startActivity(intent);
	        }break;
	        case R.id.forward_post_user_name:{
	        	curSelectObj = postList.get((Integer)v.getTag());
				curPostItemView = v;
	            Intent intent = new Intent(getActivity(),OtherUserActivity.class);
	            try {
	            	JSONObject forwardPostMap = curSelectObj.getJSONObject("forwardPostMap");
					intent.putExtra("userId", forwardPostMap.getInt("postUserId"));
		            intent.putExtra("userName", forwardPostMap.getString("postUserName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            startActivity(intent);
	        }break;
	    }
	}
}
