/*
 * Reuses the whole task-binding screen for tracks: layout, adapter, tick handling, recover link
 * and result code come from ReferenceToTasks. It swaps in a loader that fetches candidate tracks
 * for the trackId passed in, a second handler that parses "trackMaps" into the same refToTaskList,
 * and an addReference that posts the choices to the track endpoint. Ticked new candidates are
 * still stored in refTaskIds, keyed by each track entry's "id", and sent as bTrackATId.
 */
package com.torvilio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.torvilio.common.ResultCode;
import com.torvilio.util.HttpUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 绑定  XXX  与  YYY  轨迹
 */
public class ReferenceToTracks extends ReferenceToTasks {
	
	/**
	 * Hides the parent's field: only code written in this class logs under this tag, while
	 * inherited code such as the adapter keeps the parent's.
	 */
	final static String LOG_TAG = "ReferenceToTracks";
	
	private int trackId; // 上一界面传过来的焦点id
	private int trackType; // 上一界面传过来的焦点类型，5：跟我来类型
	
//									**************** onCreate **************
	
	protected void onCreate(Bundle savedInstanceState)
	{
		// Read before super.onCreate, because that call ends with findRef, which here starts the
		// thread that builds the URL from trackId.
		trackId = getIntent().getIntExtra("trackId", 0); // 上一界面传过来的焦点id
		trackType = getIntent().getIntExtra("trackType", 0);
		super.onCreate(savedInstanceState);
		
		// Runs after super.onCreate, so this text replaces any task notice set there.
		if(trackType == 5){ // 5：跟我来类型的焦点
			notices.setText("倾听跟我来类型的焦点会在该焦点的直属任务执行的时候提醒你执行绑定到的焦点的直属任务。");
			notices.setVisibility(View.VISIBLE);
		}
	}


	
	public void findRef(){
		new Thread(){
			public void run() {
				findRefTracks();
				
			};
		}.start();
	}
	
	
	/**
	 * Success needs a JSON object whose "state" is above 0; any exception or a lower state ends in
	 * LOADING_FAIL.
	 */
	public void findRefTracks(){
		
		String url = "https://www.taskapp.example/file/findUserTracksForReference.action?trackId=" + trackId ; // 新建焦点绑定倾听
		
		try
		{
			String dataListStr = HttpUtil.getRequest(url , user.getSessionId());
			JSONTokener jsonParser = new JSONTokener(dataListStr);
			jsonObj = (JSONObject) jsonParser.nextValue();
			Log.v(LOG_TAG, "jsonObj:" + jsonObj);
			
			int state = jsonObj.getInt("state");
			if (state > 0)
			{
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				// Success goes to trackHandler, which knows the track keys. Failure below still
				// uses the inherited handler, whose LOADING_FAIL branch hides the spinner and
				// shows the toast.
				trackHandler.sendMessage(message);
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Message message = new Message();
		message.what = LOADING_FAIL;
		handler.sendMessage(message);	
	}
	
//									*********************** onClick ***********************
	
	public void addReference(){
		
		if(stopRefIds.size() == 0 && refTaskIds.size() == 0){
			finish();
			return;
		}

			new Thread(){
				public void run() {
					StringBuilder stopSb = new StringBuilder();
					for (Iterator it = stopRefIds.keySet().iterator(); it.hasNext(); )
					{
						int id = (Integer)it.next();
						stopSb.append("&referenceId=").append(id);
					}
					
					StringBuilder boundTaskSb = new StringBuilder();
					for (Iterator it2 = refTaskIds.keySet().iterator(); it2.hasNext(); )
					{
						int id2 = (Integer)it2.next();
						// Same query layout as the task version with a renamed parameter:
						// refTaskIds {3} gives &bTrackATId=3.
						boundTaskSb.append("&bTrackATId=").append(id2);
					}

					String url = "https://www.taskapp.example/file/addTrackReference.action?userA=" + user.getUserId() + "&referenceTrack=" +  trackId
							+ stopSb.toString() + boundTaskSb.toString();
					
					System.out.println("----------------url:" + url);
					
					try
					{
						String result = HttpUtil.postRequest(url , null , user.getSessionId());
						
						Intent intent = getIntent();
						// Same result code as task binding, so the caller reads do_ref the same
						// way.
						ReferenceToTracks.this.setResult(ResultCode.REF_TO_TASK, intent);
						
						if(Integer.parseInt(result) > 0)	
							intent.putExtra("do_ref", 1);
						else
							intent.putExtra("do_ref", -1);
						
						finish();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Intent intent = getIntent();
						intent.putExtra("do_ref", -1);
						ReferenceToTracks.this.setResult(ResultCode.REF_TO_TASK, intent);
						finish();
					}
					
				};
			}.start();
	}
	
//									************************* handler ***************************
	@SuppressLint("HandlerLeak")
	Handler trackHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only LOADING_SUCCESS is sent to this handler; the other codes go to the inherited
			// one.
			if (msg.what == LOADING_SUCCESS)
			{
				progress_bar.setVisibility(View.GONE);
				if (refToTaskList == null)
					refToTaskList = new ArrayList<JSONObject>();

				try
				{	
					int size = jsonObj.getInt("size");
					System.out.println("----------jsonObj:" + jsonObj);
					if (size > 0)
					{
						JSONObject trackMaps = jsonObj.getJSONObject("trackMaps");
						// Keys run from trackMap0 upward: with length 2 the loop reads trackMap0
						// and trackMap1. A gap throws, and the entries already added are kept.
						for (int i = 0; i < trackMaps.length(); i++)
						{
							JSONObject trackMap = trackMaps.getJSONObject("trackMap" + i);
							refToTaskList.add(trackMap);
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				if (refToTaskList.size() > 0)
				{
					noData.setVisibility(View.GONE);
					refToTasksAdapter.notifyDataSetChanged();
				}
				else
				{
					noData.setVisibility(View.VISIBLE);
					noData.setText("目前还没有可倾听的任务！");
				}
			}
			
			handler.removeMessages(0);
		}
	};
	


}
