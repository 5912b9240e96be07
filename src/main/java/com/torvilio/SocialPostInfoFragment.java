/*
 * Shows one social post, plus any forwarded post it wraps, and loads the post JSON from the server
 * when none is held yet. onCreate reads the post and user ids from the launching intent.
 * onCreateView inflates the layout, then either posts LOADING_SUCCESS at once or runs
 * loadSocialPost on a worker thread that fills postObj and then posts LOADING_SUCCESS. The handler
 * switches between the no-data view and the content, and calls fillPostInfo to build the text
 * spans, image grids and counters. The click, item-click and touch listeners all read the shared
 * postObj field back to build intents for profiles, images, comments, reposts and linked tracks or
 * tasks.
 */
package com.torvilio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.WindowConstant;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own click listener for the two user names and the comment and repost buttons, and as
 * its own touch listener for the forwarded block and its two counters.
 */
public class SocialPostInfoFragment extends BaseFragment implements View.OnClickListener,View.OnTouchListener{
	static final String LOG_TAG = "SocialPostInfoFragment";
	/**
	 * Message codes for the handler: LOADING_SUCCESS triggers rendering, while the other two only
	 * show a toast.
	 */
	static final int LOADING_SUCCESS = 1;
	static final int ADD_COMMENT_SUCCESS = 2;
	static final int ADD_REPOST_SUCCESS = 3;
	private View fragLayout;
	TextView noDataTV;
	ScrollView postWrap;
	RelativeLayout forwardPostWrap;
	ProgressBar progressBar;
	TextView postUserNameTV;
	TextView forwardPostUserNameTV;
	TextView postContentTV;
	TextView forwardPostContentTV;
	TextView postTimeTV;
	TextView forwardPostTimeTV;
	TextView repostTV;
	TextView commentTV;
	TextView delForwardTV;
	TextView forwardRepostTV;
	TextView forwardCommentTV;
	ImageView postUserFace;
	ImageView forwardPostUserFace;
	GridView postImgWrap;
	GridView forwardPostImgWrap;
	/**
	 * Set in onCreate, used in the load URL and in the comment and repost intents, and set again
	 * from postObj when the post is filled in.
	 */
	private int postId;
	private int postUserId;
	private TextView toComment;
	private TextView toRepost;
	/**
	 * Height of one grid image, about a third of the screen width after a 10 px margin; for
	 * example, a display width of 1080 gives (1080 - 10) / 3 = 356 with integer division.
	 */
	private int gvImageHeight = (WindowConstant.displayWidth - 10)/3;
	/**
	 * Written by the load thread and read on the UI thread after LOADING_SUCCESS; null means
	 * nothing was loaded, and every listener below dereferences it.
	 */
	private JSONObject postObj;
	/**
	 * Created when the fragment is constructed, so messages run on that thread's looper; the load
	 * thread hands results back through it instead of touching views itself.
	 */
	Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            if (msg.what == LOADING_SUCCESS) {  
            	progressBar.setVisibility(ProgressBar.GONE);
            	// A failed or refused load still posts LOADING_SUCCESS, so a null postObj is how
            	// that case reaches the no-data view.
            	if(postObj == null){
            		noDataTV.setVisibility(TextView.VISIBLE);
            		postWrap.setVisibility(ScrollView.GONE);
            	}else{
            		noDataTV.setVisibility(TextView.GONE);
            		postWrap.setVisibility(ScrollView.VISIBLE);
            		fillPostInfo();
            	}
            }else if(msg.what == ADD_REPOST_SUCCESS){
            	Toast.makeText(getActivity(), "转发成功！", Toast.LENGTH_LONG).show();
            }else if(msg.what == ADD_COMMENT_SUCCESS){
            	Toast.makeText(getActivity(), "评论成功！", Toast.LENGTH_LONG).show();
            }  
        }   
	}; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreate");
		super.onCreate(savedInstanceState);
		// The launcher may pass either a full post JSON string or separate int extras; the string
		// form takes priority when it is non-blank.
		String objStr = this.getActivity().getIntent().getStringExtra("postObj");
		if(objStr!=null&&!objStr.trim().equals("")){
			try {
				// The parsed object is kept in a local, so only the two ids leave this block; the
				// postObj field is filled later by loadSocialPost.
				JSONObject postObj = new JSONObject(objStr);
				postId = postObj.getInt("id");
				postUserId = postObj.getInt("postUserId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// A missing extra gives 0, which then goes into the load URL as postId=0.
			postId = this.getActivity().getIntent().getIntExtra("postId", 0);
			postUserId = this.getActivity().getIntent().getIntExtra("postUserId", 0); 
		}

		// Keeps this instance, and with it postObj, across activity recreation, which is why
		// onCreateView checks postObj before loading again.
		setRetainInstance(true);
	}
	 
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
	        Bundle savedInstanceState) {  
		fragLayout = inflater.inflate(R.layout.post_info, container, false); 
		initView();
		// A retained instance already holds the post, so it renders straight away without a
		// network call.
		if(postObj !=null){
			Message msg = new Message(); 
        	msg.what = LOADING_SUCCESS;
        	handler.sendMessage(msg); 
		}else{
			// The network request blocks, so it runs off the UI thread; the message is sent after
			// loadSocialPost returns, whatever the outcome.
			new Thread(){
				public void run() {
					loadSocialPost();
					Message msg = new Message(); 
		        	msg.what = LOADING_SUCCESS;
		        	handler.sendMessage(msg);
				};
			}.start();
		}
	    return fragLayout;  
	} 
	
	/**
	 * Must run before fillPostInfo or any listener, because all of those use the view fields it
	 * assigns from fragLayout.
	 */
	private void initView(){
		postWrap = (ScrollView)fragLayout.findViewById(R.id.post_wrap);
		forwardPostWrap = (RelativeLayout)fragLayout.findViewById(R.id.forward_post_wrap);
		noDataTV = (TextView)fragLayout.findViewById(R.id.no_data);
		postContentTV = (TextView)fragLayout.findViewById(R.id.post_content);
		postUserFace = (ImageView)fragLayout.findViewById(R.id.post_user_face);
		forwardPostUserFace = (ImageView)fragLayout.findViewById(R.id.forward_post_user_face);
		postUserNameTV = (TextView)fragLayout.findViewById(R.id.post_user_name);
		forwardPostUserNameTV = (TextView)fragLayout.findViewById(R.id.forward_post_user_name);
		forwardPostContentTV = (TextView)fragLayout.findViewById(R.id.forward_post_content);
		forwardPostTimeTV = (TextView)fragLayout.findViewById(R.id.forward_post_time);
		forwardRepostTV = (TextView)fragLayout.findViewById(R.id.forward_repost);
		forwardCommentTV = (TextView)fragLayout.findViewById(R.id.forward_comment);
		postTimeTV = (TextView)fragLayout.findViewById(R.id.post_time);
		delForwardTV = (TextView)fragLayout.findViewById(R.id.del_forward);
		progressBar = (ProgressBar)fragLayout.findViewById(R.id.progress_bar);
		postImgWrap = (GridView)fragLayout.findViewById(R.id.post_img_wrap);
		forwardPostImgWrap = (GridView)fragLayout.findViewById(R.id.forward_post_img_wrap);
		toComment = (TextView)fragLayout.findViewById(R.id.to_comment);
		toRepost = (TextView)fragLayout.findViewById(R.id.to_repost);
		toComment.setOnClickListener(this);
		toRepost.setOnClickListener(this);
	}

	/**
	 * Called only from the handler once postObj is non-null; it fills the main post first and then
	 * the forwarded one, using the same branch order for each.
	 */
	private void fillPostInfo(){
		// Shared by both avatar loads: stub, empty and error drawables, memory and disk caching,
		// EXIF rotation, and a corner radius of 10.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(10))
		.build();
		ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
		try {
			postId = postObj.getInt("id");
			// 图片加载
            ImageLoader.getInstance().displayImage("http://www.social-host.example/img/getImg.action?userId="+postObj.getInt("postUserId"), postUserFace, options, animateFirstListener);
			postUserNameTV.setText(postObj.getString("postUserName"));
			postUserNameTV.setOnClickListener(this);
			
			// Exactly one content form is chosen, checked in this order: track item, then record,
			// then task, then plain text with @-mentions.
			SpannableString spanStr = new SpannableString("");
			if(postObj.getInt("trackItemId")>0){
				String trackItemContent = postObj.isNull("trackItemContent") ? null : postObj.getString("trackItemContent");
				if(trackItemContent != null){
					String prefixStr = "后面一段时间我会开始聚焦这个内容:";
					String suffixStr = "大家可以关注我的这个焦点。如果有相关信息或建议，也请帮忙告诉我。多谢了！";
					// The highlighted span covers just the track content: the prefix is 17
					// characters long, so content "XYZ" gives start 17 and end 20, and type 0
					// makes a tap open the track.
					spanStr = new SpannableString(prefixStr+trackItemContent+suffixStr);
					int start = prefixStr.length();
					int end = start+trackItemContent.length();
					setSpinningText(spanStr, start, end, 0, 0);
				}else{
					spanStr = new SpannableString("该发布焦点已被删除");
				}
			}else if(postObj.getInt("recordId")>0){
				String trackOrtaskStr = null;
				if(postObj.getInt("trackItemId")==0){
					trackOrtaskStr = "任务";
				}else{
					trackOrtaskStr = "焦点";
				}
				// Reads the key "recordConent" exactly as spelled; a null value shows the
				// deleted-record text instead.
				String recordContent = postObj.isNull("recordConent") ? null : postObj.getString("recordConent");
				String prefixStr = "来自"+trackOrtaskStr;
				spanStr = new SpannableString("");
				if(recordContent != null){
					String taskTopic = postObj.isNull("taskTopic") ? null : postObj.getString("taskTopic");
					// The span covers the topic after the prefix: "来自任务" is 4 characters, so topic
					// "ABC" gives 4 to 7, and it is set only when taskTopic is non-null.
					spanStr = new SpannableString(prefixStr+taskTopic+"的记录:"+recordContent);
					if(taskTopic != null){
						int start = prefixStr.length();
						int end = start+taskTopic.length();
						setSpinningText(spanStr, start, end, 1, 0);
					}
				}else{
					spanStr = new SpannableString("该发布记录已被删除");
				}
				
			}else if(postObj.getInt("taskId")>0){
				String trackOrtaskStr = null;
				// taskType 0 and any other value choose different lead-ins; both are 9 characters,
				// so topic "ABC" is highlighted from 9 to 12.
				if(postObj.getInt("taskType")==0){
					trackOrtaskStr = "要着手这个任务了:";
				}else{
					trackOrtaskStr = "创建了这个方法:";
				}
				String taskTopic = postObj.isNull("taskTopic") ? null : postObj.getString("taskTopic");
				if(taskTopic != null){
					String suffixStr = "如果有相关信息或建议，也请帮忙告诉我。多谢了！";
					spanStr = new SpannableString(trackOrtaskStr+taskTopic+suffixStr);
					int start = trackOrtaskStr.length();
					int end = start+taskTopic.length();
					setSpinningText(spanStr, start, end, 1, 0);
				}else{
					spanStr = new SpannableString("该发布任务已被删除");
				}
				
			}else{
				// Markup is turned into plain text before mention matching, so the @-spans index
				// into the visible text.
				spanStr = setSpinningText(Html.fromHtml(postObj.getString("postContent"), null, null).toString());
			}
			postContentTV.setText(spanStr);
			// Without a LinkMovementMethod the clickable spans set above would not receive taps.
			postContentTV.setMovementMethod(LinkMovementMethod.getInstance());
			// imgSize only decides whether the grid is shown; the number of URLs comes from the
			// length of imgIds.
			int imgSize = postObj.getInt("imgSize");
			if(imgSize>0){
				postImgWrap.setVisibility(GridView.VISIBLE);
				JSONArray array = postObj.getJSONArray("imgIds");
				String[] imgURLS = new String[array.length()];
				for(int i=0;i<array.length();i++){
					String imgUrl = "http://www.social-host.example/img/get/"+array.getInt(i);
					imgURLS[i] = imgUrl;
				}
				postImgWrap.setAdapter(new ImageAdapter(getActivity(), imgURLS,gvImageHeight));
				// Tag 0 tells onItemClickListener to read the images from the main post.
				postImgWrap.setTag(0);
				postImgWrap.setOnItemClickListener(onItemClickListener);
			}else{
				postImgWrap.setVisibility(GridView.GONE);
			}
			// A positive forwardPostId means forwardPostMap is present; a postState of -1 hides
			// the block and shows a deleted notice instead.
			int forwardPostId = postObj.getInt("forwardPostId");
			if(forwardPostId>0){
				JSONObject forwardPostMap = postObj.getJSONObject("forwardPostMap");
				int postState = forwardPostMap.getInt("postState");
				if(postState == -1){
					delForwardTV.setVisibility(TextView.VISIBLE);
					forwardPostWrap.setVisibility(RelativeLayout.GONE);
					delForwardTV.setText("该发布已被删除");
				}else{
					delForwardTV.setVisibility(TextView.GONE);
					forwardPostWrap.setVisibility(RelativeLayout.VISIBLE);
					ImageLoader.getInstance().displayImage("http://www.social-host.example/img/getImg.action?userId="+forwardPostMap.getInt("postUserId"), forwardPostUserFace, options, animateFirstListener);
					forwardPostUserNameTV.setText(forwardPostMap.getString("postUserName"));
					forwardPostUserNameTV.setOnClickListener(this);
					
					SpannableString forwardSpanStr = new SpannableString("");
					// Mirrors the main post's branches, but passes originalOrForward 1 so that a
					// tap reads forwardPostMap.
					if(forwardPostMap.getInt("trackItemId")>0){
						String trackItemContent = forwardPostMap.isNull("trackItemContent") ? null : forwardPostMap.getString("trackItemContent");
						if(trackItemContent != null){
							String prefixStr = "后面一段时间我会开始聚焦这个内容:";
							String suffixStr = "大家可以关注我的这个焦点。如果有相关信息或建议，也请帮忙告诉我。多谢了！";
							forwardSpanStr = new SpannableString(prefixStr+trackItemContent+suffixStr);
							int start = prefixStr.length();
							int end = start+trackItemContent.length();
							setSpinningText(forwardSpanStr, start, end, 0, 1);
						}else{
							forwardSpanStr = new SpannableString("该发布焦点已被删除");
						}
					}else if(forwardPostMap.getInt("recordId")>0){
						String trackOrtaskStr = null;
						if(forwardPostMap.getInt("trackItemId")==0){
							trackOrtaskStr = "任务";
						}else{
							trackOrtaskStr = "焦点";
						}
						String recordContent = forwardPostMap.isNull("recordConent") ? null : forwardPostMap.getString("recordConent");
						String prefixStr = "来自"+trackOrtaskStr;
						if(recordContent != null){
							String taskTopic = forwardPostMap.isNull("taskTopic") ? null : forwardPostMap.getString("taskTopic");
							forwardSpanStr = new SpannableString(prefixStr+taskTopic+"的记录:"+recordContent);
							if(taskTopic != null){
								int start = prefixStr.length();
								int end = start+taskTopic.length();
								setSpinningText(forwardSpanStr, start, end, 1, 1);
							}
						}else{
							forwardSpanStr = new SpannableString("该发布记录已被删除");
						}
						
					}else if(forwardPostMap.getInt("taskId")>0){
						String trackOrtaskStr = null;
						if(forwardPostMap.getInt("taskType")==0){
							trackOrtaskStr = "要着手这个任务了:";
						}else{
							trackOrtaskStr = "创建了这个方法:";
						}
						String taskTopic = forwardPostMap.isNull("taskTopic") ? null : forwardPostMap.getString("taskTopic");
						if(taskTopic != null){
							String suffixStr = "如果有相关信息或建议，也请帮忙告诉我。多谢了！";
							forwardSpanStr = new SpannableString(trackOrtaskStr+taskTopic+suffixStr);
							int start = trackOrtaskStr.length();
							int end = start+taskTopic.length();
							setSpinningText(forwardSpanStr, start, end, 1, 1);
						}else{
							forwardSpanStr = new SpannableString("该发布任务已被删除");
						}
						
					}else{
						forwardSpanStr = setSpinningText(Html.fromHtml(forwardPostMap.getString("postContent"), null, null).toString());
					}
					forwardPostContentTV.setText(forwardSpanStr);
					forwardPostContentTV.setMovementMethod(LinkMovementMethod.getInstance());
					int forwardImgSize = forwardPostMap.getInt("imgSize");
					if(forwardImgSize>0){
						forwardPostImgWrap.setVisibility(GridView.VISIBLE);
						JSONArray array = forwardPostMap.getJSONArray("imgIds");
						String[] imgURLS = new String[array.length()];
						for(int i=0;i<array.length();i++){
							String imgUrl = "http://www.social-host.example/img/get/"+array.getInt(i);
							imgURLS[i] = imgUrl;
						}
						forwardPostImgWrap.setAdapter(new ImageAdapter(getActivity(), imgURLS,gvImageHeight));
						// Tag 1 selects forwardPostMap's imgIds on item click.
						forwardPostImgWrap.setTag(1);
						forwardPostImgWrap.setOnItemClickListener(onItemClickListener);
					}else{
						forwardPostImgWrap.setVisibility(GridView.GONE);
					}
					forwardPostTimeTV.setText(forwardPostMap.getString("postTime"));
					int forwardRepostCount = forwardPostMap.getInt("repostCount");
					forwardRepostTV.setText("转发("+forwardRepostCount+")");
					int forwardCommentCount = forwardPostMap.getInt("commentCount");
					forwardCommentTV.setText("评论("+forwardCommentCount+")");
				}
			}else{
				delForwardTV.setVisibility(TextView.GONE);
				forwardPostWrap.setVisibility(RelativeLayout.GONE);
			}
			postTimeTV.setText(postObj.getString("postTime"));
			int repostCount = postObj.getInt("repostCount");
			int commentCount = postObj.getInt("commentCount");
			toComment.setText("评论("+commentCount+")");
			toRepost.setText("转发("+repostCount+")");
			
			// Registered even when there is no forwarded post; onTouch then looks up
			// forwardPostMap, and if it is missing the JSONException is only printed.
			forwardRepostTV.setOnTouchListener(this);
			forwardCommentTV.setOnTouchListener(this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Outside the try, so the forwarded block stays tappable even after a parse failure.
		forwardPostWrap.setOnTouchListener(this);

	}
	
	/**
	 * Runs on a worker thread; it either sets postObj or leaves it null, after possibly logging in
	 * again or sending the user to the login screen.
	 */
	private void loadSocialPost(){
		String url = "https://www.social-host.example/mobileSocial/findMPost.action?&postId="+postId;
		try {
			// The request carries the current session id; a state that is not positive is treated
			// as a rejected session.
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			JSONObject jsonObj = (JSONObject)jsonParser.nextValue();
			int state = jsonObj.getInt("state");
			if(state>0){
				postObj = jsonObj.getJSONObject("postMap");
			}else{
				// Saved credentials are stored per user, under "userInfo_" followed by the user
				// id.
				SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(getActivity(), "userInfo_"+user.getUserId());
		        if(!sharedPreferences.getString("USER_ACCOUNT", "").equals("")&&!sharedPreferences.getString("PASS_WORD", "").equals("")){
		        	String oldSessionId = String.valueOf(user.getSessionId());
		        	// The login runs on its own thread while the broadcast goes out; join then
		        	// waits for it, so the session comparison below sees the login's result.
		        	Thread autoLogin = new Thread(new LoginHandler(getActivity()));
		    		autoLogin.start();
		    		Intent serverIntent = new Intent(); 
					serverIntent.setAction("com.torvilio.UpdateAlertService.NEWDATA"); 
					serverIntent.putExtra("cmd", UpdateAlertConstant.CMD_START_UP_TASK_SESSION);
					getActivity().sendBroadcast(serverIntent);
					// the login updates the shared user in place; try again only with a new session
					autoLogin.join();
					// Retries only when the session id changed, so a login that leaves it
					// unchanged ends the recursion and postObj stays null.
					if(!oldSessionId.equals(String.valueOf(user.getSessionId())))
			        	loadSocialPost();
		        }else{  	
		        	// With no saved account or password, the login screen opens and the hosting
		        	// activity is finished.
		        	Intent intent = new Intent();
		        	intent.setClass(getActivity(), Login.class);
		        	startActivity(intent);
		        	getActivity().finish();
	            }
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Opens the image viewer at the tapped position, rebuilding the full URL list from postObj
	 * each time.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The grid tag set in fillPostInfo: 0 for the main post's images, 1 for the forwarded
			// post's.
			int type = (Integer)parent.getTag();
			try {
				int imgIndex = position;
				JSONArray array = null;
				if(type == 0){
					array = postObj.getJSONArray("imgIds");
				}else{
					array = postObj.getJSONObject("forwardPostMap").getJSONArray("imgIds");
				}
				String[] imgUrls = new String[array.length()];
				for(int i=0;i<array.length();i++){
					imgUrls[i] = "http://www.social-host.example/img/get/"+array.getInt(i);
				}
				Intent intent = new Intent();
				intent.setClass(getActivity(), ShowImageActivity.class);
			    intent.putExtra("imgUrls", imgUrls);
			    intent.putExtra("imgIndex", imgIndex);
			    startActivityForResult(intent,1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	} ;
	
	View.OnClickListener imgOnClickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int[] tags = (int[])v.getTag();
			int type = tags[0];
			int imgIndex = tags[1];
			try {
				JSONArray array = null;
				if(type == 0){
					array = postObj.getJSONArray("imgIds");
				}else{
					array = postObj.getJSONObject("forwardPostMap").getJSONArray("imgIds");
				}
				String[] imgUrls = new String[array.length()];
				for(int i=0;i<array.length();i++){
					imgUrls[i] = "http://www.social-host.example/img/get/"+array.getInt(i);
				}
				Intent intent = new Intent();
				intent.setClass(getActivity(), ShowImageActivity.class);
			    intent.putExtra("imgUrls", imgUrls);
			    intent.putExtra("imgIndex", imgIndex);
			    startActivityForResult(intent,1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	} ;
	

	/**
	 * Colours each @-mention and makes it clickable; the n-th match is paired with entry n of
	 * toUserMaps, so the server's list order must match the mention order in the text.
	 */
	private SpannableString setSpinningText(String textStr) throws JSONException{
	    SpannableString spanStr = new SpannableString(textStr);
		// The name is one or more characters other than @, ^, whitespace or colon, plus one
		// optional trailing space, colon, comma or semicolon; "hi @tom: ok" matches "@tom:" from 3
		// to 8.
		Pattern referer_pattern = Pattern.compile("@([^@^\\s^:]{1,})([\\s\\:\\,\\;]{0,1})");
		Matcher matchr = referer_pattern.matcher(textStr);
		int index = 0;
		while (matchr.find()){
			spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)),matchr.start(), matchr.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The mention's index goes to IntentSpan next to the listener, which reads the view's
			// tag as that index; flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
			spanStr.setSpan(new IntentSpan(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					try {
						int index = (Integer)v.getTag();
						// The tapped view decides which toUserMaps list to use: the forwarded
						// content view uses forwardPostMap's, and any other view uses the main
						// post's.
						JSONArray toUserMaps = (v == forwardPostContentTV ? postObj.getJSONObject("forwardPostMap") : postObj).getJSONArray("toUserMaps");
						JSONObject userObj = toUserMaps.getJSONObject(index);
						Intent intent = new Intent(getActivity(),OtherUserActivity.class);
						intent.putExtra("userId", userObj.getInt("userId"));
						intent.putExtra("userName", userObj.getString("userName"));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}}, index),
					matchr.start(), matchr.end(), 33);
			index++;
		}
		return spanStr;
	}
	/**
	 * Highlights one range and attaches a tap action; type chooses the target (0 track, 1 task),
	 * and originalOrForward chooses between the main post (0) and forwardPostMap (1).
	 */
	private void setSpinningText(SpannableString spanStr,int start,int end,int type,int originalOrForward) throws JSONException{
		spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Passed to IntentSpan alongside the listener; onClick reads it back from the view's tag
		// as {type, originalOrForward}.
		int[] tag = new int[]{type,originalOrForward};
		spanStr.setSpan(new IntentSpan(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				System.out.println("-----------onClick---v");
				try {
					int[] tags = (int[])v.getTag();
					int type = tags[0];
					int originalOrForward = tags[1];
					JSONObject doPostObj = null;
					if(originalOrForward ==0){
						doPostObj = postObj;
					}else{
						doPostObj = postObj.getJSONObject("forwardPostMap");
					}
					if(type == 0){
						int trackItemId = doPostObj.getInt("trackItemId");
						int findTraskItem = doPostObj.getInt("findTraskItem");
						// findTraskItem greater than 0 means the track can still be opened;
						// otherwise a hidden or deleted dialog appears.
						if(findTraskItem>0){
							String trackItemContent = doPostObj.getString("trackItemContent");
							int trackType = doPostObj.getInt("trackType");
							Intent intent = new Intent();
							intent.setClass(getActivity(), GeneralTrackProcess.class);
							intent.putExtra("trackId", trackItemId);
							intent.putExtra("trackUserId", doPostObj.getInt("postUserId"));
							intent.putExtra("trackContent", trackItemContent);
							intent.putExtra("trackType", trackType);
							// Started through the activity, so the result goes to the activity and
							// not to this fragment's onActivityResult.
							getActivity().startActivityForResult(intent,1);
						}else{
							DialogUtil.showDialog(getActivity(), "该焦点被删除或隐藏！",false);
						}
					}else if(type == 1){
						// findTask gates opening the task screen in the same way that
						// findTraskItem gates the track.
						int taskId = doPostObj.getInt("taskId");
						int findTask = doPostObj.getInt("findTask");
						if(findTask>0){
							String taskTopic = doPostObj.getString("taskTopic");
							int taskType = doPostObj.getInt("taskType");
							Intent intent = new Intent();
							intent.setClass(getActivity(), GeneralTaskProcess.class);
							intent.putExtra("taskId", taskId);
							intent.putExtra("taskUserId", doPostObj.getInt("postUserId"));
							intent.putExtra("taskTopic", taskTopic);
							intent.putExtra("taskType", taskType);
							startActivity(intent);
						}else{
							DialogUtil.showDialog(getActivity(), "该任务被删除或隐藏！",false);
						}
						
					}else if(type == 2){
						int taskId = doPostObj.getInt("taskId");
						int findTask = doPostObj.getInt("findTask");
						if(findTask>0){
							String taskTopic = doPostObj.getString("taskTopic");
							int taskType = doPostObj.getInt("taskType");
							Intent intent = new Intent();
							intent.setClass(getActivity(), GeneralTaskProcess.class);
							intent.putExtra("taskId", taskId);
							intent.putExtra("taskUserId", doPostObj.getInt("postUserId"));
							intent.putExtra("taskTopic", taskTopic);
							intent.putExtra("taskType", taskType);
							startActivity(intent);
						}else{
							DialogUtil.showDialog(getActivity(), "该记录的任务被删除或隐藏！",false);
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}}, tag),
				start, end, 33);
	}
	private Drawable getDrawable(){
		ShapeDrawable bgdrawable=new ShapeDrawable(new OvalShape());
        bgdrawable.getPaint().setColor(getActivity().getResources().getColor(android.R.color.transparent));
        return bgdrawable;
	}
	
	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}
	
	/**
	 * Ends the analytics page view begun in onResume, so the two calls always come in pairs.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd( "SocialPostInfoFragment" ); 
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart( "SocialPostInfoFragment" );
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
	 * Only logs; requests started through getActivity() deliver their results to the activity
	 * rather than here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------"+"requestCode:"+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The name cases build profile intents from postObj; if a key is missing, the intent still
	 * starts with whatever extras were set before the failure.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.post_user_name:
			Intent intent = new Intent(getActivity(),OtherUserActivity.class);
			try {
				intent.putExtra("userId", postObj.getInt("postUserId"));
				intent.putExtra("userName", postObj.getString("postUserName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
			break;
			case R.id.forward_post_user_name:
				Intent otherIntent = new Intent(getActivity(),OtherUserActivity.class);
				try {
					JSONObject forwardPostMap = postObj.getJSONObject("forwardPostMap");
					otherIntent.putExtra("userId", forwardPostMap.getInt("postUserId"));
					otherIntent.putExtra("userName", forwardPostMap.getString("postUserName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(otherIntent);
				break;
				case R.id.to_comment:
					// Reuses the intent declared in the first case, since all cases of a switch
					// share one scope.
					intent = new Intent(getActivity(),AddMultiComment.class);
					intent.putExtra("postId", postId);
					startActivityForResult(intent,1);
					break;
					case R.id.to_repost:
						intent = new Intent(getActivity(),AddMultiPost.class);
						intent.putExtra("postId", postId);
						startActivityForResult(intent,1);
						break;			
		}  
	}

	/**
	 * Acts only on ACTION_UP and opens the forwarded post in SocialPostShow, with tabIndex 0 for
	 * the block, 2 for its repost count and 1 for its comment count.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		System.out.println("------------------------onTouch");
		Intent intent = new Intent();
		switch(v.getId()){
		case R.id.forward_post_wrap:
			if(event.getAction() == MotionEvent.ACTION_UP){
				try {
					JSONObject forwardPostMap = postObj.getJSONObject("forwardPostMap");
					intent.setClass(getActivity(), SocialPostShow.class);
					intent.putExtra("postObj", forwardPostMap.toString());
					intent.putExtra("tabIndex", 0);
					getActivity().startActivityForResult(intent,1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.forward_repost:
			if(event.getAction() == MotionEvent.ACTION_UP){
				if(event.getAction() == MotionEvent.ACTION_UP){
					try {
						JSONObject forwardPostMap = postObj.getJSONObject("forwardPostMap");
						intent.setClass(getActivity(), SocialPostShow.class);
						intent.putExtra("postObj", forwardPostMap.toString());
						intent.putExtra("tabIndex", 2);
						getActivity().startActivityForResult(intent,1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case R.id.forward_comment:
			if(event.getAction() == MotionEvent.ACTION_UP){
				if(event.getAction() == MotionEvent.ACTION_UP){
					try {
						JSONObject forwardPostMap = postObj.getJSONObject("forwardPostMap");
						intent.setClass(getActivity(), SocialPostShow.class);
						intent.putExtra("postObj", forwardPostMap.toString());
						intent.putExtra("tabIndex", 1);
						getActivity().startActivityForResult(intent,1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			break;
	}   
			// Returning true consumes every touch event on these views, so their own default touch
			// handling never runs.
			return true;
	}
}
