/*
 * Runs the main screen, where three fragments (tracks, tasks, BBS) sit in a ViewPager kept in step
 * with action-bar tabs. Swiping selects the matching tab, and each tab's listener gets the pager
 * id and its page index. onCreate builds the action bar, the pager and then the tabs, in that
 * order. Between onStart and onStop a receiver listens for the NEWDATA broadcast; when it reports
 * lightened data, the receiver broadcasts a stop-lighten command and marks LIGHT_STATE. Results
 * from launched screens pick the page to show and may restart the tracks loading thread, while
 * reflection forces the overflow menu and its icons to show.
 */
package com.torvilio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.internal.view.menu.ActionMenuPresenter;
import android.support.v7.internal.view.menu.BaseMenuPresenter;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.support.v7.internal.view.menu.MenuPresenter;
import android.support.v7.internal.widget.ActionBarView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.TimeUtil;
import com.torvilio.common.UpdateAlertConstant;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main screen: shows the tracks, tasks and BBS pages in a view pager that is
 * driven by the action bar's tabs.
 */
public class MainActivity extends AlertFragmentActivity {
	static final String LOG_TAG = "MainActivity";
	/**
	 * Created afresh in each onStart and unregistered in onStop; dataReceiverIsRegisterd guards
	 * the unregister, since unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	DataReceiver dataReceiver;
	/**
	 * TAB_INDEX_COUNT is both the adapter's page count and, through setUpTabs, the number of tabs,
	 * so the three indexes below must stay within 0..COUNT-1.
	 */
	private static final int TAB_INDEX_COUNT = 3;
	private static final int TAB_INDEX_ONE = 0;
	private static final int TAB_INDEX_TWO = 1;
	private static final int TAB_INDEX_THREE = 2;
	private ViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;
	/**
	 * Set to 0 by showLightenData and to 1 by lightenLight.
	 */
	private int LIGHT_STATE = 0;
	/**
	 * getItem hands out these instances when pages are first created; instantiateItem then
	 * replaces them with whatever fragment the pager actually shows, so onActivityResult reaches
	 * the live pages.
	 */
	private TracksFragment tracksFragment = new TracksFragment();
	private TasksFragment tasksFragment = new TasksFragment();
	private BBSFragment bBSFragment = new BBSFragment();
	boolean dataReceiverIsRegisterd = false;

	/**
	 * Chooses between the plain and "new" user icon in onPrepareOptionsMenu.
	 */
	private boolean hasNewMsg = false;

	static final int HANDLER_TEST = 1;

	/**
	 * A Handler built without a Looper binds to the creating thread, here the main thread;
	 * HANDLER_TEST only logs that thread's id.
	 */
	Handler indexHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case HANDLER_TEST:
				Log.d(LOG_TAG, "The handler thread id = "
						+ Thread.currentThread().getId() + "/n");
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_tracks_layout);

		// Per-user preferences live in a file named after the inherited user's id, e.g. user 42
		// reads "TorvilioAndroidCommon_42".
		int taskId = PreferenceUtil.getInt(this, "TorvilioAndroidCommon_"
				+ user.getUserId(), "RUNNING_TASK_ID");
		String startTime = PreferenceUtil.getString(this,
				"TorvilioAndroidCommon_" + user.getUserId(),
				"RUNNING_START_TIME");
		String stopTime = PreferenceUtil.getString(this,
				"TorvilioAndroidCommon_" + user.getUserId(),
				"RUNNING_STOP_TIME");

		/* Set up the action bar */
		setOverflowShowingAlways();
		// Tabs navigation mode is set before setUpTabs adds tabs, and setUpViewPager must run
		// before setUpTabs because the tabs read their count and titles from mViewPagerAdapter,
		// which is null until then.
		setUpActionBar();
		/* Set up the view pager */
		setUpViewPager();
		/* Set up the actions for the action bar's tabs */
		setUpTabs();

		System.out.println("------------------MainActivity activity size:"
				+ MainApplication.getInstance().getStrackSize());
	}

	@Override
	protected void onStart() {
		Log.v(LOG_TAG, "-----------------------onStart----");
		Log.v(LOG_TAG, "-----------------------taskId----" + this.getTaskId());
		// A new receiver is made on each start because onStop unregisters the previous one.
		dataReceiver = new DataReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.torvilio.MainActivity.NEWDATA");
		registerReceiver(dataReceiver, intentFilter);
		dataReceiverIsRegisterd = true;
		super.onStart();
	}

	/**
	 * On API 14+ this clears ViewConfiguration's private sHasPermanentMenuKey, so an overflow
	 * button appears even on devices with a hardware menu key. Below 14 it replaces the support
	 * ActionBarView's action menu presenter with one that reserves overflow space, and rebuilds
	 * the expanded-action-view presenter. Any reflection failure is printed and the action bar
	 * keeps its default behaviour.
	 */
	private void setOverflowShowingAlways() {
		try {

			if (Build.VERSION.SDK_INT >= 14) {

				ViewConfiguration config = ViewConfiguration.get(this);
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			} else {

				final ActionBarView actionBarView = (ActionBarView) this
						.findViewById(R.id.action_bar);
				// Opening a submenu is reported to the window callback as an action-bar menu,
				// returning false if there is no callback; closing any menu closes the options
				// menu.
				MenuPresenter.Callback menuCallback = new MenuPresenter.Callback() {

					@Override
					public boolean onOpenSubMenu(MenuBuilder subMenu) {

						boolean result = false;
						Window.Callback cb = MainActivity.this.getWindow()
								.getCallback();
						if (cb != null) {

							cb.onMenuOpened(Window.FEATURE_ACTION_BAR,
									subMenu);
							result = true;
						}
						return result;
					}

					@Override
					public void onCloseMenu(MenuBuilder menu,
							boolean allMenusAreClosing) {

						MainActivity.this.closeOptionsMenu();
					}
				};
				// mActionMenuPresenter is declared on ActionBarView's superclass, hence
				// getSuperclass before getDeclaredField.
				Field menuPresenterField = actionBarView.getClass()
						.getSuperclass()
						.getDeclaredField("mActionMenuPresenter");
				menuPresenterField.setAccessible(true);

				ActionMenuPresenter menuPresenter = new ActionMenuPresenter(
						this);
				menuPresenter.setReserveOverflow(true);
				menuPresenter.setCallback(menuCallback);
				menuPresenter.setId(R.id.action_menu_presenter);

				menuPresenterField.set(actionBarView, menuPresenter);

				Field expandedMenuPresenterField = actionBarView.getClass()
						.getDeclaredField("mExpandedMenuPresenter");

				expandedMenuPresenterField.setAccessible(true);

				// The nested presenter is an inner class, so its constructor takes the enclosing
				// ActionBarView as its only parameter.
				Constructor<?> contructor = Class
						.forName(
								"android.support.v7.internal.widget.ActionBarView$ExpandedActionViewMenuPresenter")
						.getDeclaredConstructor(actionBarView.getClass());
				contructor.setAccessible(true);

				Object expandedMenuPresenter = contructor
						.newInstance(actionBarView);

				expandedMenuPresenterField.set(actionBarView,
						expandedMenuPresenter);

			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Runs whenever the menu is invalidated, as updateMenu and showLightenData do on API 11+; the
	 * settings icon takes its "new" variant when the "USERS" preference NEED_UPDATE is true
	 * (default false), and the user icon follows hasNewMsg.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		System.out.println("------------onPrepareOptionsMenu-------------");
		boolean update = PreferenceUtil.getBoolean(this, "USERS", "NEED_UPDATE",
				false);
		if (update) {
			menu.findItem(R.id.action_cfg).setIcon(R.drawable.w_cfg_new);
		} else {
			menu.findItem(R.id.action_cfg).setIcon(R.drawable.w_cfg);
		}
		if (hasNewMsg) {
			menu.findItem(R.id.action_user).setIcon(R.drawable.w_user_new);
		} else {
			menu.findItem(R.id.action_user).setIcon(R.drawable.w_user);
		}
		
		
		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Most items open a screen with request code 1, but onActivityResult branches on the result
	 * code alone, so the launched screen's result decides what happens here; vision, scan and
	 * search use startActivity and report nothing back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.action_add_task:
			intent = new Intent();
			intent.setClass(this, AddTask.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.action_add_track:
			intent = new Intent(this, AddTrackItem.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.action_direction:
			intent = new Intent(this, DirectionProcess.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.action_alarm:
			popuAlertTaskWindow();
			break;
		case R.id.action_feedback:
			intent = new Intent(this, Feedback.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.action_vision:
			System.out.println("----action_vision");
			int visionShowMode = PreferenceUtil.getInt(this, "userInfo_"
					+ user.getUserId(), "VISION_MODE", 0);
			System.out.println("----visionShowMode");
			// A stored 0, also the default, opens the map view and writes 0 back; any other value,
			// e.g. 2, opens VisionActivity and is written back as 1.
			if (visionShowMode == 0) {
				PreferenceUtil.putInt(this, "userInfo_" + user.getUserId(),
						"VISION_MODE", 0);
				intent = new Intent(this, VisonMapActivity.class);
			} else {
				PreferenceUtil.putInt(this, "userInfo_" + user.getUserId(),
						"VISION_MODE", 1);
				intent = new Intent(this, VisionActivity.class);
				intent.putExtra("enterApp", false);
			}
			startActivity(intent);
			break;
		case R.id.action_cfg:
			intent = new Intent(this, UserConfig.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.action_scan:
			intent = new Intent(this, QRScanActivity.class);
			startActivity(intent);
			break;
		case R.id.action_light:
			showLightenData();
			break;
		case R.id.action_search:
			intent = new Intent(this, Search.class);
			startActivity(intent);
			break;
		case R.id.action_user:
			intent = new Intent(this, UserActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.action_encounter:
			intent = new Intent(this, EncounterInLife.class);
			startActivityForResult(intent, 1);
			break;
		// Home is consumed with no action; setUpActionBar hides the home-as-up button.
		case android.R.id.home:
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Calls MenuBuilder's hidden setOptionalIconsVisible(true) so overflow items show their icons;
	 * the simple-name check skips other Menu implementations, and any reflection failure is
	 * ignored.
	 */
	private void setOptionalIconsVisible(Menu menu) {

		if (menu != null) {

			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {

				try {

					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", boolean.class);
					m.setAccessible(true);
					m.invoke(menu, true);

				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * On API 14+ it enables icons for the action-bar menu and defers to the superclass. Below 14,
	 * the action-bar menu can arrive null, so it is read from the presenter's mMenu field
	 * (declared on BaseMenuPresenter) before icons are enabled. For other features it opens the
	 * action bar's overflow instead and returns false.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		boolean result = false;
		if (Build.VERSION.SDK_INT >= 14) {
			if (featureId == Window.FEATURE_ACTION_BAR) {

				this.setOptionalIconsVisible(menu);
			}
			return super.onMenuOpened(featureId, menu);
		} else {

			ActionBarView actionBarView = (ActionBarView) this
					.findViewById(R.id.action_bar);

			if (featureId == Window.FEATURE_ACTION_BAR) {

				if (menu == null) {

					try {
						Field menuPresenterField = actionBarView.getClass()
								.getSuperclass()
								.getDeclaredField("mActionMenuPresenter");
						menuPresenterField.setAccessible(true);
						ActionMenuPresenter menuPresenter = (ActionMenuPresenter) menuPresenterField
								.get(actionBarView);

						Field menuField = BaseMenuPresenter.class
								.getDeclaredField("mMenu");
						menuField.setAccessible(true);

						menu = (Menu) menuField.get(menuPresenter);
					} catch (Exception e) {

						e.printStackTrace();
					}
				}

				this.setOptionalIconsVisible(menu);
				result = super.onMenuOpened(featureId, menu);

			} else {

				actionBarView.showOverflowMenu();
			}
		}

		return result;
	}

	/**
	 * Resets LIGHT_STATE, refreshes the menu, stores the current time as LIGHTEN_FIND_TIME using
	 * the inherited tDateFormat, and broadcasts the stop-lighten command before opening
	 * LightenData with data 1. If LightenData returns LIGHTEN_DATA_RESULT, onActivityResult
	 * broadcasts the start command.
	 */
	@SuppressLint("NewApi")
	public void showLightenData() {
		LIGHT_STATE = 0;
		if (Build.VERSION.SDK_INT >= 11) {
	        getWindow().invalidatePanelMenu(0);
	    }

System.out.println("showLightenData LIGHTEN_FIND_TIME:"+TimeUtil.getDateTime().toLocaleString());
		PreferenceUtil.putString(this, "TorvilioAndroidCommon_"
				+ user.getUserId(), "LIGHTEN_FIND_TIME",
				tDateFormat.format(TimeUtil.getDateTime()));
		Intent serverIntent = new Intent();
		serverIntent
				.setAction("com.torvilio.UpdateAlertService.NEWDATA");
		serverIntent.putExtra("cmd", UpdateAlertConstant.CMD_STOP_LIGHTEN_FIND);
		this.sendBroadcast(serverIntent);
		Intent ligDataIntent = new Intent();
		ligDataIntent.setClass(this, LightenData.class);
		ligDataIntent.putExtra("data", 1);
		startActivityForResult(ligDataIntent, 1);
	}
	/**
	 * Called by DataReceiver when the broadcast count is above zero; it sends the same stop
	 * command as showLightenData but leaves the menu untouched.
	 */
	public void lightenLight() {
		Intent serverIntent = new Intent();
		serverIntent
				.setAction("com.torvilio.UpdateAlertService.NEWDATA");
		serverIntent.putExtra("cmd", UpdateAlertConstant.CMD_STOP_LIGHTEN_FIND);
		this.sendBroadcast(serverIntent);
		
		LIGHT_STATE = 1;
	}

	private void setUpActionBar() {
		ActionBar actionBar = getSupportActionBar();

		/*
		 * Do not display the 'Home' button on the left side of the action bar
		 */
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	/**
	 * Set up the view pager
	 */
	private void setUpViewPager() {
		System.out.println("---------------------setUpViewPager");
		mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mViewPagerAdapter);
		// This covers swipe-to-tab; tab-to-page is handled by SlidingTabListener.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						ActionBar actionBar = getSupportActionBar();
						actionBar.setSelectedNavigationItem(position);
					}

					// No scroll state triggers any action.
					public void onPageScrollStateChanged(int state) {

						// Scroll state changes need no handling
						switch (state) {
						case ViewPager.SCROLL_STATE_IDLE:
							break;

						case ViewPager.SCROLL_STATE_DRAGGING:
						}
					}
				});
	}

	/**
	 * Set up the {@link android.support.v7.app.ActionBar.Tab}s.
	 */
	private void setUpTabs() {
		final ActionBar actionBar = getSupportActionBar();
		System.out
				.println("--------------mViewPagerAdapter.getCount():"
						+ mViewPagerAdapter.getCount());
		// One tab per page, added in page order, so tab i's listener carries index i and stays
		// aligned with the pager.
		for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
			ActionBar.Tab tab = actionBar.newTab();
			tab.setText(mViewPagerAdapter.getPageTitle(i));
			tab.setTabListener(new SlidingTabListener(this, i, R.id.pager));
			actionBar.addTab(tab);
		}
	}

	public void onArticleSelected(int position) {
		TracksFragment articleFrag = (TracksFragment) getSupportFragmentManager()
				.findFragmentByTag("tracksFrag");
		if (articleFrag == null) {
			articleFrag = new TracksFragment();
			Bundle args = new Bundle();
		}
	}

	private void toast(String content) {
		Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	protected void onStop() {
		Log.v(LOG_TAG, "-----------------------onStop----");
		// Clearing the flag after unregistering keeps a second onStop from unregistering again.
		if (dataReceiverIsRegisterd) {
			unregisterReceiver(dataReceiver);
			dataReceiverIsRegisterd = false;
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		Log.v(LOG_TAG, "-----------------------onRestart----");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.v(LOG_TAG, "-----------------------onResume----");
		// Invalidating here makes onPrepareOptionsMenu re-read NEED_UPDATE each time the screen
		// comes back.
		this.updateMenu();
		super.onResume();
		MobclickAgent.onResume(this);
	}
	/**
	 * invalidatePanelMenu exists only from API 11, so the call sits behind the version check, and
	 * TargetApi silences lint.
	 */
	@TargetApi(11)
	private void updateMenu(){
		 if (Build.VERSION.SDK_INT >= 11) {
		        getWindow().invalidatePanelMenu(0);
		    }
	}

	@Override
	protected void onPause() {
		Log.v(LOG_TAG, "-----------------------onPause----toBackGround:"+toBackGround);
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		Log.v(LOG_TAG, "-----------------------onDestroy----");
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.v(LOG_TAG, "-----------------------onSaveInstanceState--outState:"
				+ outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.v(LOG_TAG,
				"----------onRestoreInstanceState-------------savedInstanceState:"
						+ savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A first Back press (repeat count 0) sends the whole task to the background and sets the
	 * inherited toBackGround flag that onPause logs; the activity is not finished. Other keys fall
	 * through to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("---------------MainActivity onKeyDown");
		System.out.println("---------------event.getRepeatCount():"
				+ event.getRepeatCount());
		System.out.println("---------------keyCode：" + keyCode);
		// A held Back goes on to AlertFragmentActivity, which asks the one exit question.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			System.out.println("---------------MainActivity onKeyDown 1");
			toBackGround = true;
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the int extra lightenDataCount: an intent with no extras throws inside the try and is
	 * only logged, and a missing key reads as 0, which does nothing.
	 */
	private class DataReceiver extends BroadcastReceiver {
		ArrayList<HashMap<String, String>> weibodatalist;

		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				int lightenDataCount = intent.getExtras().getInt(
						"lightenDataCount");
				if (lightenDataCount > 0) {
					lightenLight();
				}
			} catch (Exception e) {
				Log.v(LOG_TAG, e.toString());
			}

		}
	}

	/**
	 * Branches on the result code only. LIGHTEN_DATA_RESULT broadcasts the start-lighten command.
	 * ADD_TRACK_SUC and UP_TRACK_SUC show page 0 and reload tracks. ADD_TASK_SUC shows page 1 and
	 * forwards the result to the tasks fragment. ADD_MULTI_POST_SUC shows page 2.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.i(LOG_TAG,
				"-------------onActivityResult------resultCode:" + resultCode);
		if (resultCode == ResultCode.LIGHTEN_DATA_RESULT) {
			Intent serverIntent = new Intent();
			serverIntent
					.setAction("com.torvilio.UpdateAlertService.NEWDATA");
			serverIntent.putExtra("cmd", UpdateAlertConstant.CMD_START_LIGHTEN_FIND);
			this.sendBroadcast(serverIntent);

		}else if (resultCode == ResultCode.ADD_TRACK_SUC) {
			mViewPager.setCurrentItem(0);
			Log.i(LOG_TAG,
					"onActivityResult,tracksFragment:"+tracksFragment);
			// A Java thread can be started only once, so a finished loader is replaced through
			// creatLoadTracksThread before start, and a load still running is left alone.
			if (!tracksFragment.getLoadTracksThread().isAlive()) {
				tracksFragment.creatLoadTracksThread();
				tracksFragment.getLoadTracksThread().start();

			}
		}
		else if (resultCode == ResultCode.ADD_TASK_SUC) {
			mViewPager.setCurrentItem(1);
			tasksFragment.onActivityResult(requestCode, resultCode, data);
		}
		else if (resultCode == ResultCode.ADD_MULTI_POST_SUC) {
			mViewPager.setCurrentItem(2);
		}else if (resultCode == ResultCode.UP_TRACK_SUC) {
			mViewPager.setCurrentItem(0);
			Log.i(LOG_TAG,
					"onActivityResult,tracksFragment:"+tracksFragment);
			if (!tracksFragment.getLoadTracksThread().isAlive()) {
				tracksFragment.creatLoadTracksThread();
				tracksFragment.getLoadTracksThread().start();

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * FragmentPagerAdapter keeps each page's fragment in the fragment manager, and calls getItem
	 * only when no fragment exists yet for that position.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Create a new {@link ViewPagerAdapter} instance.
		 * 
		 * @param fm
		 *            The fragment manager to attach the fragments to.
		 */
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Retrieve the Fragment for the current page and return it.
			switch (position) {
			case TAB_INDEX_ONE:
				return tracksFragment;
			case TAB_INDEX_TWO:
				return tasksFragment;
			case TAB_INDEX_THREE:
				return bBSFragment;
			default:
				// getCount keeps the pager within positions 0..2, so this branch marks an index
				// outside that range.
				throw new IllegalStateException("No fragment at position "
						+ position);
			}

		}

		/**
		 * After a re-creation the pager shows the fragments that the fragment manager restored, not
		 * getItem's; the fields follow them, so a result refreshes the pages that show.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position == TAB_INDEX_ONE) {
				tracksFragment = (TracksFragment) fragment;
			} else if (position == TAB_INDEX_TWO) {
				tasksFragment = (TasksFragment) fragment;
			} else if (position == TAB_INDEX_THREE) {
				bBSFragment = (BBSFragment) fragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Get the amount of pages to be in the viewpager.
			return TAB_INDEX_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Set the title for each tab.
			String tabLabel = null;
			switch (position) {
			case TAB_INDEX_ONE:
				tabLabel = getString(R.string.action_bar_tracks);
				break;
			case TAB_INDEX_TWO:
				tabLabel = getString(R.string.action_bar_tasks);
				break;
			case TAB_INDEX_THREE:
				tabLabel = getString(R.string.action_bar_BBS);
				break;
			// An unknown position gives a null title.
			default:
				break;
			}

			return tabLabel;
		}
	}

}
