// Stand-in for the AMap search SDK's PoiItemDetail, written for this project.
// A PoiItem with details; this stand-in never produces one (it is only named by the listener).
package com.amap.api.services.poisearch;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class PoiItemDetail extends PoiItem {

	public PoiItemDetail(String poiId, LatLonPoint latLonPoint, String title, String snippet) {
		super(poiId, latLonPoint, title, snippet);
	}
}
