/*
 * Shows a paged list of replies for the task and track ids passed in the hosting activity's
 * intent, fetched as JSON from the server. A background thread requests one page and leaves the
 * parsed response in jsonObj, then posts LOADING_SUC to the handler on the main thread. The
 * handler appends the page's mobileCommentDtos to replyList, refreshes the adapter and moves the
 * paging offset. Scrolling to the last row at rest starts the next load. The adapter draws each
 * reply with HTML content, clickable @mentions and an image grid, and the click handlers find
 * their row through the position stored in view tags.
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
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EchoReplyFragment extends BaseFragment implements View.OnClickListener, AbsListView.OnScrollListener{
	
	/**
	 * Also used as the analytics page name in onPause and onResume.
	 */
	static final String LOG_TAG="EchoPrivateMsgFragment";
	
	private View fragLayout;
    private int trackId;
    private int taskId;
    
    TextView noData;
    ListView lv;
    
    ReplyDataAdapter mAdapter;
    private Thread loadThread;
    ProgressBar progressBar;
	/**
	 * Hands the last parsed response from the loader thread to the handler, which clears it after
	 * use. A failed request therefore leaves it null, and the handler then appends nothing.
	 */
	JSONObject jsonObj;
    
    private int lvPageSize=20;
    /**
     * Offset of the next request. The handler sets it to the row count after each load, so after
     * two full pages of 20 it is 40.
     */
    private int lastItemPosition=0; 
    
    /**
     * Rows in server order. Every position kept in a view tag indexes into this list.
     */
    List<JSONObject> replyList = new ArrayList<JSONObject>();
    
    /**
     * The scroll handler skips loading while this is true; the handler resets it after appending a
     * non-empty page.
     */
    private boolean isLoading=false;
    
    static final int LOADING_SUC=1;
    
    /**
     * Height given to each image cell: one third of the display width.
     */
    private int gvImageHeight = WindowConstant.displayWidth/3;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i(LOG_TAG, "-------------------onCreate");
		super.onCreate(savedInstanceState);
		// Both ids default to 0 when the extra is absent and are sent as query parameters.
		trackId=getActivity().getIntent().getIntExtra("trackId", 0);
		taskId=getActivity().getIntent().getIntExtra("taskId", 0);
		// A retained instance keeps replyList and fragLayout across configuration changes, so
		// onCreate runs once and the first page is not fetched again.
		this.setRetainInstance(true);
		
		// The first page loads off the main thread because the request blocks. The message is sent
		// even if loading failed, so the handler still hides the progress bar.
		loadThread = new Thread()
		{
			@Override
			public void run()
			{
				loadReplyDatas();
				Message message = new Message();  
			    message.what = LOADING_SUC;  
		        handler.sendMessage(message); 
			}
		};
		loadThread.start();
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreateView");
		// With a retained instance the same layout comes back here, so inflation and adapter setup
		// happen only once.
		if (fragLayout == null) {
			fragLayout = inflater.inflate(R.layout.post_reply, container, false);
			initView();

			mAdapter = new ReplyDataAdapter(this.getActivity());
			lv.setAdapter(mAdapter);
			lv.setOnScrollListener(this);
		}
		
		return fragLayout;
    }
	
	private void initView()
	{
		noData=(TextView) fragLayout.findViewById(R.id.no_data);
		// Empty-state text, which the handler shows or hides after each load.
		noData.setText("当前还没有相关消息数据。");
		lv=(ListView) fragLayout.findViewById(R.id.data_list_wrap);
		progressBar=(ProgressBar) fragLayout.findViewById(R.id.progress_bar);
	}
	
	private void loadReplyDatas()
	{
		String url="https://www.trail-app.example/mobileUserMessage/findMTaskOrTrackReplys.action?taskId="+taskId+"&trackId="+trackId+"&offset=" + lastItemPosition+"&maxsize="+lvPageSize;
		try {
			// Blocking request carrying the session id of the inherited user field.
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			
			System.out.println("dataListStr:"+dataListStr);
			// On any exception, including a non-object response failing the cast, jsonObj keeps
			// its previous value, normally null because the handler clears it.
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			jsonObj = (JSONObject) jsonParser.nextValue();
			
			Log.v(LOG_TAG, "replyList:"+replyList);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	// Colours each @mention and makes it open the mentioned user's page
	private void setSpinningText(SpannableString spanStr, String textStr, int position) throws JSONException{
		
		// Matches @ followed by one or more characters that are not @, ^, whitespace or colon,
		// plus one optional space, colon, comma or semicolon. In "hi @Ann: ok" the span covers
		// "@Ann:".
		Pattern referer_pattern = Pattern
				.compile("@([^@^\\s^:]{1,})([\\s\\:\\,\\;]{0,1})");
		Matcher matchr = referer_pattern.matcher(textStr);
		// Counts mentions in text order. The nth mention opens the nth entry of the row's
		// toUserMaps.
		int index=0;
		while (matchr.find()) {
			// set color
			spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)),
			matchr.start(), matchr.end(),
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			// The row position and mention index are passed along with the span. The listener
			// reads them back from the clicked view's tag.
			int[] tag={position,index};
			spanStr.setSpan(
					new IntentSpan(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								int[] tags =(int[])v.getTag();
								int position = tags[0];
								int index=tags[1];
								// The mention index must line up with toUserMaps. If there are
								// fewer entries, the JSONException is only printed.
								JSONArray toUserMaps = replyList.get(position).getJSONArray("toUserMaps");
								
								JSONObject userObj = toUserMaps.getJSONObject(index);
								
								Intent intent = new Intent(EchoReplyFragment.this.getActivity(),
										OtherUserActivity.class);
								intent.putExtra("userId", userObj.getInt("userId"));
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, tag),
					matchr.start(), matchr.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			index++;
		}
	}
	
	/**
	 * Builds an oval ShapeDrawable painted with the platform's transparent colour.
	 */
	private Drawable getDrawable() {
        ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
        bgdrawable.getPaint().setColor(getActivity().getResources().getColor(android.R.color.transparent));
        return bgdrawable;
    }
	
	/**
	 * Left empty: paging is driven by onScrollStateChanged.
	 */
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

	
	@Override
    public void onStart() {
    	Log.i(LOG_TAG, "------------------------onStart-------------");
    	super.onStart();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Ends the analytics page view begun in onResume.
    	MobclickAgent.onPageEnd(LOG_TAG); 
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onPageStart(LOG_TAG);
    }
    
    @Override
    public void onStop()
    {
    	Log.i(LOG_TAG, "------------------------onStop-------------");
    	super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
    	Log.i(LOG_TAG, "------------------------onDestroy-------------");
    	super.onDestroy();
    }
    
    @Override
    public void onDestroyView()
    {
    	Log.i(LOG_TAG, "------------------------onDestroyView-------------");
    	// Detaches the kept layout from its old container so the next onCreateView can return it.
    	// A view can have only one parent, so adding it again would otherwise throw.
    	super.onDestroyView();
    	((ViewGroup) fragLayout.getParent()).removeView(fragLayout);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	Log.i(LOG_TAG, "------------------------onActivityResult-------------requestCode:"+requestCode);
    	// Only the result code is checked. Every launch here uses request code 1.
    	if(resultCode==ResultCode.ADD_MULTI_COMMENT_SUC)
    	{
    		Toast.makeText(this.getActivity(), "回复成功！", Toast.LENGTH_SHORT).show();
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.i(LOG_TAG, "---------------onScrollStateChanged:" + scrollState);
		switch (scrollState) {
		// SCROLL_STATE_IDLE
		case SCROLL_STATE_IDLE:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_IDLE");
			// True when the last row is visible. For 20 rows, the last visible position is 19.
			// With an empty list both sides are -1, so an idle event also starts a load.
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				if (isLoading) {
					return;
				}
				// Only one loader runs at a time, because overlapping requests would share
				// jsonObj.
				if (loadThread == null || !loadThread.isAlive()) {
					// Shown here; the handler hides it when the load ends.
					progressBar.setVisibility(View.VISIBLE);
					loadThread = new Thread() {
						@Override
						public void run() {
							loadReplyDatas();
							Message message = new Message();  
						    message.what = LOADING_SUC;  
					        handler.sendMessage(message);
						}
					};
					loadThread.start();
				}
			}
			break;
		// SCROLL_STATE_TOUCH_SCROLL
		case SCROLL_STATE_TOUCH_SCROLL:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		// SCROLL_STATE_FLING
		case SCROLL_STATE_FLING:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		default:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reply_comment:
			// The row position set on this view in getView.
			int position = (Integer) v.getTag();
			JSONObject obj = replyList.get(position);
			Intent intent = new Intent(EchoReplyFragment.this.getActivity(), AddMultiComment.class); 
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
		// Opens the post that the reply belongs to, on tab 0.
		case R.id.comment_to_type:
			int position1 = (Integer) v.getTag();
			JSONObject obj1 = replyList.get(position1);
			Intent intent1 = new Intent(EchoReplyFragment.this.getActivity(), SocialPostShow.class); 
			
			try {
				intent1.putExtra("postId", obj1.getInt("postId"));
				intent1.putExtra("postUserId", obj1.getInt("postUserId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			intent1.putExtra("tabIndex", 0);
			startActivityForResult(intent1, 1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * One listener serves every row's grid. The grid's tag gives the row and position gives the
	 * tapped image.
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			int prePosition = (Integer) parent.getTag();
			JSONObject object = replyList.get(prePosition);
			try {
				// Builds the same URL list as getView, so the tapped position is the right index
				// into imgUrls.
				List<Integer> imgIds = TaskRecordUtil.decodeRecordData(object
						.getString("commentData"));
				String[] imgUrls = new String[imgIds.size()];

				for (int i = 0; i < imgIds.size(); i++) {
					imgUrls[i] = "http://www.trail-app.example/img/get/"
							+ String.valueOf(imgIds.get(i));
				}
				Intent intent = new Intent();
				intent.setClass(getActivity(), ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", position);
				startActivityForResult(intent, 1);

				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};
	
	/**
	 * Reads replyList directly. getItem returns null, so callers go through replyList instead.
	 */
	class ReplyDataAdapter extends BaseAdapter {
	    private LayoutInflater mInflater = null;

	    public ReplyDataAdapter(Context context) {
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    @Override
	    public int getCount() {
	    	int count=0;
	    	if(replyList !=null){
	    		count= replyList.size();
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
	    	ReplyHolder holder;
	        // A view holder is created once per inflated row and reused from the tag. Every field
	        // must be set again on each bind, because recycled rows keep their old state.
	        if (convertView == null) {
	        	holder = new ReplyHolder();
	        	convertView = mInflater.inflate(R.layout.echo_reply_item, null);
	        	
	            holder.commentUserName = (TextView) convertView.findViewById(R.id.comment_user_name);
	            holder.commentContent = (TextView) convertView.findViewById(R.id.comment_content); 
	            holder.commentImgWrap = (GridView) convertView.findViewById(R.id.comment_img_wrap); 
	            holder.commentTime= (TextView) convertView.findViewById(R.id.comment_time); 
	            holder.comment_to_type= (TextView) convertView.findViewById(R.id.comment_to_type); 
	            holder.replyComment= (TextView) convertView.findViewById(R.id.reply_comment); 
	            convertView.setTag(holder);
	        }else {
	            holder = (ReplyHolder) convertView.getTag();
	        }
	        try {
	        	JSONObject obj = replyList.get(position);
				holder.commentUserName.setText(obj.getString("userName"));
				
				String content = obj.getString("commentContent");
				// Mentions are searched in the plain text of this same Spanned, so match offsets
				// line up with spanStr.
				Spanned htmlContent = Html.fromHtml(content, null, null);
				SpannableString spanStr = new SpannableString(htmlContent);
				setSpinningText(spanStr, htmlContent.toString(), position);
				holder.commentContent.setText(spanStr);
				// Routes touches on the text to its clickable spans.
				holder.commentContent.setMovementMethod(LinkMovementMethod.getInstance());
				
				holder.commentTime.setText(obj.getString("createTime"));
				List<Integer> imgIds= TaskRecordUtil.decodeRecordData(obj.getString("commentData"));
				
				// The grid is hidden when the row has no image ids, so a recycled row does not
				// keep another row's images.
				if(imgIds.size()>0){
					holder.commentImgWrap.setVisibility(View.VISIBLE);
					String[] imgURLS=new String[imgIds.size()];
					
					String imgUrl;
					for(int i=0;i<imgIds.size();i++)
					{
						imgUrl="http://www.trail-app.example/img/get/"+imgIds.get(i);
						imgURLS[i]=imgUrl;
					}
					
					holder.commentImgWrap.setAdapter(new ImageAdapter(EchoReplyFragment.this.getActivity(), imgURLS, gvImageHeight));
					
					// Read back by onImgItemClickListener to find the row.
					holder.commentImgWrap.setTag(Integer.valueOf(position));
					holder.commentImgWrap.setOnItemClickListener(onImgItemClickListener);
				}else{
					holder.commentImgWrap.setVisibility(View.GONE);
				}
				
				holder.comment_to_type.setTag(Integer.valueOf(position));
				holder.comment_to_type.setOnClickListener(EchoReplyFragment.this);
				// Picks the label for values 0, 1 and 2. Any other value leaves the text
				// unchanged.
				if(obj.getInt("commentToType")==0)
				{
					holder.comment_to_type.setText("对焦点发布的评论");
				}else if(obj.getInt("commentToType")==1){
					holder.comment_to_type.setText("对任务发布的评论");
				}else if(obj.getInt("commentToType")==2){
					holder.comment_to_type.setText("对记录发布的评论");
				}
	        	
	            holder.replyComment.setTag(Integer.valueOf(position));
	            holder.replyComment.setOnClickListener(EchoReplyFragment.this);
	            
			} catch (JSONException e) {
				e.printStackTrace();
			}
	            
	        return convertView;
	    }

	}
	
	/**
	 * Created without a looper argument, so it runs on the thread that built the fragment. There
	 * it can touch views.
	 */
	Handler handler = new Handler(){
        public void handleMessage(Message msg) {   
        	if(msg.what == LOADING_SUC)
            {  
        		progressBar.setVisibility(View.GONE);
        		
        		if(jsonObj !=null)
    			{
    				try {
    					// Rows are appended only when size is positive. An empty page changes
    					// neither the list nor isLoading.
    					if(jsonObj.getInt("size")>0)
    					{
    						JSONArray mobileCommentDtos=jsonObj.getJSONArray("mobileCommentDtos");
    						for (int i = 0; i < mobileCommentDtos.length(); i++) {
    							JSONObject obj = mobileCommentDtos.getJSONObject(i);
    							replyList.add(obj);
    						}
    						mAdapter.notifyDataSetChanged();
    						isLoading = false;
    					}
    					
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    			}
        		
        		// The next offset equals the total rows. After a first page of 20, the next
        		// request asks from offset 20.
        		lastItemPosition = replyList.size();
        		
        		if(replyList == null || replyList.size()==0){
        			noData.setVisibility(View.VISIBLE);
        		}else{
        			noData.setVisibility(View.GONE);
        		}
        		
        		// Cleared so a later failed load cannot append the same page again.
        		jsonObj=null;
            }
        	// Drops any other queued message with the same what value.
        	handler.removeMessages(msg.what);  
        }  
    };
    
    /**
     * Caches a row's child views so getView skips findViewById on reuse.
     */
    class ReplyHolder {
        public TextView commentUserName;
        public TextView commentContent;
        public TextView comment_to_type;
        public TextView commentTime;
        public TextView replyComment;
        public GridView commentImgWrap;
        
    }
}
