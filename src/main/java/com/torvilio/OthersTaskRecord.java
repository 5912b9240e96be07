/*
 * Shows a task's process records to a viewer who may or may not own the task, on top of the
 * TaskRecord screen. onCreate stores the product, company, track and task-type extras before the
 * parent screen is built. A START_LOADING_CHECKED message on othersRecHandler carries the
 * visibility result, which picks the menu, the owner flag and the time-piece mode, and then starts
 * the parent's loading thread. Track references and copy requests run on worker threads and report
 * back as message codes to othersRecHandler, which shows toasts on the UI thread.
 */
package com.torvilio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.custom.view.QrCodeImgShowWindow;
import com.torvilio.util.CommonUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 该类继承自TaskRecord，主要用于给用户展示从属于他人的任务的过程。
 * 该类的一些业务逻辑与父类不同，会进行特殊处理，具体上讲就是有些UI因为
 * 只是“看”别人的过程，所以一些用于操作的UI会被隐藏起来。
 * */
public class OthersTaskRecord extends TaskRecord{

	static final String LOG_TAG="OthersTaskRecord";
	//可见性检查完成，开始加载过程数据
	static final int START_LOADING_CHECKED=-1;
	/**
	 * These are set from Intent extras in onCreate and default to 0 when an extra is absent;
	 * referenceThisTrack does nothing unless trackValueTypeId is above 0 and trackValueType is
	 * non-null.
	 */
	protected int productId;
	protected int companyId;
	protected int trackId;
	protected int taskType;
	protected int trackValueTypeId;
	protected String trackValueType;
	
	//复制任务 请求发送成功
	static final int REQUEST_COPY_TASK_SUC=-2;
	//复制任务 请求发送失败
	static final int REQUEST_COPY_TASK_FAIL=-3;
	
	/**
	 * This is kept from onCreateOptionsMenu and inflated later by the START_LOADING_CHECKED case,
	 * so it is null until the options menu has been created.
	 */
	private Menu mMenu;
	
	/**
	 * Both values are sent as query parameters by loadRecords. The starting values (mode 1, not
	 * owner) match the branch for visible tasks of other users; the handler overwrites both before
	 * loading starts.
	 */
	private int timePieceDefineMode = 1;
	private int isProcOwner = 0;
	 
	//引用任务失败
	static final int REF_FAIL=0;
	//引用任务成功
	static final int REF_SUC=1;
	//已经拾取过
	static final int ALREADY_REF=2;
	/**
	 * isVisible starts at 2 and is replaced by the value carried in START_LOADING_CHECKED.
	 */
	public OthersTaskRecord(){
		 needShowProcInfoFirst=true;
		 isVisible = 2;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG,"onCreate");
		// The extras are read before super.onCreate so they are already set while the parent's
		// onCreate runs.
		productId=getIntent().getIntExtra("productId", 0);
		companyId=getIntent().getIntExtra("companyId", 0);
		trackId=getIntent().getIntExtra("trackId", 0);
		taskType=getIntent().getIntExtra("taskType", 0);
		trackValueTypeId=getIntent().getIntExtra("trackValueTypeId", 0);
		trackValueType=getIntent().getStringExtra("trackValueType");
		super.onCreate(savedInstanceState);
	}

	//引用某人贡献给某产品的某一个追踪项
	protected void referenceThisTrack(){
		// The confirmation is shown only when both a positive type id and a type name were passed;
		// otherwise nothing happens.
		if(trackValueTypeId>0&&trackValueType!=null){
			new AlertDialog.Builder(this).setMessage("倾听到 "+this.trackValueType+" 价值焦点？")
			    .setPositiveButton("是", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) { 
		            	//产品追踪价值 引用
		            	addReference();
		            }
		        })
			    .setNegativeButton("否", null).show();
		}
	}
	//将某人贡献给某产品的某一个追踪项引用到 我的引用
	protected void addReference(){
		// The network call runs off the main thread, and its outcome is reported to
		// othersRecHandler as a message code.
		new Thread(){
			public void run(){
				String result="";
				String url="https://www.taskhost.example/userTask/addTrackValueRef.action?trackValueTypeId="+trackValueTypeId+"&companyId="+companyId+"&productId="+productId+"&trackItemId="+trackId;
				System.out.println("----------------url:"+url);
				try{
				   result=HttpUtil.postRequest(url, null, user.getSessionId());
				   // The server's integer reply maps directly to REF_FAIL, REF_SUC or ALREADY_REF;
				   // any other number sends no message. A non-numeric reply throws
				   // NumberFormatException, and the catch below reports it as REF_FAIL.
				   int int_result=Integer.parseInt(result);
				   if(int_result==REF_FAIL){
						Message message=new Message();
						message.what=REF_FAIL;
						othersRecHandler.sendMessage(message);	
					}
					else if(int_result==REF_SUC){
						Message message=new Message();
						message.what=REF_SUC;
						othersRecHandler.sendMessage(message);	
					}
					else if(int_result==ALREADY_REF){
						Message message=new Message();
						message.what=ALREADY_REF;
						othersRecHandler.sendMessage(message);	
					}
				}catch(Exception e){
					e.printStackTrace();
					othersRecHandler.sendEmptyMessage(REF_FAIL);
				}
			}
		}.start();
		
	}
	protected void initTaskInfoFragment(){
		FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
    	OthersTaskInfoFragment othersTaskInfoFragment = new OthersTaskInfoFragment();
    	// This fragment is told to load process data, and it gets this activity as its click
    	// listener.
    	othersTaskInfoFragment.setNeedStartProcDataLoading(true);
    	othersTaskInfoFragment.setTaskInfoFragToProClickListener(this);
	    transaction.add(R.id.task_record, othersTaskInfoFragment,"taskInfo");
        transaction.commit();
        
        // START_LOADING goes straight to the fragment's own handler, right after the transaction
        // is queued.
        Message message = new Message();
		message.what = TaskInfoFragment.START_LOADING;
		othersTaskInfoFragment.handler.sendMessage(message);
	}
	/**
	 * This fetches one page of process data into jsonObj and sets the visibility, cycle and period
	 * fields from the reply.
	 */
	protected void loadRecords(){
		isLoading=true;
		Log.i(LOG_TAG,"---------------offset:"+lastItemPosition);
		
		// For example, taskId 7, lastItemPosition 20, lvPageSize 10 and the owner branch give
		// "taskId=7&offset=20&maxsize=10&timePieceDefineMode=0&isProcOwner=1".
		String url = "https://www.taskhost.example/mobileTask/findMProcessDataInTimePeriod.action?taskId="+taskId+"&offset="+lastItemPosition+
				"&maxsize="+lvPageSize+"&timePieceDefineMode="+this.timePieceDefineMode+"&isProcOwner="+isProcOwner;
		String dataListStr=null;
	    try{
	    	// The list is created lazily on the first call and kept across later pages.
	    	if(recordList==null)
				recordList = new ArrayList<>();
	    	dataListStr = HttpUtil.getRequest(url, user.getSessionId());
	    	Log.i(LOG_TAG,"dataListStr:"+dataListStr);
	        // A null or empty body sets jsonObj to null instead of leaving the previous page's
	        // object.
	        if (dataListStr!=null&&!dataListStr.equals("")) {
	     	   JSONTokener jsonParser = new JSONTokener(dataListStr);  
	     	   jsonObj = (JSONObject) jsonParser.nextValue();
	     	   Log.i(LOG_TAG,"loadRecords,jsonObj:"+jsonObj);
	     	   // getInt and getString throw JSONException when a key is missing; the catch below
	     	   // only prints it, so fields after the failing key keep their old values.
	     	   visibleRight=jsonObj.getInt("visibleRight");
	     	   cycleScope=jsonObj.getInt("cycleScope");
	     	   if(jsonObj.has("cycleEnd"))
				   cycleEnd=jsonObj.getString("cycleEnd");
				// The period bounds are parsed only once, while processPeriodBeginTime is still
				// null. proTimeL is the span in milliseconds; for example, 10:00 to 12:00 gives
				// 7,200,000.
				if(processPeriodBeginTime==null){
				   processPeriodBeginTimeStr=jsonObj.getString("processPeriodBeginTime");
				   processPeriodEndTimeStr=jsonObj.getString("processPeriodEndTime");
				   processPeriodBeginTime=TimeUtil.StringToDate(processPeriodBeginTimeStr);
				   processPeriodEndTime=TimeUtil.StringToDate(processPeriodEndTimeStr);
				   this.proTimeL=processPeriodEndTime.getTime()-processPeriodBeginTime.getTime();
				   this.proBTime=processPeriodBeginTime.getTime();
				   
				}	
	        }
	        else{
	     	   jsonObj = null;
	        } 
    	}
	    catch(Exception e){
	    	e.printStackTrace();
	    }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is stored without inflating anything; returning true still lets it show once
		// the handler inflates items into it.
		mMenu=menu;
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The run item exists only if the inflated menu has it. Its icon is pause when this task
		// is AlertFragmentActivity.runningTaskId, otherwise play.
		if(menu.findItem(R.id.action_task_run)!=null){
			if(AlertFragmentActivity.runningTaskId==taskId){
				menu.findItem(R.id.action_task_run).setIcon(R.drawable.w_playback_pause);
			}
			else{
				menu.findItem(R.id.action_task_run).setIcon(R.drawable.w_playback_play);
			}
			
		}
		return true;
	}
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// This Intent is reused by the private-message and propose cases.
		Intent intent=new Intent();
		Log.d(LOG_TAG,"onOptionsItemSelected,item.getItemId():"+item.getItemId());
		switch (item.getItemId()) {
		
		
		case android.R.id.home:
			finish();
			break;
		case R.id.action_ref:
			Intent intent2=new Intent(this,ReferenceToTasks.class);
			intent2.putExtra("taskId", taskId);
			intent2.putExtra("taskType", taskType);
			startActivityForResult(intent2, 1);
			break;
		case R.id.action_private_msg:
			intent=new Intent(this,PrivateMsg.class);
			intent.putExtra("userId", taskUserId);
			intent.putExtra("dataId", taskId);
			intent.putExtra("type", 2);//data_type是消息类型：目前该类型为任务
			intent.putExtra("data_type", 2);
			intent.putExtra("taskOrTrackUserId", taskUserId);
            startActivity(intent);
			break;
		case R.id.action_copy:
			popuCopyTask();
			break;
		case R.id.action_qr_code:
			//启动二维码 显示窗口
			QrCodeImgShowWindow qrCodeImgShowWin=new QrCodeImgShowWindow(OthersTaskRecord.this,"http://www.taskhost.example/img/get-qrcode?taskId="+taskId);
			qrCodeImgShowWin.popuShow();
			break;
			
		case R.id.action_proc_propose:
			intent.setClass(this, Propose.class);
			intent.putExtra("taskId", taskId);
			startActivityForResult(intent, 1);
			break;
		case R.id.action_track_share_sinna:
			    // The share string is fetched on a worker thread, and the parent's handler
			    // receives GET_SHARESTR_SUC or GET_SHARESTR_FAIL depending on whether it came back
			    // null.
			    new Thread(){
					public void run(){
						shareStr=CommonUtil.getShareStr(0, 6, taskId,user.getSessionId());
						if(shareStr!=null){
							Message message=new Message();
							message.what=GET_SHARESTR_SUC;
							handler.sendMessage(message);
						}
						else{
							Message message=new Message();
							message.what=GET_SHARESTR_FAIL;
							handler.sendMessage(message);
						}
					}
				}.start();
			break;
		default:
			Log.d(LOG_TAG,"onOptionsItemSelected,default.");
			// Unhandled items fall to the parent, and its return value is passed on.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	@Override
	public void onStart() {
		
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.i(LOG_TAG,"------------------------onResume-------------");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(LOG_TAG,"------------------------onPause-------------");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i(LOG_TAG,"------------------------onStop-------------");
		super.onStop();
	}
	

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG,"------------------------onDestroy-------------");
		super.onDestroy();
	}
	/**
	 * This lets other objects post codes such as START_LOADING_CHECKED to this activity.
	 */
	public Handler getOthersRecHandler(){
		return othersRecHandler;
	}
	/**
	 * The Handler is built during field initialisation without a Looper argument, so it binds to
	 * the thread that creates the activity; view and toast work in these cases runs there.
	 */
	private Handler othersRecHandler=new Handler(){
		public void handleMessage(Message msg){
			Log.i(LOG_TAG,"------------msg:"+msg.what);
			switch(msg.what){
			case START_LOADING_CHECKED:					
				// isVisible -1 means the viewer owns the task: the owner flag is 1, the mode is 0
				// and task_menu is used. 0 gives mode 0 with operations hidden and the reference
				// prompt shown. Any other value gives mode 1, operations hidden and
				// others_task_menu.
				isVisible=msg.getData().getInt("isVisible");
				int menuId=R.menu.others_task_menu;
				if(isVisible==-1){
					//任务创建者
					isProcOwner=1;
					timePieceDefineMode=0;
					menuId=R.menu.task_menu;
				}
				else if(isVisible==0){
					isProcOwner = 0;
					timePieceDefineMode = 0;
					menuId=R.menu.others_task_menu;
					hideOperationsForOthers();
					referenceThisTrack();
				}
				else{
					isProcOwner = 0;
					timePieceDefineMode = 1;
					hideOperationsForOthers();
				}
				MenuInflater inflater=getMenuInflater();
				// mMenu must already be set by onCreateOptionsMenu here, or the inflate has no
				// menu to fill.
				inflater.inflate(menuId, mMenu);
				Log.i(LOG_TAG,"handler,START_LOADING");
				//启动获取第一批过程数据
				loadProcessDataThread.start();
				progressBar.setVisibility(View.VISIBLE);
				break;
			case REF_FAIL:
				Toast.makeText(OthersTaskRecord.this, "倾听任务失败！", Toast.LENGTH_LONG).show();
				break;
			case REF_SUC:
				Toast.makeText(OthersTaskRecord.this, "倾听任务成功！", Toast.LENGTH_LONG).show();
				break;
			case ALREADY_REF:
				Toast.makeText(OthersTaskRecord.this, "已经在倾听该任务！", Toast.LENGTH_LONG).show();
				break;
			case REQUEST_COPY_TASK_SUC:
				// popuWindow is set by popuCopyTask, which is the only path into copyTask, so it
				// exists when this success code arrives.
				popuWindow.dismiss();
				Toast.makeText(OthersTaskRecord.this, "请求践行任务发送成功！", Toast.LENGTH_LONG).show();
				break;
			case REQUEST_COPY_TASK_FAIL:
				Toast.makeText(OthersTaskRecord.this, "请求践行任务发送失败！", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	/*
	 * 隐藏为管理任务准备的一些功能
	 * */
	private void hideOperationsForOthers(){
		// This removes the operation area and its gap, and drops the long-click listener so list
		// items offer no actions.
		findViewById(R.id.process_oper_wrap).setVisibility(View.GONE);
		findViewById(R.id.h_gap).setVisibility(View.GONE);
		lv.setOnItemLongClickListener(null);
	}
	private PopupWindow popuWindow;
	EditText requestContent;
	/**
	 * Each call builds a new popup and reassigns popuWindow and requestContent, which copyTask and
	 * the handler read later.
	 */
	public void popuCopyTask(){
		//加载复制任务请求的输入界面
		View popuView=getLayoutInflater().inflate(R.layout.copy_task, null);
		TextView copyTitle=(TextView) popuView.findViewById(R.id.copy_title);
		requestContent=(EditText) popuView.findViewById(R.id.request_content);
		copyTitle.setText("想要拥有相同的经历和体验吗？一定有你的理由！告诉 该任务的发布者，如果同意的话，这个任务就会被复制，成为你的任务了。");
		Button cancelBt=(Button) popuView.findViewById(R.id.do_cancle);
		Button sureBt=(Button) popuView.findViewById(R.id.do_sure);
		//将界面加载到浮动窗口
		popuWindow=new PopupWindow(popuView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
		//设置背景颜色
		popuWindow.setBackgroundDrawable(getDrawable());
		popuWindow.setOutsideTouchable(true);
		popuWindow.setAnimationStyle(R.style.AppBaseTheme);
		popuWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		popuWindow.update();
		System.out.println("-------------cancelBt:"+cancelBt);
		cancelBt.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				popuWindow.dismiss();
			}
		});
		sureBt.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				copyTask();
			}
		});
	}
	/**复制任务*/
	public void copyTask(){
		
		// Text that is empty or only whitespace is rejected with a toast, and no request is sent.
		String requestContentStr=requestContent.getText().toString();
		if(requestContentStr!=null&&!requestContentStr.trim().equals("")){
			new Thread(){
				public void run(){
					String result="";
					String url="https://www.taskhost.example/userTask/requestTaskCopy.action?";
					try{
					    Map<String, String> rawParams = new HashMap<String, String>();
					    // The field is read again on the worker thread, shadowing the outer local.
					    String requestContentStr=requestContent.getText().toString();
					    rawParams.put("taskId", taskId+"");
					    rawParams.put("responseUserId", taskUserId+"");
					    rawParams.put("requestContent", requestContentStr);
					    result=HttpUtil.postRequest(url, rawParams, user.getSessionId());
					    int re=Integer.parseInt(result);
					    // Only a reply of exactly 1 counts as success; any other number, or a
					    // non-numeric reply through the catch, sends REQUEST_COPY_TASK_FAIL, which
					    // leaves the popup open.
					    if(re==1){
							Message msg=new Message();
							msg.what=REQUEST_COPY_TASK_SUC;
							othersRecHandler.sendMessage(msg);
						}
						else{
							othersRecHandler.sendEmptyMessage(REQUEST_COPY_TASK_FAIL);
						}
					}catch(Exception e){
						e.printStackTrace();
						othersRecHandler.sendEmptyMessage(REQUEST_COPY_TASK_FAIL);
					}
				}
			}.start();
		}
		else{
			Toast.makeText(OthersTaskRecord.this, "请求内容不能为空。", Toast.LENGTH_LONG).show();
		}
		
	}
	
	 /**
	  * 获取背景图
	  * 
	  * */
	 private Drawable getDrawable(){
	    // The oval is painted with the transparent system colour, so the popup gets a background
	    // drawable with no visible fill.
	    ShapeDrawable bgdrawable=new ShapeDrawable(new OvalShape());
	    //获取默认画笔对象
	    bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));//设置默认的颜色
	    return bgdrawable;
	 }
}
