/*
 * Profile tab showing the user's avatar, name and a fixed intro line. onCreate copies the user id
 * and name from the inherited user, keeps the instance across activity recreation and starts a
 * thread. That thread calls loadUserDynamicMsg and then posts LOADING_SUCCESS, which the handler
 * only clears. onCreateView inflates the layout and loads the avatar with the project's own
 * ImageLoader from com.torvilio.util. LoginHandler is a Runnable that passes the per-user
 * preferences to CommonUtil.autoLogin.
 */
package com.torvilio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvilio.util.CommonUtil;
import com.torvilio.util.ImageLoader;
import com.torvilio.util.PreferenceUtil;

import org.json.JSONObject;

public class UserFragment extends BaseFragment implements View.OnClickListener {
	static final String LOG_TAG = "UserFragment";
	
    OnHeadlineSelectedListener mCallback;
    private View fragLayout;
	private Thread loadThread;
	
	LinearLayout userInfo,otherInfo;
	TextView userNameTV;   //用户昵称
	TextView userIntroTV;  //个性签名
	ImageView userFaceIv;  //用户头像
    TextView userMsgTV;    //消息
    TextView photosTV;     //照片
    TextView focusPostTV;  //关注
    TextView fansCountTV;  //粉丝
    TextView tagsTV;       //标签
    
    JSONObject jsonObj;
    
    private String userName;
    private int userId;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreate");
        super.onCreate(savedInstanceState);
        // Cached once here and reused by every onCreateView, including after rotation, because the
        // retained instance skips onCreate.
        userId = user.getUserId();
        userName = user.getUserName();
        // Keeps this fragment instance across activity recreation, so onCreate and onDestroy are
        // not called again for a configuration change.
        setRetainInstance(true); 
        new Thread(){		
			@Override
			public void run() {
				loadUserDynamicMsg();
				// Posted right after loadUserDynamicMsg returns on the worker thread.
				Message message = new Message();
				message.what = LOADING_SUCCESS;
				handler.sendMessage(message);
			}
		}.start();
    }
    
	/**
	 * Removes any further queued messages with the received code; it updates no views.
	 */
	Handler handler = new Handler(){
		       @Override  
		public void handleMessage(Message msg) {  
			int what = msg.what;
			handler.removeMessages(msg.what);
		}  
	};
	
	static final int LOADING_SUCCESS = 1;      //加载成功

    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreateView");
    	// attachToRoot is false because the fragment manager attaches the returned view to the
    	// container itself.
    	fragLayout = inflater.inflate(R.layout.user_tab_content, container, false);
    	userFaceIv = (ImageView) fragLayout.findViewById(R.id.user_face);
    	// A new loader is built each time the view is created, using the hosting activity as its
    	// context.
    	ImageLoader imageLoader = new ImageLoader(this.getActivity());
		imageLoader.DisplayImage("http://www.taskapp.example/img/getImg.action?userId="+userId, userFaceIv);
		
		userNameTV = (TextView) fragLayout.findViewById(R.id.user_name);
		userIntroTV = (TextView) fragLayout.findViewById(R.id.user_intro);
		userNameTV.setText(userName);
		// The intro text is a fixed string and not read from user data.
		userIntroTV.setText("简介:用户的简介哦……");
    	
    	return fragLayout;  
    }
    
	private void fillInfo(){
	}
	
	private void loadUserDynamicMsg(){
	}

	@Override
	public void onAttach(Activity activity){
		Log.i(LOG_TAG, "------------------------onAttach-------------");
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------requestCode:"+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
    }
	
    @Override
    public void onResume(){
		Log.i(LOG_TAG, "------------------------onResume-------------");
		super.onResume();
    }
    
    @Override
    public void onPause(){
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();
    }
    
    @Override
    public void onStop(){
		Log.i(LOG_TAG, "------------------------onStop-------------");
		super.onStop();
	}
	
    @Override
	public void onDestroy(){
		Log.i(LOG_TAG, "------------------------onDestroy-------------");
		super.onDestroy();
	}
	
    @Override
	public void onDetach(){
		Log.i(LOG_TAG, "------------------------onDetach-------------");
		super.onDetach();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.user_face:
	
			break;
		case R.id.user_name:
			
			break;
		}
		
	}
	
	// Our interface to communicate with its host activity
	public interface OnHeadlineSelectedListener {
	    public void onArticleSelected(int position);
	}
	
	/**
	 * Opens the preferences file named "userInfo_" plus the user id, for example "userInfo_42",
	 * and hands it to autoLogin. getActivity() is null once the fragment is detached, so this must
	 * run while attached. Any exception is only printed.
	 */
	class LoginHandler implements Runnable{
		JSONObject jsonObj = null;

		@Override
		public void run() {
			try {
				SharedPreferences sharedPreferences = PreferenceUtil.getSharePreferences(getActivity(), "userInfo_"+user.getUserId());
				CommonUtil.autoLogin(sharedPreferences);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
