package com.lanvavik.android.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for the main tabs: pages change only through setCurrentItem (the radio buttons), never
 * by swiping. Touches still reach the pages' own views.
 */
public class TabViewPager extends ViewPager {

	public TabViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Never take a gesture away from the page's children.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child consumed do not drag the pager.
		return false;
	}
}
