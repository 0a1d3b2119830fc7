package com.lanvavik.android.tools;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * China's provinces and their cities, read once from assets/provinces.txt, where each province
 * is "省份:城市,城市,...;" and its first city is the capital. Province positions are the file
 * order, so getCitSet(i) belongs to getProSet().get(i).
 */
public class CityManager {
	private static final String CITY_FILE = "provinces.txt";
	private static CityManager instance = null;

	private final List<String> provinces = new ArrayList<String>();
	private final List<List<String>> cities = new ArrayList<List<String>>();

	private CityManager(Context context) {
		loadCities(context);
	}

	/**
	 * The file is read on the first call only; later calls return the same lists whatever the
	 * context. A read that found nothing is tried again on the next call.
	 */
	public synchronized static CityManager getInstance(Context context) {
		if (instance == null || instance.provinces.isEmpty()) {
			instance = new CityManager(context.getApplicationContext() != null
					? context.getApplicationContext() : context);
		}
		return instance;
	}

	/**
	 * All provincial divisions in file order. The list is a copy, so callers may keep it.
	 */
	public List<String> getProSet() {
		return new ArrayList<String>(provinces);
	}

	/**
	 * Cities of the province at provinceIndex in getProSet order, capital first. A municipality
	 * or SAR has itself as its single city. An index out of range gives an empty list.
	 */
	public List<String> getCitSet(int provinceIndex) {
		if (provinceIndex < 0 || provinceIndex >= cities.size()) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(cities.get(provinceIndex));
	}

	private void loadCities(Context context) {
		for (String entry : FileUtils.getFromAssets(context, CITY_FILE).split(";")) {
			int sep = entry.indexOf(':');
			if (sep < 0) {
				continue;
			}
			provinces.add(entry.substring(0, sep).trim());
			cities.add(Arrays.asList(entry.substring(sep + 1).trim().split(",")));
		}
	}
}
