// Stand-in for the SlidingMenu library's SlidingFragmentActivity, written for this project.
// A SherlockFragmentActivity whose window content is a SlidingMenu: setContentView puts the
// layout above, setBehindContentView puts the menu behind, and toggle/showMenu/showContent
// drive the menu. Only the content slides; the action bar stays put whatever
// setSlidingActionBarEnabled says.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu slidingMenu;
	private boolean attached;
	private boolean slidingActionBarEnabled = true;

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

	public void setBehindContentView(View view) {
		getSlidingMenu().setMenu(view);
	}

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	public void setSlidingActionBarEnabled(boolean enabled) {
		slidingActionBarEnabled = enabled;
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	public void showMenu() {
		getSlidingMenu().showMenu();
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}

	private void attach() {
		if (!attached) {
			attached = true;
			super.setContentView(getSlidingMenu(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
}
