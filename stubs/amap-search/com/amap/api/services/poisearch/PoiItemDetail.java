// Stand-in for the AMap search SDK's PoiItemDetail, written for this project.
// A PoiItem with details; this stand-in never produces one (it is only named by the listener).
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

public class PoiItemDetail extends PoiItem {

	private PoiItemDetail() {
		super(null, null, null, null);
	}
}
