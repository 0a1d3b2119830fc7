/*
 * Shows one red marker at a position and address passed in the launching Intent, with its info
 * window already open, and offers a route action that forwards the same values. onCreate reads the
 * extras into the lat, lng and addr fields, builds the marker and camera, then starts location
 * updates through MapLocationProxy. The MapView is driven by the activity lifecycle through
 * onCreate, onResume, onPause and onDestroy.
 */
package com.lanvavik.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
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
import com.lanvavik.android.R;
import com.lanvavik.android.tools.MapLocationProxy;
import com.lanvavik.android.tools.UiUtils;

public class ActionMapActivity extends BaseActivity implements AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter {

	/**
	 * Intent extra keys read in onCreate; the route action writes the same keys into the Intent it
	 * sends to SimpleRouteActivity.
	 */
	public static final String KEY_GPS_LAT = "lat";

	public static final String KEY_GPS_LNG = "lng";

	public static final String KEY_GPS_ADDR = "addr";

	private MapView mapView;
	private AMap aMap;
	String addr;
	Double lat;
	Double lng;

	/**
	 * Title of the route menu item; onOptionsItemSelected finds the item by comparing its title to
	 * this string, ignoring case.
	 */
	private static final String MENU_ITEM_ROUTE = "route";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_location);
		setActionBarTitle(getString(R.string.title_map_location));

		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		// Missing coordinates fall back to 39.00 and 116.0; a missing address leaves addr null.
		lat = getIntent().getDoubleExtra(KEY_GPS_LAT, 39.00);
		lng = getIntent().getDoubleExtra(KEY_GPS_LNG, 116.0);
		addr = getIntent().getStringExtra(KEY_GPS_ADDR);
		addLocationMarker(lat, lng, addr);
		MapLocationProxy.getInstance().startLocation(mContext);
	}

	private void addLocationMarker(Double lat, Double lng, String addr) {
		// The map is fetched once and kept in the field, so later calls reuse it.
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);

		UiSettings settings = aMap.getUiSettings();
		settings.setScaleControlsEnabled(true);
		LatLng position = new LatLng(lat, lng);
		Marker marker = aMap
				.addMarker(new MarkerOptions()
						.position(position)
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
						.snippet(addr)
						.title(getString(R.string.title_action_location)));
		// Opens the title and address right away instead of waiting for a tap on the marker.
		marker.showInfoWindow();
		// Zoom 17, tilt 0 and bearing 30 degrees around the marker; moveCamera applies it at once,
		// without animation.
		CameraUpdate update = CameraUpdateFactory
				.newCameraPosition(new CameraPosition(position, 17, 0, 30));
		aMap.moveCamera(update);// 移动到设定视角

	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(MENU_ITEM_ROUTE)
		.setIcon(R.drawable.navi_location2)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		// The item was added by title with no id, so it is recognised by that title.
		if (item.getTitle().toString().equalsIgnoreCase(MENU_ITEM_ROUTE)) {
			flag = true;
			Intent intent = new Intent(mContext, SimpleRouteActivity.class);
			intent.putExtra(KEY_GPS_ADDR, addr);
			intent.putExtra(KEY_GPS_LAT, lat);
			intent.putExtra(KEY_GPS_LNG, lng);
			UiUtils.startActivity(this, intent);
		} else {
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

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
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the click unconsumed.
		return false;
	}

	/**
	 * Both adapter methods return null, so no custom view is supplied for the marker.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}


}
