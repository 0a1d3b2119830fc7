// Stand-in for the AMap search SDK's PoiSearch, written for this project.
// A map-data service with no places of its own: it searches only the places a test hands to
// setPlaces (none otherwise), filtering by keyword, by type ("a|b" matches items whose type
// description contains a or b), and by the bound's radius, ordering by distance when asked,
// and returning the first page of pageSize items (the query's city and limits are ignored). The
// answer (rcode 0) is posted to the listener on the main looper, as the real asynchronous service
// would.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rcode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rcode);
	}

	public static class Query {
		private final String query;
		private final String ctgr;
		private int pageSize = 20;

		public Query(String query, String ctgr, String city) {
			this.query = query;
			this.ctgr = ctgr;
		}

		private String getQueryString() {
			return query;
		}

		private String getCategory() {
			return ctgr;
		}

		private int getPageSize() {
			return pageSize;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public void setLimitDiscount(boolean limitDiscount) {
		}

		public void setLimitGroupbuy(boolean limitGroupbuy) {
		}
	}

	public static class SearchBound {
		private final LatLonPoint center;
		private final int range;
		private final boolean distanceSort;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
			this.center = center;
			this.range = radiusInMeters;
			this.distanceSort = isDistanceSort;
		}

		private LatLonPoint getCenter() {
			return center;
		}

		private int getRange() {
			return range;
		}

		private boolean isDistanceSort() {
			return distanceSort;
		}
	}

	private static List<PoiItem> places;

	/** Test-only: the places every later search looks through; null or empty means none. */
	public static void setPlaces(List<PoiItem> items) {
		places = items == null ? null : new ArrayList<PoiItem>(items);
	}

	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void searchPOIAsyn() {
		final Query q = query;
		final SearchBound b = bound;
		final ArrayList<PoiItem> found = search(q, b);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPoiSearched(new PoiResult(q, found), 0);
				}
			}
		});
	}

	private static ArrayList<PoiItem> search(Query q, SearchBound b) {
		ArrayList<PoiItem> found = new ArrayList<PoiItem>();
		if (places == null) {
			return found;
		}
		for (PoiItem item : places) {
			if (!matchesKeyword(q, item) || !matchesType(q, item)) {
				continue;
			}
			if (b != null && b.getCenter() != null) {
				if (item.getLatLonPoint() == null) {
					continue;
				}
				int d = (int) Math.round(distance(b.getCenter(), item.getLatLonPoint()));
				if (d > b.getRange()) {
					continue;
				}
				item.setDistance(d);
			}
			found.add(item);
		}
		if (b != null && b.isDistanceSort()) {
			Collections.sort(found, new Comparator<PoiItem>() {
				@Override
				public int compare(PoiItem a, PoiItem c) {
					return a.getDistance() - c.getDistance();
				}
			});
		}
		int size = q == null ? 20 : q.getPageSize();
		while (size > 0 && found.size() > size) {
			found.remove(found.size() - 1);
		}
		return found;
	}

	private static boolean matchesKeyword(Query q, PoiItem item) {
		String keyword = q == null ? null : q.getQueryString();
		return keyword == null || keyword.length() == 0
				|| (item.getTitle() != null && item.getTitle().contains(keyword));
	}

	private static boolean matchesType(Query q, PoiItem item) {
		String ctgr = q == null ? null : q.getCategory();
		if (ctgr == null || ctgr.length() == 0) {
			return true;
		}
		String type = item.getTypeDes() == null ? "" : item.getTypeDes();
		for (String part : ctgr.split("\\|")) {
			if (part.length() > 0 && type.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/** Great-circle distance in metres. */
	private static double distance(LatLonPoint a, LatLonPoint b) {
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}
}
