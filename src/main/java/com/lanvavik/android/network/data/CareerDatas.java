/*
 * Holds a list of career entries, each a title with its detail strings.
 */
package com.lanvavik.android.network.data;

import java.util.List;

public class CareerDatas {
	public List<CareerDataItem> careers;
	
	/**
	 * Non-static inner class, so each instance needs an enclosing CareerDatas instance.
	 */
	public class CareerDataItem {
		public String title;
		public List<String> details;
	}
}
