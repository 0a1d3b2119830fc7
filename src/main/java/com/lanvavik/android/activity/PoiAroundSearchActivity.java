/*
 * Shows a map centred on a location passed in the intent, with a marker for it, above four
 * swipeable tabs that each list places of one kind near that point. Latitude, longitude and an
 * address text come from the extras named by the KEY_GPS constants; the coordinates are also
 * handed to every tab's PoiAroundSearchFragment as arguments along with a type filter. The MapView
 * is created in onCreate and then told of each later lifecycle step by the matching activity
 * callback.
 */
package com.lanvavik.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.astuetz.PagerSlidingTabStrip;
import com.lanvavik.android.R;
import com.lanvavik.android.fragment.PoiAroundSearchFragment;

/**
 * 地图周边查找
 *
 */
public class PoiAroundSearchActivity extends BaseFragmentActivity {
	public static final String KEY_GPS_LAT = "lat";
	public static final String KEY_GPS_LNG = "lng";
	public static final String KEY_GPS_ADDR = "addr";
	private ViewPager mViewPager=null;
	private PagerSlidingTabStrip mIndicator;
	private PoiAroundResultAdapter adapter;
	
	private MapView mapView;
	private AMap aMap;
	
	Double lat;
	Double lng;
	String addr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poi_around_search);
		setActionBarTitle(getString(R.string.title_map_location));
		
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须调用
		
		// When an extra is missing the map falls back to latitude 39 and longitude 116; the
		// address has no default and may be null.
		lat = getIntent().getDoubleExtra(KEY_GPS_LAT, 39);
		lng = getIntent().getDoubleExtra(KEY_GPS_LNG, 116);
		addr = getIntent().getStringExtra(KEY_GPS_ADDR);
		
		addLocationMarker(lat, lng, addr);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		adapter = new PoiAroundResultAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(adapter);
		mIndicator.setViewPager(mViewPager);
	}

	/**
	 * MapView needs these lifecycle calls from its host; onResume, onPause, onSaveInstanceState
	 * and onDestroy each pass the call on after the activity's own handling.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	
	/**
	 * 添加标注
	 * @param lat
	 * @param lng
	 * @param addr
	 */
	private void addLocationMarker(Double lat, Double lng, String addr) {
		// The map object is fetched once and reused if this method runs again.
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setScaleControlsEnabled(true);
		LatLng latLng = new LatLng(lat, lng);
		
		Marker marker = aMap.addMarker(new MarkerOptions().position(latLng)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
				.snippet(addr).title(getString(R.string.title_action_location)));
		marker.showInfoWindow();
		
		// CameraPosition takes target, zoom, tilt and bearing, so the view opens at zoom 17 with
		// no tilt, rotated 30 degrees.
		CameraUpdate zoom = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 17, 0, 30));
		aMap.moveCamera(zoom);
	}

	/**
	 * Each of the four fragments is built on first request and kept in a field, so repeated calls
	 * for one position return the same instance with the same arguments.
	 */
	class PoiAroundResultAdapter extends FragmentPagerAdapter {

		PoiAroundSearchFragment allFragment;
		PoiAroundSearchFragment officeFragment;
		PoiAroundSearchFragment villageFragment;
		PoiAroundSearchFragment storeFragment;
		public PoiAroundResultAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if(position == 0)
			{
				if(allFragment == null)
				{
					allFragment = new PoiAroundSearchFragment();
					Bundle bundle = new Bundle();
					bundle.putDouble("lat", lat);
					bundle.putDouble("lng", lng);
					// The all tab passes the separate type names joined by "|", while each other
					// tab passes just one of them.
					bundle.putString("type", "写字楼|小区|商家|酒店|餐饮");
					allFragment.setArguments(bundle);
				}
				return allFragment;
			}
			else if(position == 1)
			{
				if(officeFragment == null)
				{
					officeFragment = new PoiAroundSearchFragment();
					Bundle bundle = new Bundle();
					bundle.putDouble("lat", lat);
					bundle.putDouble("lng", lng);
					bundle.putString("type", "写字楼");
					officeFragment.setArguments(bundle);
				}
				return officeFragment;
			}
			else if(position == 2)
			{
				if(villageFragment == null)
				{
					villageFragment = new PoiAroundSearchFragment();
					Bundle bundle = new Bundle();
					bundle.putDouble("lat", lat);
					bundle.putDouble("lng", lng);
					bundle.putString("type", "小区");
					villageFragment.setArguments(bundle);
				}
				return villageFragment;
			}
			else 
			{
				// Any position from 3 up falls through to the store tab.
				if(storeFragment == null)
				{
					storeFragment = new PoiAroundSearchFragment();
					Bundle bundle = new Bundle();
					bundle.putDouble("lat", lat);
					bundle.putDouble("lng", lng);
					bundle.putString("type", "商家");
					storeFragment.setArguments(bundle);
				}
				return storeFragment;
			}
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The initial value is replaced in every case; positions 3 and above get the store
			// title, matching getItem.
			int titleId = R.string.poi_all_pager;
			switch (position) {
			case 0:
				titleId = R.string.poi_all_pager;
				break;
			case 1:
				titleId = R.string.poi_office_pager;
				break;
			case 2:
				titleId = R.string.poi_village_pager;
				break;
			default:
				titleId = R.string.poi_store_pager;
				break;
			}
			return getString(titleId);
		}
	}
}
