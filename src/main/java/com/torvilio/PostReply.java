/*
 * Shows the current user's incoming messages (comments, replies or recommendations, chosen by the
 * "type" extra) as a list fetched from the server. onCreate starts a background thread that calls
 * loadReplyDatas, which stores the parsed response in jsonObj, then posts LOADING_SUC to the
 * handler. The handler copies the response's entries into commentList on the main thread and
 * refreshes CommentDataAdapter. Each row turns @mentions into clickable links and tags its views
 * with the row position. onClick and onImgItemClickListener read that position back to open the
 * reply editor, the post view or the image viewer.
 */
package com.torvilio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.torvilio.util.TaskRecordUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 评论我、回复我和推荐我的消息都是通过这个页面显示
 */
public class PostReply extends AlertFragmentActivity implements View.OnClickListener{
	final static String LOG_TAG = "PostReply";
	final static int LOADING_SUC = 1;
	final static int ADD_COMMENT_SUCCESS = 2;
	private String htmlStr = "";
	/**
	 * Page size sent to the server as maxsize; the request offset comes from lastItemPosition.
	 */
	private int lvPageSize = 20;
	ListView lv;
	CommentDataAdapter mAdapter;
	List<JSONObject> commentList = new ArrayList<JSONObject>();//评论列表
	private boolean isLoading = false;
	JSONObject jsonObj;
	ProgressBar progressBar;
	TextView noData;
	private int type;
	/**
	 * Height given to each grid image, a third of the screen width after removing 20 px; for
	 * example a 1080 px wide screen gives 1060 / 3 = 353.
	 */
	private int gvImageHeight=(WindowConstant.displayWidth-20)/3;
	/**
	 * Runs on the main thread, so it is the only place here that touches commentList and the views
	 * after a background load.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Hidden for every message kind, including ADD_COMMENT_SUCCESS.
			progressBar.setVisibility(View.GONE);
			if(msg.what == LOADING_SUC){
				if(jsonObj != null){
					try {
						// Expects the response to carry a "size" count and a "mobileCommentDtos"
						// array; when size is zero or below, the list is left as it was.
						int nums = jsonObj.getInt("size");
						if(nums > 0){
		 					JSONArray array = jsonObj.getJSONArray("mobileCommentDtos");
		 					for(int i=0;i<array.length();i++) {
		 						JSONObject obj = array.getJSONObject(i);
		 						// Each entry is inserted at the front, so the list ends up in
		 						// reverse server order: an array [A, B, C] becomes [C, B, A].
		 						commentList.add(0,obj);
		 					}
		 					mAdapter.notifyDataSetChanged();
		 				}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Also reached when the load failed and jsonObj stayed null, so a failed request
				// shows the same "no data" text as an empty result.
				if(commentList == null || commentList.size() ==0){
					noData.setVisibility(View.VISIBLE);
				}else{
					noData.setVisibility(View.GONE);
				}
				isLoading = false;
			}else if(msg.what == ADD_COMMENT_SUCCESS){
				Toast.makeText(PostReply.this, "回复成功！", Toast.LENGTH_SHORT).show();
			}
			// Drops any other queued message with the same code.
			handler.removeMessages(msg.what);
		}
	};
	private int lastItemPosition;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 0 means comments, 1 means replies, and any other value means recommendations; the same
		// value is sent to the server as the type parameter.
		type = getIntent().getIntExtra("type", 0);
		if(type == 0){
			setTitle("评论我");
		}else if(type == 1){
			setTitle("回复我");
		}else{
			setTitle("推荐我");
		}
		setContentView(R.layout.post_reply);
		noData = (TextView) findViewById(R.id.no_data);
		noData.setText("当前还没有数据。");
		lv = (ListView)findViewById(R.id.data_list_wrap);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);
		mAdapter = new CommentDataAdapter(this);
		lv.setAdapter(mAdapter);
		//下载新的评论
		new Thread(){
			@Override
			public void run() {
				// Runs off the main thread because loadReplyDatas blocks on the network; the
				// results reach the UI only through the handler message.
				isLoading = true;
				loadReplyDatas();
				Message message = new Message();  
			    message.what = LOADING_SUC;  
			    handler.sendMessage(message);
			};
		}.start();
		
	}
	
	@Override
	public void onBackPressed() {
		Log.i(LOG_TAG, "-------------onBackPressed");
		super.onBackPressed();
	}
	
	/**
	 * 加载消息列表
	 */
	private void loadReplyDatas(){
    	// The type, offset and page size are passed as query parameters, and the request uses the
    	// logged-in user's session id.
    	String url = "https://www.app-server.example/mobileUserMessage/findMReplys.action?type="+type+"&offset="+lastItemPosition+"&maxsize="+lvPageSize;
        String dataListStr;
		try {
			dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			System.out.println("dataListStr:"+dataListStr);
			JSONTokener jsonParser = new JSONTokener(dataListStr);  
			// Only a JSON object is accepted; a response of any other shape fails the cast and is
			// caught below, leaving jsonObj unchanged.
			jsonObj = (JSONObject)jsonParser.nextValue();
			Log.v(LOG_TAG, "commentList:"+commentList);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	
	 /**
	  * 把评论中的@ 张三 设置成可点击的链接文字
	  * @param spanStr
	  * @param textStr
	  * @param position
	  * @throws JSONException 
	  */
	 private void setSpinningText(final SpannableString spanStr,String textStr,int position) throws JSONException{
	        //截取所有的引用
		 	Pattern referer_pattern = Pattern.compile("@([^@^\\s^:]{1,})([\\s\\:\\,\\;]{0,1})");
		 	// Matches "@" followed by one or more characters that are not "@", "^", ":" or
		 	// whitespace, plus at most one trailing space, colon, comma or semicolon. For example,
		 	// "@Tom: hi @Ann yes" yields "@Tom:" as match 0 and "@Ann " as match 1.
		 	Matcher matchr = referer_pattern.matcher(textStr);  
	        int index = 0;  
	        while(matchr.find()) {  
	        		spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), matchr.start(), matchr.end(),
	                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	        		// Stores the row position and the match's order within the text. The k-th
	        		// mention in the text is linked to the k-th entry of that row's "toUserMaps".
	        		int[] tag = {position,index};
	            spanStr.setSpan(new IntentSpan(new android.view.View.OnClickListener() {
	                //具体处理跳转逻辑  
	                @Override  
	                public void onClick(android.view.View v) {  
	                	try {
	                		// The click handler expects the clicked view's tag to hold the
	                		// {position, index} pair that was handed to IntentSpan.
	                		int[] tags = (int[]) v.getTag();
	                		int position = tags[0];
	                		int index = tags[1];
	                	JSONArray toUserMaps = commentList.get(position).getJSONArray("toUserMaps");
	                	JSONObject userObj = toUserMaps.getJSONObject(index);
	        			 Intent intent = new Intent(PostReply.this,OtherUserActivity.class);
	        			 intent.putExtra("userId", userObj.getInt("userId"));
	        			 startActivity(intent);
	                	} catch (JSONException e) {
	                		e.printStackTrace();
	                	}
	                }
	            },tag), matchr.start(), matchr.end(),  
	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	            index++;
	        }  
		}
	 
	 @Override 
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Only a successful multi-comment result with a non-null "newJsonObjStr" extra leads to
		 // the success toast; commentList is not changed here.
		 if(resultCode == ResultCode.ADD_MULTI_COMMENT_SUC){
				String newJsonObjStr = data.getStringExtra("newJsonObjStr");
				System.out.println("----newJsonObjStr:"+newJsonObjStr);
				if(newJsonObjStr != null){
					Message message = new Message();
					message.what = ADD_COMMENT_SUCCESS;
					handler.sendMessage(message);
				}
			}
		 super.onActivityResult(requestCode, resultCode, data);
	 }
	 
	 /**
	  * Binds commentList entries to rows, looking each entry up by position. getItem returns null,
	  * so other code reads entries directly from commentList.
	  */
	 class CommentDataAdapter extends BaseAdapter {		
			private LayoutInflater mInflater = null;
			
			public CommentDataAdapter(Context context) {
				mInflater = (LayoutInflater) context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			}

			@Override
			public int getCount() {
				int count=0;
				if(commentList != null){
					count = commentList.size();
				}
				return count;
			}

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
				CommentHolder holder;
				// Rows are recycled, with the looked-up child views kept in a CommentHolder tag.
				// Every field, tag and listener below is therefore set on each bind, so that a
				// reused row keeps nothing from its previous entry.
				if (convertView == null) {	
					holder = new CommentHolder();
					convertView = mInflater.inflate(R.layout.post_reply_item,null);
					holder.commentUserName = (TextView)convertView.findViewById(R.id.comment_user_name);
					holder.commentContent = (TextView)convertView.findViewById(R.id.comment_content);
					holder.commentImgWrap = (GridView)convertView.findViewById(R.id.comment_img_wrap);
					holder.commentTime = (TextView)convertView.findViewById(R.id.comment_time);
					holder.replyComment = (TextView)convertView.findViewById(R.id.reply_comment);
					holder.reply_to_comment = (TextView)convertView.findViewById(R.id.reply_to_comment);
					holder.reply_to_post = (TextView)convertView.findViewById(R.id.reply_to_post);
					
					convertView.setTag(holder);
				}else{
					holder = (CommentHolder) convertView.getTag();
				}
				
				try {
					JSONObject obj = commentList.get(position);
					holder.commentUserName.setText( obj.getString("userName"));
					String content = obj.getString("commentContent");
					Spanned htmlContent = Html.fromHtml(content,null,null);
					SpannableString spanStr = new SpannableString(htmlContent);
					// The mention regex runs on the plain text of the HTML-decoded content. Its
					// offsets then line up with the SpannableString built from the same Spanned.
					setSpinningText(spanStr,htmlContent.toString(),position);
					holder.commentContent.setText(spanStr);
					holder.commentContent.setMovementMethod(LinkMovementMethod.getInstance());
					holder.commentTime.setText(obj.getString("createTime"));
					
					// "commentData" is decoded into image ids, and each id becomes an image URL.
					// When there are no ids, the grid is hidden.
					List<Integer> imgIds =TaskRecordUtil.decodeRecordData(obj.getString("commentData"));
					if(imgIds.size()>0){
						holder.commentImgWrap.setVisibility(View.VISIBLE);
						String[] imgURLS = new String[imgIds.size()]; 
						for(int i=0;i<imgIds.size();i++){
							String imgUrl = "http://www.app-server.example/img/get/"+String.valueOf(imgIds.get(i));
							imgURLS[i] = imgUrl;
						}
						holder.commentImgWrap.setAdapter(new ImageAdapter(PostReply.this,imgURLS,gvImageHeight));
						// The row position lets onImgItemClickListener find this entry again.
						holder.commentImgWrap.setTag(position);
						holder.commentImgWrap.setOnItemClickListener(onImgItemClickListener);
					}else{
						holder.commentImgWrap.setVisibility(View.GONE);
					}
					htmlContent = Html.fromHtml("对应发布: "+obj.getString("postContent"),null,null);
					SpannableString spanStr1 = new SpannableString(htmlContent);
					// Offset 5 skips the four-character label and its colon, so only the space and
					// the post text take the link colour.
					spanStr1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)),
							5, htmlContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					holder.reply_to_post.setText(spanStr1);
					holder.reply_to_post.setTag(position);
					holder.reply_to_post.setOnClickListener(PostReply.this);
					// A positive replyCommentId means this message answers one of the user's own
					// comments, so the quoted reply line is shown.
					if(obj.getInt("replyCommentId")>0){
						holder.reply_to_comment.setVisibility(View.VISIBLE);
						System.out.println("--------------replyCommentIsDel:"+obj.getInt("replyCommentIsDel"));
						if(obj.getInt("replyCommentIsDel")==1){
							String str="该回复已被删除";
							SpannableString spanStr2 = new SpannableString(str);
							spanStr2.setSpan(new ForegroundColorSpan(Color.GRAY),
									0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							holder.reply_to_comment.setText(spanStr2);
							// A deleted reply shows grey placeholder text, and its click listener
							// is removed so a recycled row cannot open the post.
							holder.reply_to_comment.setOnClickListener(null);
						}else{
							htmlContent = Html.fromHtml("你的回复:"+obj.getString("replyCommentContent"),null,null);
							SpannableString spanStr2 = new SpannableString(htmlContent);
							spanStr2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)),
									5, htmlContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
							holder.reply_to_comment.setText(spanStr2);
							holder.reply_to_comment.setTag(position);
							holder.reply_to_comment.setOnClickListener(PostReply.this);
						}
					}else{
						holder.reply_to_comment.setVisibility(View.GONE);
					}
					holder.replyComment.setTag(position);
					holder.replyComment.setOnClickListener(PostReply.this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return convertView;
			}
		}
	 	
	 
	 
	 class CommentHolder
		{
			public TextView commentUserName;
			public TextView commentContent;
			public GridView commentImgWrap;
			public TextView commentTime;
			public TextView replyComment;
			public TextView reply_to_comment;
			public TextView reply_to_post;
		}
	 
	 /**
	  * Rebuilds the same URL list from the tapped row's "commentData". It then opens the image
	  * viewer at the tapped image's index.
	  */
	 AdapterView.OnItemClickListener onImgItemClickListener=new AdapterView.OnItemClickListener(){  
			 @Override  
			 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
				 // Reads the row position stored on the GridView in getView.
				 int prePosition = (int)parent.getTag();
				 JSONObject object = commentList.get(prePosition);
				 try {
					 List<Integer> imgIds = TaskRecordUtil.decodeRecordData(object.getString("commentData"));
						String[] imgUrls = new String[imgIds.size()];
						for(int i=0;i<imgIds.size();i++){
							imgUrls[i] = "http://www.app-server.example/img/get/"+String.valueOf(imgIds.get(i));
						}
						Intent intent = new Intent();
						intent.setClass(PostReply.this, ShowImageActivity.class);
						intent.putExtra("imgUrls", imgUrls);
						intent.putExtra("imgIndex", position);
						startActivityForResult(intent, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 
			 }  
		};

	@Override
	public void onClick(View v) {
		 // Every handled view carries its row position as its tag, set in getView.
		 switch(v.getId()){
		 case R.id.reply_comment:
			 int position = (int)v.getTag();
			 JSONObject obj = commentList.get(position);
			 Intent intent = new Intent(this,AddMultiComment.class);
			 try {
				intent.putExtra("postId", obj.getInt("postId"));
				intent.putExtra("replyToUser", obj.getInt("userId"));
				intent.putExtra("replyToComment", obj.getInt("commentId"));
				intent.putExtra("replyToUserName", obj.getString("userName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 startActivityForResult(intent, 1);
			 break;
		 case R.id.reply_to_comment:
		 case R.id.reply_to_post:
			 position = (int)v.getTag();
			 obj = commentList.get(position);
			 intent = new Intent(this,SocialPostShow.class);
			 try {
				intent.putExtra("postId", obj.getInt("postId"));
				intent.putExtra("postUserId", obj.getInt("postUserId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 // Both links open the same post view: the quoted reply selects tab 1 and the post
			 // line selects tab 0.
			 if(v.getId() == R.id.reply_to_comment){
				 intent.putExtra("tabIndex", 1);
			 }else{
				 intent.putExtra("tabIndex", 0);
			 }
			 startActivityForResult(intent, 1);
			 break;
		 }
	}
}
