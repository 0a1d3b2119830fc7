/*
 * Hosts the main screen: a four-page pager switched by a radio group, a sliding menu on the right,
 * action bar items that depend on the current tab, and a two-press Back exit. Checking a radio
 * button sets focusIndex, moves the pager, retitles the action bar and rebuilds the menu;
 * onCreateOptionsMenu and onOptionsItemSelected then read focusIndex and hideOptions. String
 * events from EventBus set hideOptions. The activity registers for them in onCreate and
 * unregisters in onDestroy. Location tracking starts when the screen is created.
 */
package com.lanvavik.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.fragment.CreateEventFragment;
import com.lanvavik.android.fragment.FragmentSlideMenu;
import com.lanvavik.android.fragment.TabCalenderFragment;
import com.lanvavik.android.fragment.TabPeopleFragment;
import com.lanvavik.android.fragment.TabSettingsFragment;
import com.lanvavik.android.fragment.TabSquareFragment;
import com.lanvavik.android.fragment.WriteOpinionFragment;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.MapLocationProxy;
import com.lanvavik.android.tools.UiUtils;
import com.lanvavik.android.views.TabViewPager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import de.greenrobot.event.EventBus;

public class YouKongMainActivity extends SlidingFragmentActivity 
		implements RadioGroup.OnCheckedChangeListener {
	
	public static final String EVENT_FINISH_ACTIVITY = "finish";
	/**
	 * Posted as EventBus strings. onEvent sets hideOptions to true for hide and false for show.
	 */
	public static final String EVENT_SHOW_OPTIONS = "show_options";
	public static final String EVENT_HIDE_OPTIONS = "hide_options";
	
	private static final int MSG_EXIT = 1;
	/**
	 * These titles also serve as item identifiers: onOptionsItemSelected matches items by title,
	 * ignoring case.
	 */
	private static String MENU_ITEM_ADD = "menu_add";
	private static String MENU_ITEM_OPTIONS = "menu_options";
	/**
	 * True for 1500 ms after a first Back press. A second press within that time exits.
	 */
	private boolean mToExitYcard = false;
	/**
	 * Index of the current tab, 0 to 3, set only in onCheckedChanged.
	 */
	private int focusIndex = 0;
	private boolean hideOptions = false;
	private TabViewPager viewPager;
	private MainPagerAdapter adapter;
	private RadioGroup radioGroup;
	private Toast mExitToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.setDisplayHomeAsUpEnabled(false);
		}
		initSlidingMenu();
		
		viewPager = (TabViewPager) findViewById(R.id.pager);
		adapter = new MainPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
        // A limit of 4 is above the three neighbouring pages, so all four tab fragments stay alive
        // while switching.
        viewPager.setOffscreenPageLimit(4); 

		radioGroup = (RadioGroup) findViewById(R.id.main_radio);
        radioGroup.setOnCheckedChangeListener(this);

        RadioButton radioButton = (RadioButton)findViewById(R.id.radio_button1);
        // Checking this button fires onCheckedChanged, which needs the listener set above. The
        // screen therefore opens on page 1 with the second tab's title and menu.
        radioButton.setChecked(true);
		// 开始定位
		MapLocationProxy.getInstance().startLocation(YouKongMainActivity.this);
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	
	/**
	 * Holds each tab fragment in a field and creates it on first request. Any position above 2
	 * maps to the settings tab.
	 */
	class MainPagerAdapter extends FragmentPagerAdapter {
		TabCalenderFragment recommendFragment;
		TabSquareFragment squareFragment;
		TabPeopleFragment peopleFragment;
		TabSettingsFragment settingsFragment;
		
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			if(position == 0) {
				if(recommendFragment == null) {
					recommendFragment = new TabCalenderFragment();
				}
				fragment = recommendFragment;
			} else if(position == 1) {
				if(squareFragment == null) {
					squareFragment = new TabSquareFragment();
				}
				fragment = squareFragment;
			} else if (position == 2) {
				if(peopleFragment == null) {
					peopleFragment = new TabPeopleFragment();
				}
				fragment = peopleFragment;
			} else {
				if(settingsFragment == null) {
					settingsFragment = new TabSettingsFragment();
				}
				fragment = settingsFragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Must match the four radio buttons and the branches of getItem.
			return 4;
		}
	}
	/**
	 * init sliding menu
	 */
	private void initSlidingMenu() {
		// The menu fragment is placed in R.id.menu inside frame_menu, which acts as the view
		// behind the content.
		setBehindContentView(R.layout.frame_menu);
		FragmentTransaction t = this
				.getSupportFragmentManager().beginTransaction();
		FragmentSlideMenu mFrag = new FragmentSlideMenu();
		t.replace(R.id.menu, mFrag);
		t.commit();

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(2);
		// Places the sliding menu on the right side of the content.
		sm.setMode(SlidingMenu.RIGHT);
		setSlidingActionBarEnabled(false);
		sm.setBehindScrollScale(0);
		
		sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				D.logv("slide menu opened...");
			}
		});
	}
	
	/**
	 * EventBus delivers every posted String here. Only the hide and show strings change
	 * hideOptions, but every string, such as "login_ok", rebuilds the menu.
	 */
	public void onEvent(String action) {
		if(action.equals(EVENT_HIDE_OPTIONS)) {
			hideOptions = true;
		} else if(action.equals(EVENT_SHOW_OPTIONS)) {
			hideOptions = false;
		}
		invalidateOptionsMenu();
	}
	
	@Override
	public void onBackPressed() {
		// Removing the pending reset first makes each press restart the window. Example: presses
		// at 0 and 1000 ms exit; presses at 0 and 2000 ms only re-arm, because the reset fired at
		// 1500 ms.
		mCancelExitHandler.removeMessages(MSG_EXIT);
		if(mToExitYcard) {
			super.onBackPressed();
		} else {
			mToExitYcard = true;
			mCancelExitHandler.sendEmptyMessageDelayed(MSG_EXIT, 1500);
			if(mExitToast == null) {
				// The toast is created once and reused by later presses.
				mExitToast = Toast.makeText(this, R.string.press_back_to_exit, Toast.LENGTH_SHORT);
			}			
			mExitToast.show();
		}
	}
	
	/**
	 * Clears the exit flag when the delayed MSG_EXIT arrives 1500 ms after the last first press.
	 */
	private Handler mCancelExitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg == null) return;
			if(msg.what == MSG_EXIT) {
				mToExitYcard = false;
			}			
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Tab 0 shows Add if there is room. Tab 1 always shows Add, plus Options unless
		// hideOptions is set. Tab 2 shows Add. Tab 3 shows no items.
		if(focusIndex == 0) {
			menu.add(MENU_ITEM_ADD)
			.setIcon(R.drawable.navi_add)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else if(focusIndex == 1) {
			menu.add(MENU_ITEM_ADD)
			.setIcon(R.drawable.navi_add)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if(!hideOptions) {
				menu.add(MENU_ITEM_OPTIONS)
				.setIcon(R.drawable.navi_options)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		} else if(focusIndex == 2) {
			menu.add(MENU_ITEM_ADD)
			.setIcon(R.drawable.navi_add)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getTitle().toString().equalsIgnoreCase(MENU_ITEM_OPTIONS)) {
			// The Options item opens or closes the sliding menu with animation.
			getSlidingMenu().toggle(true);
		}
		if(item.getTitle().toString().equalsIgnoreCase(MENU_ITEM_ADD)) {
			String userId = UserProfileCache.getInstance().getUid();
			// Without a cached user id, Add opens the login screen instead of acting.
			if(TextUtils.isEmpty(userId)) {
				// 去登录
				Intent intent = new Intent(YouKongMainActivity.this, UserLoginActivity.class);
				UiUtils.startActivity(this, intent);
				return super.onOptionsItemSelected(item);
			} else {
				// 操作
				if(focusIndex == 2) {
					EventBus.getDefault().post("add_peoples");
				} else {
					Intent intent = new Intent(YouKongMainActivity.this, GeneralSubActivity.class);
					if(hideOptions) {
						intent.putExtra("key_title", getString(R.string.title_write_opinion));
						intent.putExtra("key_class", WriteOpinionFragment.class.getName());
					} else {
						intent.putExtra("key_title", getString(R.string.title_create_action));
						intent.putExtra("key_class", CreateEventFragment.class.getName());
					}
					UiUtils.startActivity(this, intent);
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void setActionBarTitle(int rid) {
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.setTitle(rid);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio_button0:
			focusIndex = 0;
			viewPager.setCurrentItem(focusIndex);
			setActionBarTitle(R.string.str_tab1_title);
			break;
		case R.id.radio_button1:
			focusIndex = 1;
			viewPager.setCurrentItem(focusIndex);
			setActionBarTitle(R.string.str_tab2_title);
			break;
		case R.id.radio_button2:
			focusIndex = 2;
			viewPager.setCurrentItem(focusIndex);
			setActionBarTitle(R.string.str_tab3_title);
			break;
		case R.id.radio_button3:
			focusIndex = 3;
			viewPager.setCurrentItem(focusIndex);
			setActionBarTitle(R.string.str_tab4_title);
			break;
		default:
			break;
		}
		// Rebuilding after each change makes onCreateOptionsMenu show the items for the new
		// focusIndex.
		invalidateOptionsMenu();
	}
}
