package com.torvilio;

import android.app.Activity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

/**
 * Action bar tab listener for screens whose pages sit in a ViewPager: selecting tab i turns the
 * pager to page i. The pager's own page listener selects the tab when the user swipes.
 */
public class SlidingTabListener implements ActionBar.TabListener {
	private final Activity activity;
	private final int position;
	private final int pagerViewId;

	public SlidingTabListener(Activity activity, int position, int pagerViewId) {
		this.activity = activity;
		this.position = position;
		this.pagerViewId = pagerViewId;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		ViewPager pager = (ViewPager) activity.findViewById(pagerViewId);
		if (pager != null && pager.getCurrentItem() != position) {
			pager.setCurrentItem(position);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
