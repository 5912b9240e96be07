/*
 * Shows the profile page of the activity's user: a face image, counts of posts, friends, fans and
 * new messages, a block of detail fields, and a list of friend groups that can be added, renamed,
 * deleted and opened. Each network call runs on a plain worker thread that stores the parsed reply
 * in the shared jsonObject field and then posts a message code to handler. The handler runs on the
 * main thread, renders that reply and sets jsonObject back to null. Group editing goes through a
 * long-press popup that records selectedGroupPosition; the delete, rename and add-member actions
 * read that index, and the popup's dismiss listener resets it to -1. onClick routes taps from the
 * page and from the popups by view id.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.custom.view.AddFriendGroupPopuWindow;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.LoginHandler;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.common.UpdateAlertConstant;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The user object comes from AlertFragmentActivity; its id builds the face URL and the preference
 * file name, and its session id goes with each request made here.
 */
public class UserActivity extends AlertFragmentActivity implements View.OnClickListener{
	/**
	 * Used both as the log tag and as the analytics page name in onResume and onPause.
	 */
	static final String LOG_TAG = "UserActivity";
	ImageView userFaceIv;
	TextView add_group;
	TextView add_user_friend;
	TextView friendsCountTV;
	TextView fansCountTV;
	TextView postsCountTV;
	TextView userNameTV;
	TextView friend_groups;
	TextView tagsTV;
	TextView photosTV;
	TextView post_reply;
	TextView new_fans;
	TextView private_msg;
	TextView push_msg;
	TextView task_or_track_msg;
	TextView user_tracks;
	TextView user_tasks;
	TextView userIntroTV;
	TextView detail_info;
	TextView user_location;
	LinearLayout detail_info_wrap;
	LinearLayout friend_group_wrap;
	TextView sex;
	TextView birthday;
	TextView bold;
	TextView hobby;
	TextView email;
	TextView msn;
	TextView qq;
	TextView telephone;
	TextView mobilephone;
	TextView comment,comment_reply,propose_comment;
	LinearLayout post_reply_wrap;
	ProgressBar progress_bar;
	TextView no_groups;
	ListView group_list;
	List<FriendGroup> friendGroups;
	/**
	 * The parsed reply shared between the worker threads and handler. A thread assigns it before
	 * it posts its code. The handler sets it back to null after a full render, a group load or a
	 * group add, so a later message that finds no new data sees null.
	 */
	JSONObject jsonObject;
	OnHeadlineSelectedListener mCallback;
	ArrayAdapter<FriendGroup> groupAdapter;
	PopupWindow popupOperWindow;
	/**
	 * Index into friendGroups of the group last long-pressed, or -1 while no operation popup is
	 * open. Delete, rename and add-member all read it, so it must stay valid until their work
	 * ends.
	 */
	int selectedGroupPosition= -1;
	AddFriendGroupPopuWindow addFriendGroupPopuWindow;
	EditText groupName;
	ProgressDialog progressDialog;
	private DisplayImageOptions options;
	private Thread loadThread;
	/**
	 * Limits the automatic re-login in loadUserDynamicMsg to one attempt per activity instance, so
	 * its retry recursion runs at most once.
	 */
	private boolean reLogined = false;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreate");
        // The no-title feature is requested before super.onCreate and setContentView, because a
        // window feature can't be requested once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
    	ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
    	// Face images are cached in memory only, not on disk, and drawn with corners rounded at
    	// radius 10. Separate stub drawables show while loading, for an empty URI and on failure.
    	options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true).cacheOnDisk(false).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();
        setContentView(R.layout.user_tab_content);
        userFaceIv = (ImageView)findViewById(R.id.user_face);
		// The face is fetched by user id from the image endpoint. The loader works asynchronously,
		// so onCreate does not wait for the image.
		ImageLoader.getInstance().displayImage(
				"http://www.app-host.example/img/getImg.action?userId=" + user.getUserId(), userFaceIv,
				options, animateFirstListener);
        add_group = (TextView)findViewById(R.id.add_group);
        add_user_friend = (TextView)findViewById(R.id.add_user_friend);
        no_groups = (TextView)findViewById(R.id.no_groups);
        progress_bar = (ProgressBar)findViewById(R.id.progress_bar);
        userNameTV = (TextView)findViewById(R.id.user_name);
        friendsCountTV = (TextView)findViewById(R.id.friends_count);
        fansCountTV = (TextView)findViewById(R.id.fans_count);
        postsCountTV = (TextView)findViewById(R.id.posts_count);
        friend_groups = (TextView)findViewById(R.id.friend_groups);
        tagsTV = (TextView)findViewById(R.id.tags);
        photosTV = (TextView)findViewById(R.id.photos);
        post_reply = (TextView)findViewById(R.id.post_reply);
        new_fans = (TextView)findViewById(R.id.new_fans);
        private_msg = (TextView)findViewById(R.id.private_msg);
        push_msg = (TextView)findViewById(R.id.push_msg);
        user_tracks = (TextView)findViewById(R.id.user_tracks);
        user_tasks = (TextView)findViewById(R.id.user_tasks);
        task_or_track_msg = (TextView)findViewById(R.id.task_or_track_msg);
        userIntroTV = (TextView)findViewById(R.id.user_intro);
        detail_info = (TextView)findViewById(R.id.detail_info);
        user_location = (TextView)findViewById(R.id.user_location);
        detail_info_wrap= (LinearLayout)findViewById(R.id.detail_info_wrap);
        friend_group_wrap = (LinearLayout)findViewById(R.id.friend_group_wrap);
        sex = (TextView)findViewById(R.id.sex);
        birthday = (TextView)findViewById(R.id.birthday);
        bold = (TextView)findViewById(R.id.bold);
        hobby = (TextView)findViewById(R.id.hobby);
        email = (TextView)findViewById(R.id.email);
        msn = (TextView)findViewById(R.id.msn);
        qq = (TextView)findViewById(R.id.qq);
        telephone = (TextView)findViewById(R.id.telephone);
        mobilephone= (TextView)findViewById(R.id.mobilephone);
        comment = (TextView)findViewById(R.id.comment);
        comment_reply = (TextView)findViewById(R.id.comment_reply);
        propose_comment = (TextView)findViewById(R.id.propose_comment);
        post_reply_wrap = (LinearLayout)findViewById(R.id.post_reply_wrap);
        // Only the name is filled in here; every other field waits for the server reply.
        userNameTV.setText(user.getUserName());
        // The profile request runs off the main thread. LOADING_SUCCESS is posted whether or not
        // the request worked, so the handler has to check jsonObject for null.
        new Thread(){
			public void run(){
				loadUserDynamicMsg();
				Message message = new Message();
        		message.what = LOADING_SUCCESS;
        		handler.sendMessage(message);
			}
		}.start();
    }
	
	/**
	 * Runs on a worker thread. Fetches the profile counts with the current session id and stores
	 * the parsed reply in jsonObject. A state of zero or less counts as failure. If this user has
	 * a saved account and password and no re-login was tried yet, it logs in again, tells the
	 * alert service to start its task session, and calls itself once more. Otherwise it opens the
	 * Login screen. Any exception is only printed, which leaves jsonObject as it was.
	 */
	private void loadUserDynamicMsg(){
		String url = "https://www.app-host.example/mobileUser/getUserMsg.action";
		try{
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			System.out.println("------------dataListStr:" + dataListStr);
			JSONTokener jsonParser = new JSONTokener(dataListStr);
	    	// nextValue is cast to JSONObject, so a reply that is not a JSON object throws
	    	// ClassCastException and ends in the catch below.
	    	jsonObject = (JSONObject)jsonParser.nextValue();
	    	if(jsonObject.getInt("state") <= 0){
        		SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(UserActivity.this, "userInfo_"+user.getUserId());
    			// Credentials are read from the per-user preference file "userInfo_" plus the user
    			// id. Both the account and the password must be non-empty before a retry is tried.
    			if(!reLogined && !sharedPreferences.getString("USER_ACCOUNT", "").equals("") && !sharedPreferences.getString("PASS_WORD", "").equals("")){
    				// Log in again once, wait for it, and load again with the new session.
    				reLogined = true;
    				Thread loginThread = new Thread(new LoginHandler(UserActivity.this));
    				loginThread.start();
    				// join blocks this worker until LoginHandler has finished, so the broadcast
    				// and the reload below run only after the login attempt.
    				loginThread.join();
	        		// Sends the alert service's NEWDATA action with the command that starts its
	        		// task session.
	        		final Intent serverIntent = new Intent();
	        		serverIntent.setAction("com.torvilio.UpdateAlertService.NEWDATA");
	        		serverIntent.putExtra("cmd", UpdateAlertConstant.CMD_START_UP_TASK_SESSION);
	        		sendBroadcast(serverIntent);
	        		// reLogined is already true, so if this second call also gets a failing state
	        		// it opens Login and does not recurse again.
	        		loadUserDynamicMsg();
    			}else{
    				// Reached when a credential is missing or a re-login was already tried.
    				// jsonObject still holds the failing reply when LOADING_SUCCESS arrives.
    				Intent intent = new Intent();
    				intent.setClass(UserActivity.this, Login.class);
                    startActivity(intent);
    			}
        	}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the group progress bar, then fetches the friend group list on a worker thread and
	 * posts FIND_GROUP_SUC. That handler case hides the bar and fills the list from jsonObject.
	 */
	private void findFriendGroups(){
		progress_bar.setVisibility(View.VISIBLE);
		new Thread(){
			public void run(){
				String url = "https://www.app-host.example/friends/findFriendGroup.action";
				try{
					String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
			    	jsonObject = (JSONObject)jsonParser.nextValue();
			    	Message message = new Message();
					message.what = FIND_GROUP_SUC;
					handler.sendMessage(message);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Message codes posted to handler. The worker threads here post LOADING_SUCCESS,
	 * FIND_GROUP_SUC and the two delete codes. ADD_GROUP_SUC and the two UP codes are handed to
	 * AddFriendGroupPopuWindow together with handler.
	 */
	final static int LOADING_SUCCESS = 1;
	final static int FIND_GROUP_SUC = 2;
	final static int ADD_GROUP_SUC = 3;
	final static int DEL_GROUP_SUC = 4;
	final static int DEL_GROUP_FAIL = 5;
	final static int UP_GROUP_SUC = 6;
	final static int UP_GROUP_FAIL = 7;
	/**
	 * Main-thread handler. Each case updates the views from jsonObject or from the popup's result,
	 * and then clears the queue of that code.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case LOADING_SUCCESS:
				// nothing was loaded, e.g. the request failed
				if(jsonObject == null){
					findViewById(R.id.dynamic_progress_bar).setVisibility(View.GONE);
					Toast.makeText(UserActivity.this, "加载数据出错！", Toast.LENGTH_LONG).show();
					break;
				}
		    	try {
		    		// Every one of these keys must be present. getInt throws JSONException on a
		    		// missing or non-numeric value, which ends this case in the catch while the
		    		// content is still hidden.
		    		int postCount = jsonObject.getInt("postCount");
		    		int focusUserCount = jsonObject.getInt("focusUserCount");
		    		int fansCount = jsonObject.getInt("fansCount");
		    		int addedFansCount = jsonObject.getInt("addedFansCount");
		    		int replyToPushMsgCount = jsonObject.getInt("replyToPushMsgCount");
		    		int replyToTaskOrTrackCount = jsonObject.getInt("replyToTaskOrTrackCount");
		    		int addedUserMsgCount = jsonObject.getInt("addedUserMsgCount");
		    		int tagCount = jsonObject.getInt("tagCount");
		    		int photoAlbumCount = jsonObject.getInt("photoAlbumCount");
		    		int commentCount = jsonObject.getInt("commentCount");
		    		int commentReplyCount = jsonObject.getInt("commentReplyCount");
		    		int proposeCommentCount = jsonObject.getInt("proposeCommentCount");
		    		// org.json returns a JSON null as the text "null", so that text, once trimmed,
		    		// is shown as "--" just like an empty field.
		    		if(jsonObject.getString("introduction") != null && !jsonObject.getString("introduction").trim().equals("null"))
		    			userIntroTV.setText(jsonObject.getString("introduction"));
		    		else
		    			userIntroTV.setText("--");
		    		if(jsonObject.getString("location") != null && !jsonObject.getString("location").trim().equals("null"))
		    			user_location.setText(jsonObject.getString("location"));
		    		else
		    			user_location.setText("--");
		    		int int_sex = jsonObject.getInt("sex");
		    		// A value of 0 shows the female label; any other value shows the male label.
		    		if(int_sex == 0)
		    			sex.setText("女");
		    		else
		    			sex.setText("男");
		    		if(jsonObject.getString("birthday") != null && !jsonObject.getString("birthday").trim().equals("null"))
		    			birthday.setText(jsonObject.getString("birthday"));
		    		else
		    			birthday.setText("--");
		    		int int_bold = jsonObject.getInt("boldType"); 
		    		// Codes 0 to 4 map to "--", A, B, AB and O. Any other code leaves the text as
		    		// it was.
		    		if(int_bold == 0)
		    			bold.setText("--");
		    		else if(int_bold == 1)
		    			bold.setText("A");
		    		else if(int_bold == 2)
		    			bold.setText("B");
		    		else if(int_bold == 3)
		    			bold.setText("AB");
		    		else if(int_bold == 4)
		    			bold.setText("O");
		    		if(jsonObject.getString("hobby") != null && !jsonObject.getString("hobby").trim().equals("null"))
		    			hobby.setText(jsonObject.getString("hobby"));
		    		else
		    			hobby.setText("--");
		    		if(jsonObject.getString("email") != null && !jsonObject.getString("email").trim().equals("null"))
		    			email.setText(jsonObject.getString("email"));
		    		else
		    			email.setText("--");
		    		if(jsonObject.getString("MSN") != null && !jsonObject.getString("MSN").trim().equals("null"))
		    			msn.setText(jsonObject.getString("MSN"));
		    		else
		    			msn.setText("--");
		    		if(jsonObject.getString("QQ") != null && !jsonObject.getString("QQ").trim().equals("null"))
		    			qq.setText(jsonObject.getString("QQ"));
		    		else
		    			qq.setText("--");
		    		if(jsonObject.getString("telephone") != null && !jsonObject.getString("telephone").trim().equals("null"))
		    			telephone.setText(jsonObject.getString("telephone"));
		    		else
		    			telephone.setText("--");
		    		if(jsonObject.getString("mobilephone") != null && !jsonObject.getString("mobilephone").trim().equals("null"))
		    			mobilephone.setText(jsonObject.getString("mobilephone"));
		    		else
		    			mobilephone.setText("--");
		    		// Each counter is its label, a space and the number, with a red span from the
		    		// given start index to the end. For "关注 12" the length is 5, so the span 3..5
		    		// colours "12".
		    		String str = "关注 "+focusUserCount;
		    		SpannableString spanStr = new SpannableString(str);
		    		spanStr.setSpan(new ForegroundColorSpan(Color.RED), 3, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		friendsCountTV.setText(spanStr);
		    		str = "粉丝 "+fansCount;
		    		spanStr = new SpannableString(str);
		    		spanStr.setSpan(new ForegroundColorSpan(Color.RED), 3, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		fansCountTV.setText(spanStr);
		    		str = "发布 "+postCount;
		    		spanStr = new SpannableString(str);
		    		spanStr.setSpan(new ForegroundColorSpan(Color.RED), 3, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		postsCountTV.setText(spanStr);
		    		// This counter shows the sum of the three comment counts listed below it.
		    		// Counts 2, 1 and 0 give "新发布回复 3", red from index 6.
		    		str = "新发布回复 "+(commentCount+commentReplyCount+proposeCommentCount);
		    		spanStr = new SpannableString(str);
		    		spanStr.setSpan(new ForegroundColorSpan(Color.RED), 6, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		post_reply.setText(spanStr);
		    		str = "新增粉丝 "+addedFansCount;
		    		spanStr = new SpannableString(str);
		    		spanStr.setSpan(new ForegroundColorSpan(Color.RED), 5, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		new_fans.setText(spanStr);
		    		str = "新用户私信消息 "+addedUserMsgCount;
		    		spanStr = new SpannableString(str);
		    		spanStr.setSpan(new ForegroundColorSpan(Color.RED), 7, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		private_msg.setText(spanStr);
		    		str = "新推送消息 "+replyToPushMsgCount;
		    		spanStr = new SpannableString(str);
		    		spanStr.setSpan(new ForegroundColorSpan(Color.RED), 6, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		push_msg.setText(spanStr);
		    		str = "标签 "+tagCount;
		    		spanStr = new SpannableString(str);
		    		spanStr.setSpan(new ForegroundColorSpan(Color.RED), 3, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		tagsTV.setText(spanStr);
		    		str = "相册 "+photoAlbumCount;
		    		spanStr = new SpannableString(str);
		    		spanStr.setSpan(new ForegroundColorSpan(Color.RED), 3, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		photosTV.setText(spanStr);
		    		str = "新增评论 "+commentCount;
		    		spanStr = new SpannableString(str);
		    		spanStr.setSpan(new ForegroundColorSpan(Color.RED), 5, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		comment.setText(spanStr);
		    		str = "新增回复 "+commentReplyCount;
		    		spanStr = new SpannableString(str);
		    		spanStr.setSpan(new ForegroundColorSpan(Color.RED), 5, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		comment_reply.setText(spanStr);
		    		str = "新增推荐 "+proposeCommentCount;
		    		spanStr = new SpannableString(str);
		    		spanStr.setSpan(new ForegroundColorSpan(Color.RED), 5, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		propose_comment.setText(spanStr);
		    		str = "新任务/焦点私信消息 "+replyToTaskOrTrackCount;
		    		spanStr = new SpannableString(str);
		    		spanStr.setSpan(new ForegroundColorSpan(Color.RED), 10, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		task_or_track_msg.setText(spanStr);
		    		// Click listeners are attached only after a full render, so the counters and
		    		// toggles can't be tapped while the first load is pending or after it fails.
		    		postsCountTV.setOnClickListener(UserActivity.this);
		    		friendsCountTV.setOnClickListener(UserActivity.this);
		    		fansCountTV.setOnClickListener(UserActivity.this);
		    		tagsTV.setOnClickListener(UserActivity.this);
		    		photosTV.setOnClickListener(UserActivity.this);
		    		comment.setOnClickListener(UserActivity.this);
		    		comment_reply.setOnClickListener(UserActivity.this);
		    		propose_comment.setOnClickListener(UserActivity.this);
		    		post_reply.setOnClickListener(UserActivity.this);
		    		private_msg.setOnClickListener(UserActivity.this);
		    		push_msg.setOnClickListener(UserActivity.this);
		    		task_or_track_msg.setOnClickListener(UserActivity.this);
		    		new_fans.setOnClickListener(UserActivity.this);
		            detail_info.setOnClickListener(UserActivity.this);
					friend_groups.setOnClickListener(UserActivity.this);
					add_group.setOnClickListener(UserActivity.this);
					add_user_friend.setOnClickListener(UserActivity.this);
		    		user_tracks.setOnClickListener(UserActivity.this);
		    		user_tasks.setOnClickListener(UserActivity.this);
		    		// The content is swapped in for the progress bar as the last step, so a
		    		// JSONException above leaves the spinner showing.
		    		ScrollView dynamicInfoWrap = (ScrollView)UserActivity.this.findViewById(R.id.dynamic_info_wrap);
		    		dynamicInfoWrap.setVisibility(View.VISIBLE);
		    		ProgressBar dynamicProgressBar = (ProgressBar)UserActivity.this.findViewById(R.id.dynamic_progress_bar);
		    		dynamicProgressBar.setVisibility(View.GONE);
		    		// Cleared so that the next message that reads jsonObject doesn't reuse this
		    		// reply.
		    		jsonObject = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Binds a new adapter to friendGroups on every group load. ArrayAdapter shows each
			// FriendGroup through toString, which returns the group name.
			case FIND_GROUP_SUC:
				progress_bar.setVisibility(View.GONE);
				if(friendGroups == null){
	        		friendGroups = new ArrayList<FriendGroup>();
	        	}
				group_list = (ListView)findViewById(R.id.group_list);
				groupAdapter = new ArrayAdapter<FriendGroup>(UserActivity.this,R.layout.arry_adapter_item, friendGroups);
				group_list.setAdapter(groupAdapter);
				group_list.setOnItemClickListener(onItemClickListener);
				group_list.setOnItemLongClickListener(onItemLongClickListener);
				if(jsonObject != null){
					try {
						// Groups are listed only when state and size are both positive; otherwise
						// the no-groups text is shown.
						if(jsonObject.getInt("state") > 0 && jsonObject.getInt("size") > 0){
			    			group_list.setVisibility(View.VISIBLE);
				    		JSONObject groupMaps = jsonObject.getJSONObject("groupMaps");
				    		JSONObject obj;
			        		// The groupMaps keys are groupMap0, groupMap1 and so on, one per
			        		// entry, so length() is the loop bound; three entries read groupMap0
			        		// to groupMap2. The new groups are appended after any already in the
			        		// list.
			        		for(int i=0; i<groupMaps.length();i++){
			        			obj = groupMaps.getJSONObject("groupMap"+i);
			        			FriendGroup friendGroup = new FriendGroup(obj.getInt("id"),obj.getString("groupName"));
			        			friendGroups.add(friendGroup);
			        		}
			        		groupAdapter.notifyDataSetChanged();
			    		}else{
			    			no_groups.setVisibility(View.VISIBLE);
			    		}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				jsonObject = null;
				break;
			// The add result comes from the popup, not from a worker here. It replaces jsonObject
			// before the popup is dismissed.
			case ADD_GROUP_SUC:
				progress_bar.setVisibility(View.GONE);
				jsonObject = addFriendGroupPopuWindow.getJsonObj();
				addFriendGroupPopuWindow.dismiss();
				if(jsonObject != null){
					try {
						// State 1 means the group was created and is appended. Any other positive
						// state shows the already-added message. Zero, a negative state or a null
						// result shows the failure message.
						if(jsonObject.getInt("state") > 0){
							if(jsonObject.getInt("state") == 1){
					    		no_groups.setVisibility(View.GONE);
				    			JSONObject obj = jsonObject.getJSONObject("groupMap");
				        		FriendGroup friendGroup = new FriendGroup(obj.getInt("id"),obj.getString("groupName"));
				        		friendGroups.add(friendGroup);
				        		groupAdapter.notifyDataSetChanged();
				        		Toast.makeText(UserActivity.this, "添加分组成功！", Toast.LENGTH_SHORT).show();
					    	}else{
					    		Toast.makeText(UserActivity.this, "该分组已添加过！", Toast.LENGTH_SHORT).show();
					    	}
						}else{
							Toast.makeText(UserActivity.this, "添加分组失败！", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(UserActivity.this, "添加分组失败！", Toast.LENGTH_SHORT).show();
				}
				jsonObject = null;
				break;
			// The group is removed before popupOperWindow is dismissed, because the dismiss
			// listener resets selectedGroupPosition to -1.
			case DEL_GROUP_SUC:
				friendGroups.remove(selectedGroupPosition);
				popupOperWindow.dismiss();
				progressDialog.dismiss();
				groupAdapter.notifyDataSetChanged();
				Toast.makeText(UserActivity.this, "删除分组成功！", Toast.LENGTH_SHORT).show();
				break;
			case DEL_GROUP_FAIL:
				popupOperWindow.dismiss();
				progressDialog.dismiss();
				Toast.makeText(UserActivity.this, "删除分组失败！", Toast.LENGTH_SHORT).show();
				break;
			case UP_GROUP_SUC:
				// The do_edit branch of onClick cleared the operation popup's dismiss listener, so
				// selectedGroupPosition is still valid here and the dismiss calls below leave it
				// alone. Only the name in the list is updated; nothing is reloaded.
				friendGroups.get(selectedGroupPosition).setGroupName(addFriendGroupPopuWindow.getGroupNameStr());
				addFriendGroupPopuWindow.dismiss();
				popupOperWindow.dismiss();
				groupAdapter.notifyDataSetChanged();
				progress_bar.setVisibility(View.GONE);
				Toast.makeText(UserActivity.this, "修改分组成功！", Toast.LENGTH_SHORT).show();
				break;
			case UP_GROUP_FAIL:
				addFriendGroupPopuWindow.dismiss();
				popupOperWindow.dismiss();
				Toast.makeText(UserActivity.this, "修改分组失败！", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			// Drops any other queued messages with the same code, so duplicates posted back to
			// back are handled once.
			handler.removeMessages(msg.what);
		}
	};
	
	/**
	 * Tapping a group opens GroupUser for that group's id with type 1. position indexes
	 * friendGroups directly, because that list backs the adapter.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
 		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 			Intent intent = new Intent(UserActivity.this,GroupUser.class);
 			intent.putExtra("groupId", friendGroups.get(position).getId());
 			intent.putExtra("type", 1);
 			startActivity(intent);
 		}
 	};
 	
	AdapterView.OnItemLongClickListener onItemLongClickListener =
 			new AdapterView.OnItemLongClickListener(){
 		@Override
 		public boolean onItemLongClick(AdapterView<?> parent, View view,
 				int position, long id) {
 			// Recorded before the popup opens so its buttons know which group to act on. Returning
 			// true consumes the long press, so no item click follows it.
 			selectedGroupPosition = position;
 			popuOperGroup();
 			return true;
 		}
 	};
 	
 	/**
 	 * Shows a blocking progress dialog and deletes the selected group on a worker thread. The
 	 * server reply must parse as the integer 1 for success. Any other number posts DEL_GROUP_FAIL.
 	 * A non-numeric reply or a network error reaches the catch, which posts the same failure code.
 	 */
 	private void delFriendGroup(){
 		progressDialog = ProgressDialog.show(this, "", "正在删除分组……");
 		new Thread(){
			public void run(){
				// Read on the worker thread, so selectedGroupPosition must still point at the
				// group while this thread runs.
				FriendGroup friendGroup = friendGroups.get(selectedGroupPosition);
				String url = "https://www.app-host.example/friends/delFriendGroup.action?groupId="+friendGroup.getId();
				try{
					String result = HttpUtil.getRequest(url,user.getSessionId());
					if(Integer.parseInt(result) == 1){
						Message message = new Message();
		    			message.what = DEL_GROUP_SUC;
		    			handler.sendMessage(message);
					}else{
						Message message = new Message();
		    			message.what = DEL_GROUP_FAIL;
		    			handler.sendMessage(message);
					}
				}catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(DEL_GROUP_FAIL);
				}
			}
 		}.start();
 	}
 	
 	/**
 	 * Builds the group operation popup from friend_group_oper, centred over the window, and routes
 	 * its delete, edit and add-member buttons to onClick. Its dismiss listener resets
 	 * selectedGroupPosition to -1, so an old index is not reused.
 	 */
 	public void popuOperGroup(){
 		View popuView = getLayoutInflater().inflate(R.layout.friend_group_oper, null);
 		popupOperWindow = new PopupWindow(popuView, LayoutParams.WRAP_CONTENT, 
 				LayoutParams.WRAP_CONTENT, true);
 		// A background drawable is set together with setOutsideTouchable, so a touch outside the
 		// popup dismisses it.
 		popupOperWindow.setBackgroundDrawable(getDrawable());
 		popupOperWindow.setOutsideTouchable(true);
 		popupOperWindow.showAtLocation(UserActivity.this.getWindow().getDecorView(), 
                 Gravity.CENTER, 0, 0);
 		popupOperWindow.update();
 		TextView do_del = (TextView)popuView.findViewById(R.id.do_del);
 		TextView do_edit = (TextView)popuView.findViewById(R.id.do_edit);
 		TextView do_add_member = (TextView)popuView.findViewById(R.id.do_add_member);
		do_add_member.setOnClickListener(this);
 		do_del.setOnClickListener(this);
 		do_edit.setOnClickListener(this);
 		popupOperWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
 			@Override
 			public void onDismiss() {
 				selectedGroupPosition = -1;
 			}
 		});
 	}
 	
 	/**
 	 * Builds a new drawable on each call; it is used only as the operation popup's background.
 	 */
 	private Drawable getDrawable(){
		 ShapeDrawable bgdrawable=new ShapeDrawable(new OvalShape());  
		 //定义一个ShapeDrawable对象  
		 bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));  
		 //定义popupwindow的背景色值，在这里是透明  
		 return bgdrawable;//作为popupwindow的背景  
	 }
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the request code. Results from the screens started with request code 1 are
		// otherwise ignored.
		Log.i(LOG_TAG, "------------------------onActivityResult-------------requestCode:"+requestCode);
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	public interface OnHeadlineSelectedListener {
	    public void onArticleSelected(int position);
	}
	
	@Override
	 public void onStart() {
		 Log.i(LOG_TAG, "------------------------onStart-------------");
		 Log.v(LOG_TAG, "-----------------------taskId----"+getTaskId());
		 super.onStart();
	 }
	
	@Override
	protected void onPause() {
		super.onPause();
		// Analytics page timing for this screen. onPageEnd and onPause here pair with onPageStart
		// and onResume in onResume, both keyed by LOG_TAG.
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG);
		MobclickAgent.onResume(this);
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
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()){
		case R.id.add_group:
			// The add popup gets the session id, handler and ADD_GROUP_SUC. The handler case reads
			// its result back through getJsonObj.
			addFriendGroupPopuWindow = new AddFriendGroupPopuWindow(UserActivity.this,user.getSessionId(),handler,ADD_GROUP_SUC);
			addFriendGroupPopuWindow.popuAddGroup();
			break;
		case R.id.comment:
			intent = new Intent(this,PostReply.class);
			intent.putExtra("type", 0);
			startActivity(intent);
			break;
		case R.id.do_del:
			delFriendGroup();
			break;
		case R.id.do_edit:
			// Touches on the rename popup must not clear the selected group through the popup below.
			popupOperWindow.setOnDismissListener(null);
			// The rename popup starts with the selected group's current name and id, and gets both
			// the UP success code and the UP failure code.
			addFriendGroupPopuWindow = new AddFriendGroupPopuWindow(UserActivity.this,friendGroups.get(selectedGroupPosition).getGroupName(),
					friendGroups.get(selectedGroupPosition).getId(),user.getSessionId(),handler,UP_GROUP_SUC,UP_GROUP_FAIL);
			addFriendGroupPopuWindow.popuAddGroup();
			break;
		case R.id.do_add_member:
			// Opens GroupUser for the selected group with type 0, while a plain tap on a group
			// uses type 1.
			intent = new Intent(this,GroupUser.class);
 			intent.putExtra("groupId", friendGroups.get(selectedGroupPosition).getId());
 			intent.putExtra("type", 0);
 			startActivity(intent);
			break;
		case R.id.friends_count:
			// Friends, fans, posts, tags and photos are started for result with code 1, which
			// onActivityResult only logs.
			intent = new Intent(this,Friends.class);
			intent.putExtra("userId", user.getUserId());
			intent.putExtra("needFinish", false);
            startActivityForResult(intent, 1);
			break;
		case R.id.fans_count:
			intent = new Intent(this,Fans.class);
			intent.putExtra("userId", user.getUserId());
			intent.putExtra("needFinish", false);
            startActivityForResult(intent, 1);
			break;
		case R.id.posts_count:
			intent = new Intent(this,MyPost.class);
			intent.putExtra("userId", user.getUserId());
			startActivityForResult(intent, 1);
			break;
		case R.id.detail_info:
			// Shows or hides the detail block; no request is made.
			if(detail_info_wrap.getVisibility() == View.VISIBLE)
				detail_info_wrap.setVisibility(View.GONE);
			else
				detail_info_wrap.setVisibility(View.VISIBLE);
			break;
		case R.id.tags:
			intent = new Intent(this,UserTag.class);
			intent.putExtra("userId", user.getUserId());
			startActivityForResult(intent, 1);
			break;
		case R.id.photos:
			intent = new Intent(this,UserPhotoAlbum.class);
			intent.putExtra("userId", user.getUserId());
			startActivityForResult(intent, 1);
			break;
		case R.id.friend_groups:
			// The group list is fetched only the first time the block is opened, while
			// friendGroups is still null. FIND_GROUP_SUC creates that list, so later opens only
			// show the block.
			if(friend_group_wrap.getVisibility() == View.VISIBLE){
				friend_group_wrap.setVisibility(View.GONE);
			}else{
				friend_group_wrap.setVisibility(View.VISIBLE);
				if(friendGroups != null){
					friend_group_wrap.setVisibility(View.VISIBLE);
				}else{
					findFriendGroups();
				}
			}
			break;
		case R.id.add_user_friend:
			// Opens user search with an empty query and fromType 1, then finishes this screen, so
			// going back does not return here.
			intent = new Intent(this,SearchUser.class);
 			intent.putExtra("searchContent", "");
 			intent.putExtra("fromType", 1);
			startActivity(intent);
			finish();
			break;
		case R.id.user_tracks:
			intent = new Intent(this,MyTrackItems.class);
			startActivity(intent);
			break;
		case R.id.user_tasks:
			intent = new Intent(this,MyTasks.class);
			startActivity(intent);
			break;
		case R.id.post_reply:
			if(post_reply_wrap.getVisibility() == View.VISIBLE){
				post_reply_wrap.setVisibility(View.GONE);
			}else{
				post_reply_wrap.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.comment_reply:
			intent = new Intent(this,PostReply.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		case R.id.propose_comment:
			intent = new Intent(this,PostReply.class);
			intent.putExtra("type", 2);
			startActivity(intent);
			break;
		case R.id.new_fans:
			intent = new Intent(this,Fans.class);
			intent.putExtra("userId", user.getUserId());
			intent.putExtra("needFinish", false);
            startActivityForResult(intent, 1);
			break;
		case R.id.private_msg:
			intent = new Intent(this,UserMsgs.class);
			intent.putExtra("type", 0);
			startActivity(intent);
			break;
		case R.id.task_or_track_msg:
			intent = new Intent(this,UserMsgs.class);
			intent.putExtra("type", 2);
			startActivity(intent);
			break;
		case R.id.push_msg:
			intent = new Intent(this,UserMsgs.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * A friend group held as an id and a display name. toString returns the name, so ArrayAdapter
	 * rows show it, and setGroupName changes what the row shows after notifyDataSetChanged.
	 */
	class FriendGroup{
		
		private int id;  //组id
		
		private String groupName;
		
		public FriendGroup(int groupId,String groupName){
			this.id = groupId;
			this.groupName = groupName;
		}
		
		@Override
	    public String toString() {
			return groupName;
	    }
		
		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getGroupName() {
			return groupName;
		}

		public void setGroupName(String groupName) {
			this.groupName = groupName;
		}
	}
}
