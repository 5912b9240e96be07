/*
 * Shows the references attached to one task and lets the user stop or recover a chosen one.
 * onCreate reads the task id and starts findToReference on a worker thread, which posts
 * LOADING_SUCCESS or LOADING_FAIL to the handler. On success the handler copies the
 * "referenceMapN" objects from jsonObj into toRefDataList and refreshes the adapter. A row click
 * keeps the row's JSON object and view in refOnLCObj and refOnLCV and shows a popup; its enabled
 * item reaches onClick, which runs stopReference or recoverReference on another thread before the
 * handler closes the popup. jsonObj, toRefDataList and refOnLCObj are written on worker threads
 * and read on the handler's thread.
 */
package com.torvilio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ToReference extends BaseFragmentActivity implements View.OnClickListener {
	static final String LOG_TAG = "ToReference";
	/**
	 * Values of Message.what passed to the handler: findToReference sends 1 or 3, and
	 * stopReference and recoverReference send 2.
	 */
	static final int LOADING_SUCCESS = 1;      //加载成功
	static final int DISMISS_POPUWINDOW = 2;      //消失弹出窗口
	static final int LOADING_FAIL = 3;      //加载失败
	TextView noRefer;
	ProgressBar progress_bar;
	ListView toRefLv;
	/**
	 * Read from the "taskId" extra, defaulting to 0 when absent; appended to every request URL in
	 * this class.
	 */
	private int taskId;
	JSONObject jsonObj;
	/**
	 * Stays null until a successful load reports size > 0. While null, getCount returns 0 and the
	 * handler shows the empty message.
	 */
	private JSONArray toRefDataList;
	private ToRefListAdapter toRefListAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this precedes
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.to_reference);
		//获取点击的任务id
		Intent intent = getIntent();
		taskId = intent.getIntExtra("taskId", 0);
		noRefer = (TextView) this.findViewById(R.id.no_refer);
		toRefLv = (ListView) findViewById(R.id.to_ref_lv);
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		toRefListAdapter = new ToRefListAdapter(this);
		toRefLv.setAdapter(toRefListAdapter);
		setOnClickLS(toRefLv);
		
		// The request runs off the UI thread; its result comes back only through handler messages.
		new Thread(){		
			@Override
			public void run() {
				findToReference();
			}
		}.start();
	}

	Handler handler = new Handler(){
        @Override  
        public void handleMessage(Message msg) {
        	if(msg.what == LOADING_SUCCESS){
        		try {
					// When size is 0 or below, no list is built, so a first load leaves
					// toRefDataList null and takes the empty branch below.
					int size = jsonObj.getInt("size");
					if(size>0){
						// The list is created before the loop. If key "referenceMap2" is missing
						// among three entries, getJSONObject throws and the list keeps only the
						// first two.
						toRefDataList = new JSONArray();
						JSONObject referenceMaps = jsonObj.getJSONObject("referenceMaps");
						for(int i=0;i<referenceMaps.length();i++){
							JSONObject referenceMap = referenceMaps.getJSONObject("referenceMap"+i);
							toRefDataList.put(referenceMap);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		
        		// A non-null list, even one cut short by a JSONException, hides the empty message
        		// and redraws the rows.
        		if(toRefDataList != null){
        			noRefer.setVisibility(View.GONE);
        			toRefListAdapter.notifyDataSetChanged();
        		}else{
        			noRefer.setVisibility(View.VISIBLE);
        			noRefer.setText("目前没有人在倾听！");
        		}
        		progress_bar.setVisibility(View.GONE);
        	}else if(msg.what == DISMISS_POPUWINDOW){
        		popupWindow.dismiss();
        	}else if(msg.what == LOADING_FAIL){
        		noRefer.setVisibility(View.VISIBLE);
        		noRefer.setText("加载数据出错！");
        		progress_bar.setVisibility(View.GONE);
        	}
        	handler.removeMessages(0);
        }  
	};
	
	/**
	 * Runs on a worker thread. It succeeds only when the response parses to a JSON object whose
	 * "state" is above 0. A network error, a non-object top-level value (ClassCastException on the
	 * cast), a missing "state" or state ≤ 0 all end in LOADING_FAIL.
	 */
	public void findToReference() {
		String url = "https://www.taskapp.example/userTask/findReferenceTasks.action?taskId="+taskId;
		try {
			String dataListStr = HttpUtil.getRequest(url, user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			jsonObj = (JSONObject) jsonParser.nextValue();
			Log.v(LOG_TAG, "jsonObj:"+jsonObj);
			int state = jsonObj.getInt("state");
			if(state > 0){
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
				// Returning here keeps the failure message below from also being sent after a
				// success.
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message message = new Message();
		message.what = LOADING_FAIL;
		handler.sendMessage(message);
	}
	
	public void setOnClickLS(ListView lv) {
       lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view,
                               int position, long id) {
	               try {
                       // Adapter rows map one-to-one onto toRefDataList, so the click position
                       // indexes it directly.
                       JSONObject obj = toRefDataList.getJSONObject(position);
                       // Saved for onClick and the stop/recover threads, which act on whichever
                       // row was clicked last.
                       refOnLCObj = obj;
                       int state = obj.getInt("state");
                       
                       refOnLCV = view;
                       //弹出停止/恢复订阅的操作菜单
       				   LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
       				   View re_oper = inflater.inflate(R.layout.to_ref_list_oper,null);
       				   TextView ref_stop = (TextView) re_oper.findViewById(R.id.ref_stop);
       				   TextView ref_start = (TextView) re_oper.findViewById(R.id.ref_start);
       				   // Only one menu item is highlighted and given a listener: ref_start when
       				   // state is 0, ref_stop otherwise. The other item does nothing when tapped.
       				   if(state==0){    //状态：对旧任务进行取消订阅。0:取消订阅，1：正常状态,
       					   ref_start.setTextColor(Color.parseColor("#0187c5"));
       					   ref_start.setOnClickListener(ToReference.this);
       				   }else{
       					   ref_stop.setTextColor(Color.parseColor("#0187c5"));
       					   ref_stop.setOnClickListener(ToReference.this);
       				   }
       				   // A new popup replaces the field on each click; the handler's dismiss
       				   // message acts on the latest one.
       				   popupWindow = new PopupWindow(re_oper, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
       	    		   popupWindow.setFocusable(true);
       	    		   // A transparent background is set together with focus and outside-touch so
       	    		   // that touching outside the popup closes it.
       	    		   popupWindow.setBackgroundDrawable(getDrawable());
       	    		   popupWindow.setOutsideTouchable(true);  //设置触摸PopuWindow外面时，PopuWindow能够消失。
       				   // The inflated menu has not been laid out yet, so getWidth() returns 0. The
       				   // x offset is then displayWidth/2, for example 540 on a display 1080 pixels
       				   // wide.
       				   popupWindow.showAsDropDown(refOnLCV, (WindowConstant.displayWidth/2)-(re_oper.getWidth()/2), 0);
       				   popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
	       				   @Override
	   				        public void onDismiss() {
	   				        }
       				   });
       			   } catch (JSONException e) {
       				   e.printStackTrace();
       			   }
               } 
       });
	}
	
	/**
	 * Builds a fully transparent oval used only as the popup background.
	 */
	private Drawable getDrawable(){
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());    
		bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));//此处可以设置颜色 android.graphics.Color.TRANSPARENT
		return bgdrawable;
	}
	
	PopupWindow popupWindow;
	JSONObject refOnLCObj;
	View refOnLCV;
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ref_start:      //重新订阅
			recoverReference();
			break;
		case R.id.ref_stop:      //取消订阅
			stopReference();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts the chosen referenceId to the stop URL on a new thread. A reply that parses to a
	 * positive integer sets the saved object's "state" to 0, so the next click on that row offers
	 * recovery. A non-numeric reply throws NumberFormatException and is only printed.
	 */
	public void stopReference() {
		new Thread() {		
			@Override
			public void run() {
				String url = "https://www.taskapp.example/userTask/stopReference.action?taskId="+taskId;
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("referenceId", refOnLCObj.getInt("referenceId")+"");
					String result = HttpUtil.postRequest(url, rawParams, user.getSessionId());
					if(Integer.parseInt(result)>0){
						refOnLCObj.put("state", 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent after the try block, so the popup closes whether the request succeeded or
				// not.
				Message message = new Message();
				message.what = DISMISS_POPUWINDOW;
				handler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * Mirror of stopReference against the recover URL. On a positive reply it sets "state" to 1,
	 * so the next click offers stopping.
	 */
	public void recoverReference() {
		new Thread() {		
			@Override
			public void run() {
				String url = "https://www.taskapp.example/userTask/recoverReference.action?taskId="+taskId;
				try {
					Map<String, String> rawParams = new HashMap<String, String>();
					rawParams.put("referenceId", refOnLCObj.getInt("referenceId")+"");
					String result = HttpUtil.postRequest(url, rawParams, user.getSessionId());
					if(Integer.parseInt(result)>0){
						refOnLCObj.put("state", 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message message = new Message();
				message.what = DISMISS_POPUWINDOW;
				handler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * Reads the outer toRefDataList directly and holds no data of its own; notifyDataSetChanged
	 * from the handler makes it re-read the list.
	 */
	public class ToRefListAdapter extends BaseAdapter{
	    private LayoutInflater mInflater = null;
	    
	    //构造函数
	    public ToRefListAdapter(Context context) {
	        this.mInflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    @Override
	    public int getCount() {
	    	int count = 0;
	    	if(toRefDataList!=null){
	    		count = toRefDataList.length();
	    	}
	        Log.i(LOG_TAG, "TaskListAdapter,getview(),count:"+count);
	        return count;//返回数组的长度
	    }
	    
	    @Override
	    public Object getItem(int position) {
	        Log.i(LOG_TAG, "getItem:"+position);
	        // Returns no item; the click listener reads toRefDataList by position instead.
	        return null;
	    }
	    

	    //获取指定数据项的id
	    @Override
        public long getItemId(int position) {
	    	Log.i(LOG_TAG, "getItemId:"+position);
        	// The row id is simply its position.
        	return position;
        }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        System.out.println("--------------------getView,positon:"+position);
	    	ToRefViewHolder holder;
	        //如果缓存convertView为空，则需要创建View
	        if(convertView == null)
	        {
	            holder = new ToRefViewHolder();
	            //根据自定义的Item布局加载布局
	            convertView = mInflater.inflate(R.layout.to_ref_list, null);
	            holder.refTaskTopic = (TextView)convertView.findViewById(R.id.ref_task_topic);
	            holder.refState = (TextView)convertView.findViewById(R.id.ref_state);
	            //将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
	            convertView.setTag(holder);
	        }else {
	            holder = (ToRefViewHolder) convertView.getTag();
	        }

	        //设置任务主题和状态
	        try {
				JSONObject obj = toRefDataList.getJSONObject(position);
				System.out.println("---------------------taskBId:"+obj.getInt("taskBId"));
				holder.refTaskTopic.setText(obj.getString("taskBtopic"));
				// "toState" 0 and 1 map to the two labels. Any other value leaves whatever text a
				// recycled row last showed.
				if(obj.getInt("toState")==0){
					holder.refState.setText("被阻止");
				}else if(obj.getInt("toState") == 1){
					holder.refState.setText("被允许");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        return convertView;
	    }
 	}
	
	/**
	 * Caches a row's two text views so getView skips findViewById on reused rows.
	 */
	class ToRefViewHolder {
		public TextView refTaskTopic;
		public TextView refState;
	}
}
