/*
 * Hosts a two-page ViewPager with a PagerSlidingTabStrip on top. The first page is
 * MyFriendsFragment and the second NearbyUserFragment. Pages live in the child fragment manager,
 * and the adapter keeps each page instance in a field once created.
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

/**
 * 人脉圈界面
 * @ClassName: TabPeopleFragment
 */
public class TabPeopleFragment extends BaseFragment {

	private ViewPager mViewPager = null;
	private PagerSlidingTabStrip mIndicator;
	private ConnectionsAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_common_viewpager, null);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mIndicator = (PagerSlidingTabStrip)view.findViewById(R.id.tabs);
		// With only two pages, a limit of 2 keeps both pages alive when switching tabs.
		mViewPager.setOffscreenPageLimit(2);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The child fragment manager is used because the pages are nested inside this fragment.
		// The tab strip is bound only after the pager has its adapter.
		adapter = new ConnectionsAdapter(getChildFragmentManager());
		mViewPager.setAdapter(adapter);
		mIndicator.setViewPager(mViewPager);
		mViewPager.setCurrentItem(0);

	}

	class ConnectionsAdapter extends FragmentPagerAdapter {

		MyFriendsFragment friendsFragment;
		NearbyUserFragment nearByFragment;

		public ConnectionsAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Position 0 is the friends page and any other position is the nearby page. Each is
		 * created on first request and reused afterwards.
		 */
		@Override
		public Fragment getItem(int position) {
			BaseRefreshListFragment fragment =null;
			if (position == 0) {
				if (friendsFragment == null) {
					friendsFragment = new MyFriendsFragment();
				}
				fragment=friendsFragment;
			} else {
				if (nearByFragment == null) {
					nearByFragment = new NearbyUserFragment();
				}
				fragment=nearByFragment;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow the same split as getItem: 0 gets the first string and every other
			// position the second.
			int resid=0;
			switch (position){
			case 0:
				resid= R.string.str_connections_pager1;
				break;
			default:
				resid=R.string.str_connections_pager2;
				break;

			}
			return getString(resid);
		}

		@Override
		public int getCount() {
			// Fixed at two pages, so getItem and getPageTitle are only asked for positions 0 and
			// 1.
			return 2;
		}

	}

}
