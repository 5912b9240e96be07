/*
 * Activity that shows the new_service layout for the service name passed in the "service" intent
 * extra. The action bar's up button finishes it. Between onResume and onPause it reports a page
 * start and end and the session time to MobclickAgent analytics, keyed by LOG_TAG plus the service
 * name. Its click and touch handlers only read the view id, and the touch handler consumes the
 * event.
 */
package com.torvilio.process.services;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.torvilio.AlertFragmentActivity;
import com.torvilio.R;
import com.umeng.analytics.MobclickAgent;

public class NewService extends AlertFragmentActivity implements View.OnClickListener,View.OnTouchListener {
	static final String LOG_TAG = "NewService";
	private String serviceName;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Null when the extra is absent; the page names below then end in "null".
		serviceName=getIntent().getStringExtra("service");
		Log.i(LOG_TAG, "onCreate,serviceName:"+serviceName);
		setContentView(R.layout.new_service);
		
		Log.v(LOG_TAG, "onCreate");
		setUpActionBar();
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every menu item reports handled; only the home button does anything.
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        break;
	    }
	    return true;
	}
	
	@Override   
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id=v.getId();
		
		// Consumes every touch on any view this listener is attached to.
		return true;
	}
 
	@Override
	public void onResume(){
		Log.i(LOG_TAG, "------------------------onResume-------------");
		super.onResume();
		// The same LOG_TAG plus serviceName string is passed to onPageEnd in onPause, so start and
		// end pair up.
		MobclickAgent.onPageStart(LOG_TAG+serviceName); //统计页面
	    MobclickAgent.onResume(this);          //统计时长
	}
	
	@Override
	public void onPause(){
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();
		MobclickAgent.onPageEnd(LOG_TAG+serviceName);
	    MobclickAgent.onPause(this);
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
	
	private void setUpActionBar() {
		// Turns on the up arrow, which onOptionsItemSelected handles as home, and sets standard
		// navigation.
		ActionBar actionBar = getSupportActionBar();
		Log.i(LOG_TAG, "actionBar.getNavigationMode:"+actionBar.getNavigationMode());
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
}
