/*
 * Shows a swipeable set of images whose URLs arrive in the launching intent under KEY_IMAGE_URLS,
 * with a dot indicator tied to the pager. Each page is an ImageView inflated on demand and filled
 * asynchronously by the shared ImageLoader using display options from UserProfileCache.
 */
package com.lanvavik.android.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.view.CirclePageIndicator;

import java.util.List;

public class ImgPreviewActivity extends BaseActivity {
    public static final String KEY_IMAGE_URLS = "image_urls";
    private CirclePageIndicator indicator;
    private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		setActionBarTitle(getString(R.string.title_iamge_preview));
		List<String> urls = getIntent().getStringArrayListExtra(KEY_IMAGE_URLS);
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new ImagePagerAdapter(urls));
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
		indicator.setSnap(false);
	}
	
	

	/**
	 * Pages map one to one onto the URL list, so the page count is the list size and position n
	 * shows the nth URL.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		private List<String> images;
		private LayoutInflater inflater;

		ImagePagerAdapter(List<String> imgs) {
			this.images = imgs;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			ImageView itemView = (ImageView) inflater.inflate(R.layout.pager_image, view, false);
			ImageLoader.getInstance().displayImage(images.get(position), itemView, UserProfileCache.getInstance().getActionBgImgOptions());
			// The inflated view itself is returned as the page key, which is why isViewFromObject
			// compares the view with the key and destroyItem can cast the key back to a View to
			// remove it.
			view.addView(itemView, 0);
			return itemView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
	}
}
