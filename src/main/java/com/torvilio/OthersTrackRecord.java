/*
 * An activity screen that shows a track, possibly owned by another user, on top of TrackRecord.
 * onCreate reads the product, company and value-type ids from the launching intent before the
 * parent's setup runs. A START_LOADING_CHECKED message on othersRecHandler then uses isVisible to
 * decide whether the viewer owns the track. It picks and inflates the options menu, sets the two
 * mode flags that loadRecords sends to the server, and starts the process-data loading thread.
 * Menu actions and the listen dialog run network calls on background threads, and each reports its
 * outcome to othersRecHandler as a message code, which becomes a toast.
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

public class OthersTrackRecord extends TrackRecord {
	static final String LOG_TAG = "OthersTrackRecord";
	/**
	 * Message codes handled by othersRecHandler; the loading signal is negative so it stays apart
	 * from the result codes 2 to 9.
	 */
	static final int START_LOADING_CHECKED = -1;
	static final int REQUEST_COPT_TRACK_SUC = 2;
	static final int LIGHT_MY_LIFE_SUC = 3;
	static final int LIGHT_MY_LIFE_FAIL = 4;
	static final int RE_LIGHT_MY_LIFE_SUC = 5;
	
	static final int REF_FAIL = 6;//倾听任务失败
	static final int REF_SUC = 7;//倾听任务成功
	static final int ALREADY_REF = 8;//已经在倾听该焦点
	static final int REQUEST_COPT_TRACK_FAIL = 9;//践行焦点请求发送失败
	
	private Menu mMenu;
	private PopupWindow popuWindow;
	EditText requestContent;
	
	/**
	 * Sent as the timePieceDefineMode query parameter by loadRecords; starts at 1 and is set to 0
	 * by the handler when isVisible is -1 or 0.
	 */
	private int timePieceDefineMode = 1;
	
	/**
	 * Becomes 1 only when the handler sees isVisible == -1, and is sent to the server as
	 * isProcOwner in loadRecords.
	 */
	private int isProcOwner = 0;
	
    /**
     * Filled from intent extras in onCreate; missing int extras give 0, and a missing
     * trackValueType stays null, which turns off the listen prompt in referenceThisTrack.
     */
    protected String trackValueType;
    protected int trackValueTypeId;
    protected int productId;
    protected int companyId;

	/**
	 * Runs before onCreate; isVisible starts at 2 until the START_LOADING_CHECKED message replaces
	 * it.
	 */
	public OthersTrackRecord(){
		this.needShowProcInfoFirst = true;
		this.isVisible = 2;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG,"onCreate");
		// The extras are read before super.onCreate, so they are already set for anything the
		// parent's onCreate triggers.
		productId = getIntent().getIntExtra("productId", 0);
    	companyId = getIntent().getIntExtra("companyId", 0);
    	trackValueTypeId = getIntent().getIntExtra("trackValueTypeId", 0);
    	trackValueType = getIntent().getStringExtra("trackValueType");
		super.onCreate(savedInstanceState);
	}
	
	
	private Handler othersRecHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(LOG_TAG,"------------msg:" + msg.what);
			switch(msg.what){
			case START_LOADING_CHECKED:
				// isVisible -1 means the viewer owns the track. 0 means another user's track with
				// timePieceDefineMode 0 plus the listen prompt, and any other value means another
				// user's track with timePieceDefineMode 1. Example: isVisible 0 with trackType 8
				// keeps others_track_menu, hides the owner operations and shows the dialog.
				isVisible = msg.getData().getInt("isVisible");
				int menuId = R.menu.others_track_menu;
				// trackType 6 switches to the public variant of whichever menu is chosen.
				if(trackType == 6){
					menuId = R.menu.public_others_track_menu;
				}
				Log.i(LOG_TAG,"handleMessage,isVisible:"+isVisible);
				if(isVisible == -1){
					isProcOwner = 1;
					timePieceDefineMode = 0;
					if(trackType != 6){
						menuId = R.menu.track_menu;
					}else{
						menuId = R.menu.public_track_menu;
					}
				}else if(isVisible == 0){
					isProcOwner = 0;
					timePieceDefineMode = 0;	
					 hideOperationsForOthers();
					 //提示倾听该焦点
					 referenceThisTrack();
					 
				}else{
					isProcOwner = 0;
					timePieceDefineMode = 1;
					 hideOperationsForOthers();
				}
				
				 // Inflation happens here into the menu kept by onCreateOptionsMenu, which itself
				 // inflates nothing, so menu items appear only after this message.
				 MenuInflater inflater = getMenuInflater();
				 inflater.inflate(menuId, mMenu);
				 
				Log.i(LOG_TAG,"handler,START_LOADING");
				//初始化历程节点
				loadProcessDataThread.start();
				progressBar.setVisibility(View.VISIBLE);
				break;
			case REQUEST_COPT_TRACK_SUC:
				// The copy popup is dismissed only on success; on failure it stays open with the
				// typed text.
				popuWindow.dismiss();
				Toast.makeText(OthersTrackRecord.this, "请求践行焦点发送成功！", Toast.LENGTH_LONG).show();
				break;
			case REQUEST_COPT_TRACK_FAIL:
				Toast.makeText(OthersTrackRecord.this, "请求践行焦点发送失败！", Toast.LENGTH_LONG).show();
				break;
			case LIGHT_MY_LIFE_SUC:
				Toast.makeText(OthersTrackRecord.this, "已经开始陪伴你，让它点亮你的生活！", Toast.LENGTH_LONG).show();
				break;
			case LIGHT_MY_LIFE_FAIL:
				Toast.makeText(OthersTrackRecord.this, "点亮生活失败！", Toast.LENGTH_LONG).show();
				break;
			case RE_LIGHT_MY_LIFE_SUC:
				Toast.makeText(OthersTrackRecord.this, "已经重新开始陪伴你！", Toast.LENGTH_LONG).show();
				break;
				
			case REF_FAIL:
				Toast.makeText(OthersTrackRecord.this, "倾听任务失败！", Toast.LENGTH_LONG).show();
				break;
			case REF_SUC:
				Toast.makeText(OthersTrackRecord.this, "倾听任务成功！", Toast.LENGTH_LONG).show();
				break;
			case ALREADY_REF:
				Toast.makeText(OthersTrackRecord.this, "已经在倾听该焦点！", Toast.LENGTH_LONG).show();
				break;
				
			}
		}
	};
	
	/**
	 * 提示倾听该焦点
	 */
	protected void referenceThisTrack() {
		if(trackType == 8 && trackValueType != null){
			new AlertDialog.Builder(this).setMessage("倾听到 "+trackValueType+" 价值焦点？")
			.setPositiveButton("是",                                           
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					addReference();
				}
			})
			.setNegativeButton("否", null).show();
		}
	}

	/**
	 * Sends the four ids as query parameters with no body, then maps the integer reply: 0 to
	 * REF_FAIL, 1 to REF_SUC, 2 to ALREADY_REF. Any other number posts nothing, and a non-numeric
	 * reply or a request error posts REF_FAIL.
	 */
	protected void addReference() {
		new Thread(){
			public void run(){
				String url = "https://www.tracks.example/userTask/addTrackValueRef.action?"
						+"trackValueTypeId="+trackValueTypeId+"&companyId="+companyId+"&productId="+productId+"&trackItemId="+trackId;
				System.out.println("----------------url:"+url);
				try {
					String result = HttpUtil.postRequest(url, null,user.getSessionId());
					int int_result = Integer.parseInt(result);
					if(int_result == 0) {
						Message message = new Message();
			            message.what = REF_FAIL;
			            othersRecHandler.sendMessage(message);
					} else if(int_result == 1){
						Message message = new Message();
			            message.what = REF_SUC;
			            othersRecHandler.sendMessage(message);
					} else if(int_result == 2){
						Message message = new Message();
			            message.what = ALREADY_REF;
			            othersRecHandler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
		            message.what = REF_FAIL;
		            othersRecHandler.sendMessage(message);
				}
			}
		}.start();
	}

	
	
	@Override
	protected void initTrackInfoFragment() {
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		
		OthersTrackInfoFragment othersTrackInfoFragment = new OthersTrackInfoFragment();
		othersTrackInfoFragment.setNeedStartProcDataLoading(true);
		othersTrackInfoFragment.setTrackInfoFragToProClickListener(this);
		transaction.add(R.id.track_record, othersTrackInfoFragment, "trackInfo");
		transaction.commit();
		Message message = new Message();
        message.what = TrackInfoFragment.START_LOADING;
        othersTrackInfoFragment.handler.sendMessage(message);
        
	    this.trackInfoFragment = othersTrackInfoFragment;
	    
	    
	}
	
	@Override
    protected void loadRecords(){
    	isLoading = true;
    	System.out.println("---------------offset:"+lastItemPosition);
		String url = "https://www.tracks.example/mobileTask/findMProcessDataInTimePeriod.action?trackId="+trackId+"&offset="+lastItemPosition+"&maxsize="+lvPageSize+
				"&timePieceDefineMode="+timePieceDefineMode+"&isProcOwner="+isProcOwner;
		try {
			// The list is only created here, never filled, so later code can rely on it being
			// non-null.
			if(recordList == null) {
				recordList = new ArrayList<>();
			}
			
			String dataListStr = HttpUtil.getRequest(url,user.getSessionId());
			Log.i(LOG_TAG,"dataListStr:"+dataListStr);
			if(dataListStr != null && !dataListStr.equals("")){
				JSONTokener jsonParser = new JSONTokener(dataListStr);
				
				jsonObj = (JSONObject) jsonParser.nextValue();
				visibleRight = jsonObj.getInt("visibleRight");
				cycleScope = jsonObj.getInt("cycleScope");
				// cycleEnd is read only when cycleScope is not -1 and otherwise keeps its earlier
				// value.
				if(cycleScope != -1)
					cycleEnd = jsonObj.getString("cycleEnd");
				
				// The period is parsed only on the first page, while processPeriodBeginTime is
				// null. Example: a begin of 10:00 and an end of 12:00 on the same day give
				// proTimeL = 7,200,000 ms and proBTime = the begin instant in ms.
				if(processPeriodBeginTime == null){
					processPeriodBeginTimeStr = jsonObj.getString("processPeriodBeginTime");
					processPeriodEndTimeStr = jsonObj.getString("processPeriodEndTime");
					processPeriodBeginTime = TimeUtil.StringToDate(processPeriodBeginTimeStr);
					processPeriodEndTime = TimeUtil.StringToDate(processPeriodEndTimeStr);
					proTimeL = processPeriodEndTime.getTime() - processPeriodBeginTime.getTime();
					proBTime = processPeriodBeginTime.getTime();
				}
			}else{
				jsonObj = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is only stored for the handler to fill later; returning true still lets it be
		// shown.
		mMenu = menu;
		Log.i(LOG_TAG,"onCreateOptionsMenu");
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows pause when this screen's taskId is the running one in AlertFragmentActivity and
		// play otherwise. This is skipped when the current menu has no such item, including before
		// the handler has inflated one.
		if(menu.findItem(R.id.action_proc_run) != null) {
			if(AlertFragmentActivity.runningTaskId == taskId) {
				menu.findItem(R.id.action_proc_run).setIcon(R.drawable.w_playback_pause);
			} else {
				menu.findItem(R.id.action_proc_run).setIcon(R.drawable.w_playback_play);
			} 
		}
		
		Log.i(LOG_TAG,"onPrepareOptionsMenu");
		return true;
	}
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Intent intent = new Intent();
	    // Stays true for every item handled here; only the default case takes the parent's answer.
	    boolean restul = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            break;
	    	case R.id.action_light:
	    		lightMyLife();
	            break;
	        case R.id.action_ref:
	        	intent = new Intent(this,ReferenceToTracks.class);
	        	intent.putExtra("trackId", trackId);
		    	intent.putExtra("trackType", trackType);
		    	startActivityForResult(intent, 1);
	        	break;
	    	case R.id.action_private_msg:
	    		System.out.println("------------OthersTrack PrivateMsg");
	    		System.out.println("------------trackId:"+trackId);
	    		System.out.println("------------trackUserId:"+trackUserId);
				intent = new Intent(this, PrivateMsg.class);
				intent.putExtra("userId", trackUserId);
				intent.putExtra("dataId", trackId);
				intent.putExtra("type", 2);
				intent.putExtra("data_type", 3);
				intent.putExtra("taskOrTrackUserId", trackUserId);
				
				startActivity(intent);
				break;
	    	case R.id.action_copy:
	    		popuCopyTrack();
	    		break;
	    	case R.id.action_qr_code:
	    		QrCodeImgShowWindow popuQrCode = new QrCodeImgShowWindow(OthersTrackRecord.this, 
						"http://www.tracks.example/img/get-qrcode?trackItemId="+trackId);
	    		
				popuQrCode.popuShow();
				break;
	    		
	    	case R.id.action_proc_propose:
	    		intent.setClass(this, Propose.class);
		    	intent.putExtra("taskId", taskId);
		    	startActivityForResult(intent, 1);
	    		break;
	    	case R.id.action_track_share_sinna:
	    		// The share string is built off the main thread and reported to the parent's
	    		// handler as GET_SHARESTR_SUC if non-null and GET_SHARESTR_FAIL if null.
	    		new Thread(){
	    			public void run(){
	    				shareStr = CommonUtil.getShareStr(0, 2,trackId,  user.getSessionId());
	    				if(shareStr != null){
	    					Message message = new Message();
	    		        	message.what = GET_SHARESTR_SUC;
	    		        	handler.sendMessage(message);
	    				}else{
	    					Message message = new Message();
	    		        	message.what = GET_SHARESTR_FAIL;
	    		        	handler.sendMessage(message);
	    				}
	    			}
	    		}.start();
	    		
	    		
	    		break;
	        default:
	            restul = super.onOptionsItemSelected(item);
	    }
	    
	    return restul;
	}
	
	/**
	 * Builds the copy-request popup and keeps its EditText in requestContent for copyTask. The
	 * popup goes into popuWindow so the success message can dismiss it. Cancel dismisses it and
	 * confirm calls copyTask.
	 */
	public void popuCopyTrack(){
		View popuView =  getLayoutInflater().inflate(R.layout.copy_task, null);
		TextView copyTitle = (TextView)popuView.findViewById(R.id.copy_title);
		requestContent = (EditText)popuView.findViewById(R.id.request_content);
		
		copyTitle.setText("想要拥有相同的经历和体验吗？一定有你的理由！告诉 该任务的发布者，如果同意的话，这个任务就会被复制，成为你的任务了。");
		
		Button cancelBt = (Button)popuView.findViewById(R.id.do_cancle);
		Button sureBt = (Button)popuView.findViewById(R.id.do_sure);
		
		popuWindow = new PopupWindow(
				popuView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, true);
		
		// getDrawable supplies a transparent oval, so nothing visible is drawn behind the inflated
		// layout.
		popuWindow.setBackgroundDrawable(getDrawable());
		popuWindow.setOutsideTouchable(true);
		popuWindow.setAnimationStyle(R.style.AppBaseTheme);
		
		popuWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		popuWindow.update();
		
		System.out.println("-------------cancelBt:"+cancelBt);
		cancelBt.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				popuWindow.dismiss();
			}
		});
		sureBt.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				copyTask();
			}
		});
	}
	
	/**
	 * A blank or whitespace-only request only shows a toast and sends nothing. Otherwise it posts
	 * trackItemId, responseUserId and requestContent; a reply of 1 posts REQUEST_COPT_TRACK_SUC,
	 * and any other number or an error posts REQUEST_COPT_TRACK_FAIL.
	 */
	public void copyTask(){
		String requestContentStr = requestContent.getText().toString();
		if(requestContentStr == null || requestContentStr.trim().equals("")){
			Toast.makeText(this, "请求内容不能为空。", Toast.LENGTH_LONG).show();
		}else{
			new Thread(){
				public void run(){
					String url = "https://www.tracks.example/file/requestTrackCopy.action?";
					try {
						Map<String,String> rawParams = new HashMap<String,String>();
						String requestContentStr = requestContent.getText().toString();
						rawParams.put("trackItemId", trackId+"");
						rawParams.put("responseUserId", trackUserId+"");
						rawParams.put("requestContent", requestContentStr);
						
						String result =  HttpUtil.postRequest(url, rawParams,user.getSessionId());
						
						int state = Integer.parseInt(result);
						if(state == 1){
			        		Message msg = new Message();
				            msg.what = OthersTrackRecord.REQUEST_COPT_TRACK_SUC;
				            othersRecHandler.sendMessage(msg);
			        	}else{
			        		othersRecHandler.sendEmptyMessage(REQUEST_COPT_TRACK_FAIL);
			        	}
					} catch (Exception e) {
						e.printStackTrace();
						othersRecHandler.sendEmptyMessage(REQUEST_COPT_TRACK_FAIL);
					}
				}
			}.start();
		}
	}

	@Override
	public void lightMyLife() {
		new Thread(){
			public void run(){
				try {
					String url = "https://www.tracks.example/file/addReferenceForLightMyLife.action?";
					Map<String,String> rawParams = new HashMap<String,String>();
					rawParams.put("trackId", trackId+"");
					
					String result =  HttpUtil.postRequest(url, rawParams,user.getSessionId());
					
					int state = Integer.parseInt(result);
					if(state == 0){
		        		Message msg = new Message();
			            msg.what = OthersTrackRecord.LIGHT_MY_LIFE_FAIL;
			            othersRecHandler.sendMessage(msg);
		        	}else if(state == 1){
		        		Message msg = new Message();
			            msg.what = OthersTrackRecord.LIGHT_MY_LIFE_SUC;
			            othersRecHandler.sendMessage(msg);
		        	}else if(state == 2){
		        		Message msg = new Message();
			            msg.what = OthersTrackRecord.RE_LIGHT_MY_LIFE_SUC;
			            othersRecHandler.sendMessage(msg);
		        	}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
		            msg.what = OthersTrackRecord.LIGHT_MY_LIFE_FAIL;
		            othersRecHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * This takes no arguments, so it is separate from Context.getDrawable(int) and is used only
	 * for the popup background.
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(getResources().getColor(
				android.R.color.transparent));
		return bgdrawable;
	}
	/**
	 * These lifecycle overrides only log and delegate to the parent.
	 */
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
	 * Lets code that holds this activity post the message codes above to the same handler.
	 */
	public Handler getOthersRecHandler() {
		return othersRecHandler;
	}
	
	/**
	 * Used for both non-owner cases: it hides the operation bar and its gap and removes the list's
	 * long-click handler.
	 */
	private void hideOperationsForOthers(){
		findViewById(R.id.process_oper_wrap).setVisibility(View.GONE);
		findViewById(R.id.h_gap).setVisibility(View.GONE);
		lv.setOnItemLongClickListener(null);
	}

	
}
