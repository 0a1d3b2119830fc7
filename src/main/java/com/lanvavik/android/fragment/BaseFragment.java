package com.lanvavik.android.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments.
 */
public class BaseFragment extends Fragment {

	/**
	 * Called when the fragment's page becomes the selected one in a pager. Does nothing here;
	 * pages that load on selection override it.
	 */
	public void onFragmentSelected() {

	}
}
