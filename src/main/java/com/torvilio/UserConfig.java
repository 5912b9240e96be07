/*
 * Settings screen for the signed-in user. It shows the avatar with rounded corners, the name and
 * the version, and sends taps on every settings row through one onClick switch. Depending on the
 * row, that switch opens a sub-activity, clears the internal cache, checks for updates, opens the
 * store page or asks to log out. The profile row opens a centered popup whose two entries also go
 * through onClick and close the popup. onActivityResult redisplays the avatar when an edit returns
 * ResultCode.UP_USER_FACE, and resume and pause report this page to Umeng analytics.
 */
package com.torvilio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvilio.adapter.ImageAdapter;
import com.torvilio.common.ResultCode;
import com.torvilio.util.DataCleanUtil;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.version.update.UpdateManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class UserConfig extends AlertFragmentActivity implements View.OnClickListener {
	static final String LOG_TAG = "UserConfig";
    OnHeadlineSelectedListener mCallback;
	private Thread loadThread;
	private ProgressDialog proDialog;
	JSONObject userMsgObj;
	ImageView userFaceIv;
	TextView user_name,user_info_config,account_config,clear_cache,feedback,check_version,evaluate_us,about_us,logout,show_version,recommend,task_config,third_bind;
	LinearLayout up_version;
	static final int LOADING_SUCCESS = 1;      //加载成功
	/**
	 * Created by popuInfoCfg. The cfg_info and cfg_face branches of onClick dismiss it; those
	 * views exist only inside this popup.
	 */
	PopupWindow popupWindow;
	private DisplayImageOptions options;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------UserConfig onCreate");
	    super.onCreate(savedInstanceState);
	    ImageLoadingListener animateFirstListener = new ImageAdapter.AnimateFirstDisplayListener();

		// Placeholder images for loading, empty URI and failure; images cached in memory but not
		// on disk; corners drawn with radius 10.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				// 加载图片时会显示这张照片
				.showImageForEmptyUri(R.drawable.ic_empty)
				// 没有图片资源时会显示这张照片
				.showImageOnFail(R.drawable.ic_error)
				// 加载图片出现问题，会显示这照照片
				.cacheInMemory(true)
				// 是否缓存都内存中
				.cacheOnDisk(false).considerExifParams(true)
				// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.displayer(new RoundedBitmapDisplayer(10)).build();
		
	    setContentView(R.layout.user_config);
	    
	    userFaceIv = (ImageView) this.findViewById(R.id.user_face);
	    // The avatar URL is built from the inherited user's id.
	    ImageLoader.getInstance().displayImage("http://www.taskapp.example/img/getImg.action?userId="+user.getUserId(),userFaceIv,options,animateFirstListener);
		
		user_name = (TextView) this.findViewById(R.id.user_name);
		user_name.setText(user.getUserName());
		user_info_config = (TextView) this.findViewById(R.id.user_info_config);
		account_config = (TextView) this.findViewById(R.id.account_config);
		clear_cache = (TextView) this.findViewById(R.id.clear_cache);
		feedback = (TextView) this.findViewById(R.id.feedback);
		check_version = (TextView) this.findViewById(R.id.check_version);
		up_version = (LinearLayout) this.findViewById(R.id.up_version);
		show_version = (TextView) this.findViewById(R.id.show_version);
		evaluate_us = (TextView) this.findViewById(R.id.evaluate_us);
		about_us = (TextView) this.findViewById(R.id.about_us);
		logout = (TextView) this.findViewById(R.id.logout);

		user_info_config.setOnClickListener(this);
		account_config.setOnClickListener(this);
		clear_cache.setOnClickListener(this);
		feedback.setOnClickListener(this);
		up_version.setOnClickListener(this);
		evaluate_us.setOnClickListener(this);
		about_us.setOnClickListener(this);
		logout.setOnClickListener(this);
		
		// Reads NEED_UPDATE from the "USERS" preferences, defaulting to false. When set it shows
		// "NEW"; otherwise it shows the current version name in gray, prefixed with "v".
		boolean update = PreferenceUtil.getBoolean(this, "USERS", "NEED_UPDATE", false);
		if(update){
			show_version.setText("NEW");
		}else{
			show_version.setTextColor(this.getResources().getColor(R.color.darkGray));  //设置字体颜色
			show_version.setText("v"+UpdateManager.getVersionName(this));
		}
		
	}

	/**
	 * Only clears pending messages with the same what code; no code path acts on their content.
	 */
	Handler handler = new Handler(){
		       @Override  
		public void handleMessage(Message msg) {  
			int what = msg.what;
			handler.removeMessages(msg.what);
		}  
	};
		
	/**
	 * Asks for confirmation first. "Yes" runs a LogoutHandler on a new thread so the work stays
	 * off the UI thread, and "No" only closes the dialog.
	 */
	public void logout(){
  		new AlertDialog.Builder(this).setMessage("退出当前账户？").setPositiveButton("是", new DialogInterface.OnClickListener() {  
  	         @Override  
  	         public void onClick(DialogInterface dialog, int whichButton) {  
  	        	 Thread logOut = new Thread(new LogoutHandler());
  	        	 logOut.start();
  	         }  
  	    }).setNegativeButton("否", null).show();
	}
	
	public void popuInfoCfg(){
		View popuView = this.getLayoutInflater().inflate(R.layout.user_info_cfg_oper, null);
		 // The fourth argument makes the popup focusable, so it takes key and touch input while
		 // shown.
		 popupWindow = new PopupWindow(popuView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		 popupWindow.setBackgroundDrawable(getDrawable());
		 popupWindow.setOutsideTouchable(true); //设置其他地方可触摸，点击外部时popupWindow消失。
		 // Centered over the whole window by anchoring to the decor view.
		 popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		 popupWindow.update();
		 // Listeners are attached after showing; both entries are handled by this activity's
		 // onClick.
		 TextView cfg_info = (TextView) popuView.findViewById(R.id.cfg_info);
		 TextView cfg_face = (TextView) popuView.findViewById(R.id.cfg_face);
		 cfg_info.setOnClickListener(this);
		 cfg_face.setOnClickListener(this);
	}
	
	private Drawable getDrawable(){
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());    
		bgdrawable.getPaint().setColor(this.getResources().getColor(android.R.color.transparent));//此处可以设置颜色 android.graphics.Color.TRANSPARENT
		return bgdrawable;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this result code triggers a reload. The returning activity must then supply an
		// Intent carrying "faceImgUrl".
		if(resultCode == ResultCode.UP_USER_FACE){
			String faceImgUrl = data.getStringExtra("faceImgUrl");
			ImageLoader.getInstance().displayImage(faceImgUrl, userFaceIv, options, null);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onStart(){
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	    // The page-start/page-end pair brackets exactly the time this screen is in the foreground.
	    MobclickAgent.onPageEnd("UserConfig");
	    MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    MobclickAgent.onPageStart("UserConfig");
	    MobclickAgent.onResume(this);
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
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.user_info_config:      //编辑个人信息
			popuInfoCfg();
			break;
		case R.id.account_config:      	//账户设置
			Intent intent4 = new Intent(this, EditUserAccount.class);
            // Every sub-activity is started with request code 1, so onActivityResult can tell
            // results apart only by resultCode.
            this.startActivityForResult(intent4, 1);
			break;
		case R.id.clear_cache:          //清空缓存
			System.out.println("------------clear_cache");
			// Cleaning runs on the UI thread between showing and dismissing the dialog within this
			// same call.
			proDialog = ProgressDialog.show(this, "", "正在清理……");
			DataCleanUtil.cleanInternalCache(this);
			proDialog.dismiss();
			break;
		case R.id.feedback:             //意见反馈
			Intent intent5 = new Intent(this, Feedback.class);
            this.startActivityForResult(intent5, 1);
			break;
		case R.id.up_version:           //检查更新
			UpdateManager manager = new UpdateManager(this);
			manager.showUpdateDialog();
			break;
		case R.id.evaluate_us:          //评分软件
			// Opens this app's own store page, built from the package name; NEW_TASK lets the
			// store open in its own task.
			Uri uri = Uri.parse("market://details?id=" + this.getPackageName());         
		    Intent intent3 = new Intent(Intent.ACTION_VIEW, uri);         
		    intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);         
		    startActivity(intent3);
			break;
		case R.id.about_us:             //关于我们
			Intent intent2 = new Intent(this, AboutUS.class);
            this.startActivityForResult(intent2, 1);
			break;
		case R.id.logout:               //退出登录
			logout();
			break;
		case R.id.cfg_info:                   //修改资料
			Intent intent = new Intent(this, EditUserInfo.class);
            this.startActivityForResult(intent, 1);
            popupWindow.dismiss();
			break;
		case R.id.cfg_face:                   //修改头像
			Intent intent1 = new Intent(this, EditUserFace.class);
            this.startActivityForResult(intent1, 1);
            popupWindow.dismiss();
			break;
		}
	}
	
	// Our interface to communicate with its host activity
	public interface OnHeadlineSelectedListener {
	    public void onArticleSelected(int position);
	}
}
