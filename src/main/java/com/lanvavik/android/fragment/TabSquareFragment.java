/*
 * Hosts two swipeable pages, square actions and square opinions, under a sliding tab strip. The
 * adapter builds each page fragment once and then reuses it. The page-change listener tells the
 * chosen page it was selected and posts "show_options" for the first page or "hide_options" for
 * the other over EventBus. onCreateView must find the pager and strip before onViewCreated wires
 * the adapter, strip and listener to them.
 */
package com.lanvavik.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.lanvavik.android.R;

import de.greenrobot.event.EventBus;

public class TabSquareFragment extends BaseFragment {
	private ViewPager mViewPager = null;
	private PagerSlidingTabStrip mIndicator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_common_viewpager, null);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mIndicator = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		// A limit of 2 covers both pages, so neither page is torn down while the user swipes
		// between them.
		mViewPager.setOffscreenPageLimit(2);
		return view;
	}

	private ConnectionsAdapter adapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new ConnectionsAdapter(getChildFragmentManager());
		mViewPager.setAdapter(adapter);
		// The strip takes over as the pager's page-change listener and forwards page events, so
		// the listener below is set on the strip rather than on the pager.
		mIndicator.setViewPager(mViewPager);
		bindPageChangeListener();
		mViewPager.setCurrentItem(0);
	}

	private void bindPageChangeListener() {
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// adapter.getItem returns the adapter's cached instance for that position, so
			// onFragmentSelected reaches the page fragment the adapter created.
			@Override
			public void onPageSelected(int position) {
				((BaseFragment) adapter.getItem(position)).onFragmentSelected();
				if (position == 0) {
					EventBus.getDefault().post("show_options");
				} else {
					EventBus.getDefault().post("hide_options");
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	class ConnectionsAdapter extends FragmentPagerAdapter {
		SquareActionsFragment actionsFragment;
		SquareOpinionsFragment opinionsFragment;

		public ConnectionsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			// Fragments are created on first request and kept in fields, so repeated calls return
			// the same instance. Index 1 and any other index map to the opinions page, and
			// getPageTitle uses the same mapping.
			BaseRefreshListFragment fragment = null;
			switch (index) {
			case 0:
				if (actionsFragment == null) {
					actionsFragment = new SquareActionsFragment();
				}
				fragment = actionsFragment;
				break;
			case 1:
			default:
				if (opinionsFragment == null) {
					opinionsFragment = new SquareOpinionsFragment();
				}
				fragment = opinionsFragment;
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			int resId = 0;
			switch (position) {
			case 0:
				resId = R.string.str_square_pager1;
				break;
			case 1:
			default:
				resId = R.string.str_square_pager2;
				break;
			}
			return getString(resId);
		}

		@Override
		public int getCount() {
			// Fixed at two pages, matching the two cases in getItem and getPageTitle.
			return 2;
		}
	}
}
