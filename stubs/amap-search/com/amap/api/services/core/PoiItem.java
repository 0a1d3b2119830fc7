// Stand-in for the AMap search SDK's PoiItem, written for this project.
// One place: position, title, snippet (street address), province and district names, and a type
// description that PoiSearch matches the query's types against (the id is not kept). PoiSearch
// sets the distance.
package com.amap.api.services.core;

public class PoiItem {

	private LatLonPoint latLonPoint;
	private String title;
	private String snippet;
	private String provinceName = "";
	private String adName = "";
	private String typeDes = "";
	private int distance = -1;

	public PoiItem(String poiId, LatLonPoint latLonPoint, String title, String snippet) {
		this.latLonPoint = latLonPoint;
		this.title = title;
		this.snippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public String getAdName() {
		return adName;
	}

	public void setAdName(String adName) {
		this.adName = adName;
	}

	public String getTypeDes() {
		return typeDes;
	}

	public void setTypeDes(String typeDes) {
		this.typeDes = typeDes;
	}

	/** Metres from the search centre, or -1 when not found by a bound search. */
	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}
}
