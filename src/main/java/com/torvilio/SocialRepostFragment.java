/*
 * Shows the reposts of one post as a paged list. A background thread fetches a page of JSON from
 * the server, a main-thread Handler appends its postMaps to rePostList, and CommentListAdapter
 * renders each entry with its user name, linked @mentions, image grid and time. The first page
 * starts loading in onCreate. Later pages start when the list comes to rest with its last row
 * visible, using lastItemPosition as the offset; isLoading and loadThread are checked before
 * another load starts. A new repost arrives through addRepostSuc and is put at the top, and the
 * fragment retains its instance and reuses its inflated layout across view recreation.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SocialRepostFragment extends BaseFragment implements
		View.OnClickListener, AbsListView.OnScrollListener {
	
	final static String LOG_TAG = "SocialRepostFragment";
	
	/**
	 * Message codes the Handler dispatches on. LOADING_SUCCESS is sent after every fetch, even a
	 * failed one, and ADD_REPOST_SUCCESS is sent by addRepostSuc.
	 */
	final static int LOADING_SUCCESS = 1;
	final static int ADD_COMMENT_SUCCESS = 3;
	final static int ADD_REPOST_SUCCESS = 4;
	
	private View fragLayout;
	private ListView lv;
	private TextView noCommentsData;
	private ProgressBar progressBar;
	
	/**
	 * Only scroll-triggered loads are held here, so the isAlive check can skip a second start; the
	 * first load from onCreate runs on a thread that is not kept.
	 */
	private Thread loadThread;
	
	CommentListAdapter mAdapter;
	
	//用于存放转发列表
	List<JSONObject> rePostList;
	
	/**
	 * Last parsed server response. loadReposts writes it on the worker thread and the Handler
	 * consumes and then clears it, so each page is appended once.
	 */
	JSONObject jsonObj;
	
	//用于查询数据加载数量及位置
	private int lvPageSize = 20;//每次访问服务器加载的数目
	//记录最后的行索引,用于下次数据加载
	private int lastItemPosition;
	//加载判断标志
	private boolean isLoading = false;
	
	/**
	 * Read from the launching intent in onCreate; postId is sent with every page request and
	 * passed to the comment and repost screens.
	 */
	private int postId;
	private int postUserId;
	
	//添加评论弹出窗体
	PopupWindow addCommentWindow;
	View curItemView;
	JSONObject curSelectObj;
	EditText contentInputET;
	
	View loadingView;
	
	//日期格式
	SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	//每个item中图片view的高度
	private int gvImageHeight = (WindowConstant.displayWidth-20)/3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG,"-------------------onCreate");
		super.onCreate(savedInstanceState);
		
		// A postObj JSON extra wins over the separate int extras. If parsing fails it is only
		// logged, and any id not yet read stays 0.
		String objStr = getActivity().getIntent().getStringExtra("postObj");
		if(objStr != null && !objStr.trim().equals("")){
			try {
				JSONObject postObj = new JSONObject(objStr);
				postId = postObj.getInt("id");
				postUserId = postObj.getInt("postUserId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			//获取post id
			postId = getActivity().getIntent().getIntExtra("postId", 0);
			postUserId = getActivity().getIntent().getIntExtra("postUserId", 0);
		}
		
		// Retaining the instance keeps rePostList, lastItemPosition and fragLayout through a
		// configuration change, so onCreate and this first load are not repeated and onCreateView
		// can hand back the same layout.
		setRetainInstance(true);
		
		// The first page loads off the main thread, and the Handler then updates the views; the
		// message is sent whether or not the request succeeded.
		new Thread() {
			@Override
			public void run() {
				loadReposts();// 加载数据
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
			}
		}.start();
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(LOG_TAG,"-------------------onCreateView");
		// The layout is inflated, wired and given its adapter only once. Later calls return the
		// same view, which onDestroyView has detached from its old parent.
		if(fragLayout == null){
			fragLayout = inflater.inflate(R.layout.post_comment, container, false);
			initView();
			mAdapter = new CommentListAdapter(getActivity());
			lv.setAdapter(mAdapter);
			lv.setOnScrollListener(SocialRepostFragment.this);
		}
		return fragLayout;
	}
	
	private void initView(){
		lv = (ListView) fragLayout.findViewById(R.id.comment_lv);
		noCommentsData = (TextView) fragLayout.findViewById(R.id.no_comments);
		// The empty-state text is set to the repost wording here instead of being taken from the
		// layout.
		noCommentsData.setText(R.string.no_reposts);
		progressBar = (ProgressBar) fragLayout.findViewById(R.id.progress_bar);
	}
	
	//处理线程监听事件
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("------------msg:"+msg.what);
			progressBar.setVisibility(View.GONE);
			if (msg.what == LOADING_SUCCESS) {
				if(rePostList == null){
					rePostList = new ArrayList<JSONObject>();
				}
				
				// jsonObj is null when the request or parsing failed; nothing is appended then,
				// but the flag and the empty view are still updated.
				if(jsonObj != null){
					JSONArray commentMaps;
					try {
						// Items are added only when the response reports size > 0, so a page of 20
						// from offset 0 makes the list 20 long.
						int size = jsonObj.getInt("size");
						System.out.println("------------------LOADING_SUCCESS size:"+size);
						if(size > 0){
							commentMaps = jsonObj.getJSONArray("postMaps");
							for(int i=0; i<commentMaps.length(); i++){
								rePostList.add(commentMaps.getJSONObject(i));
							}
							isLoading = false;
						}					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Cleared here as well, so a failed or empty page still lets the next scroll start
				// a load.
				isLoading = false;
				if (rePostList.size()>0) {
					// The list size is the offset of the next request: after pages of 20 and 7 it
					// is 27, and the next URL asks for offset=27.
					lastItemPosition = rePostList.size();   //记录加载条数		
					noCommentsData.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
				}else{
					noCommentsData.setVisibility(View.VISIBLE);
				}
				// Cleared so a later message cannot append the same page again.
				jsonObj = null;
			}else if(msg.what == ADD_REPOST_SUCCESS){
				if(rePostList == null){
					rePostList = new ArrayList<JSONObject>();
				}
				
				try {
					// Here postMaps is a single object, not an array as in a page response. It
					// goes to index 0 so the newest repost shows first, and the offset grows by
					// one to stay in step with the list.
					JSONObject postMap = ((JSONObject) msg.obj).getJSONObject("postMaps");
					rePostList.add(0, postMap);
					lastItemPosition = rePostList.size();
					mAdapter.notifyDataSetInvalidated();
					Toast.makeText(getActivity(), "转发成功！", Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		};
	};
	
	
	/**
	 * 从服务器加载转发数据
	 */
	private void loadReposts() {
		// Set on the worker thread and cleared by the Handler; onScrollStateChanged starts no new
		// load while it is true.
		isLoading = true;
		jsonObj = null;
		//获取全部转发
		String url = "https://www.social-app.example/mobileSocial/findMPostRePost.action?"+"offset="+lastItemPosition+"&maxsize="+lvPageSize+"&postId="+postId;
		
		try {
			// The request asks for maxsize lvPageSize (20) from offset lastItemPosition, with the
			// session id of the inherited user field. Any failure, including a response that is
			// not a JSON object, is caught and leaves jsonObj null.
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
	        jsonObj = (JSONObject) jsonParser.nextValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 将@的内容加上链接
	 * @param textStr
	 */
	private SpannableString setSpinningText(String textStr,int position) throws JSONException{
		// Colors every @mention and makes it clickable. Mentions are numbered in order, so the
		// n-th one opens the n-th entry of that row's toUserMaps.
		SpannableString spanStr = new SpannableString(textStr);
		// A mention is @ followed by one or more characters other than @, ^, whitespace and colon,
		// plus at most one trailing space, colon, comma or semicolon. In "@amy: hi @bob" the
		// matches are "@amy:" (index 0) and "@bob" (index 1).
		Pattern referer_pattern = Pattern.compile("@([^@^\\s^:]{1,})([\\s\\:\\,\\;]{0,1})");
		Matcher matchr = referer_pattern.matcher(textStr);
		int index = 0;
		while(matchr.find()){
			spanStr.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.linkTextColor)), matchr.start(), matchr.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			// Each span carries its row position and mention index, and the listener expects to
			// read this int[] back from the clicked view's tag.
			int[] tag = {position, index};
			spanStr.setSpan(new IntentSpan(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						int[] tags = (int[])v.getTag();
						int position = tags[0];
						int index = tags[1];
						// Resolves the user by order of appearance, so the text and toUserMaps
						// must list mentions in the same order. A missing entry throws
						// JSONException, which is only logged.
						JSONArray toUserMaps = rePostList.get(position).getJSONArray("toUserMaps");
						JSONObject userObj = toUserMaps.getJSONObject(index);
						Intent intent = new Intent(getActivity(),OtherUserActivity.class);
						intent.putExtra("userId", userObj.getInt("userId"));
						intent.putExtra("userName", userObj.getString("userName"));
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, tag), matchr.start(), matchr.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			index++;
		}
		return spanStr;
	}

	
	private Drawable getDrawable(){
		// A transparent oval, so it draws nothing visible.
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(getActivity().getResources().getColor(android.R.color.transparent));
		return bgdrawable; 
	}

	

	/**
	 * 监听lv的移动事件,实现滚动到最后时自动加载 SCROLL_STATE_FLING    //松手后惯性滑动
	 * SCROLL_STATE_IDLE //空闲    SCROLL_STATE_TOUCH_SCROLL    //触动，需要监听onScroll
	 * 
	 * lastItemPosition 记录最新显示在最后一条的位置，加载新数据时，第一条就是该条记录
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.i(LOG_TAG,"---------------onScrollStateChanged:"+scrollState);
		switch (scrollState) {
		case SCROLL_STATE_FLING:
			Log.i(LOG_TAG,"---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		case SCROLL_STATE_IDLE:
			Log.i(LOG_TAG,"---------------onScrollStateChanged:SCROLL_STATE_IDLE");
			// Loads the next page only when the list stops with its last row on screen and no load
			// is in progress; the isAlive check keeps a second thread from starting while one is
			// still running.
			if (view.getLastVisiblePosition() == (view.getCount() - 1)
					&& !isLoading) { //判断为最后一条
				if(loadThread == null || !loadThread.isAlive()){
					// Shown here and hidden by the Handler when the LOADING_SUCCESS message
					// arrives.
					progressBar.setVisibility(View.VISIBLE);
					loadThread = new Thread(){
						@Override
						public void run() {
							loadReposts();// 加载数据
							Message message = new Message();
							message.what = LOADING_SUCCESS;
							handler.sendMessage(message);
						}
					};
					loadThread.start();
				}
			}
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			Log.i(LOG_TAG,"---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		default:
			Log.i(LOG_TAG,"---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	
	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}
	
	public void onPause() {
        // Reports the page end to MobclickAgent under LOG_TAG, paired with onPageStart in
        // onResume.
        super.onPause();
        //友盟统计
        MobclickAgent.onPageEnd(LOG_TAG);
    }
 
    public void onResume() {
        super.onResume();
        //友盟统计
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
		// After the base call the retained layout is removed from its container, because a view
		// that still has a parent cannot be returned for another container by the next
		// onCreateView.
		super.onDestroyView();
		((ViewGroup)fragLayout.getParent()).removeView(fragLayout);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.i(LOG_TAG, "------------------------onActivityResult-------------requestCode:"+requestCode);
		// Results from the comment, repost and image screens, all started with request code 1, are
		// only passed to the base class here.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 转发一条微博后的回调方法
	 * @param obj
	 */
	public void addRepostSuc(JSONObject obj){
		// a tab not shown yet has no views; it loads the new repost when it is created
		if(mAdapter == null) return;
		//刷新数据
    	Message message = new Message();
		// The list change goes through the Handler, so it runs on the Handler's thread whichever
		// thread calls this method.
		message.what = ADD_REPOST_SUCCESS;
		message.obj = obj;
		handler.sendMessage(message);
	}
	
	public void addRepostFail(){
		
	}
	
	@Override
	public void onClick(View v) {
		// Both buttons open a compose screen for this postId with request code 1; the repost case
		// runs on into default, which only breaks.
		switch (v.getId()) {
			case R.id.to_comment:
				//点击评论按钮事件
				Intent intent = new Intent(getActivity(),AddMultiComment.class);
				intent.putExtra("postId", postId);
				startActivityForResult(intent, 1);
				break;
			case R.id.to_repost:
				//点击转发按钮事件
				Intent repostIntent = new Intent(getActivity(),AddMultiPost.class);
				repostIntent.putExtra("postId", postId);
				startActivityForResult(repostIntent, 1);
			default:
				break;
		}
	}
	
	/**
	 * 自定义适配器
	 */
	public class CommentListAdapter extends BaseAdapter {   
        
        private LayoutInflater mInflater = null;   
        public CommentListAdapter(Context context) {
            //根据context上下文加载布局
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }   
        
        @Override   
        public int getCount() {   
        	// Reports zero rows until the first Handler message creates rePostList.
        	int count = 0;
        	if(rePostList != null){
        		count = rePostList.size();
        	}
            return count;   
        }  
        
        @Override   
        public Object getItem(int position) { 
            // getView and the click listeners read rePostList by position, not through this
            // method.
            return null;   
        }   
         
        @Override   
        public long getItemId(int position) { 
            return position;   
        }   
     
        @Override   
        public View getView(int position, View convertView, ViewGroup parent) {   
        	ViewHolder holder = null;
        	// Rows are recycled through a ViewHolder kept as the tag, so visibility and text are
        	// set on each call, because a recycled row carries the previous row's state.
        	if (convertView == null) {
        		holder = new ViewHolder();    
                convertView = mInflater.inflate(R.layout.comment_list_item, null);
                holder.commentUserName = (TextView) convertView.findViewById(R.id.comment_user_name);
                holder.commentContent = (TextView) convertView.findViewById(R.id.comment_content);
                holder.commentImgWrap = (GridView) convertView.findViewById(R.id.comment_img_wrap);
                holder.commentTime = (TextView) convertView.findViewById(R.id.comment_time);
                holder.delComment = (TextView) convertView.findViewById(R.id.del_comment);
                holder.replyComment = (TextView) convertView.findViewById(R.id.reply_comment);
                convertView.setTag(holder);  
        	} else {    
                holder = (ViewHolder)convertView.getTag();  
        	}   
            
            try{
            	JSONObject obj = rePostList.get(position);
            	//针对于转发内容,不显示删除以及回复
    			holder.delComment.setVisibility(View.GONE);
    			holder.replyComment.setVisibility(View.GONE);
    			
            	holder.commentUserName.setText(obj.getString("postUserName"));
            	// Html.fromHtml parses the markup and toString drops its styling, so the mention
            	// spans are applied to plain text.
            	Spanned htmlContent = Html.fromHtml(obj.getString("postContent"), null, null);
            	SpannableString spanStr = setSpinningText(htmlContent.toString(), position);
            	holder.commentContent.setText(spanStr);
            	holder.commentContent.setMovementMethod(LinkMovementMethod.getInstance());
            	
    			// imgSize decides whether the grid shows; imgIds supplies one id per image, and
    			// each id is turned into an image URL.
    			int imgSize = obj.getInt("imgSize");
    			if(imgSize > 0){
    				//显示grid view
    				holder.commentImgWrap.setVisibility(View.VISIBLE);
    				JSONArray array = obj.getJSONArray("imgIds");
    				String[] imgURLS = new String[array.length()];
    				for(int i = 0; i<array.length();i++){
    					String imgUrl = "http://www.social-app.example/img/get/" + array.getInt(i);
    					imgURLS[i] = imgUrl;
    				}
    				// ImageAdapter gets gvImageHeight, a third of the display width less 20
    				// pixels: on a 1080-pixel-wide display that is (1080-20)/3 = 353 after integer
    				// division.
    				holder.commentImgWrap.setAdapter(new ImageAdapter(getActivity(),imgURLS,gvImageHeight));
    				// The row position on the grid's tag is how onImgItemClickListener finds the
    				// post behind a tapped image.
    				holder.commentImgWrap.setTag(Integer.valueOf(position));
    				holder.commentImgWrap.setOnItemClickListener(onImgItemClickListener);
    			}else{
    				holder.commentImgWrap.setVisibility(View.GONE);
    			}
    			holder.commentTime.setText(obj.getString("postTime"));
            	
            }catch(JSONException e){
            	e.printStackTrace();
            }
            return convertView;   
        }   
	}
	
	/**
	 * Caches a row's child views, so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {  
		public TextView commentUserName;
		public TextView commentContent;
		public GridView commentImgWrap;
		public TextView commentTime;
		public TextView delComment;
		public TextView replyComment;
	}
	
	/**
	 * item图片点击监听事件
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The grid's tag gives the row and the tapped cell gives the image index. The full URL
			// list is rebuilt from imgIds so the viewer gets every image of that post.
			int prePosition = (Integer) parent.getTag();
			int imgIndex = position;
			JSONObject object = rePostList.get(prePosition);
			try {
				JSONArray array = object.getJSONArray("imgIds");
				String[] imgUrls = new String[array.length()];
				for(int i=0;i<array.length();i++){
					imgUrls[i] = "http://www.social-app.example/img/get/"+array.getInt(i);
				}
				Intent intent = new Intent();
				intent.setClass(getActivity(), ShowImageActivity.class);
				//传递附件信息
				intent.putExtra("imgUrls", imgUrls);
				//传递标志位用来显示当前点击的大图
				intent.putExtra("imgIndex", imgIndex);
				startActivityForResult(intent,1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 图片绑定点击事件
	 */
	View.OnClickListener imgOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Expects an int[] tag of {row position, image index} and opens the same image viewer
			// as the grid listener.
			int[] tags = (int[]) v.getTag();
			int position = tags[0];
			int imgIndex = tags[1];
			JSONObject object = rePostList.get(position);
			try {
				JSONArray array = object.getJSONArray("imgIds");
				String[] imgUrls = new String[array.length()];
				for(int i=0;i<array.length();i++){
					imgUrls[i] = "http://www.social-app.example/img/get/"+array.getInt(i);
				}
				Intent intent = new Intent();
				intent.setClass(getActivity(), ShowImageActivity.class);
				//传递附件信息
				intent.putExtra("imgUrls", imgUrls);
				//传递标志位用来显示当前点击的大图
				intent.putExtra("imgIndex", imgIndex);
				startActivityForResult(intent,1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
}
