package com.lanvavik.android.tools;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * China's provinces and their cities, read once from assets/provinces.txt. Each line there is
 * "省份:城市,城市,..."; blank lines and lines starting with '#' are skipped. Province positions are
 * the line order, so getCitSet(i) belongs to getProSet().get(i).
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
		InputStream in = null;
		try {
			in = context.getAssets().open(CITY_FILE);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				int sep = line.indexOf(':');
				String province = (sep < 0 ? line : line.substring(0, sep)).trim();
				if (TextUtils.isEmpty(province)) {
					continue;
				}
				List<String> citySet = new ArrayList<String>();
				if (sep >= 0) {
					for (String city : line.substring(sep + 1).split(",")) {
						city = city.trim();
						if (city.length() > 0) {
							citySet.add(city);
						}
					}
				}
				// A province listed without cities still offers itself as its only city.
				if (citySet.isEmpty()) {
					citySet.add(province);
				}
				provinces.add(province);
				cities.add(Collections.unmodifiableList(citySet));
			}
		} catch (IOException e) {
			D.loge("CityManager can't read " + CITY_FILE + ": " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
