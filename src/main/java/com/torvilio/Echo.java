/*
 * Shows a two-page ViewPager and mirrors it in action bar tabs, so swiping and tapping a tab stay
 * in step. onCreate must set up the pager before the tabs, because the tab count and titles come
 * from the pager's adapter. The adapter hands out the two fragment instances held in fields.
 * Analytics sessions open and close with the activity's resume and pause.
 */
package com.torvilio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.umeng.analytics.MobclickAgent;

/**
 * The echoes of a task or track in two swipeable tabs: replies and private messages. Both
 * fragments read the extras "taskId" and "trackId" (0 when absent) from this activity's intent.
 */
public class Echo extends AlertFragmentActivity {
	static final String LOG_TAG = "Echo";
	/**
	 * Created with the activity and returned as is by the adapter for page 0; the private-message
	 * fragment below serves page 1.
	 */
	private EchoReplyFragment echoReplyFragment = new EchoReplyFragment();
	private EchoPrivateMsgFragment echoPrivateMsgFragment = new EchoPrivateMsgFragment();

	private static final int TAB_INDEX_ONE = 0;
	private static final int TAB_INDEX_TWO = 1;
	private static final int TAB_INDEX_COUNT = 2;
	private ViewPagerAdapter mViewPagerAdapter;
	private ViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.echo);
		setUpActionBar();
		setUpViewPager();
		setUpTabs();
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
		// Swiping selects the matching tab. SlidingTabListener then finds the pager already on
		// that page and does not turn it again, so the two listeners do not loop.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				getSupportActionBar().setSelectedNavigationItem(position);
			}
		});
	}

	private void setUpTabs() {
		ActionBar actionBar = getSupportActionBar();
		for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
			// Tab i gets page i's title and a listener that turns the pager with id R.id.pager to
			// page i.
			actionBar.addTab(actionBar.newTab()
					.setText(mViewPagerAdapter.getPageTitle(i))
					.setTabListener(new SlidingTabListener(this, i, R.id.pager)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause, so the analytics library can time each visit to this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public class ViewPagerAdapter extends FragmentPagerAdapter {
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case TAB_INDEX_ONE:
				return echoReplyFragment;
			case TAB_INDEX_TWO:
				return echoPrivateMsgFragment;
			default:
				// Only positions 0 and 1 exist, since getCount returns 2.
				throw new IllegalStateException("No fragment at position " + position);
			}
		}

		@Override
		public int getCount() {
			return TAB_INDEX_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case TAB_INDEX_ONE:
				return "回应";
			case TAB_INDEX_TWO:
				return "私信";
			default:
				return null;
			}
		}
	}
}
