/*
 * Holds the device position as a process-wide singleton fed by AMap location updates. The
 * constructor seeds latitude and longitude from saved preferences; startLocation registers this
 * object with a LocationManagerProxy, and a non-null AMapLocation updates position, address and
 * city, saves them and unregisters. A MSG_LOCATION_TIMEOUT message on the handler also stops
 * updates, and a received fix removes any pending one.
 */
package com.lanvavik.android.tools;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.lanvavik.android.CCTXPriApplication;
import com.lanvavik.android.tools.PreferenceSettings.SettingsField;

public class MapLocationProxy implements AMapLocationListener {

	private LocationManagerProxy aMapLocManager = null;
	/**
	 * Fallback coordinates, used when nothing is saved and whenever a fix reports exactly zero.
	 */
	private Double geoLat = 39.0;
	private Double geoLng = 116.0;
	private String geoAddr = "";
	private String geoCity = "";
	private static final int MSG_LOCATION_TIMEOUT = 2;
	private static MapLocationProxy instance = null;

	private Handler handler;

	/**
	 * The handler is created here, so the first getInstance call must run on a thread with a
	 * Looper, such as the main thread; an unparseable saved coordinate makes Double.valueOf throw.
	 */
	private MapLocationProxy() {
	  geoLat = Double.valueOf(PreferenceSettings.getSettingString(CCTXPriApplication.getContext(), SettingsField.GEOLAT, "39.000"));
	  geoLng = Double.valueOf(PreferenceSettings.getSettingString(CCTXPriApplication.getContext(), SettingsField.GEOLNG, "116.000"));
		bindHandler();
	}
	
	public synchronized static MapLocationProxy getInstance(){
	 
	    if (instance == null)
	    {
	        instance = new MapLocationProxy();
	    }
	    return instance;
	}

	public Double getGeoLat() {
		return geoLat;
	}

	public Double getGeoLng() {
		return geoLng;
	}
	
	public String getGeoAddr(){
	  return geoAddr;
	}
	public String getGeoCity(){
    return geoCity;
  }

	private void bindHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == MSG_LOCATION_TIMEOUT) {
					// remove SDK Location service
					stopLocation();
				}
			}
		};
	}

	/**
	 * Unregisters and destroys the manager, then clears the field so the next startLocation
	 * obtains a fresh one; with no manager it only clears the field.
	 */
	public void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		aMapLocManager = null;
	}

	public void startLocation(Context context) {
		if (aMapLocManager == null) {
			aMapLocManager = LocationManagerProxy.getInstance(context);
		}
		aMapLocManager.requestLocationData("lbs", 2000, 30, this);
		D.loge("startLocation request...");
	}

	/**
	 * Only the AMapLocation overload below acts; these plain Location callbacks are empty.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// 定位完成后执行
		if (location != null) {
			handler.removeMessages(MSG_LOCATION_TIMEOUT);
			geoLat = location.getLatitude();
			geoLng = location.getLongitude();
			geoAddr = location.getAddress();
			geoCity = location.getCity();
			// A zero coordinate is replaced by the default: a fix at latitude 0 is stored as 39.0.
			if (geoLat == 0) {
				geoLat = 39.0;
			}
			if (geoLng == 0) {
				geoLng = 116.0;
			}
			// Kept for the next start and for the place search, which read these settings.
			Context context = CCTXPriApplication.getContext();
			PreferenceSettings.setSettingString(context, SettingsField.GEOLAT, String.valueOf(geoLat));
			PreferenceSettings.setSettingString(context, SettingsField.GEOLNG, String.valueOf(geoLng));
			PreferenceSettings.setSettingString(context, SettingsField.GEOCITY, geoCity);
			D.loge("geoLat:"+geoLat+",geoLng:"+geoLng+"geoAddr:"+geoAddr);
			stopLocation();
		}
	}

}
