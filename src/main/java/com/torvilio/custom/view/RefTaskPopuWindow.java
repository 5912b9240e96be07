/*
 * Shows a popup listing reference tasks by topic and reports the one the user taps. popuRefTasks
 * sizes the popup, places it above two views of the parent activity, and either fills a ListView
 * from refTaskList or shows a no-data text. Tapping a row stores its position, sends a message
 * whose what is the code given to the constructor, and dismisses the popup. The handler can then
 * read getSelectedPosition to find the chosen entry in refTaskList.
 */
package com.torvilio.custom.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvilio.R;
import com.torvilio.common.WindowConstant;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//(沟通)选择一条参考任务
public class RefTaskPopuWindow {
	
	private Activity      parentActivity;
	List<JSONObject> refTaskList;
	/**
	 * The default 8 is always replaced by the code passed to the constructor.
	 */
	private int              SELECT_REF_TASK_SUCCESS=8;
	/**
	 * Stays -1 until a row is tapped; after that it is an index into refTaskList.
	 */
	private int               selectedPosition=-1;//记录选中项的下标
	RefTaskAdapter       mAdapter;
	SimpleDateFormat tDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	PopupWindow         popuWindow;
	private Handler             handler;
	private ListView          lv;
	
	public RefTaskPopuWindow(Activity parentActivity,List<JSONObject> refTaskList,Handler handler,int SELECT_REF_TASK_SUCCESS){
		this.parentActivity=parentActivity;
		this.refTaskList=refTaskList;
		this.handler=handler;
		this.SELECT_REF_TASK_SUCCESS=SELECT_REF_TASK_SUCCESS;
	}
	
	//弹出参考任务浮动框
	public void popuRefTasks(){
		System.out.println("----------popuRefTasks----------");
		View popuView = parentActivity.getLayoutInflater().inflate(R.layout.ref_task,null);
		lv=(ListView)popuView.findViewById(R.id.ref_lv);
		// Height is 400 px unless the display is shorter: with displayHeight 320 the popup is 320
		// tall, and the width is the full display width.
		int height=400;
		if (WindowConstant.displayHeight < 400){
			height=WindowConstant.displayHeight;
		}
		popuWindow=new PopupWindow(popuView,WindowConstant.displayWidth,height, true);
        // The background is a transparent oval, so nothing is drawn behind the popup's own layout.
        popuWindow.setBackgroundDrawable(getDrawable());
        popuWindow.setOutsideTouchable(true);
        popuWindow.setAnimationStyle(R.style.AppBaseTheme);
        // The bottom offset is the combined height of two views in the parent activity, so the
        // popup sits just above them. Both views must exist in the activity's layout and be laid
        // out already, or getHeight reports 0.
        int bottomHeight=parentActivity.findViewById(R.id.ref_oper_wrap).getHeight()+parentActivity.findViewById(R.id.h_gap).getHeight();
        popuWindow.showAtLocation(parentActivity.getWindow().getDecorView(), Gravity.BOTTOM,0,bottomHeight);
        popuWindow.update();
        TextView  noDataTV=(TextView)popuView.findViewById(R.id.no_data);
        // The list and its listeners are set up only when there are entries; otherwise the no-data
        // text takes the list's place.
        if (refTaskList!=null && refTaskList.size()!=0){
        	lv.setVisibility(View.VISIBLE);
        	mAdapter = new RefTaskAdapter(parentActivity);
        	lv.setAdapter(mAdapter);
    		lv.setOnScrollListener(onScrollListener);
    		lv.setOnItemClickListener(itemClickListener);
    		mAdapter.notifyDataSetChanged();
        }else{
        	noDataTV.setText("当前没有倾诉的任务。");
        	noDataTV.setVisibility(View.VISIBLE);
        	lv.setVisibility(View.GONE);
        }
	}
	
	private Drawable getDrawable() {
        ShapeDrawable bgdrawable =new ShapeDrawable (new OvalShape());
        bgdrawable.getPaint().setColor(parentActivity.getResources().getColor(android.R.color.transparent));
        return bgdrawable;
    }
	
	AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			System.out.println("-----onItemClick,position:"+position);
			// The position is stored before the message is sent, so the handler sees the new value
			// through getSelectedPosition.
			selectedPosition=position;
			Message message=new Message();
			message.what=SELECT_REF_TASK_SUCCESS;
			handler.sendMessage(message);
			popuWindow.dismiss();
		}
	};
	
	AbsListView.OnScrollListener onScrollListener=new AbsListView.OnScrollListener(){
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
		    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		    	// Once scrolling stops with the last row visible, only a log line is written.
		    	if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
		    		synchronized (view) {
			    		System.out.println("---------------滚动到底部");
				    }
		    	}
		    break;
			}
		}
	};
	
	View.OnClickListener onClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Message message=new Message();
			 switch(v.getId()){
				 default:break;
			}
			
		}
		
	};

	/**
	 * Returns -1 if nothing has been chosen yet.
	 */
	public int getSelectedPosition() {
		return selectedPosition;
	}

    /**
     * Count is 0 for a null list. Rows are addressed only by position, since getItem returns null.
     */
    public class RefTaskAdapter extends BaseAdapter{
		private LayoutInflater  mInflater=null;

		public RefTaskAdapter(Context context){
			mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//获取Activity的LayoutInflater
		}
		
		@Override
		public int getCount() {
			int count=0;
			if (refTaskList!=null){
				count=refTaskList.size();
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
		public View getView(int position, View convertView, ViewGroup parent){
			RefTaskViewHolder holder;
			// Recycled rows reuse the holder kept in their tag; only new rows are inflated and
			// searched.
			if (convertView == null) {
				holder=new RefTaskViewHolder();
				convertView=mInflater.inflate(R.layout.ref_task_list,null);
				holder.taskTitleTV=(TextView)convertView.findViewById(R.id.ref_task_topic);
				convertView.setTag(holder);
			}else {
				holder=(RefTaskViewHolder)convertView.getTag();
			}
			try{
				JSONObject obj=refTaskList.get(position);
				// The topic comes from the "taskBtopic" key; a missing key leaves the recycled
				// row's old text in place.
				holder.taskTitleTV.setText(obj.getString("taskBtopic"));
			}catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	}
    
    class RefTaskViewHolder{
		TextView taskTitleTV;
	}
}
