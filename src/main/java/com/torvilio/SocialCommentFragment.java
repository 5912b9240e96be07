/*
 * Shows the comments of one post in a paged list. Pages are fetched from the server on background
 * threads and applied on the thread of a Handler, selected by message codes. onCreate reads the
 * post and author ids from the hosting activity's intent and starts the first fetch. Scrolling to
 * the last row while idle fetches the next page, using the number of loaded comments as its
 * offset. Worker threads and the Handler share commentList, jsonObj, curSelectObj and isLoading:
 * loadComments fills jsonObj, and the LOADING_SUCCESS branch moves its entries into commentList
 * and clears it. The adapter draws each comment with clickable @-mentions and an image grid, and
 * shows a delete action only to the post's author.
 */
package com.torvilio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.umeng.analytics.MobclickAgent;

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
 * 评论列表
 * Fragment 
 *
 */
public class SocialCommentFragment extends BaseFragment implements OnClickListener, OnScrollListener {
	
	/**
	 * Used as the log tag and as the page name passed to the analytics page start and end calls in
	 * onResume and onPause.
	 */
	static final String LOG_TAG="SocialCommentFragment";
    private ListView lv;

    private TextView noCommentsData;
    
	private ProgressBar progressBar;
	
	View loadingView;
	
    private int taskId;
    /**
     * Post whose comments are listed; sent as postId in the fetch URL and in the intents for
     * commenting, replying and reposting.
     */
    private int postId;
    /**
     * Author of the post; getView shows the delete action only when the current user's id equals
     * this value.
     */
    private int postUserId;
    
    /**
     * Sent as maxsize with every fetch, so one page holds at most 20 comments.
     */
    private int lvPageSize=20;

	/**
	 * Inflated once and kept because the instance is retained; onCreateView hands back the same
	 * layout and onDestroyView detaches it from its old parent.
	 */
	private View fragLayout;
	
    /**
     * Created lazily by the Handler on the first LOADING_SUCCESS or ADD_COMMENT_SUCCESS message,
     * so the adapter treats null as zero rows.
     */
    List<JSONObject> commentList; // 评论列表
    
    CommentListAdapter mAdapter;
    
    /**
     * Set by loadComments on the worker thread and cleared in the LOADING_SUCCESS branch;
     * onScrollStateChanged starts no fetch while it is true.
     */
    private boolean isLoading=false; //  控制是否正在加载(防止重复加载)
    
    /**
     * Thread of the latest scroll-triggered fetch, checked so a new page is not requested while
     * the previous one still runs.
     */
    private Thread loadThread;
    
    /**
     * Parsed response of the last fetch, written on the worker and read then reset by the Handler;
     * stays null when the request or parsing failed.
     */
    JSONObject jsonObj;
    
    SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    static final int LOADING_SUCCESS=1;
    static final int DEL_SUCCESS=2;
    static final int ADD_COMMENT_SUCCESS=3;
    static final int ADD_REPOST_SUCCESS=4;
    static final int LOADING_FAIL=5;
    
    /**
     * Example: after one full page of 20 this is 20, so the next request asks for offset=20.
     */
    private int  lastItemPosition; //已加载的条目数，作为下次加载的偏移量
    
    /**
     * Cell height for comment images: a third of the display width less 20 pixels, e.g. a width of
     * 720 gives (720-20)/3 = 233 by integer division.
     */
    private int gvImageHeight=(WindowConstant.displayWidth-20)/3;
    
    /**
     * A Handler built with no Looper argument is bound to the thread that creates the fragment, so
     * worker threads post here instead of touching views themselves.
     */
    Handler handler=new Handler(){
    	public void handleMessage(Message msg) {
    		System.out.println("------------msg:"+msg.what);
    		
    		// Every message hides the footer progress bar, whatever its code.
    		progressBar.setVisibility(View.GONE);
    		
			if(msg.what==LOADING_SUCCESS){
				if(commentList==null)
					commentList=new ArrayList<JSONObject>();
				
				if(jsonObj!=null){
					try {
						// size is the number of comments in this page; commentMaps is read only
						// when it is positive.
						int size=jsonObj.getInt("size");
						System.out.println("------------------LOADING_SUCCESS size:"+size);
						if(size>0){
							JSONArray commentMaps = jsonObj.getJSONArray("commentMaps");
							for(int i=0;i<commentMaps.length();i++){
								commentList.add(commentMaps.getJSONObject(i));
							}
							isLoading=false; // 加载完毕
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				// Cleared here too so an empty page, a missing field or a failed request still
				// lets the next scroll start a fetch.
				isLoading=false;
				if(commentList.size()>0){
					lastItemPosition=commentList.size();
					noCommentsData.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
				}else{
					noCommentsData.setVisibility(View.VISIBLE);
				}
				// Reset so a later message cannot append the same response twice.
				jsonObj=null;
				
			}else if(msg.what == DEL_SUCCESS){
				// Removes the object that delComment stored before starting its request.
				commentList.remove(curSelectObj); // 删除评论
				// 刷新列表数据
				mAdapter.notifyDataSetChanged();
				if(commentList.size()>0){
					noCommentsData.setVisibility(View.GONE);
				}else{
					noCommentsData.setVisibility(View.VISIBLE);
				}
				
				// Deleting shrinks the offset, e.g. 20 held and one removed makes the next fetch
				// start at 19.
				lastItemPosition=commentList.size();
				
			}else if(msg.what==ADD_COMMENT_SUCCESS){
				if(commentList==null)
					commentList=new ArrayList<JSONObject>();
				try {
					// The object passed to addCommentSuc must carry a commentMap field; the new
					// comment goes first so it appears at the top.
					JSONObject commentMap = ((JSONObject) msg.obj).getJSONObject("commentMap");
					commentList.add(0,commentMap);
					lastItemPosition=commentList.size();
					// Invalidates rather than just notifying a change, making the list rebuild its
					// rows after the insert at index 0.
					mAdapter.notifyDataSetInvalidated();
					Toast.makeText(SocialCommentFragment.this.getActivity(), "评论成功！", Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else if(msg.what==ADD_REPOST_SUCCESS){
				Toast.makeText(SocialCommentFragment.this.getActivity(), "转发成功！", Toast.LENGTH_SHORT).show();
			}
    	};
    };
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreate");
		super.onCreate(savedInstanceState);
		// 首先读取传过来的postObj
		// 如果postObj为空，则直接读取postId，以便向服务端请求数据
		String objStr=this.getActivity().getIntent().getStringExtra("postObj");
		// A postObj JSON string takes priority; otherwise the plain int extras are used,
		// defaulting to 0 when absent.
		if(objStr==null||objStr.trim().equals("")){
			postId=this.getActivity().getIntent().getIntExtra("postId",0);
			postUserId=this.getActivity().getIntent().getIntExtra("postUserId",0);
		}else{
			try {
				JSONObject postObj=new JSONObject(objStr);
				// On a JSONException the ids keep whatever was already assigned, 0 by default,
				// since the error is only logged.
				postId=postObj.getInt("id");
				postUserId=postObj.getInt("postUserId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}			
		// Retained across configuration changes, so the loaded comments, paging offset and
		// fragLayout survive.
		setRetainInstance(true);
		// 加载数据
		new Thread(){
			public void run() {
				loadComments();
				Message message =new Message();
				message.what=LOADING_SUCCESS;
				handler.sendMessage(message);
			};
		}.start();
	
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreateView");
		
		// Only the first call inflates and wires the list; later calls reuse the same layout and
		// adapter.
		if (fragLayout == null) {
			fragLayout = inflater.inflate(R.layout.post_comment, container, false);
			initView();
			//创建适配器并关联到ListView上
			mAdapter = new CommentListAdapter(getActivity());
			lv.setAdapter(mAdapter);
			lv.setOnScrollListener(this);
		}
		
		return fragLayout;
	}

    // -----------------------------以下是自定义方法------------------------------------
	
    // 初始化控件
    private void initView() {
        lv=(ListView )fragLayout.findViewById(R.id.comment_lv);
        noCommentsData = (TextView) fragLayout.findViewById(R.id.no_comments);
        progressBar=(ProgressBar) fragLayout.findViewById(R.id.progress_bar);
    }    
    
	/**
	 * 删除评论
	 * @param view
	 */
	public void delComment(View view){
		// The tag is the adapter position stored on the delete view in getView.
		int position=(Integer)view.getTag();
		// Kept in fields because the worker thread and the DEL_SUCCESS branch both read them.
		curSelectObj= commentList.get(position);
		// 获得即将被删除的item
		curItemView=lv.getChildAt(position);
		// 开一个线程去删除评论
		new Thread(){
		  public void run() {
			  String url="https://www.socialsite.example/social/delComment.action";
	          try {
	               Map<String, String> rawParams=new HashMap<String, String>();
	               rawParams.put("commentId", curSelectObj.getInt("commentId")+"");
	               // Only a reply of exactly "1" sends DEL_SUCCESS; any other reply or exception
	               // leaves the list unchanged with no message.
	               String result = HttpUtil.postRequest(url,rawParams,user.getSessionId());
	               if(result.equals("1")){
			 	    	Message message =new Message();
			 	    	message.what=DEL_SUCCESS;
			 	    	handler.sendMessage(message);
	               }
	               
	          } catch (Exception e) {
	        	 
	          }
	    }}.start(); 
	    
	}
	
	
	//----------------------------以下的是评论处理函数----------------------------
	
	private void loadComments(){
		// Raised on the worker thread at the start so scroll events ignore the bottom of the list
		// until the Handler clears it.
		isLoading=true;
		jsonObj=null;
		// Example for the third page: offset=40&maxsize=20 plus the postId.
		String url = "https://www.socialsite.example/mobileSocial/findMPostComment.action?offset="+lastItemPosition+"&maxsize="+lvPageSize+"&postId="+postId;
		try {
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			
			JSONTokener jsonParser = new JSONTokener(dataListStr);   
			// nextValue returns the first JSON value in the body; if it is not an object the cast
			// throws, which is caught below and leaves jsonObj null.
			jsonObj = ( JSONObject )jsonParser.nextValue(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 添加评论成功后，通过obj设置界面数据
	 * @param obj
	 */
	public void addCommentSuc(JSONObject  obj){
		// Hands the result to the Handler so the list is changed on its thread rather than the
		// caller's.
		Message message =new Message();
		message.what=ADD_COMMENT_SUCCESS;
		message.obj=obj;
		handler.sendMessage(message);
	}
	
	/**
	 * 添加评论失败后的回调
	 */
	public void addCommentFail(){
		
	}
	
	/** 
	 * 设置评论的内容
	 * 如果有满足@XXXX(用户名)的文本，则把XXX设置为链接颜色，并设置点击转向到相关用户的主页去
	 * @param spanStr
	 * @param textStr
	 * @param position
	 * @throws JSONException 
	 */
	private void setSpinningText(SpannableString spanStr,String textStr,int position) throws JSONException {
		// Matches @ followed by one or more characters other than @, ^, whitespace or colon, plus
		// at most one trailing separator; in "@anna: hi" the match is "@anna:", so the span covers
		// the colon too.
		Pattern referer_pattern = Pattern.compile("@([^@^\\s^:]{1,})([\\s\\:\\,\\;]{0,1})");
		Matcher matchr = referer_pattern.matcher(textStr); 
		// The n-th match in the text is paired with the n-th entry of the comment's toUserMaps
		// array when clicked.
		int index=0;
		while (matchr.find()) {
			// 设置匹配到的文本为链接颜色
			spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), matchr.start(), matchr.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// 把 position以及被@的用户在toUserMaps中的坐标index 作为tag传递
			int[] tag={position,index};
			// 设置按下“链接文本” -- 跳转到@用户的主页中
			spanStr.setSpan(new IntentSpan(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int[] tags=(int[])v.getTag();
						int position=tags[0];
						int index=tags[1];
						// A missing toUserMaps array or an index past its end throws a
						// JSONException, caught below, so nothing opens.
						JSONArray toUserMaps = commentList.get(position).getJSONArray("toUserMaps");
						JSONObject userObj=toUserMaps.getJSONObject(index);
						Intent intent=new Intent(SocialCommentFragment.this.getActivity(),OtherUserActivity.class);
						intent.putExtra("userId", userObj.getInt("userId"));
						intent.putExtra("userName", userObj.getString("userName"));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			},tag), matchr.start(), matchr.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			index++;
		}
	}
	
	/** 
	 * 创建一个透明的Drawable	
	 */
	@SuppressWarnings("deprecation")
	private Drawable getDrawable(){
		// An oval ShapeDrawable whose paint is set to the transparent color.
		ShapeDrawable bgdrawable=new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(
				getActivity().getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}
	
   /**
    * Caches the row's child views after one lookup, stored as the row view's tag.
    */
   class ViewHolder{
   	 	public TextView commentUserName;  // 评论者名字
   	 	public TextView commentContent;  // 内容
       	public GridView commentImgWrap;  // 评论图片列表
       	public TextView commentTime;  // 评论时间
       	public TextView delComment;  // 删除评论
       	public TextView replyComment;  // 回复评论
    } 
	// 当前选中的评论对象
	JSONObject curSelectObj;
	// 当前选中的条目
	View curItemView;
    public class CommentListAdapter extends BaseAdapter {
    	
        private LayoutInflater mInflater = null ; 

        public CommentListAdapter(Context context) {
        	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
        	int count=0;
			if(commentList!=null) count=commentList.size();
			return count;
        }

        @Override
        public Object getItem(int position) {
            // Returns null; rows read commentList directly by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
			//convertView为null的时候初始化convertView。
			if (convertView == null) {
			  holder = new ViewHolder();
			  convertView = mInflater.inflate(R.layout.comment_list_item, null);
			  holder.commentUserName = (TextView)convertView.findViewById(R.id.comment_user_name);
			  holder.commentContent = (TextView)convertView.findViewById(R.id.comment_content);
			  holder.commentImgWrap = (GridView)convertView.findViewById(R.id.comment_img_wrap);
			  holder.commentTime = (TextView)convertView.findViewById(R.id.comment_time);
			  holder.delComment = (TextView)convertView.findViewById(R.id.del_comment);
			  holder.replyComment = (TextView)convertView.findViewById(R.id.reply_comment);
			  
			  // Storing the holder lets recycled rows skip the findViewById lookups.
			  convertView.setTag(holder);
			}else {
			  holder = (ViewHolder)convertView.getTag();
			} 
			
			try {
				JSONObject obj = commentList.get(position);
				// 评论者的名字
				holder.commentUserName.setText(obj.getString("userName"));
				// 内容
				String content = obj.getString("content");
				@SuppressWarnings("deprecation")
				Spanned htmlContent = Html.fromHtml(content, null, null);    
				SpannableString spanStr=new SpannableString(htmlContent);
				// 设置 评论内容 中的@
				setSpinningText(spanStr,htmlContent.toString(),position);
				// 设置文本
				holder.commentContent.setText(spanStr);
				// Without LinkMovementMethod the click spans set above would not receive taps.
				holder.commentContent.setMovementMethod(LinkMovementMethod.getInstance());
				// 判断是否有图片
				int imgSize=obj.getInt("imgSize");
				if(imgSize>0){
					holder.commentImgWrap.setVisibility(View.VISIBLE);
					// 设置GridView的数据
					JSONArray array = obj.getJSONArray("imgIds");
					String[] imgURLS=new String[array.length()];
					for(int i=0;i<array.length();i++){
						// Each image URL is the image endpoint followed by one id from imgIds,
						// e.g. id 57 gives a URL ending in /img/get/57.
						String imgUrl="http://www.socialsite.example/img/get/"+array.getInt(i);
						imgURLS[i]=imgUrl;
					}
					holder.commentImgWrap.setAdapter(new ImageAdapter(getActivity(),imgURLS,gvImageHeight));
					// onImgItemClickListener reads this tag to find which comment's images were
					// tapped.
					holder.commentImgWrap.setTag(position); // 设置具体是哪一个评论的图片列表
					holder.commentImgWrap.setOnItemClickListener(onImgItemClickListener);
				}else{
					// Hidden explicitly because a recycled row may have shown a grid before.
					holder.commentImgWrap.setVisibility(View.GONE);
				}
				// 评论时间
				holder.commentTime.setText(obj.getString("replyTime"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
            // 如果是帖子作者 -- 则显示删除评论，否则不显示
            if(user.getUserId()==postUserId){
				holder.delComment.setVisibility(View.VISIBLE);
				// delComment reads this tag to pick the comment to remove.
				holder.delComment.setTag(position);
				holder.delComment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 删除评论
						new AlertDialog.Builder(SocialCommentFragment.this.getActivity())
						.setMessage("删除该评论？")
						.setPositiveButton("是", new DialogInterface.OnClickListener()
						{public void onClick(DialogInterface dialog, int whichButton)
						{
							// v is the tapped delete view, so its tag still carries the row
							// position.
							delComment(v);
						}}).setNegativeButton("否", null).show();
					}
				});	
            	
            }else{
            	// Set back to GONE because a recycled row may have shown the delete action.
            	holder.delComment.setVisibility(View.GONE);
            }
            
			// 回复
			holder.replyComment.setTag(position);
        	// Opens the comment editor with request code 1, naming the target comment's author and
        	// id as the reply target.
        	holder.replyComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position=(Integer)v.getTag();
					curSelectObj=commentList.get(position);
					curItemView=lv.getChildAt(position);
					
					try {
						int replyToUser=curSelectObj.getInt("userId");
						int replyToComment= curSelectObj.getInt("commentId");
						String replyToUserName=curSelectObj.getString("userName");
						
						Intent intent=new Intent(SocialCommentFragment.this.getActivity(),AddMultiComment.class);
						  intent.putExtra("postId", postId);
						  intent.putExtra("replyToUser", replyToUser);
						  intent.putExtra("replyToComment", replyToComment);
						  intent.putExtra("replyToUserName", replyToUserName);
						  SocialCommentFragment.this.startActivityForResult(intent,1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			});
            
            return convertView;
        }
    }

	PopupWindow addCommentWindow;
	EditText contentInputET;
   
//-------------------------以下是生命周期回调方法----------------------------------------------
	
	
	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onPageStart in onResume so analytics measure the time this page is visible.
		MobclickAgent.onPageEnd(LOG_TAG);
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG);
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
	public void onDestroyView() {
		Log.i(LOG_TAG, "------------------------onDestroyView-------------");
		// The retained fragLayout is removed from its old container so the next onCreateView can
		// attach it to a new parent; this relies on fragLayout having been inflated.
		super.onDestroyView();
		((ViewGroup)fragLayout.getParent()).removeView(fragLayout);
	}
	
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		 Log.i(LOG_TAG, "------------------------onActivityResult-------------requestCode:"+requestCode);
		 
		 // a new comment reaches the list through SocialPostShow.onActivityResult (addCommentSuc)
		 if(resultCode==ResultCode.ADD_MULTI_POST_SUC){
				// Only the repost result code is handled here; it produces the success toast
				// through the Handler.
				Message message =new Message();
				message.what=ADD_REPOST_SUCCESS;
				handler.sendMessage(message);
			}
        super.onActivityResult(requestCode, resultCode, data);
        
	};
	
	
	/**
	 * Opens the full image viewer at the tapped cell, rebuilding the comment's URL list the same
	 * way getView does.
	 */
	OnItemClickListener onImgItemClickListener=new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			int prePosition= (Integer) parent.getTag();
			int imgIndex=position;	
			JSONObject object = commentList.get(prePosition);
			try {
				JSONArray array = object.getJSONArray("imgIds");
				
				String[] imgUrls=new String[array.length()];
				for(int i=0;i<array.length();i++){
					imgUrls[i]="http://www.socialsite.example/img/get/"+array.getInt(i);
				}
				Intent intent=new Intent();
				intent.setClass(SocialCommentFragment.this.getActivity(), ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", imgIndex);
				SocialCommentFragment.this.startActivityForResult(intent,1);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
	};



	@Override
	public void onClick(View v) {
		// Only the comment and repost buttons are handled, both with request code 1; clicks from
		// other views do nothing.
		switch(v.getId()){
		  case R.id.to_comment:	
			  Intent intent=new Intent(getActivity(),AddMultiComment.class);
			  intent.putExtra("postId", postId);
			  startActivityForResult(intent,1);
			
			  break;
		  case R.id.to_repost:
			  Intent intent2=new Intent(getActivity(),AddMultiPost.class);
			  intent2.putExtra("postId", postId);
			  startActivityForResult(intent2,1);
			  break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.i(LOG_TAG, "---------------onScrollStateChanged:"+scrollState);
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
		   // Fires only at the bottom with no fetch pending, e.g. 20 rows and the last visible
		   // position 19.
		   if(view.getLastVisiblePosition()==(view.getCount()-1)&&!isLoading){
			    // The bar is shown before the thread check, so it stays visible until the next
			    // Handler message hides it.
			    progressBar.setVisibility(View.VISIBLE);
				if(loadThread!=null && loadThread.isAlive()){
					// This break leaves the switch, so no second thread is started.
					break;// 如果loadThread已经存在则退出
				}else{
					 loadThread=new Thread(){
						 public void run() {
							 loadComments();
							 Message message =new Message();
							 message.what=LOADING_SUCCESS;
							 handler.sendMessage(message);
						 };
				 }; loadThread.start();
				}		   }
		 break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
		   break;
		case OnScrollListener.SCROLL_STATE_FLING:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
		   break;
		default:
			 Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
		}		
	}

	/**
	 * Left empty because paging is started only by the idle scroll state.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

}
