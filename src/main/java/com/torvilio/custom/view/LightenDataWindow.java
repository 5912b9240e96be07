/*
 * Shows one record at a time from a list of JSON objects in a popup pinned to the bottom of the
 * parent activity, with previous and next controls to step through the list. popuLightenData
 * inflates the layout, keeps its views in fields, binds the record at showIndex and shows the
 * popup. The click listener then moves showIndex and calls changeLightenData, which rebinds those
 * same views. Records whose recordData decodes to image ids get a grid of image URLs, and tapping
 * an image opens ShowImageActivity on the whole set. popuLightenData must run before
 * changeLightenData or the click listener, since both use the view fields it fills.
 */
package com.torvilio.custom.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.R;
import com.torvilio.ShowImageActivity;
import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.TaskRecordUtil;
import com.torvilio.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//开悟数据浮动窗口
public class LightenDataWindow {
	
	private Activity parentActivity;
	List<JSONObject> lightenDataList;
	/**
	 * Index into lightenDataList of the record on screen. The binding code reads it unchecked, so
	 * it must stay within 0..size-1; only the previous/next handler changes it, one step at a
	 * time.
	 */
	private int showIndex=0;
	LightenDataAdapter mAdapter;	
	TextView           taskTitle;//当前任务标题
	TextView           record_time;//账户默认时间
	TextView           correspond_time;//对应客户端时间
	TextView           recordContent;//日志
	GridView           recordImgWrap;//日志图片容器	
	TextView           pre_data;//前一条数据
	TextView           nex_data;//后一条数据
	SimpleDateFormat tDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	Date                  curDate;
	PopupWindow      popuWindow;
	/**
	 * Filled by getWindowVisibleDisplayFrame just before the popup is built; only its width is
	 * used, as the popup width.
	 */
	Rect                     localRect;
	Handler                handler;
	/**
	 * Image cell height is a third of the display width less 10, with integer division: a 1080 px
	 * wide display gives (1080-10)/3 = 356.
	 */
	private int               gvImageHeight=(WindowConstant.displayWidth-10)/3;
	static final String LOG_TAG = "LightenDataWindow";
	
	/**
	 * Only stores the references; no view exists until popuLightenData is called.
	 */
	public LightenDataWindow(Activity parentActivity,List<JSONObject> lightenDataList,int showIndex,Handler handler){
		this.parentActivity=parentActivity;
		this.lightenDataList=lightenDataList;
		this.showIndex=showIndex;
		this.handler=handler;
		localRect=new Rect();
	}
	
	//显示开悟数据窗口
	public void popuLightenData(){
		// Builds the popup fresh on each call and binds it to the record at showIndex.
		Log.i(LOG_TAG, "----------popuLightenData----------");
		curDate=TimeUtil.getDateTime();
		View popuView = parentActivity.getLayoutInflater().inflate(R.layout.lighten_data_popu,null);
		taskTitle=(TextView)popuView.findViewById(R.id.task_topic);
		record_time=(TextView)popuView.findViewById(R.id.record_time);
		correspond_time=(TextView)popuView.findViewById(R.id.correspond_time);
		recordContent=(TextView)popuView.findViewById(R.id.record_content);
		recordImgWrap=(GridView)popuView.findViewById(R.id.record_img_wrap);
		pre_data=(TextView)popuView.findViewById(R.id.pre_data);
		nex_data=(TextView)popuView.findViewById(R.id.nex_data);

		// The listeners go on before setClickable(false) below, because setOnClickListener makes a
		// view clickable again and would undo the disabling.
		pre_data.setOnClickListener(onClickListener);
		nex_data.setOnClickListener(onClickListener);
		// With a null or empty list nothing is bound, but the popup is still shown with the
		// layout's default contents.
		if (lightenDataList!=null && lightenDataList.size()>0){
			// These views are newly inflated and start enabled, so only the disabling is needed
			// here; with a single record both controls end up disabled.
			if (showIndex==0){
				pre_data.setTextColor(parentActivity.getResources().getColor(R.color.darkGray));
				pre_data.setClickable(false);
			}
			if (showIndex==lightenDataList.size()-1){
				nex_data.setTextColor(parentActivity.getResources().getColor(R.color.darkGray));
				nex_data.setClickable(false);
			}
			JSONObject obj=lightenDataList.get(showIndex);
			try{
				taskTitle.setText(obj.getString("taskTopic"));
				record_time.setText(obj.getString("beginTimeOfCover"));
				// Expects a value with a space in it and shows only the part after the first
				// space: for "day time" the view gets "time".
				String corrTime=obj.getString("relaBeginTimeOfCover").split(" ")[1];//取空格后的时间部分
				correspond_time.setText(corrTime);
				// The content is HTML; passing null for the image getter and tag handler renders
				// only the tags Html handles itself.
				recordContent.setText(Html.fromHtml(obj.getString("content"),null, null));
				// Each decoded image id is appended to a fixed image path to form its URL, keeping
				// the order of the ids.
				List<Integer> imgIds=TaskRecordUtil.decodeRecordData(obj.getString("recordData"));
				if (imgIds.size()>0){
					recordImgWrap.setVisibility(View.VISIBLE);
					String[] imgURLS=new String[imgIds.size()];
					for(int i=0;i<imgIds.size();i++){
						String imgUrl="http://www.app-host.example/img/get/"+String.valueOf(imgIds.get(i));
						imgURLS[i]=imgUrl;
					}
					recordImgWrap.setAdapter(new ImageAdapter(parentActivity,imgURLS,gvImageHeight));
					// The grid's tag carries the index of the record it shows, which
					// onImgItemClickListener reads back to find the record.
					recordImgWrap.setTag(showIndex);//记录当前选中记录数据的编号
					recordImgWrap.setOnItemClickListener(onImgItemClickListener);
				}else{
					recordImgWrap.setVisibility(View.GONE);
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		parentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
		// Focusable popup, so key events go to its content view, which the back-key listener below
		// depends on.
		popuWindow=new PopupWindow(popuView,localRect.width(),ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popuWindow.setOutsideTouchable(true);
		popuWindow.setAnimationStyle(R.style.PopupRefUPAnimation);
		popuWindow.showAtLocation(parentActivity.getWindow().getDecorView(), Gravity.BOTTOM,0,0);//显示到屏幕最下面
		popuWindow.update();
		// The content view must be focusable in touch mode too, or the back key never reaches the
		// OnKeyListener.
		popuView.setFocusable(true);
		popuView.setFocusableInTouchMode(true);
		popuView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	// Dismisses on key-down of BACK only and returns false, so the event is not marked
            	// as handled.
            	if(event.getAction() == KeyEvent.ACTION_DOWN){             
                    if(keyCode == KeyEvent.KEYCODE_BACK){//点击回退键
                       popuWindow.dismiss();
                    }}return false;
            }
	   });	
	}
	
	AbsListView.OnScrollListener onScrollListener=new AbsListView.OnScrollListener(){
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
		    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		    	view.getLastVisiblePosition();
		    	view.getCount();
		    	break;
		    default:
		    	break;
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {}
	};
	
	/**
	 * Opens the full image viewer for the grid that was tapped, starting at the tapped image.
	 */
	AdapterView.OnItemClickListener onImgItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Uses the record index stored on the grid's tag instead of showIndex, so it also
			// works for grids inside adapter rows, where the tag is the row position.
			int prePosition=(Integer)parent.getTag();//之前选择的任务记录数据编号
			JSONObject object=lightenDataList.get(prePosition);
			try{
				List<Integer> imgIds=TaskRecordUtil.decodeRecordData(object.getString("recordData"));
				String[] imgUrls=new String[imgIds.size()];
				for(int k=0;k<imgIds.size();k++){
					imgUrls[k]="http://www.app-host.example/img/get/"+imgIds.get(k);
				}
				Intent intent=new Intent();
				intent.setClass(parentActivity,ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", position);
				// Request code 1; any result goes to the parent activity's onActivityResult.
				parentActivity.startActivityForResult(intent, 1);//显示图片
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener onClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			 case R.id.pre_data:
				 // Guard at each end keeps showIndex inside the list even if a disabled control
				 // still gets a click.
				 if (showIndex==0){
					  Toast.makeText(parentActivity,"已经是第一条数据！", Toast.LENGTH_SHORT).show();
				 }else{
					  showIndex-=1;
					  changeLightenData();
				 }
				 break;
			 case R.id.nex_data:
				 if (showIndex==lightenDataList.size()-1){
					  Toast.makeText(parentActivity,"已经是最后一条数据！", Toast.LENGTH_SHORT).show();
				 }else{ 
					  showIndex+=1; 
					  changeLightenData();
				 }
				 break;
			}
			
		}
		
	};
	
	//切换上一个或下一个显示的开悟数据
	private void changeLightenData(){
		// Rebinds the persistent popup views after showIndex changes. Unlike popuLightenData, it
		// must re-enable each control as well, because the views keep their previous state.
		if (lightenDataList==null ||lightenDataList.size()<=0)
			return;	
		// For a list of 3, index 0 disables previous, index 2 disables next, and index 1 enables
		// both.
		if (showIndex==0){
			pre_data.setTextColor(parentActivity.getResources().getColor(R.color.darkGray));
			pre_data.setClickable(false);
		}else{
			pre_data.setTextColor(parentActivity.getResources().getColor(R.color.white));
			pre_data.setClickable(true);
		}
		if (showIndex==lightenDataList.size()-1){
			nex_data.setTextColor(parentActivity.getResources().getColor(R.color.darkGray));
			nex_data.setClickable(false);
		}else{
			nex_data.setTextColor(parentActivity.getResources().getColor(R.color.white));
			nex_data.setClickable(true);
		}
		JSONObject obj=lightenDataList.get(showIndex);
		try{
			taskTitle.setText(obj.getString("taskTopic"));
			record_time.setText(obj.getString("beginTimeOfCover"));
			String corrTime=obj.getString("relaBeginTimeOfCover").split(" ")[1];//取空格后的时间部分
			correspond_time.setText(corrTime);
			recordContent.setText(Html.fromHtml(obj.getString("content"),null, null));
			List<Integer> imgIds=TaskRecordUtil.decodeRecordData(obj.getString("recordData"));
			if (imgIds.size()>0){
				recordImgWrap.setVisibility(View.VISIBLE);
				String[] imgURLS=new String[imgIds.size()];
				for(int i=0;i<imgIds.size();i++){
					String imgUrl="http://www.app-host.example/img/get/"+String.valueOf(imgIds.get(i));
					imgURLS[i]=imgUrl;
				}
				// A new ImageAdapter is set on every switch, so the grid never shows images left
				// over from the previous record.
				recordImgWrap.setAdapter(new ImageAdapter(parentActivity,imgURLS,gvImageHeight));
				recordImgWrap.setTag(showIndex);//记录当前选中记录数据的编号
				recordImgWrap.setOnItemClickListener(onImgItemClickListener);
			}else{
				recordImgWrap.setVisibility(View.GONE);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	private Drawable getDrawable() {
        ShapeDrawable bgdrawable =new ShapeDrawable (new OvalShape());
        bgdrawable.getPaint().setColor(parentActivity.getResources().getColor(android.R.color.transparent));
        return bgdrawable;
    }
	
	/**
	 * Row adapter over the same list. getCount is 0 for a null list, and items are addressed only
	 * by position, since getItem returns null.
	 */
	class LightenDataAdapter extends BaseAdapter{
		private LayoutInflater  mInflater=null;
		public LightenDataAdapter(Context context){
			mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//获取Activity的LayoutInflater
		}
		@Override
		public int getCount() {
			int count=0;
			if (lightenDataList!=null){
				count=lightenDataList.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			LightenViewHolder holder;
			System.out.println("-------------getView");
			// Recycles rows: the holder made on first inflation is kept in the row's tag, so later
			// calls skip findViewById.
			if (convertView == null) {
				holder=new LightenViewHolder();
				convertView=mInflater.inflate(R.layout.lighten_data_item,null);
				holder.taskTitle=(TextView)convertView.findViewById(R.id.task_topic);
				holder.recordContent=(TextView)convertView.findViewById(R.id.record_content);
				holder.recordImgWrap=(GridView)convertView.findViewById(R.id.record_img_wrap);
				convertView.setTag(holder);
			}else {
				holder=(LightenViewHolder)convertView.getTag();
			}
			try{
				JSONObject obj=lightenDataList.get(position);
				holder.taskTitle.setText(obj.getString("taskTopic"));
				holder.recordContent.setText(Html.fromHtml(obj.getString("content"),null, null));
				List<Integer> imgIds=TaskRecordUtil.decodeRecordData(obj.getString("recordData"));
				if (imgIds.size()>0){
					holder.recordImgWrap.setVisibility(View.VISIBLE);
					String[] imgURLS=new String[imgIds.size()];
					for(int i=0;i<imgIds.size();i++){
						String imgUrl="http://www.app-host.example/img/get/"+String.valueOf(imgIds.get(i));
						imgURLS[i]=imgUrl;
					}
					holder.recordImgWrap.setAdapter(new ImageAdapter(parentActivity,imgURLS,gvImageHeight));				
					// The row position goes into the grid's tag so the shared image click listener
					// knows which record to open.
					holder.recordImgWrap.setTag(position);
					holder.recordImgWrap.setOnItemClickListener(onImgItemClickListener);
				}else{
					holder.recordImgWrap.setVisibility(View.GONE);
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
			return convertView;
		}		
	}
	/**
	 * Per-row cache of the child views found at inflation.
	 */
	class LightenViewHolder{
		public TextView taskTitle;//任务账户标题
		public TextView recordContent;//记录内容
		public GridView recordImgWrap;//记录配图
	}	
}
