package com.lanvavik.android.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.MapLocationProxy;

/**
 * Straight-line route from the user's last known position (MapLocationProxy) to an event's place,
 * given by the same extras ActionMapActivity reads: "addr", "lat" and "lng". Two markers joined
 * by a line, the title being the address.
 */
public class SimpleRouteActivity extends BaseActivity {

	private static final int BOUNDS_PADDING = 80;
	private static final float DEFAULT_ZOOM = 15;

	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map is the whole screen, so it is built here rather than from a layout.
		mapView = new MapView(this);
		setContentView(mapView);
		// The MapView must get its lifecycle calls from the activity; onResume, onPause,
		// onSaveInstanceState and onDestroy are forwarded below.
		mapView.onCreate(savedInstanceState);

		// Missing extras fall back to the same 39.00 / 116.0 as ActionMapActivity.
		String addr = getIntent().getStringExtra(ActionMapActivity.KEY_GPS_ADDR);
		double lat = getIntent().getDoubleExtra(ActionMapActivity.KEY_GPS_LAT, 39.00);
		double lng = getIntent().getDoubleExtra(ActionMapActivity.KEY_GPS_LNG, 116.0);
		setActionBarTitle(addr == null ? "" : addr);

		MapLocationProxy proxy = MapLocationProxy.getInstance();
		LatLng from = new LatLng(proxy.getGeoLat(), proxy.getGeoLng());
		LatLng to = new LatLng(lat, lng);
		drawRoute(from, proxy.getGeoAddr(), to, addr);
	}

	private void drawRoute(LatLng from, String fromAddr, LatLng to, String toAddr) {
		final AMap aMap = mapView.getMap();
		UiSettings settings = aMap.getUiSettings();
		settings.setScaleControlsEnabled(true);

		aMap.addMarker(new MarkerOptions()
				.position(from)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
				.title("我的位置")
				.snippet(TextUtils.isEmpty(fromAddr) ? null : fromAddr));
		Marker target = aMap.addMarker(new MarkerOptions()
				.position(to)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
				.title(TextUtils.isEmpty(toAddr) ? "活动地点" : toAddr));
		target.showInfoWindow();

		aMap.addPolyline(new PolylineOptions()
				.add(from, to)
				.width(8)
				.color(Color.BLUE));

		// Centre on the place at once; once the map has a size, widen the view to show both
		// ends.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(to, DEFAULT_ZOOM));
		final LatLngBounds bounds = LatLngBounds.builder().include(from).include(to).build();
		final boolean samePlace = from.latitude == to.latitude && from.longitude == to.longitude;
		aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				if (samePlace) {
					return;
				}
				try {
					aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, BOUNDS_PADDING));
				} catch (RuntimeException e) {
					D.loge("route bounds: " + e);
				}
			}
		});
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
}
