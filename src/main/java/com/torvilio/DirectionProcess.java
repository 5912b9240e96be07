/*
 * Shows a two-column-style grid of travel "process" records fetched page by page as JSON, in four
 * categories chosen by a findMode/trackType pair (0/1, 1/0, 1/5, 1/6). loadDirectionProcess
 * requests the next page on a worker thread and posts the parsed reply to handler, which appends
 * it to that category's cache list. It then points directionProcessList at the cache for the
 * category currently selected, and the adapter renders from that list. The tab clicks in onClick
 * only swap which cache is shown, loading one first if it is still null. A touch scroll fetches
 * the next page, and isLoading blocks overlapping requests. Row taps open detail or user screens
 * using the record at the tapped position.
 */
package com.torvilio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.application.MainApplication;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("NewApi")
public class DirectionProcess extends AlertFragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener {
	
	/**
	 * Tag used for every Log call in this activity.
	 */
	static final String LOG_TAG = "DirectionProcess";
	
	private ProgressDialog proDialog;
	
	GridView gv;
	/**
	 * Reads directionProcessList on each call, so reassigning that field and calling
	 * notifyDataSetChanged is all it takes to switch what the grid shows.
	 */
	TimePowerAdapter mAdapter;
	
	/**
	 * Per-category caches that keep the pages already loaded. normalTrackShows backs 1/0,
	 * timePowerShows backs 0/1, followMeShows backs 1/5 and visionShows backs 1/6.
	 */
	List<JSONObject> normalTrackShows;
	List<JSONObject> timePowerShows;
	List<JSONObject> visionShows;
	List<JSONObject> followMeShows;
	/**
	 * Whichever cache is on screen, by reference rather than a copy, so appending to the cache
	 * also grows the shown list. It stays null until the first reply arrives.
	 */
	List<JSONObject> directionProcessList;
	
	JSONObject jsonObj;
	/**
	 * Set when a row's description is clicked, to the record whose user screen is being opened.
	 */
	JSONObject curSelectObj;
	
	private String htmlStr = "";
	/**
	 * findMode and trackType together name the selected category, and they are copied into each
	 * request. findMode 0 always pairs with trackType 1.
	 */
	private int findMode = 0;
	private int trackType = 0;
	/**
	 * Page size sent as maxsize. The offset of the next request is the current list size, so pages
	 * follow each other in steps of 15.
	 */
	private int lvPageSize = 15;
	/**
	 * True from the start of a request until handler receives its reply, including a failed reply.
	 * A touch scroll only loads when this is false.
	 */
	private boolean isLoading = false;
	
	//上方标题栏
	TextView time_power;
	TextView my_persist;
	TextView follow_me;
	TextView vision;
	
	TextView type_text;
	ImageView more_type;
	LinearLayout type_list;
	
	TextView noData;
	/**
	 * Message.what code for a finished page request, and the only case handler acts on.
	 */
	static final int LOADING_SUC=1;
	
	ProgressBar progressBar;
	
	//加载图像参数
	private DisplayImageOptions options;
	/**
	 * Listener passed to every displayImage call in the adapter.
	 */
	ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();
	/**
	 * Row height for both the cover image and the text box, half the display width. It is applied
	 * only when a row view is first inflated.
	 */
	private int lHeight = WindowConstant.displayWidth/2;
	
	
	private Thread loadThread;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "---------------onCreate");
		
		// Image options for covers: a placeholder while loading, an image for an empty URI and one
		// for a failure. Images are cached in memory only, with a corner radius of 0.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(0))
		.build();
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.direction_process);
		noData = (TextView)findViewById(R.id.no_data);
		
		type_text = (TextView)findViewById(R.id.type_text);
		time_power = (TextView)findViewById(R.id.time_power);
		my_persist = (TextView)findViewById(R.id.my_persist);
		follow_me = (TextView)findViewById(R.id.follow_me);
		vision = (TextView)findViewById(R.id.vision);
		
		more_type = (ImageView)findViewById(R.id.more_type);
		type_list = (LinearLayout)findViewById(R.id.type_list);
		
		noData.setText("还没有相应数据。");
		gv = (GridView)findViewById(R.id.data_list_wrap);
		
		more_type.setOnClickListener(this);
		time_power.setOnClickListener(this);
		my_persist.setOnClickListener(this);
		follow_me.setOnClickListener(this);
		vision.setOnClickListener(this);
		
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mAdapter = new TimePowerAdapter(this);
		gv.setAdapter(mAdapter);
		gv.setOnScrollListener(this);
		
		gv.setOnItemLongClickListener(onItemLongClickListener);
		gv.setOnItemClickListener(onItemClickListener);
			
		// The first screen is the 0/1 category, and its cache is filled here. For that reason the
		// time_power tab never triggers a load itself.
		findMode = 0;
		trackType = 1;
		loadDirectionProcess();
		
	}
	@Override
	public void onBackPressed() {
		Log.i(LOG_TAG, "-------------onBackPressed");
		// Back opens MainActivity and then finishes this activity through the application object
		// instead of calling the default back behaviour.
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		
		//结束当前页面
		MainApplication.getInstance().finishActivity(this);
	}
	
	AdapterView.OnItemLongClickListener onItemLongClickListener = 
        new AdapterView.OnItemLongClickListener() {
    
              public boolean onItemLongClick(AdapterView<?> parent,
                        View view, int position, long id) {
           
                System.out.println("---------------onItemLongClick:"+position);
                
              // Returning true consumes the long press, so no normal click follows it.
              return true;
        }
    };
    
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.i(LOG_TAG, "---------------onItemClick:"+position);
			try {
				// The position indexes directionProcessList as it is now, which is the list the
				// adapter rendered.
				JSONObject curSelectTrackObj = directionProcessList.get(position);
				int trackId = curSelectTrackObj.getInt("trackId");
				// Records in the findMode 0 list are sent with type 1. Any other list reads
				// trackType from the record itself.
				int trackType = 1;
				if(findMode != 0)
					trackType = curSelectTrackObj.getInt("trackType");
				
				String trackContent = curSelectTrackObj.getString("topic");
				
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), GeneralTrackProcess.class);
				intent.putExtra("trackId", trackId);
				intent.putExtra("trackType", trackType);
				intent.putExtra("trackContent", trackContent);
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

    };

	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
		}
    };

	//历程列表适配类
	class TimePowerAdapter extends BaseAdapter {
	    
		private LayoutInflater mInflater = null;  
		  
	    /**
	     * Gets the inflater once and reuses it for every row.
	     */
	    public TimePowerAdapter(Context context) {  
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    }  
	    
		public int getCount() {
			int dataCnt = 0;
			if(directionProcessList!=null){
				dataCnt = directionProcessList.size();
			}
			return dataCnt;
		}

		/**
		 * Callers get null here. Row data is read straight from directionProcessList by position.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}
	    
	    //在这个方法里面需要注意convertView循环利用带来的影响,要对holder的所有属性进行重新设置值
		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.i(LOG_TAG, "-------------getView");

	    	// When a recycled convertView is reused, every holder view is set again below so no
	    	// value from an earlier row is left behind.
	    	TimePowerHolder holder = null;
			 if(convertView == null)  
		       {   
				 	holder = new TimePowerHolder();
				 	
				 	convertView = mInflater.inflate(R.layout.direction_process_item, null);
				 	
				 	holder.title = (TextView)convertView.findViewById(R.id.title);
		            holder.content = (TextView)convertView.findViewById(R.id.content);
		            holder.des = (TextView)convertView.findViewById(R.id.des);
		            holder.show_image = (ImageView)convertView.findViewById(R.id.show_image);
		            holder.content_wrap = (LinearLayout)convertView.findViewById(R.id.content_wrap);
		            
		            // The fixed row height is set only at inflate time. Recycled rows already
		            // carry it.
		            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) holder.show_image.getLayoutParams();
		            lp1.height = lHeight;
		            holder.show_image.setLayoutParams(lp1);
		            
		            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) holder.content_wrap.getLayoutParams();
		            lp2.height = lHeight;
		            holder.content_wrap.setLayoutParams(lp2);
		            
		            convertView.setTag(holder);
		       }else{  
		            holder = (TimePowerHolder) convertView.getTag();  
		       }
			 
			try {
				JSONObject obj = directionProcessList.get(position);
				holder.title.setText(obj.getString("topic"));
				// An empty or blank cover path shows the HTML coverContent as text and hides the
				// image. Otherwise the image is loaded from the site root plus that path, and the
				// text box is hidden.
				String coverImage = obj.getString("coverImage");
				if(coverImage==null || coverImage.trim().equals("")){
					holder.content.setText(Html.fromHtml(obj.getString("coverContent").toString(),null,null));
					holder.show_image.setVisibility(View.GONE); 
					holder.content_wrap.setVisibility(View.VISIBLE); 
				}else{
					String imgUrl = "http://www.travelapp.example/" + coverImage;
					Log.i(LOG_TAG, "----------imgUrl:"+imgUrl);
					ImageLoader.getInstance().displayImage(imgUrl, holder.show_image, options, animateFirstListener);
					holder.show_image.setVisibility(View.VISIBLE); 
					holder.content_wrap.setVisibility(View.GONE); 
					
				}
				
				
				// Builds the status line from the record. For sustainedTime 12 and an endTime of
				// the string "null", it reads "已历经12天,仍在路上". The <br/> tags become line breaks
				// once passed through Html.fromHtml.
				String des1Str = "已历经"+obj.getInt("sustainedTime")+"天,";
				if(!obj.getString("endTime").equals("null")){
					des1Str += "已经完结<br/>";
				}else{
					des1Str += "仍在路上<br/>";
				}
				des1Str += obj.getInt("countOfReferUser")+"人正一起经历<br/>";
				String des2Str2 = obj.getString("referedUserName");
				// The suffix depends on the user type: 1 and 2 each get their own label, and any
				// other value gets the plain "记录".
				int referedUserType = obj.getInt("referedUserType");
				if(referedUserType==1){
					des2Str2 += "机构记录";
				}else if(referedUserType==2){
					des2Str2 += "特邀记录";
				}else{
					des2Str2 += "记录";
				}
				
				Spanned des1Span = Html.fromHtml(des1Str);
				// des1Str is replaced by its rendered plain text, so its length is the start
				// offset of the user name inside des.
				des1Str = des1Span.toString();
				String des = des1Span.toString() + Html.fromHtml(des2Str2);
				SpannableString spanStr = new SpannableString(des);
				
				// The name span runs from the end of the status text for the raw name's length.
				// With status text 30 characters long and a 3-character name, it covers [30, 33).
				// This holds only while Html.fromHtml leaves the name unchanged in length.
				int endIndex = des1Str.length() + (obj.getString("referedUserName")).length();
				spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.linkTextColor)), des1Str.length(), endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanStr.setSpan(new IntentSpan(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						System.out.println("-----------click");
						try {
							 // Reads the row position from the clicked view's tag, which is set on
							 // holder.des below, and opens that record's user screen.
							 int position = ((Integer)v.getTag()).intValue();
							 JSONObject obj = directionProcessList.get(position);
							 Intent intent = new Intent(DirectionProcess.this, OtherUserActivity.class);
							 intent.putExtra("userId", obj.getInt("referedUserId"));
							 startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}, position), des1Str.length(), endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				
				holder.des.setText(spanStr);
				// The tag carries the row position for both the span listener and the R.id.des
				// case in onClick. It is reset on every bind so recycled views point at the right
				// row.
				holder.des.setTag(position);
				holder.des.setOnClickListener(DirectionProcess.this);
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			
			
			return convertView;
		}
	}
	
	
	private void loadDirectionProcess(){
		
		System.out.println("---------loadDirectionProcess,user:"+user);
		
		// Set on the UI thread before the worker starts, so a second scroll cannot start another
		// request for the same offset.
		isLoading = true;
		// Takes a snapshot of the category and list at call time. Switching tabs during the
		// request then changes neither its URL nor where handler files the reply.
		final int mode = findMode;
		final int type = trackType;
		final List<JSONObject> curList = directionProcessList;

		new Thread() {  
			   public void run() {  
				   int offset = 0;
				   if(curList!=null){
					   // Offset is the number of records already held. A null list, meaning
					   // nothing has loaded yet, asks from 0.
					   offset = curList.size();
				   }
				   String url = "https://www.travelapp.example/mobileFile/findMProcesses.action?findMode="+mode+"&offset="+offset+"&maxsize="+lvPageSize+"&trackType="+type;
				   JSONObject result = null;
		
				   try {
						// Any network or parse failure leaves result null. A message is still sent
						// so handler can hide the progress bar and clear isLoading.
						String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
						JSONTokener jsonParser = new JSONTokener(dataListStr);
						result = (JSONObject) jsonParser.nextValue();
						Log.v(LOG_TAG, "directionProcessList:"+directionProcessList);
	
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
	  
			      // 发送消息到主线程  
			      Message message = new Message();  
			      message.what = LOADING_SUC;  
			      message.obj = result;
			      // Carries the requested category back with the reply, because the fields may
			      // have changed by the time it arrives.
			      message.arg1 = mode;
			      message.arg2 = type;
			      handler.sendMessage(message);  
			   }  
		}.start();
	}
	
	Handler handler = new Handler() {  
		@SuppressLint("ShowToast")  
		@Override  
		public void handleMessage(Message msg) {
			switch(msg.what){  
			case LOADING_SUC: 
				progressBar.setVisibility(View.GONE);
				isLoading = false;
				// Makes sure a list exists so the size() call below works before the first reply
				// has been stored.
				if(directionProcessList == null) directionProcessList = new ArrayList<JSONObject>();
				JSONObject jsonObj = (JSONObject) msg.obj;
				
				if(jsonObj!=null){
					// These locals shadow the fields only inside this block. The reply is filed
					// under the requested category, while the reassignment further down uses the
					// fields, which hold the category currently selected.
					int findMode = msg.arg1;
					int trackType = msg.arg2;
					try {
						if(findMode==0){
							JSONArray directionProcess = jsonObj.getJSONArray("timePowerShows");
							int dataLength = directionProcess.length();
							// An empty page appends nothing and leaves the cache null if it was
							// never filled. In that case the no-data text appears.
							if(dataLength> 0){
								if(timePowerShows==null)
									timePowerShows = new ArrayList<JSONObject>();
								for(int i=0; i<dataLength;i++){
									JSONObject obj = directionProcess.getJSONObject(i);
									timePowerShows.add(obj);
								}
								isLoading = false;
							}
						}else{
							// All three findMode 1 categories read the same "normalTrackShows"
							// key. Only the target cache differs.
							if(trackType==0&&findMode==1){
								JSONArray directionProcess = jsonObj.getJSONArray("normalTrackShows");
								int dataLength = directionProcess.length();
								if(dataLength> 0){
									if(normalTrackShows==null)
										normalTrackShows = new ArrayList<JSONObject>();
									for(int i=0; i<dataLength;i++){
										JSONObject obj = directionProcess.getJSONObject(i);
										normalTrackShows.add(obj);
									}
									isLoading = false;
								}
							}else if(trackType==5&&findMode==1){
								JSONArray directionProcess = jsonObj.getJSONArray("normalTrackShows");
								int dataLength = directionProcess.length();
								if(dataLength> 0){
									if(followMeShows==null)
										followMeShows = new ArrayList<JSONObject>();
									for(int i=0; i<dataLength;i++){
										JSONObject obj = directionProcess.getJSONObject(i);
										followMeShows.add(obj);
									}
									isLoading = false;
								}
							}else if(trackType==6&&findMode==1){
								JSONArray directionProcess = jsonObj.getJSONArray("normalTrackShows");
								int dataLength = directionProcess.length();
								if(dataLength> 0){
									if(visionShows==null)
										visionShows = new ArrayList<JSONObject>();
									for(int i=0; i<dataLength;i++){
										JSONObject obj = directionProcess.getJSONObject(i);
										visionShows.add(obj);
									}
									isLoading = false;
								}
							}
						}
						
					} catch (JSONException e) {
		
						e.printStackTrace();
					}
			 
				}
				
				// Runs before the reassignment below, so it sizes whatever list was shown. When
				// that is the same cache just appended to, the count already includes the new
				// rows.
				gv.setSelection(directionProcessList.size());
				
				// Re-selects the cache for the current tab. A reply for another tab is stored but
				// stays hidden until that tab is chosen.
				if(findMode==0)
					directionProcessList = timePowerShows;
				else{
					if(trackType==0&&findMode==1)
						directionProcessList = normalTrackShows;
					else if(trackType==5&&findMode==1){
						directionProcessList = followMeShows;
					}else if(trackType==6&&findMode==1){
						directionProcessList = visionShows;
					}
				}
				mAdapter.notifyDataSetChanged();
				// The no-data text shows whenever the shown list is null or empty, including after
				// a failed first request.
				if(directionProcessList==null ||  directionProcessList.size() == 0) {
					noData.setVisibility(View.VISIBLE);
				}else{
					noData.setVisibility(View.GONE);
				}
				break;
			}
			
		}
	};
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(scrollState){
		case SCROLL_STATE_IDLE:{
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
		// Starting a touch scroll is the only gesture that asks for the next page, and only when
		// no request is in flight.
		case SCROLL_STATE_TOUCH_SCROLL:{
			synchronized (view){
				System.out.println("--------------isLoading:"+isLoading);
				if(!isLoading){
						progressBar.setVisibility(View.VISIBLE);
						loadDirectionProcess();
				}
			}   
			break;
		}
		case SCROLL_STATE_FLING:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_FLING");
			break;
		default:
			Log.i(LOG_TAG, "---------------onScrollStateChanged:SCROLL_STATE_TOUCH_SCROLL");
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Each tab case points the grid at its cache, records the category, sets the header label
		// and closes the type list. The three findMode 1 tabs fetch a first page when their cache
		// is still null.
		case R.id.time_power:
			directionProcessList = timePowerShows;
			findMode = 0;
			trackType = 1;
			type_text.setText(R.string.time_power);
			if(directionProcessList!=null && directionProcessList.size()>0){
				gv.setSelection(directionProcessList.size());
				mAdapter.notifyDataSetChanged();
			}
			
			type_list.setVisibility(View.GONE);
			break;
		case R.id.my_persist:
			directionProcessList = normalTrackShows;
			findMode = 1;
			trackType = 0;
			type_text.setText(R.string.my_persist);
			if(normalTrackShows == null){
				loadDirectionProcess();
			}else if(directionProcessList!=null && directionProcessList.size()>0){
				gv.setSelection(directionProcessList.size());
				mAdapter.notifyDataSetChanged();
			}
			type_list.setVisibility(View.GONE);
			break;
		case R.id.follow_me:
			directionProcessList = followMeShows;
			findMode = 1;
			trackType = 5;
			type_text.setText(R.string.follow_me);
			if(followMeShows == null){
				loadDirectionProcess();
			}else if(directionProcessList!=null && directionProcessList.size()>0){
				gv.setSelection(directionProcessList.size());
				mAdapter.notifyDataSetChanged();
			}
			type_list.setVisibility(View.GONE);
			break;
		case R.id.vision:
			directionProcessList = visionShows;
			findMode = 1;
			trackType = 6;
			type_text.setText(R.string.vision);
			if(visionShows == null){
				loadDirectionProcess();
			}else if(directionProcessList!=null && directionProcessList.size()>0){
				gv.setSelection(directionProcessList.size());
				mAdapter.notifyDataSetChanged();
			}
			type_list.setVisibility(View.GONE);
			break;
		// Toggles the category list open or closed.
		case R.id.more_type:
			
			if (type_list.getVisibility() == View.VISIBLE) {
				type_list.setVisibility(View.GONE);
			}else {
				type_list.setVisibility(View.VISIBLE);
			}
			
			more_type.setOnClickListener(this);
			break;
		// Reached from the description view's click. The position in its tag indexes the list
		// currently shown.
		case R.id.des:
			System.out.println("------click user");
			int position = ((Integer)v.getTag()).intValue();
			curSelectObj = directionProcessList.get(position);
			Intent intent = new Intent(this,OtherUserActivity.class);
			try {
				intent.putExtra("userId", curSelectObj.getInt("referedUserId"));
				intent.putExtra("userName", curSelectObj.getString("referedUserName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    startActivity(intent);
			break;
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    System.out.println("---------------MainActivity onKeyDown");
	    // 是否触发按键为back键
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    Intent intent = new Intent();   
	    intent.setClass(this, MainActivity.class);    
	    startActivity(intent); 
	    MainApplication.getInstance().finishActivity(this);
	    return true;
	    } else {
	    // 如果不是back键正常响应
	    return super.onKeyDown(keyCode, event);
	   }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//统计
		MobclickAgent.onPageEnd("DirectionProcess"); 
	    MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("---------------------DirectionProcess onResume");
		//统计
		MobclickAgent.onPageStart("DirectionProcess");
		MobclickAgent.onResume(this);
	}
	
	/**
	 * View holder stored in each row's tag so findViewById runs only when a row is first inflated.
	 */
	class TimePowerHolder{
		TextView title;
		TextView content;
		TextView des;
		ImageView show_image;
		LinearLayout content_wrap;
	}
}
