// Stand-in for the SlidingMenu library's SlidingFragmentActivity, written for this project.
// A SherlockFragmentActivity whose window content is a SlidingMenu: setContentView puts the
// layout above, setBehindContentView puts the menu behind, and getSlidingMenu() gives the menu.
// Only the content slides; the action bar stays put whatever setSlidingActionBarEnabled says.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu slidingMenu;
	private boolean attached;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		attach();
	}

	@Override
	public void setContentView(int layoutResID) {
		getSlidingMenu().setContent(layoutResID);
		attach();
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getSlidingMenu().setContent(view, params);
		attach();
	}

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(layoutResID);
	}

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	public void setSlidingActionBarEnabled(boolean enabled) {
	}

	private void attach() {
		if (!attached) {
			attached = true;
			super.setContentView(getSlidingMenu(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
}
