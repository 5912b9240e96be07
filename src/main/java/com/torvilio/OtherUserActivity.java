/*
 * Shows one user's profile page, chosen by the userId extra, and lets the viewer follow or
 * unfollow that user. onCreate binds the views, starts the avatar download and starts a background
 * thread that fetches the profile as JSON into userMsgObj. The handler then fills the views on the
 * main thread. Follow and unfollow each run their request on a new thread and report success to
 * the same handler, which sets isFriend and restyles the button. isFriend then decides in onClick
 * whether the next tap unfollows or follows.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.LoginHandler;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.common.UpdateAlertConstant;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OtherUserActivity extends AlertFragmentActivity implements View.OnClickListener {
	static final String LOG_TAG = "OtherUserActivity";
	private int userId;
	private String userName;
	/**
	 * Message codes the worker threads post to handler; each one is handled by its own branch of
	 * handleMessage.
	 */
	static final int LOADING_SUCCESS       = 1;
	static final int ADD_FRIEND_SUC       = 2;
	static final int DEL_FRIEND_SUC       = 3;
	/**
	 * 1 when the viewer already follows this user, otherwise 0. It is set from the profile's
	 * isFriend field and again after each successful follow or unfollow.
	 */
	private int isFriend;
	/**
	 * Limits loadUserDynamicMsg to one re-login and retry for the life of this activity, so a
	 * state that stays at or below zero cannot recurse without end.
	 */
	private boolean loggedInAgain;
	private Thread loadThread;
	TextView userNameTV;
	TextView postsCountTV;
	TextView fansCountTV;
	TextView friendsCountTV;
	TextView tagsTV;
	TextView photosTV;
	TextView userIntroTV;
	/**
	 * Profile reply, written by the loader thread and read by handler only after LOADING_SUCCESS
	 * has been posted.
	 */
	JSONObject userMsgObj;
	OnHeadlineSelectedListener mCallback;
	TextView add_friend;
	TextView detail_info;
	TextView user_location;
	TextView sex;
	TextView birthday;
	TextView bold;
	TextView hobby;
	TextView email;
	TextView msn;
	TextView qq;
	TextView telephone;
	TextView mobilephone;
	LinearLayout detail_info_wrap;
	ImageView userFaceIv;

    private DisplayImageOptions options;

	/**
	 * Runs on the main thread and is the only place the views change after a worker thread
	 * finishes.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==LOADING_SUCCESS) {
				try {
					// All five counts are read before any view is touched, so a missing count key
					// throws before the page changes at all.
					int postCount = userMsgObj.getInt("postCount");
					int focusUserCount = userMsgObj.getInt("focusUserCount");
					int fansCount = userMsgObj.getInt("fansCount");
					int tagCount = userMsgObj.getInt("tagCount");
					int photoAlbumCount = userMsgObj.getInt("photoAlbumCount");
					userIntroTV.setText(userMsgObj.getString("introduction"));
					// A value whose trimmed text is null is shown as --. The same rule covers
					// birthday, hobby, email, MSN, QQ and both phone fields. An absent key makes
					// getString throw, which jumps to the catch, leaves the rest of the page
					// unfilled and keeps the progress bar showing.
					if(userMsgObj.getString("location")!=null&&!userMsgObj.getString("location").trim().equals("null")) {
						user_location.setText(userMsgObj.getString("location"));
					} else {
						user_location.setText("--");
					}
					// 0 shows the female label and every other value shows the male label.
					int int_sex = userMsgObj.getInt("sex");
					if(int_sex==0) {
						sex.setText("女");
					} else {
						sex.setText("男");
					}
					if(userMsgObj.getString("birthday")!=null&&!userMsgObj.getString("birthday").trim().equals("null")) {
						birthday.setText(userMsgObj.getString("birthday"));
					} else {
						birthday.setText("--");
					}
					// 0 shows --, and a value outside 0 to 4 leaves the view's text as it was.
					int int_bold = userMsgObj.getInt("boldType");
					//1=A；2=B；3=AB；4=O；
					if(int_bold==0) {
						bold.setText("--");
					} else if(int_bold==1) {
						bold.setText("A");
					} else if(int_bold==2) {
						bold.setText("B");
					} else if(int_bold==3) {
						bold.setText("AB");
					} else if(int_bold==4) {
						bold.setText("O");
					}

					if(userMsgObj.getString("hobby")!=null&&!userMsgObj.getString("hobby").trim().equals("null")) {
						hobby.setText(userMsgObj.getString("hobby"));
					} else {
						hobby.setText("--");
					}
					if(userMsgObj.getString("email")!=null&&!userMsgObj.getString("email").trim().equals("null")) {
						email.setText(userMsgObj.getString("email"));
					} else {
						email.setText("--");
					}
					if(userMsgObj.getString("MSN")!=null&&!userMsgObj.getString("MSN").trim().equals("null")) {
						msn.setText(userMsgObj.getString("MSN"));
					} else {
						msn.setText("--");
					}
					if(userMsgObj.getString("QQ")!=null&&!userMsgObj.getString("QQ").trim().equals("null")) {
						qq.setText(userMsgObj.getString("QQ"));
					} else {
						qq.setText("--");
					}

					if(userMsgObj.getString("telephone")!=null&&!userMsgObj.getString("telephone").trim().equals("null")) {
						telephone.setText(userMsgObj.getString("telephone"));
					} else {
						telephone.setText("--");
					}
					if(userMsgObj.getString("mobilephone")!=null&&!userMsgObj.getString("mobilephone").trim().equals("null")) {
						mobilephone.setText(userMsgObj.getString("mobilephone"));
					} else {
						mobilephone.setText("--");
					}

					// The follow button is shown and wired only when the viewed id differs from
					// the logged-in user's id. On one's own page it gets no click listener.
					if(user.getUserId()!=userId) {
						add_friend.setVisibility(View.VISIBLE);
						add_friend.setOnClickListener(OtherUserActivity.this);
						// Only a value of 1 sets the field here. Otherwise isFriend keeps its
						// current value, which is 0 on first load.
						if(userMsgObj.getInt("isFriend")==1) {
							isFriend = 1;
							add_friend.setText("已关注");
							add_friend.setBackgroundColor(getResources().getColor(R.color.blue));
						} else {
							add_friend.setText("加关注");
							add_friend.setBackgroundColor(getResources().getColor(R.color.orange));
						}
					}
					// label prefix followed by the count in red
					String friendsStr = "关注 "+focusUserCount;
					SpannableString spanStr = new SpannableString(friendsStr);
					// Index 3 skips the two label characters and the space, so only the count is
					// red. For example, a focusUserCount of 12 gives "关注 12" of length 5, and the
					// span covers indices 3 to 5. Every label below has the same length, so the
					// same index works for each.
					spanStr.setSpan(new ForegroundColorSpan(Color.RED), 3, friendsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					friendsCountTV.setText(spanStr);

					String fansStr = "粉丝 "+fansCount;
					SpannableString spanStr1 = new SpannableString(fansStr);
					spanStr1.setSpan(new ForegroundColorSpan(Color.RED), 3, fansStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					fansCountTV.setText(spanStr1);

					String postsStr = "发布 "+postCount;
					SpannableString spanStr2 = new SpannableString(postsStr);
					spanStr2.setSpan(new ForegroundColorSpan(Color.RED), 3, postsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					postsCountTV.setText(spanStr2);

					String tagsStr = "标签 "+tagCount;
					SpannableString spanStr3 = new SpannableString(tagsStr);
					spanStr3.setSpan(new ForegroundColorSpan(Color.RED), 3, tagsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tagsTV.setText(spanStr3);

					String photosStr = "相册 "+photoAlbumCount;
					SpannableString spanStr4 = new SpannableString(photosStr);
					spanStr4.setSpan(new ForegroundColorSpan(Color.RED), 3, photosStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					photosTV.setText(spanStr4);

					// Listeners are attached only here, so the counts and the details toggle do
					// nothing until loading succeeds.
					postsCountTV.setOnClickListener(OtherUserActivity.this);
					friendsCountTV.setOnClickListener(OtherUserActivity.this);
					fansCountTV.setOnClickListener(OtherUserActivity.this);
					tagsTV.setOnClickListener(OtherUserActivity.this);
					photosTV.setOnClickListener(OtherUserActivity.this);
					detail_info.setOnClickListener(OtherUserActivity.this);
					((ScrollView) findViewById(R.id.dynamic_info_wrap)).setVisibility(View.VISIBLE);
					((ProgressBar) findViewById(R.id.dynamic_progress_bar)).setVisibility(View.GONE);
				} catch(JSONException e) {
					e.printStackTrace();
				}
			} else if(msg.what==ADD_FRIEND_SUC) {
				isFriend = 1;
				add_friend.setText("已关注");
				add_friend.setBackgroundColor(getResources().getColor(R.color.blue));
				proDialog.dismiss();
			} else if(msg.what==DEL_FRIEND_SUC) {
				isFriend = 0;
				add_friend.setText("加关注");
				add_friend.setBackgroundColor(getResources().getColor(R.color.orange));
				proDialog.dismiss();
			}
			// Drops any further queued messages with the same code, so a duplicate post is not
			// handled twice.
			handler.removeMessages(msg.what);
		}
	};			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreate");
		// Must run before setContentView, because the platform only accepts window features before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A missing extra gives 0, which is then used in the avatar URL and in every request URL.
		userId = getIntent().getIntExtra("userId", 0);
		userName = getIntent().getStringExtra("userName");

		super.onCreate(savedInstanceState);
		
		final ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
		// Sets placeholders for loading, an empty URL and failure. Images are cached in memory and
		// on disk and drawn with rounded corners of radius 10.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_stub) //Reference to an image in the drawable folder
			.showImageForEmptyUri(R.drawable.ic_empty) //image shown when the url is empty
			.showImageOnFail(R.drawable.ic_error) //image shown when loading fails
			.cacheInMemory(true) //Whether to cache the image on memory
			.cacheOnDisk(true) //Whether to cache the image on disk
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(10))
			.build();

		setContentView(R.layout.other_user);
		userFaceIv = (ImageView) findViewById(R.id.user_face);
		// The avatar is fetched by user id, separately from the profile request, so it can appear
		// before or after the text.
		ImageLoader.getInstance().displayImage("http://www.app-host.example/img/getImg.action?userId=" + userId, userFaceIv, options, animateFirstListener);

		userNameTV = (TextView)findViewById(R.id.user_name);
		add_friend = (TextView)findViewById(R.id.add_friend);
		friendsCountTV = (TextView)findViewById(R.id.friends_count);
		fansCountTV = (TextView)findViewById(R.id.fans_count);
		postsCountTV = (TextView)findViewById(R.id.posts_count);
		tagsTV = (TextView)findViewById(R.id.tags);
		photosTV = (TextView)findViewById(R.id.photos);
		userIntroTV = (TextView)findViewById(R.id.user_intro);
		detail_info = (TextView)findViewById(R.id.detail_info);
		user_location = (TextView)findViewById(R.id.user_location);
		detail_info_wrap = (LinearLayout)findViewById(R.id.detail_info_wrap);
		sex = (TextView)findViewById(R.id.sex);
		birthday = (TextView)findViewById(R.id.birthday);
		bold = (TextView)findViewById(R.id.bold);
		hobby = (TextView)findViewById(R.id.hobby);
		email = (TextView)findViewById(R.id.email);
		msn = (TextView)findViewById(R.id.msn);
		qq = (TextView)findViewById(R.id.qq);
		telephone = (TextView)findViewById(R.id.telephone);
		mobilephone = (TextView)findViewById(R.id.mobilephone);
		// The name comes from the intent, so it shows before the profile has loaded.
		userNameTV.setText(userName);
		// The request blocks, so it runs off the main thread. Its result reaches the views only
		// through handler.
		Thread loadThread = new Thread() {
			@Override
			public void run() {
				loadUserDynamicMsg();
				// optInt defaults to 1, so a reply without a state field counts as success. A null
				// object, from a failed request or parse, or a state at or below zero posts
				// nothing, and the progress bar stays.
				if (userMsgObj == null || userMsgObj.optInt("state", 1) <= 0) {
					return; // loading failed: nothing to show
				}
				Message message = new Message(); 
				message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
			}
		};
		loadThread.start();
	}
	/**
	 * Blocking request, run on the loader thread. It stores the parsed reply in userMsgObj even
	 * when state reports failure. On the first failure it either opens Login, if no account or
	 * password is saved, or logs in again, broadcasts a command and calls itself once more.
	 */
	private void loadUserDynamicMsg() {
			String url = "https://www.app-host.example/mobileUser/getOtherUserMsg.action?userId=" + userId;

			try {
				String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
				System.out.println("------------dataListStr:" + dataListStr);
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				// A reply that is not a JSON object throws here and is caught below, leaving
				// userMsgObj at its previous value.
				userMsgObj = (JSONObject) jsonParser.nextValue(); 
				// loggedInAgain is set before anything else, so the nested call re-fetches once
				// and then stops, whatever state it gets back.
				if(userMsgObj.getInt("state") <= 0 && !loggedInAgain){
					loggedInAgain = true;
					// session expired: log in again with saved credentials, or ask the user to log in
					SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(OtherUserActivity.this, "userInfo_" + user.getUserId());
					if(sharedPreferences.getString("USER_ACCOUNT", "").equals("") || sharedPreferences.getString("PASS_WORD", "").equals("")) {
						Intent intent = new Intent();
						// Started from the background thread. The loader then returns with the
						// failed reply, so no content is shown on this screen.
						intent.setClass(this, Login.class);
						startActivity(intent);
					} else {
						// log in again before the one retry, so that it sends the new session
						new LoginHandler(OtherUserActivity.this).run();
						Intent serverIntent = new Intent();
						// Broadcasts the start-up session command to receivers of this action
						// before the retry.
						serverIntent.setAction("com.torvilio.UpdateAlertService.NEWDATA");
						serverIntent.putExtra("cmd", UpdateAlertConstant.CMD_START_UP_TASK_SESSION);
						sendBroadcast(serverIntent);
						loadUserDynamicMsg();
					}
				}
			} catch (Exception e) {
				e.printStackTrace(); //任何异常都显示它
			}
	}
	public interface OnHeadlineSelectedListener {
		public void onArticleSelected(int position);
	}
	private ProgressDialog proDialog;
	/**
	 * Shows a progress dialog, then asks the server to remove this user from the viewer's follows
	 * on a new thread. A state above zero posts DEL_FRIEND_SUC; any other reply, or an error, is
	 * only logged.
	 */
	public void doDelFriend() {
		proDialog = ProgressDialog.show(OtherUserActivity.this, "", "正在删除……");
		Thread loadThread = new Thread() {
			@Override
			public void run() {
				try {
					String url = "https://www.app-host.example/friends/delFriend.action?friendId=" + userId+"&fromfansList=1";
					String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					JSONObject obj = (JSONObject) jsonParser.nextValue();
					if(obj.getInt("state") > 0){
						Message message = new Message(); 
						message.what = DEL_FRIEND_SUC;
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace(); //任何异常都显示它
				} 
				proDialog.dismiss(); // also when it failed
			}
		};
		loadThread.start();
	}
	/**
	 * Same flow as doDelFriend against the add endpoint, posting ADD_FRIEND_SUC when the reply's
	 * state is above zero.
	 */
	public void doAddFriend() {
		proDialog = ProgressDialog.show(OtherUserActivity.this, "", "正在添加……");
		Thread loadThread = new Thread() {
			@Override
			public void run() {
				try {
					String url = "https://www.app-host.example/friends/addFriend.action?friendId=" + userId;
					String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					JSONObject obj = (JSONObject) jsonParser.nextValue();
					if(obj.getInt("state") > 0){
						Message message = new Message(); 
						message.what = ADD_FRIEND_SUC;
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace(); //任何异常都显示它
				} 
				proDialog.dismiss(); // also when it failed
			}
		};
		loadThread.start();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		Log.i(LOG_TAG, "------------------------onActivityResult-------------requestCode:" + requestCode);
		super.onActivityResult(requestCode, resultCode, intent);
	}
	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(LOG_TAG); // 保证 onPageEnd 在onPause 之前调用,因为 onPause 中会保存信息
		MobclickAgent.onPause(this); 
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with onPageEnd in onPause so the analytics page time is counted between resume and
		// pause.
		MobclickAgent.onPageStart(LOG_TAG); // 统计页面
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
		switch(v.getId()) {
			case R.id.friends_count:
						intent = new Intent(this, Friends.class);
						intent.putExtra("userId", userId);
						// needFinish false is passed to both friend and fan lists, while the post,
						// tag and album screens get only the user id.
						intent.putExtra("needFinish", false);
						startActivityForResult(intent, 1);
						break;
			case R.id.fans_count:
						intent = new Intent(this, Fans.class);
						intent.putExtra("userId", userId);
						intent.putExtra("needFinish", false);
						startActivityForResult(intent, 1);
						break;
			case R.id.posts_count:
						intent = new Intent(this, MyPost.class);
						intent.putExtra("userId", userId);
						startActivityForResult(intent, 1);
						break;
			case R.id.add_friend:
						// Decided from isFriend at tap time. Only the handler changes that value,
						// after a request reports success.
						if(isFriend==1) {
							doDelFriend();
						} else {
							doAddFriend();
						}
						break;
			case R.id.detail_info:
						// Toggles the detail block between visible and gone; it keeps its state
						// until the next tap.
						if(detail_info_wrap.getVisibility()==View.VISIBLE) {
							detail_info_wrap.setVisibility(View.GONE);
						} else {
							detail_info_wrap.setVisibility(View.VISIBLE);
						}
						break;
			case R.id.tags:
						intent = new Intent(this, UserTag.class);
						intent.putExtra("userId", userId);
						startActivityForResult(intent, 1);
						break;
			case R.id.photos:
						intent = new Intent(this, UserPhotoAlbum.class);
						intent.putExtra("userId", userId);
						startActivityForResult(intent, 1);
						break;
			default:
		}
	}
}
