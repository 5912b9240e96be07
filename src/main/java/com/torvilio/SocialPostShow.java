/*
 * Shows one social post in three swipeable tabs (post details, comments and reposts), with the
 * action bar tabs and the view pager kept in step by each other's listeners. The post id and owner
 * id come from the launching intent, either inside a JSON string or as plain extras. When the
 * signed-in user owns the post, the overflow menu is forced visible and a share menu is inflated.
 * Choosing share fetches the share text on a background thread and posts it to the handler, which
 * opens the share screen. Results returned from child screens are parsed and routed to the comment
 * or repost fragment.
 */
package com.torvilio;

import android.content.Intent;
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
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Toast;

import com.torvilio.common.ResultCode;
import com.torvilio.sinna.SinaWeiboUtil;
import com.torvilio.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SocialPostShow extends AlertFragmentActivity {
	static final String LOG_TAG = "SocialPostShow";
	/**
	 * Created once with the activity and returned by the pager adapter, so onActivityResult
	 * updates the same instances the tabs show.
	 */
	private SocialPostInfoFragment socialPostInfoFragment = new SocialPostInfoFragment();
	private SocialCommentFragment socialCommentFragment = new SocialCommentFragment();
	private SocialRepostFragment socialRepostFragment = new SocialRepostFragment();
	
	/**
	 * Each tab position is both a pager page index and an action bar tab index, and
	 * TAB_INDEX_COUNT fixes the adapter at three pages.
	 */
	private static final int TAB_INDEX_ONE = 0;
	private static final int TAB_INDEX_TWO = 1;
	private static final int TAB_INDEX_THREE = 2;
	private static final int TAB_INDEX_COUNT = 3;
	private ViewPagerAdapter mViewPagerAdapter;
	/**
	 * Starting tab, overwritten in onCreate from the tabIndex extra, and the post details tab when
	 * that extra is absent.
	 */
	int tabIndex = TAB_INDEX_ONE;
	private ViewPager mViewPager;
	
	private int postId;
	private int postUserId;
	private String shareStr;
	private SinaWeiboUtil weibo_sina;	
	static final int LOADING_SUC = 1;
	/**
	 * Message codes the share thread sends to the handler; the success message carries the fetched
	 * text in obj.
	 */
	static final int GET_SHARESTR_SUC = 2;
	static final int GET_SHARESTR_FAIL = 3;

	/**
	 * Built with the activity, so it handles share messages on the thread that created it rather
	 * than on the fetch thread, which lets it start an activity and show toasts.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case GET_SHARESTR_SUC:
					// 获取分享信息成功后，跳转到WBShareActivity进行分享
					JSONTokener jsonParser = new JSONTokener((String) msg.obj);
					try {
						// The share response is read as a JSON array whose element at index 1 is
						// the text handed on; a response holding two strings passes the second one
						// as the shareStr extra.
						JSONArray shareObj = (JSONArray) jsonParser.nextValue();
						System.out.println("-----shareObj.getString(1):" + shareObj.getString(1));
						Intent intent = new Intent();
						intent.setClass(SocialPostShow.this, WBShareActivity.class);
						intent.putExtra("shareStr", shareObj.getString(1));
						// Request code 1; the result comes back through onActivityResult, which
						// dispatches on resultCode only.
						startActivityForResult(intent, 1);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(SocialPostShow.this, "分享失败！", Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case GET_SHARESTR_FAIL:
					Toast.makeText(SocialPostShow.this, "分享失败！", Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Obtains the weibo helper with this activity's handler before the superclass setup runs.
		weibo_sina = SinaWeiboUtil.getInstance(this, handler);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_show);

		tabIndex = getIntent().getIntExtra("tabIndex",TAB_INDEX_ONE);

		// A non-blank postObj JSON wins over the separate postUserId and postId extras; if parsing
		// fails, any field not yet read keeps its default of 0.
		String objStr = getIntent().getStringExtra("postObj");
		if (objStr != null && !objStr.trim().equals("")) {
			JSONObject postObj;
			try {
				postObj = new JSONObject(objStr);
				postUserId = postObj.getInt("postUserId");
				postId = postObj.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			postUserId = getIntent().getIntExtra("postUserId", 0);
			postId = getIntent().getIntExtra("postId", 0);
		}

		// Only the post owner gets the always-visible overflow; this runs after setContentView so
		// the older-release path can find the action bar view.
		if(user.getUserId() == postUserId) {
			setOverflowShowingAlways();
		}
		setUpActionBar();
		setUpViewPager();
		setUpTabs();
		// Selecting the page fires onPageSelected, which selects the matching action bar tab.
		mViewPager.setCurrentItem(tabIndex);
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event)  {  
        Log.d(LOG_TAG,"-----------------------onKeyDown");  
        // A first back press, not a key repeat, returns result code 1 with the launching intent
        // and finishes; the key is still passed to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK ) && (event.getRepeatCount() == 0)) {  
            Intent intent = getIntent();  	    				
      	    setResult(1, intent);
      	    finish();
        }  
        return super.onKeyDown(keyCode, event);  
    }  
	
	private void setUpActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false); 
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}
	
	private void setUpViewPager() {
		mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mViewPagerAdapter);
		// Only page selection has an effect here, mirroring the pager's page onto the action bar
		// tab; the scroll state cases do nothing.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {
						switch (state) {
						case ViewPager.SCROLL_STATE_DRAGGING:
							break;
						case ViewPager.SCROLL_STATE_SETTLING:
							break;
						case ViewPager.SCROLL_STATE_IDLE:
							break;
						}
					}

					@Override
					public void onPageSelected(int position) {
						ActionBar actionBar = getSupportActionBar();
						actionBar.setSelectedNavigationItem(position);
					}
				});
	}

	private void setUpTabs() {
		ActionBar actionBar = getSupportActionBar();
		// One tab per adapter page, in page order, with each listener given its tab index and the
		// pager view id.
		for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(mViewPagerAdapter.getPageTitle(i))
					.setTabListener(new SlidingTabListener(this, i, R.id.pager)));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share menu is inflated for the post owner only, matching the owner checks in
		// onCreate and onMenuOpened.
		if(user.getUserId() == postUserId) {
		    /* Inflate our menu from the resources by using the menu inflater. */
		    getMenuInflater().inflate(R.menu.post_menu, menu);
		}
	    
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    /* Handle item selection */
	    switch (item.getItemId()) {
		    case R.id.action_task_share_sinna:
				// The network fetch runs off the UI thread. The fetched text travels to the
				// handler inside the message.
				Thread shareThread = new Thread() {
					public void run() {
						// 获取分享信息
						String str = CommonUtil.getSocailShareStr(
								postId, user.getSessionId());
						shareStr = str;
						// A null result yields the failure toast; a non-null string is parsed by
						// the handler.
						if (str != null) {
							Message message = new Message();
							message.what = GET_SHARESTR_SUC;
							message.obj = str;
							handler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = GET_SHARESTR_FAIL;
							handler.sendMessage(message);
						}
					}
				};
				
				shareThread.start();
			    // Returning true marks the selection as handled before the fetch has finished.
			    return true;
		    default:
		        return super.onOptionsItemSelected(item);
	    }
	}
	
	private void setOptionalIconsVisible(Menu menu) {
        // Acts only when the menu's runtime class is named MenuBuilder, calling its non-public
        // setOptionalIconsVisible(true) so overflow items show icons; any failure is ignored and
        // leaves the menu as it was.
        if (menu != null && (menu.getClass().getSimpleName().equals("MenuBuilder"))) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            }
            catch (Exception err) {
            }
        }
    }

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		boolean return_value;
		// Non-owners get the default behaviour; for owners, feature id 8 is the id that the
		// replacement presenter's callback reports when a submenu opens.
		if(user.getUserId() == postUserId) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            if (featureId == 8) {
	            	setOptionalIconsVisible(menu);
	            }
	            return_value = super.onMenuOpened(featureId, menu);
	        } else {
	        	ActionBarView actionBarView = (ActionBarView)findViewById(R.id.action_bar);
	        	if(featureId == 8) {
			        // On older releases the call can arrive without a menu, so the menu is read
			        // from the private mMenu of the action bar view's presenter; if that lookup
			        // fails, menu stays null.
			        if(menu == null) {
				        try {
				        	Field ActionMenuPresenterField = actionBarView.getClass().getSuperclass().getDeclaredField("mActionMenuPresenter");
				            ActionMenuPresenterField.setAccessible(true);
				            ActionMenuPresenter mActionMenuPresenter = (ActionMenuPresenter)ActionMenuPresenterField.get(actionBarView);
				            Field menuField = BaseMenuPresenter.class.getDeclaredField("mMenu");
				            menuField.setAccessible(true);
					        menu = (Menu)menuField.get(mActionMenuPresenter);
				        } catch(Exception e) {
				            e.printStackTrace();
					    }
			        }
		        	setOptionalIconsVisible(menu);
		            return_value = super.onMenuOpened(featureId, menu);
	        	} else {
	        		// Any other feature id shows the action bar overflow instead, and returning
	        		// false keeps that other menu from opening.
	        		actionBarView.showOverflowMenu();
	        		return_value = false;
	        	}
	        }
		} else {
			return_value = super.onMenuOpened(featureId, menu);
		}
		return return_value;
	}
	
	// 通过反射让ActionBar始终显示溢出菜单按钮
	private void setOverflowShowingAlways() {
	    try {
	    	// From ICS on, clearing the static sHasPermanentMenuKey flag makes the framework treat
	    	// the device as having no menu key, so the action bar reserves an overflow button.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    		ViewConfiguration config = ViewConfiguration.get(this);
	            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        } else {
	        	ActionBarView actionBarView = (ActionBarView)findViewById(R.id.action_bar);
	        	
	        	// Older releases get a new presenter instead; its callback forwards submenu
	        	// openings to the window callback under feature id 8 and closes the options menu
	        	// when menus close.
	        	MenuPresenter.Callback mActionMenuPresenterCallback  = new MenuPresenter.Callback() 
	            {
	                @Override
	                public boolean onOpenSubMenu(MenuBuilder subMenu) 
	                {
	                	boolean return_value = false;
	                    Window.Callback cb = getWindow().getCallback(); 
	                    if (cb != null) 
	                    {
	                        cb.onMenuOpened(8 /*Window.FEATURE_ACTION_BAR*/, subMenu);
	                        return_value = true;
	                    }
	                    return return_value;
	                }
	 
	                @Override
	                public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) 
	                {
	                    closeOptionsMenu();
	                }
	            };
	        	
	            // The presenter field lives in the action bar view's superclass; the replacement
	            // reserves room for the overflow button and keeps the standard presenter id.
	            Field ActionMenuPresenterField = actionBarView.getClass().getSuperclass().getDeclaredField("mActionMenuPresenter");
	            ActionMenuPresenterField.setAccessible(true);
	            ActionMenuPresenter mActionMenuPresenter = new ActionMenuPresenter(this);
	            mActionMenuPresenter.setReserveOverflow(true);
	            mActionMenuPresenter.setCallback(mActionMenuPresenterCallback);
	            mActionMenuPresenter.setId(R.id.action_menu_presenter);
	            ActionMenuPresenterField.set(actionBarView, mActionMenuPresenter);
	            
	            // The expanded action view presenter is rebuilt through its non-public inner class
	            // constructor, which takes the outer action bar view.
	            Field ExpandedActionViewMenuPresenterField = actionBarView.getClass().getDeclaredField("mExpandedMenuPresenter");
	            ExpandedActionViewMenuPresenterField.setAccessible(true);
	            Constructor<?> ExpandedActionViewMenuPresenterconstructor = Class
        				.forName("android.support.v7.internal.widget.ActionBarView$ExpandedActionViewMenuPresenter").getDeclaredConstructor(actionBarView.getClass());	        
	            ExpandedActionViewMenuPresenterconstructor.setAccessible(true);
	            Object mExpandedActionViewMenuPresenter = ExpandedActionViewMenuPresenterconstructor.newInstance(actionBarView);
	            ExpandedActionViewMenuPresenterField.set(actionBarView, mExpandedActionViewMenuPresenter);
	        }
	    } catch (Exception e) {
	        // A failing step stops the rest; steps already done stay applied.
	        e.printStackTrace();
	    }
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------requestCode:" + requestCode);
	    // Dispatches on resultCode alone: a new comment goes to the comments tab and a new repost
	    // to the reposts tab, each passed as a JSON object parsed from newJsonObjStr; a missing
	    // string or unparsable JSON changes nothing.
	    if(resultCode == ResultCode.ADD_MULTI_COMMENT_SUC)  { 
	    	String newJsonObjStr = data.getStringExtra("newJsonObjStr");
	    	if(newJsonObjStr != null) {
	    		JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
	    		try {
	    			JSONObject socialPostCommentJsonObj = (JSONObject) jsonParser.nextValue();
	    			socialCommentFragment.addCommentSuc(socialPostCommentJsonObj);
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    } else if(resultCode == ResultCode.ADD_MULTI_POST_SUC) {
	    	String newJsonObjStr = data.getStringExtra("newJsonObjStr");
	    	if(newJsonObjStr != null) {
	    		JSONTokener jsonParser = new JSONTokener(newJsonObjStr);
	    		try {
	    			JSONObject socialPostCommentJsonObj = (JSONObject) jsonParser.nextValue();
	    			socialRepostFragment.addRepostSuc(socialPostCommentJsonObj);
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
  	}
	
	@Override
	public void onStart() {
		super.onStart();
	}	
	
	/**
	 * Paired with the call in onResume so the analytics agent records each visible session of this
	 * screen.
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}	
	
	@Override
	public void onStop() {
	    Log.i(LOG_TAG, "------------------------onStop-------------");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
	    Log.i(LOG_TAG, "------------------------onDestroy-------------");
		super.onDestroy();
	}
	
	/**
	 * FragmentPagerAdapter calls getItem only when a page's fragment is not yet in the fragment
	 * manager, and each position maps to one of the three fragment fields created with the
	 * activity.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter {
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment = null;
			switch (position) {
			case TAB_INDEX_ONE:
				fragment = socialPostInfoFragment;
				break;
			case TAB_INDEX_TWO:
				fragment = socialCommentFragment;
				break;
			case TAB_INDEX_THREE:
				fragment = socialRepostFragment;
				break;
			default:
				// Positions outside 0 to 2 throw, and getCount keeps the pager from asking for
				// them.
				throw new IllegalStateException("No fragment at position " + position);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return TAB_INDEX_COUNT;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			String tabLabel = null;
			switch (position) {
			case TAB_INDEX_ONE:
				tabLabel = getString(R.string.action_bar_post_info);
				break;
			case TAB_INDEX_TWO:
				tabLabel = getString(R.string.action_bar_post_comment);
				break;
			case TAB_INDEX_THREE:
				tabLabel = getString(R.string.action_bar_repost);
				break;
			default:
				// An unknown position gets a null title.
				break;
			}
			return tabLabel;
		}
	}
}
