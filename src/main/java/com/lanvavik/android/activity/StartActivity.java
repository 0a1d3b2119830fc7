/*
 * Guide screen shown on first launch: a ViewPager holds five full-screen image pages with a circle
 * indicator below. Only the last page shows the extra image and the start button. Tapping start
 * applies the same routing as the splash screen: login when no user id is stored, otherwise the
 * main screen, then this activity finishes. The page views are built once in onCreate and handed
 * to a small adapter that adds and removes those same view instances.
 */
package com.lanvavik.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvavik.android.R;
import com.lanvavik.android.tools.PreferenceSettings;
import com.lanvavik.android.tools.UiUtils;

import io.rong.imkit.view.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends BaseActivity{
	
	private CirclePageIndicator indicator;
	private ViewPager pager;
	/**
	 * onActivityResult closes this screen when this request code returns RESULT_OK.
	 */
	private final static int REQ_USER_LOGIN = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		LayoutInflater lf = getLayoutInflater();
		// The pages share one layout and differ only in their background drawable.
		View view1 = lf.inflate(R.layout.pager_guide_image, null);
		((ImageView)(view1.findViewById(R.id.bg_image))).setImageResource(R.drawable.page1);
		
		View view2 = lf.inflate(R.layout.pager_guide_image, null);
		((ImageView)(view2.findViewById(R.id.bg_image))).setImageResource(R.drawable.page2);
		
		View view3 = lf.inflate(R.layout.pager_guide_image, null);
		((ImageView)(view3.findViewById(R.id.bg_image))).setImageResource(R.drawable.page3);
		
		View view4 = lf.inflate(R.layout.pager_guide_image, null);
		((ImageView)(view4.findViewById(R.id.bg_image))).setImageResource(R.drawable.page4);
		
		View view5 = lf.inflate(R.layout.pager_guide_image, null);
		((ImageView)(view5.findViewById(R.id.bg_image))).setImageResource(R.drawable.page5);
		// These views are made visible only on page five, so the way out of the guide is on its
		// last page.
		view5.findViewById(R.id.img_functions).setVisibility(View.VISIBLE);
		view5.findViewById(R.id.img_start).setVisibility(View.VISIBLE);
		view5.findViewById(R.id.img_start).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the uid at tap time, so it reflects whatever is stored when the button is
				// pressed.
				String uid = PreferenceSettings.getSettingString(mContext, 
						PreferenceSettings.SettingsField.USER_ID, null);
				if(TextUtils.isEmpty(uid)){
					Intent intent = new Intent(StartActivity.this,
							UserLoginActivity.class);
					UiUtils.startActivity(StartActivity.this, intent);
					finish();
				}else{
					Intent intent = new Intent(StartActivity.this,
							YouKongMainActivity.class);
					UiUtils.startActivity(StartActivity.this, intent);
					finish();
				}
			}
		});
		
		List<View> viewList = new ArrayList<View>(); 
		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);
		viewList.add(view4);
		viewList.add(view5);
		
		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(viewList));
		
		// The indicator takes its page count and position from the pager, so the adapter must be
		// set first.
		indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setSnap(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == REQ_USER_LOGIN) {
				this.finish();
			}
		}
	}
	

	/**
	 * Adapter over a fixed list of prebuilt views; the page count is the list size.
	 */
	private class ImagePagerAdapter extends PagerAdapter{
		
		List<View> viewList;
		
		public ImagePagerAdapter(List<View> views){
			viewList = views;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the view itself as the
			// page key.
			return view == object;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is removed by position, and the list keeps it so it can be added again when
			// the user pages back.
			container.removeView(viewList.get(position));
		}
		
		@Override
		public int getItemPosition(Object object) {
			// The inherited default reports positions as unchanged, so notifyDataSetChanged would
			// not rebuild pages.
			return super.getItemPosition(object);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the prebuilt view for this position and returns it as the key that
			// isViewFromObject checks.
			container.addView(viewList.get(position));
			return viewList.get(position);
		}
	}
}
