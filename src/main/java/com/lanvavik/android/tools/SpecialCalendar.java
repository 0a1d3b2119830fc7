package com.lanvavik.android.tools;

import java.util.Calendar;

/**
 * Gregorian month facts for the month grid. Months are 1 to 12; CalendarUnits also asks for month
 * 0 (December of the year before) and may ask for 13 (January of the year after).
 */
public class SpecialCalendar {

	public boolean isLeapYear(int year) {
		if (year % 100 == 0) {
			return year % 400 == 0;
		}
		return year % 4 == 0;
	}

	/**
	 * isLeapyear only matters for month 2. Month 0 is the December before and month 13 the
	 * January after, both 31 days.
	 */
	public int getDaysOfMonth(boolean isLeapyear, int month) {
		int daysOfMonth;
		switch (month) {
		case 0:
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
		case 13:
			daysOfMonth = 31;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			daysOfMonth = 30;
			break;
		case 2:
			daysOfMonth = isLeapyear ? 29 : 28;
			break;
		default:
			daysOfMonth = 0;
			break;
		}
		return daysOfMonth;
	}

	/**
	 * Weekday of the 1st of the month, Sunday = 0 to Saturday = 6: the number of leading cells the
	 * grid fills from the previous month.
	 */
	public int getWeekdayOfMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// Calendar is lenient, so month 0 rolls back to December and 13 on to January.
		cal.set(year, month - 1, 1);
		return cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}
}
