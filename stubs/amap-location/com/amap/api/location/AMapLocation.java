// Stand-in for the AMap location SDK's AMapLocation, written for this project.
// An android.location.Location copied from a device fix. There is no geocoding: city and address
// come from the fix's extras Bundle ("city", "desc") when present, else "".
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}

	public String getCity() {
		return extra("city");
	}

	public String getAddress() {
		return extra("desc");
	}

	private String extra(String key) {
		Bundle extras = getExtras();
		String value = extras == null ? null : extras.getString(key);
		return value == null ? "" : value;
	}
}
