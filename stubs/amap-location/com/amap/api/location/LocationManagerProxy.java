// Stand-in for the AMap location SDK's LocationManagerProxy, written for this project.
// Hands on fixes from Android's own LocationManager: requestLocationData first posts the newest
// last-known fix of the GPS and network providers, then forwards that provider's updates, each as
// an AMapLocation on the main looper. The provider name given ("lbs" etc.) is not used.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, LocationListener> forwarders = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		Context app = context.getApplicationContext();
		manager = (LocationManager) (app != null ? app : context).getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		LocationListener forwarder = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}

			@Override
			public void onStatusChanged(String name, int status, Bundle extras) {
				listener.onStatusChanged(name, status, extras);
			}

			@Override
			public void onProviderEnabled(String name) {
				listener.onProviderEnabled(name);
			}

			@Override
			public void onProviderDisabled(String name) {
				listener.onProviderDisabled(name);
			}
		};
		forwarders.put(listener, forwarder);
		if (manager == null) {
			return;
		}
		for (String name : PROVIDERS) {
			try {
				if (manager.getAllProviders().contains(name)) {
					manager.requestLocationUpdates(name, minTime, minDistance, forwarder, Looper.getMainLooper());
				}
			} catch (SecurityException e) {
				// no location permission: only the last fix (if any) is handed on
			} catch (IllegalArgumentException e) {
				// provider not present
			}
		}
		final Location last = lastKnownLocation();
		if (last != null) {
			handler.postAtTime(new Runnable() {
				@Override
				public void run() {
					if (forwarders.containsKey(listener)) {
						listener.onLocationChanged(new AMapLocation(last));
					}
				}
			}, listener, SystemClock.uptimeMillis());
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		handler.removeCallbacksAndMessages(listener);
		LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null && manager != null) {
			manager.removeUpdates(forwarder);
		}
	}

	public void destroy() {
		for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(forwarders.keySet())) {
			removeUpdates(listener);
		}
		handler.removeCallbacksAndMessages(null);
	}

	private Location lastKnownLocation() {
		Location best = null;
		if (manager == null) {
			return null;
		}
		for (String name : PROVIDERS) {
			try {
				Location l = manager.getLastKnownLocation(name);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			} catch (IllegalArgumentException e) {
				// provider not present
			}
		}
		return best;
	}
}
