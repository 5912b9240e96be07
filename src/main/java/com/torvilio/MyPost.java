/*
 * Shows a paged list of one user's posts, fetched as JSON from the server. A reposted post is
 * nested inside its row, and tappable spans open mentioned users, tracked items and tasks.
 * onCreate starts a worker thread that runs loadPost. loadPost and delPost make their network
 * calls off the main thread and report back only through handler messages; postList and myPostList
 * are changed there and the adapter is notified. Scrolling to the bottom while idle runs loadPost
 * again for the next page, with myLastItemPosition as the offset. Touches, span clicks and image
 * taps find their post by a list position stored in a view tag and start detail activities for a
 * result, and a successful add-post result goes back through the handler to put the new post at
 * the top.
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
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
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
 * Acts as its own click and scroll listener: onClick handles the add button and the popup's delete
 * button, and onScrollStateChanged drives paging.
 */
public class MyPost extends AlertFragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener{
	/**
	 * Values for Message.what. Each is sent from a worker thread or from onActivityResult and
	 * handled in handler.handleMessage on the main thread.
	 */
	static final int LOADING_SUCCESS = 1, POST_REFRESH = 2, ADD_POST_SUCCESS = 4,
			DISMISS_POPUWINDOW = 3, DOWN_REFRESH_SUCCESS = 5,LOADING_FAIL = 6;
	private ListView lv;
	private TextView noDataTV;
	private ProgressBar progressBar;
	PostListAdapter mAdapter;
	/**
	 * postList is what the adapter reads. After the first successful load it refers to the same
	 * ArrayList as myPostList, so a change made through either name shows in the list.
	 */
	List<JSONObject> postList,myPostList;
	/**
	 * Page size, sent as maxsize with each load request.
	 */
	private int lvPageSize = 10;
	/**
	 * Set true when loadPost starts. The handler clears it on a non-empty page or on failure. An
	 * empty page leaves it true, so later scrolls to the bottom start no more loads.
	 */
	private boolean isLoadingMyPost = false;
	private String htmlStr = "";
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * curSelectObj is the post last touched or chosen for the popup. delPost reads its id, and
	 * POST_REFRESH sets it back to null.
	 */
	JSONObject jsonObj,curSelectObj;
	PopupWindow postItemOperWindow;
	static final String LOG_TAG = "MyPost";
	View curPostItemView;
	TextView addPostBT;
	/**
	 * Offset for the next page request, kept equal to the number of posts held; after two full
	 * pages of 10 it is 20.
	 */
	private int myLastItemPosition;
	/**
	 * Grid cell height for post images: a third of the screen width after a 10-pixel margin. A
	 * 1080-pixel display gives (1080-10)/3 = 356.
	 */
	private int gvImageHeight = (WindowConstant.displayWidth-10)/3;
	
	/**
	 * Id of the user whose posts are listed, read from the launching intent (0 if absent). It goes
	 * into every page request and decides whether rows get the delete menu.
	 */
	private int userId;
	/**
	 * Thread started by scroll-to-bottom paging. isAlive is checked so a second load is not
	 * started while one runs. The first load, from onCreate, is not stored here.
	 */
	private Thread loadThread;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features can't be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		userId = intent.getIntExtra("userId", 0);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypost);

		lv = (ListView) findViewById(R.id.post_list);
		noDataTV = (TextView) findViewById(R.id.no_data);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		mAdapter = new PostListAdapter(this);
		lv.setAdapter(mAdapter);
		lv.setOnScrollListener(this);
		
		addPostBT = (TextView)findViewById(R.id.add_post);
		addPostBT.setOnClickListener(this);
		
		// The first page is fetched off the main thread. loadPost reports back only through
		// handler messages, so no view is touched from this thread.
		new Thread(){

			@Override
			public void run() {
				loadPost();
			}
			
		}.start();
	}
	@Override
	public void setContentView(android.view.View view) {
		Log.i(LOG_TAG, "-------------------onCreateView");
		super.setContentView(view);
	}
	
	/**
	 * Opens the small delete popup under a row's more-options icon. The icon's tag, set in
	 * getView, holds the row's list position, which selects the post to delete.
	 */
	private void showPostOperWindow(View v){
		curSelectObj = postList.get((Integer)v.getTag());
		curPostItemView = lv.getChildAt((Integer)v.getTag());
		View oper_v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		.inflate(R.layout.post_list_oper, null);
		
		Button doDel = (Button)oper_v.findViewById(R.id.do_del);
		// Height is fixed at 100 pixels, and the width wraps the inflated layout.
		postItemOperWindow = new PopupWindow(oper_v,ViewGroup.LayoutParams.WRAP_CONTENT,100);
		postItemOperWindow.setFocusable(true);
		// A transparent background is set together with outside-touchable so that a tap outside
		// the popup dismisses it.
		postItemOperWindow.setBackgroundDrawable(getDrawable());
		postItemOperWindow.setOutsideTouchable(true);
		postItemOperWindow.showAsDropDown(v,0,0);
		// The delete button goes to the activity's onClick, which calls delPost on curSelectObj.
		doDel.setOnClickListener(this);
	}
	
	public interface OnHeadlineSelectedListener {
		void onArticleSelected(int position);
	}
	
	/**
	 * Caches a row's child views so that a recycled row is filled without repeated findViewById
	 * calls.
	 */
	class ViewHolder{
		public ImageView postUserFace,moreOper,forwardPostUserFace;
		public TextView postUserName,postContent,postTime,repost,comment,delForwardWrap,
			forwardPostUserName,forwardPostContent,forwardPostTime,forwardRepost,forwardComment;
		public GridView postImgWrap,forwardPostImgWrap;
		public RelativeLayout postWrap,forwardPostWrap;
	}
	
	/**
	 * Builds rows straight from postList. A row shows the author, text, images and counts, and,
	 * for a repost, a nested block for the reposted post taken from its forwardPostMap.
	 */
	public class PostListAdapter extends BaseAdapter{
		private LayoutInflater mInflater = null;
		private ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
		private DisplayImageOptions options;
		
		public PostListAdapter(Context context){
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Images show stub, empty and error drawables while loading, for an empty uri and on
			// failure. They are cached in memory and on disk, and drawn with corners rounded by
			// 10.
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_stub)
		    .showImageForEmptyUri(R.drawable.ic_empty)
		    .showImageOnFail(R.drawable.ic_error)
		    .cacheInMemory(true)
		    .cacheOnDisk(true)
		    .considerExifParams(true)
		    .displayer(new RoundedBitmapDisplayer(10))
		    .build();
		}
		@Override
		public int getCount() {
			// Returns 0 until the first successful load has set postList.
			int count = 0;
			if(postList!=null ){
				count = postList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns null because rows read their data from postList by position, not through
			// getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when there is no view to recycle; otherwise the holder in its
			// tag is reused. This is why each branch below sets visibility and text explicitly
			// instead of relying on layout defaults.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.bbs_list_item,
						null);
				holder.postUserFace = (ImageView) convertView
						.findViewById(R.id.post_user_face);
				holder.postUserName = (TextView) convertView
						.findViewById(R.id.post_user_name);
				holder.postContent = (TextView) convertView
						.findViewById(R.id.post_content);
				holder.postTime = (TextView) convertView
						.findViewById(R.id.post_time);
				holder.repost = (TextView) convertView.findViewById(R.id.repost);
				holder.comment = (TextView) convertView
						.findViewById(R.id.comment);
				holder.postImgWrap = (GridView) convertView
						.findViewById(R.id.post_img_wrap);
				holder.delForwardWrap = (TextView) convertView.findViewById(R.id.del_forward_wrap);
				holder.postWrap = (RelativeLayout) convertView
						.findViewById(R.id.post_wrap);
				holder.forwardPostWrap = (RelativeLayout) convertView
						.findViewById(R.id.forward_post_wrap);
				holder.forwardPostUserFace = (ImageView) convertView.findViewById(R.id.forward_post_user_face);
				holder.forwardPostUserName = (TextView) convertView.findViewById(R.id.forward_post_user_name);
				holder.forwardPostContent = (TextView) convertView
						.findViewById(R.id.forward_post_content);
				holder.forwardPostTime = (TextView) convertView
						.findViewById(R.id.forward_post_time);
				holder.forwardRepost = (TextView) convertView
						.findViewById(R.id.forward_repost);
				holder.forwardComment = (TextView) convertView
						.findViewById(R.id.forward_comment);
				holder.forwardPostImgWrap = (GridView) convertView
						.findViewById(R.id.forward_post_img_wrap);
				holder.moreOper = (ImageView) convertView
						.findViewById(R.id.more_social_oper);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A missing or mistyped JSON field ends the fill early: the JSONException is printed,
			// the row keeps whatever it showed before, and the tags and touch listeners after the
			// try are still set.
			try {
				JSONObject obj = postList.get(position);
				// Avatars are loaded by the author's user id with the adapter's shared options and
				// listener.
				ImageLoader.getInstance().displayImage("http://www.social-site.example/img/getImg.action?userId=" + obj.getInt("postUserId"),
						holder.postUserFace, options, animateFirstListener);
				holder.postUserName.setText(obj.getString("postUserName"));
				
				SpannableString spanStr;
				
				// The text depends on which id is positive, checked in this order: tracked item,
				// then record, then task, else plain post content. Each of the first three builds
				// a fixed sentence around a name and makes that name a clickable span, or shows a
				// deleted notice when the name is null.
				if(obj.getInt("trackItemId")>0){
					String trackItemContent = obj.isNull("trackItemContent") ? null : obj.getString("trackItemContent");
					if(trackItemContent!=null){
						String str1 = "后面一段时间我会开始聚焦这个内容:";
						String str3 = "大家可以关注我的这个焦点。如果有相关信息或建议，也请帮忙告诉我。多谢了！";
						spanStr = new SpannableString(str1 + trackItemContent + str3);
						int len1 = str1.length();
						int len2 = trackItemContent.length();
						// The span covers only the inserted content. With a 17-character prefix
						// and 5-character content it runs from 17 to 22, end exclusive. Type 0
						// makes a click open the tracked item.
						setSpinningText(spanStr,len1,len1+len2,0,0,position);
					}else{
						spanStr = new SpannableString("该发布焦点已被删除");
					}
				}else if(obj.getInt("recordId")>0){
					String trackOrtaskStr;
					// A positive trackItemId already took the first branch, so here 0 picks the
					// first word and only a negative value picks the second.
					if(obj.getInt("trackItemId") == 0){
						trackOrtaskStr = "任务";
					}else{
						trackOrtaskStr = "焦点";
					}
					// The field name is read exactly as spelled here. A null value counts the
					// record as deleted.
					String recordContent = obj.isNull("recordConent") ? null : obj.getString("recordConent");
					String str1 = "来自"+trackOrtaskStr;
					if(recordContent!=null){
						String taskTopic = obj.isNull("taskTopic") ? null : obj.getString("taskTopic");
						// taskTopic may be null here; the span is added only when it is not.
						spanStr = new SpannableString(str1 + taskTopic + "的记录:" + recordContent);
						if(taskTopic!=null){
							int len1 = str1.length();
							int len2 = taskTopic.length();
							// Records use type 1, so a click on the topic opens the task, not the
							// record.
							setSpinningText(spanStr,len1,len1+len2,1,0,position);
						}
					}else{
						spanStr = new SpannableString("该发布记录已被删除");
					}
				}else if(obj.getInt("taskId")>0){
					String trackOrtaskStr;
					// taskType 0 picks the first wording; any other value picks the second.
					if(obj.getInt("taskType")==0){
						trackOrtaskStr = "要着手这个任务了:";
					}else{
						trackOrtaskStr = "创建了这个方法:";
					}
					String taskTopic = obj.isNull("taskTopic") ? null : obj.getString("taskTopic");
					if(taskTopic!=null){
						String str3 = "如果有相关信息或建议，也请帮忙告诉我。多谢了！";
						spanStr = new SpannableString(trackOrtaskStr + taskTopic + str3);
						int len1 = trackOrtaskStr.length();
						int len2 = taskTopic.length();
						setSpinningText(spanStr,len1,len1+len2,1,0,position);
					}else{
						spanStr = new SpannableString("该发布任务已被删除");
					}
				}else{
					// Plain posts are parsed as HTML only to get their text, since toString drops
					// the styling. The @mentions in that text are then made clickable.
					Spanned htmlContent = Html.fromHtml(obj.getString("postContent"), null, null);
					spanStr = setSpinningText(htmlContent.toString(),position);
				}
				holder.postContent.setText(spanStr);
				holder.postContent.setMovementMethod(LinkMovementMethod.getInstance());
				// imgSize decides whether the grid shows. Urls are built from the ids in imgIds,
				// one per image, and a new ImageAdapter is set on each bind.
				if(obj.getInt("imgSize")>0){
					holder.postImgWrap.setVisibility(View.VISIBLE);
					JSONArray array = obj.getJSONArray("imgIds");
					String[] imgURLS = new String[array.length()];
					for(int i=0;i<array.length();i++){
						String imgUrl = "http://www.social-site.example/img/get/" + array.getInt(i);
						imgURLS[i]=imgUrl;
					}
					holder.postImgWrap.setAdapter(new ImageAdapter(MyPost.this, imgURLS,gvImageHeight));
					// The grid tag is {position, 0}. Index 1 stays 0 to mark the original post's
					// images, and onImgItemClickListener reads it to pick the array.
					int[] tags = new int[2];
					tags[0] = position;
					holder.postImgWrap.setTag(tags);
					holder.postImgWrap.setOnItemClickListener(onImgItemClickListener);
				}else{
					holder.postImgWrap.setVisibility(View.GONE);
				}
				// forwardPostId above 0 marks this post as a repost. postState -1 shows only the
				// deleted notice. Any other state fills the nested block with the same branch
				// logic as above, passing originalOrForward 1 so click handlers read
				// forwardPostMap.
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
						ImageLoader.getInstance().displayImage("http://www.social-site.example/img/getImg.action?userId=" + forwardPostMap.getInt("postUserId"),
								holder.forwardPostUserFace, options, animateFirstListener);
						holder.forwardPostUserName.setText(forwardPostMap.getString("postUserName"));
						SpannableString forwardSpanStr = new SpannableString("");
						if(forwardPostMap.getInt("trackItemId")>0){
							String trackItemContent = forwardPostMap.isNull("trackItemContent") ? null : forwardPostMap.getString("trackItemContent");
							if(trackItemContent!=null){
								String str1 = "后面一段时间我会开始聚焦这个内容:";
								String str3 = "大家可以关注我的这个焦点。如果有相关信息或建议，也请帮忙告诉我。多谢了！";
								forwardSpanStr = new SpannableString(str1 + trackItemContent + str3);
								int len1 = str1.length();
								int len2 = trackItemContent.length();
								setSpinningText(forwardSpanStr,len1,len1+len2,0,1,position);
							}else{
								forwardSpanStr = new SpannableString("该发布焦点已被删除");
							}
						}else if(forwardPostMap.getInt("recordId")>0){
							String trackOrtaskStr;
							if(forwardPostMap.getInt("trackItemId") == 0){
								trackOrtaskStr = "任务";
							}else{
								trackOrtaskStr = "焦点";
							}
							String recordContent = forwardPostMap.isNull("recordConent") ? null : forwardPostMap.getString("recordConent");
							String str1 = "来自"+trackOrtaskStr;
							if(recordContent!=null){
								String taskTopic = forwardPostMap.isNull("taskTopic") ? null : forwardPostMap.getString("taskTopic");
								forwardSpanStr = new SpannableString(str1 + taskTopic + "的记录:" + recordContent);
								if(taskTopic!=null){
									int len1 = str1.length();
									int len2 = taskTopic.length();
									setSpinningText(forwardSpanStr,len1,len1+len2,1,1,position);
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
								forwardSpanStr = new SpannableString(trackOrtaskStr + taskTopic + str3);
								int len1 = trackOrtaskStr.length();
								int len2 = taskTopic.length();
								setSpinningText(forwardSpanStr,len1,len1+len2,1,1,position);
							}else{
								forwardSpanStr = new SpannableString("该发布任务已被删除");
							}
						}else{
							Spanned forwardHtmlContent = Html.fromHtml(forwardPostMap.getString("postContent"), null, null);
							// The three-argument overload is used so that mention clicks look
							// users up in forwardPostMap's toUserMaps.
							forwardSpanStr = setSpinningText(forwardHtmlContent.toString(),position,1);
						}
						holder.forwardPostContent.setText(forwardSpanStr);
						holder.forwardPostContent.setMovementMethod(LinkMovementMethod.getInstance());
						if(forwardPostMap.getInt("imgSize")>0){
							holder.forwardPostImgWrap.setVisibility(View.VISIBLE);
							JSONArray array = forwardPostMap.getJSONArray("imgIds");
							String[] imgURLS = new String[array.length()];
							for(int i=0;i<array.length();i++){
								String imgUrl = "http://www.social-site.example/img/get/" + array.getInt(i);
								imgURLS[i]=imgUrl;
							}
							holder.forwardPostImgWrap.setAdapter(new ImageAdapter(MyPost.this, imgURLS,gvImageHeight));
							int[] tags = new int[2];
							tags[0] = position;
							// 1 marks the reposted post's images.
							tags[1]=1;
							holder.forwardPostImgWrap.setTag(tags);
							holder.forwardPostImgWrap.setOnItemClickListener(onImgItemClickListener);
						}else{
							holder.forwardPostImgWrap.setVisibility(View.GONE);
						}
						
						// Times are shown as the server sends them, with no formatting here.
						holder.forwardPostTime.setText(forwardPostMap.getString("postTime"));
						int repostCount = forwardPostMap.getInt("repostCount");
						holder.forwardRepost.setText("转发(" + repostCount + ")");
						int commentCount = forwardPostMap.getInt("commentCount");
						holder.forwardComment.setText("评论(" + commentCount + ")");
					}
				}else{
					holder.delForwardWrap.setVisibility(View.GONE);
					holder.forwardPostWrap.setVisibility(View.GONE);
				}
				
				holder.postTime.setText(obj.getString("postTime"));
				int repostCount = obj.getInt("repostCount");
				holder.repost.setText("转发(" + repostCount + ")");
				int commentCount = obj.getInt("commentCount");
				holder.comment.setText("评论(" + commentCount + ")");
				// The more-options icon shows only on posts written by the logged-in user.
				if(obj.getInt("postUserId")==user.getUserId()){
					holder.moreOper.setVisibility(View.VISIBLE);
				}else{
					holder.moreOper.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Tags are set outside the try, so touches still resolve a position even when the JSON
			// fill failed. onTouchListener uses them to find the post.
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
			// The delete menu is wired only when the listed user is the logged-in user. Otherwise
			// the icon is hidden, overriding the visibility set above.
			if(userId == user.getUserId()){
				holder.moreOper.setTag(position);
				holder.moreOper.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPostOperWindow(v);
					}
				});
			}else{
				holder.moreOper.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Opens the full-screen image viewer for a grid tap. The grid tag {position, type} picks the
	 * post and whether to use its own imgIds or forwardPostMap's. The url list is rebuilt from the
	 * current postList, and the tapped cell position becomes the start index.
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener() {	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int[] tags = (int[])parent.getTag();
			int prePosition = tags[0];
			int type = tags[1];
			int imgIndex = position;
			JSONArray array;
			JSONObject obj = postList.get(prePosition);
			try {
				if(type == 0){
					array = obj.getJSONArray("imgIds");
				}else{
					array = obj.getJSONObject("forwardPostMap").getJSONArray("imgIds");
				}
				String[] imgUrls=new String[array.length()];
				for(int i=0;i<array.length();i++){
					imgUrls[i]="http://www.social-site.example/img/get/" + array.getInt(i);
				}
				Intent intent = new Intent();
				intent.setClass(MyPost.this, ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", imgIndex);
				startActivityForResult(intent, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Handles touches on parts of a row by view id, and acts only on ACTION_UP. Each action opens
	 * SocialPostShow with a post as JSON text and a tabIndex: 0 for the body, 1 for comments, 2
	 * for reposts. The forward views send forwardPostMap instead of the row's post.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Intent intent = new Intent();
			System.out.println("-------------v.getId():" + v.getId());
			switch (v.getId()) {
			case R.id.post_wrap:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					curSelectObj = postList.get((Integer) v.getTag());
					curPostItemView = v;
					intent.setClass(MyPost.this, SocialPostShow.class);
					intent.putExtra("postObj", curSelectObj.toString());
					intent.putExtra("tabIndex", 0);
					startActivityForResult(intent, 1);
				}
				break;
			case R.id.forward_post_wrap:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					curSelectObj = postList.get((Integer) v.getTag());
					curPostItemView = v;
					try {
						JSONObject forwardPostMap = curSelectObj.getJSONObject("forwardPostMap");
						intent.setClass(MyPost.this, SocialPostShow.class);
						intent.putExtra("postObj", forwardPostMap.toString());
						intent.putExtra("tabIndex", 0);
						startActivityForResult(intent, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.forward_repost:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						curSelectObj = postList.get((Integer) v.getTag());
						curPostItemView = v;
						try {
							JSONObject forwardPostMap = curSelectObj.getJSONObject("forwardPostMap");
							intent.setClass(MyPost.this, SocialPostShow.class);
							intent.putExtra("postObj", forwardPostMap.toString());
							intent.putExtra("tabIndex", 2);
							startActivityForResult(intent, 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case R.id.forward_comment:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						curSelectObj = postList.get((Integer) v.getTag());
						curPostItemView = v;
						try {
							JSONObject forwardPostMap = curSelectObj.getJSONObject("forwardPostMap");
							intent.setClass(MyPost.this, SocialPostShow.class);
							intent.putExtra("postObj", forwardPostMap.toString());
							intent.putExtra("tabIndex", 1);
							startActivityForResult(intent, 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case R.id.repost:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					curSelectObj = postList.get((Integer) v.getTag());
					curPostItemView = v;
					intent.setClass(MyPost.this, SocialPostShow.class);
					intent.putExtra("postObj", curSelectObj.toString());
					intent.putExtra("tabIndex", 2);
					startActivityForResult(intent, 1);
				}
				break;
			case R.id.comment:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					curSelectObj = postList.get((Integer) v.getTag());
					curPostItemView = v;
					intent.setClass(MyPost.this, SocialPostShow.class);
					intent.putExtra("postObj", curSelectObj.toString());
					intent.putExtra("tabIndex", 1);
					startActivityForResult(intent, 1);
				}
				break;
			}
			// Returning true consumes every event, including ACTION_DOWN. These views therefore
			// receive the rest of the gesture, and the touch never reaches their own click
			// handling.
			return true;
		}
	};
	
	// The click handler reads {position, type, originalOrForward} from the view tag and resolves the post at click time.
	private void setSpinningText(SpannableString spanStr,int start,int end,int type,int originalOrForward,int position) throws JSONException{
		// Makes [start, end) of spanStr clickable. Type 0 leads to a tracked item in
		// GeneralTrackProcess, and types 1 and 2 lead to a task in GeneralTaskProcess. Each first
		// checks findTraskItem or findTask and shows a dialog instead when that value is not above
		// 0.
		int[] tag = new int[]{position,type,originalOrForward};
		spanStr.setSpan(new IntentSpan(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The post is looked up again by position at click time, so it reflects
					// postList as it is then, not as it was when the row was bound.
					int[] tags = (int[])v.getTag();
					int position = tags[0];
					int type = tags[1];
					int originalOrForward = tags[2];
					JSONObject postObj;
					if(originalOrForward==0){
						postObj = postList.get(position);
					}else{
						// originalOrForward 1 reads the reposted post's fields instead of the
						// row's own.
						postObj = postList.get(position).getJSONObject("forwardPostMap");
					}
					int postUserId = postObj.getInt("postUserId");
					if(type==0){
						int trackItemId = postObj.getInt("trackItemId");
						int findTraskItem = postObj.getInt("findTraskItem");
						if(findTraskItem>0){
							String trackItemContent = postObj.getString("trackItemContent");
							int trackType = postObj.getInt("trackType");
							Intent intent = new Intent();
							intent.setClass(MyPost.this, GeneralTrackProcess.class);
							intent.putExtra("trackId", trackItemId);
							intent.putExtra("trackUserId",postUserId);
							intent.putExtra("trackContent", trackItemContent);
							intent.putExtra("trackType", trackType);
							startActivityForResult(intent, 1);
						}else{
							DialogUtil.showDialog(MyPost.this, "该焦点被删除或隐藏！", false);
						}
					}else if(type==1){
						int taskId = postObj.getInt("taskId");
						int findTask = postObj.getInt("findTask");
						if(findTask>0){
							String taskTopic = postObj.getString("taskTopic");
							int taskType = postObj.getInt("taskType");
							Intent intent = new Intent();
							intent.setClass(MyPost.this, GeneralTaskProcess.class);
							intent.putExtra("taskId", taskId);
							intent.putExtra("taskUserId",postUserId);
							intent.putExtra("taskTopic", taskTopic);
							intent.putExtra("taskType", taskType);
							startActivityForResult(intent, 1);
						}else{
							DialogUtil.showDialog(MyPost.this, "该任务被删除或隐藏！", false);
						}
					}else if(type==2){
						int taskId = postObj.getInt("taskId");
						int findTask = postObj.getInt("findTask");
						if(findTask>0){
							String taskTopic = postObj.getString("taskTopic");
							int taskType = postObj.getInt("taskType");
							Intent intent = new Intent();
							intent.setClass(MyPost.this, GeneralTaskProcess.class);
							intent.putExtra("taskId", taskId);
							intent.putExtra("taskUserId",postUserId);
							intent.putExtra("taskTopic", taskTopic);
							intent.putExtra("taskType", taskType);
							startActivityForResult(intent, 1);
						}else{
							DialogUtil.showDialog(MyPost.this, "该记录的任务被删除或隐藏！", false);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, tag), start, end,
		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	/**
	 * Overload for an original post's text, with originalOrForward 0.
	 */
	private SpannableString setSpinningText(String textStr,final int position) throws JSONException{
		return setSpinningText(textStr, position, 0);
	}
	
	private SpannableString setSpinningText(String textStr,final int position,int originalOrForward) throws JSONException{
		SpannableString spanStr = new SpannableString(textStr);
		// Matches @ followed by one or more characters other than @, ^, whitespace or colon, plus
		// at most one trailing whitespace, colon, comma or semicolon. In "hi @ann: ok @bob" it
		// matches "@ann:" from 3 to 8 and "@bob" from 12 to 16.
		Pattern referer_pattern = Pattern.compile("@([^@^\\s^:]{1,})([\\s\\:\\,\\;]{0,1})");
		Matcher matchr = referer_pattern.matcher(textStr);
		int index = 0;
		while (matchr.find()) {
			spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), matchr.start(), matchr.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// index counts matches in order, so the nth mention maps to the nth entry of
			// toUserMaps: above, @ann uses entry 0 and @bob entry 1. It restarts at 0 on each
			// call.
			final int[] tag = new int[]{position,index++,originalOrForward};
			spanStr.setSpan(new IntentSpan(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int[] tags = (int[])v.getTag();
						int position = tags[0];
						int index = tags[1];
						JSONObject postObj = postList.get(position);
						if(tags[2]!=0){
							postObj = postObj.getJSONObject("forwardPostMap");
						}
						// An index past the end of toUserMaps throws JSONException, which is only
						// printed, so the click then does nothing.
						JSONArray toUserMaps = postObj.getJSONArray("toUserMaps");
						JSONObject userObj = toUserMaps.getJSONObject(index);
						Intent intent = new Intent(MyPost.this,OtherUserActivity.class);	
						intent.putExtra("userId", userObj.getInt("userId"));
						intent.putExtra("userName", userObj.getString("userName"));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, tag), matchr.start(), matchr.end(),
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spanStr;
	}
	
	/**
	 * A transparent oval used as the popup background, which lets outside touches dismiss the
	 * popup.
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}

	@Override
	public void onClick(View v) {
		// do_del comes from the popup built in showPostOperWindow. add_post opens the editor,
		// whose result comes back in onActivityResult.
		switch (v.getId()) {
		case R.id.do_del:
			delPost();
			break;
		case R.id.add_post:
			System.out.println("---------------bbs---AddMultiPost,postId:");
			Intent intent = new Intent(this, AddMultiPost.class);
			startActivityForResult(intent, 1);
			break;
		}
	}
	
	/**
	 * Deletes curSelectObj on the server from a worker thread. A reply of exactly "1" sends
	 * POST_REFRESH carrying that same object so the handler can remove it. Any other reply or an
	 * exception only closes the popup.
	 */
	public void delPost() {
		System.out.println("----------------delPost");
		new Thread() {
			@Override
			public void run() {
				String url = "https://www.social-site.example/social/delUserPost.action";
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("postId",
							new StringBuilder(String.valueOf(curSelectObj
									.getInt("id"))).toString());

					// user and its session id come from the base activity; the session id is sent
					// with the request.
					String res = HttpUtil.postRequest(url, rawParams,user.getSessionId());
					if (res.equals("1")) {
						Message message = new Message();
						message.what = POST_REFRESH;
						message.obj = curSelectObj;
						handler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = DISMISS_POPUWINDOW;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();

					Message message = new Message();
					message.what = DISMISS_POPUWINDOW;
					handler.sendMessage(message);
				}
			}
		}.start();
	}
	
	/**
	 * Created with the activity, so it runs on the main thread. postList and myPostList are
	 * assigned and changed only here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A page has arrived: its postMaps are appended, the adapter is refreshed and the
			// offset becomes the new total. For example, 10 posts held plus a page of 7 gives an
			// offset of 17.
			if (msg.what == LOADING_SUCCESS) {
				progressBar.setVisibility(View.GONE);
				JSONObject jsonObj = (JSONObject) msg.obj;
				if (jsonObj != null) {
					if (myPostList == null) {
						myPostList = new ArrayList<JSONObject>();
					}
					try {
						int size = jsonObj.getInt("size");
						if (size > 0) {
							JSONArray postMaps = jsonObj
									.getJSONArray("postMaps");
							for (int i = 0; i < postMaps.length(); i++) {
								JSONObject postMap = postMaps.getJSONObject(i);
								myPostList.add(postMap);
							}
							isLoadingMyPost = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// postList is pointed at myPostList here, so after the first page both names
					// share one list.
					postList = myPostList;
					mAdapter.notifyDataSetChanged();
					myLastItemPosition = postList.size();
				}
				if (postList != null && postList.size() > 0) {
					noDataTV.setVisibility(View.GONE);
				} else {
					noDataTV.setVisibility(View.VISIBLE);
				}

			} else if (msg.what == POST_REFRESH) {
				postItemOperWindow.dismiss();
				// List.remove with an object matches by equals. The message carries the same
				// JSONObject instance taken from the list, so that instance is the one removed.
				myPostList.remove(msg.obj);
				myLastItemPosition = myPostList.size();
				mAdapter.notifyDataSetChanged();
				if (postList != null && postList.size() > 0) {
						noDataTV.setVisibility(View.GONE);
				} else {
					noDataTV.setVisibility(View.VISIBLE);
				}
				curSelectObj = null;
				curPostItemView = null;
			} else if (msg.what == ADD_POST_SUCCESS) {
				try {
					JSONObject postMap = ((JSONObject) msg.obj).getJSONObject("postMap");
					if (myPostList == null) {
						// If no page has loaded yet, both names are set to one new list so that
						// the adapter sees the insert.
						postList = myPostList = new ArrayList<JSONObject>();
					}
					// The new post goes at the top, and the offset still tracks the number of
					// posts held.
					myPostList.add(0, postMap);
					myLastItemPosition = myPostList.size();
					noDataTV.setVisibility(View.GONE);
					Toast.makeText(MyPost.this, "发布成功！",
							Toast.LENGTH_LONG).show();
					mAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (msg.what == DISMISS_POPUWINDOW) {
				postItemOperWindow.dismiss();
			} else if (msg.what == LOADING_FAIL) {
				// An empty list shows the error in the no-data text; otherwise the rows stay and a
				// toast reports the error.
				if (postList == null || postList.size() == 0) {
					noDataTV.setText("加载数据出错！");
					noDataTV.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(MyPost.this, "加载数据出错！",
							Toast.LENGTH_LONG).show();
				}
				progressBar.setVisibility(View.GONE);
				isLoadingMyPost = false;
			}
			// Drops any queued messages of the same kind, so when several alike are waiting, only
			// this one is handled.
			handler.removeMessages(msg.what);
		}
	};
	
	/**
	 * Runs on a worker thread and requests maxsize posts from offset myLastItemPosition for
	 * userId. A reply with state above 0 goes to the handler as LOADING_SUCCESS. Any other state,
	 * a reply that is not a JSON object, or an exception falls through to LOADING_FAIL.
	 */
	private void loadPost() {
		System.out.println("-------------------loadMyPost");
		isLoadingMyPost = true;
		String url = "https://www.social-site.example/mobileSocial/findUserMPosts.action?offset="
				+ myLastItemPosition + "&maxsize=" + lvPageSize+"&userId="+userId;
		try {
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
			int state = jsonObj.getInt("state");
			if (state > 0) {
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				message.obj = jsonObj;
				handler.sendMessage(message);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Message message = new Message();
		message.what = LOADING_FAIL;
		handler.sendMessage(message);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		 switch(scrollState){
	        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	        	Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
	        	// Runs when the list stops with its last row visible; with 10 rows, last visible
	        	// position 9 of count 10 qualifies. A load starts only if none is flagged and the
	        	// previous paging thread has ended.
	        	if (view.getLastVisiblePosition() == view.getCount() - 1// 已经到底部了，开始加载更多
	        			) { synchronized (view) {
	        				System.out.println("-----------isLoadingMyPost:"
	        						+ isLoadingMyPost);
	        				if (!isLoadingMyPost
	        						&& (loadThread == null || !loadThread
	        								.isAlive())) {
	        					progressBar.setVisibility(View.VISIBLE);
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
	        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	        	Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
	        	break;
	        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
	            Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
	            break;
	        default: Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
	        	break;
		}
	}
	
	/**
	 * Handles only an add-post success. Its JSON string is parsed here and passed to the handler
	 * as ADD_POST_SUCCESS, which reads postMap from it. Other results, such as those from
	 * SocialPostShow, change nothing here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------resultCode:"+resultCode);
		if(resultCode==ResultCode.ADD_MULTI_POST_SUC){
			String newJsonObjStr = data.getStringExtra("newJsonObjStr");
			if(newJsonObjStr != null){
				JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
				try {
					JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
					message.what = ADD_POST_SUCCESS;
					message.obj = jsonObj;
					handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Empty, because paging is driven from onScrollStateChanged.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	/**
	 * These lifecycle overrides only log and then call super.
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
}
