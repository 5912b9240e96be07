package com.torvilio;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;

public class TabListener<T extends Fragment> implements ActionBar.TabListener {
	private Fragment mFragment;
	private final Activity mActivity;
	private final String mTag;
	private final Class<T> mClass;
	private final int containerViewId;

	/** Constructor used each time a new tab is created.
	  * @param activity  The host Activity, used to instantiate the fragment
	  * @param tag  The identifier tag for the fragment
	  * @param clz  The fragment's Class, used to instantiate the fragment
	  * @param viewId  The id of the container the fragment is added to
	  */
	public TabListener(Activity activity, String tag, Class<T> clz,int viewId) {
		mActivity = activity;
		mTag = tag;
		mClass = clz;
		containerViewId = viewId;
	}

	/* The following are each of the ActionBar.TabListener callbacks */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Check if the fragment is already initialized
		if (mFragment == null) {
			// If not, instantiate and add it to the activity
			mFragment = Fragment.instantiate(mActivity, mClass.getName());
			ft.add(containerViewId, mFragment, mTag);
		} else {
			// If it exists, simply attach it in order to show it
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				ft.attach(mFragment);	
			} else {
				ft.show(mFragment);
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (mFragment != null) {
			// Detach the fragment, because another one is being attached
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				ft.detach(mFragment);
			}else {
				ft.hide(mFragment);
			}
		}
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// User selected the already selected tab. Usually do nothing.
	}
}
