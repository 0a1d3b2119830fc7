/*
 * Builds a month grid of CalendarItem cells, each with a day number and a lunar label from
 * LunarCalendar. updateCalendar(year, month) rebuilds the list together with the daysOfMonth and
 * dayOfWeek fields, so the getters report only the latest call and give null or 0 before any call.
 * The Date overload takes year and month from a date and delegates.
 */
package com.lanvavik.android.tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarUnits {
	private List<CalendarItem> calendarItems;
	private int daysOfMonth, dayOfWeek;

	public List<CalendarItem> getCalendarItems() {
		return calendarItems;
	}

	public int getDaysOfMonth() {
		return daysOfMonth;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	/**
	 * update and refresh the calendar.
	 */
	public void updateCalendar(int year, int month) {
		SpecialCalendar sc = new SpecialCalendar();
		LunarCalendar lc = new LunarCalendar();

		boolean isLeapyear = sc.isLeapYear(year);
		daysOfMonth = sc.getDaysOfMonth(isLeapyear, month);
		dayOfWeek = sc.getWeekdayOfMonth(year, month);
		int lastDaysOfMonth = sc.getDaysOfMonth(isLeapyear, month - 1);
		// Day counter for cells after the month's last day, starting at 1.
		int j = 1;

		String dayNumber[] = new String[42];
		calendarItems = new ArrayList<CalendarItem>();

		for (int i = 0; i < dayNumber.length; i++) {
			String lunarDay;
			// Leading cells fill the dayOfWeek slots before day 1 with the last days of the month
			// before: with dayOfWeek 3 and lastDaysOfMonth 30, temp is 28 and the cells read 28,
			// 29, 30. Leading and trailing cells keep month and year at 0.
			if (i < dayOfWeek) {
				int temp = lastDaysOfMonth - dayOfWeek + 1;
				lunarDay = lc.getLunarDate(year, month - 1, temp + i, false);
				CalendarItem item = new CalendarItem();
				item.day = temp + i;
				item.lunarName = lunarDay;
				calendarItems.add(item);
			} else if (i < daysOfMonth + dayOfWeek) {
				lunarDay = lc.getLunarDate(year, month, i - dayOfWeek + 1, false);
				CalendarItem item = new CalendarItem();
				item.day = i - dayOfWeek + 1;
				item.month = month;
				item.year = year;
				item.lunarName = lunarDay;
				calendarItems.add(item);
			} else {
				// Trailing cells stop as soon as the list fills whole rows of seven, so its size
				// is a multiple of seven, at most 42: with dayOfWeek 3 and 31 days the month ends
				// at 34 cells and one trailing cell makes 35.
				if (calendarItems.size() % 7 == 0) {
					break;
				}
				lunarDay = lc.getLunarDate(year, month + 1, j, false);
				CalendarItem item = new CalendarItem();
				item.day = j;
				item.lunarName = lunarDay;
				calendarItems.add(item);
				if (calendarItems.size() % 7 == 0) {
					break;
				}
				j++;
			}
		}
	}

	public void updateCalendar(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		String[] xdate = sdf.format(date).split("-");
		if (xdate != null) {
			int year = Integer.parseInt(xdate[0]);
			int month = Integer.parseInt(xdate[1]);
			updateCalendar(year, month);
		}
	}

	public class CalendarItem {
		public int day;
		public int month;
		public int year;
		public String lunarName;
		public int eventCount;

		@Override
		public String toString() {
			return day + "," + lunarName + ";";
		}

	}

}
