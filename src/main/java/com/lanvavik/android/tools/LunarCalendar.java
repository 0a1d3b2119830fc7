package com.lanvavik.android.tools;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Gregorian to Chinese lunar date, for 1900-01-31 (lunar 1900 正月初一) up to the end of lunar
 * 2100. Dates outside that range give an empty string.
 */
public class LunarCalendar {

	/**
	 * One entry per lunar year from 1900. Bits 15 to 4 are months 1 to 12, set for a 30-day month
	 * and clear for 29 days; bits 3 to 0 are the leap month (0 for none), which follows the month
	 * of the same number; bit 16 is set when that leap month has 30 days. Month starts follow the
	 * new moons at UTC+8 (Beijing local time before 1929).
	 */
	private static final int[] LUNAR_INFO = {
			0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900-1909
			0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910-1919
			0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920-1929
			0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930-1939
			0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940-1949
			0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950-1959
			0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960-1969
			0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970-1979
			0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980-1989
			0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990-1999
			0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000-2009
			0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010-2019
			0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020-2029
			0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030-2039
			0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040-2049
			0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050-2059
			0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060-2069
			0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070-2079
			0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080-2089
			0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090-2099
			0x0d520 // 2100
	};

	private static final int MIN_YEAR = 1900;
	private static final int MAX_YEAR = MIN_YEAR + LUNAR_INFO.length - 1;

	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	/** 1900-01-31, lunar 1900 正月初一, as days since 1970-01-01. */
	private static final long BASE_DAY = toEpochDay(1900, 1, 31);

	private static final String[] MONTH_NAMES = { "正", "二", "三", "四", "五", "六", "七", "八",
			"九", "十", "冬", "腊" };

	private static final String[] DAY_TENS = { "初", "十", "廿", "三" };

	private static final String[] DIGITS = { "一", "二", "三", "四", "五", "六", "七", "八", "九",
			"十" };

	/**
	 * Lunar text for a Gregorian date. month is 1 to 12; 0 means December of the year before and
	 * 13 January of the year after, as the month grid asks for its leading and trailing cells.
	 * 
	 * @param isDay
	 *            true for the day text only ("初一" to "三十"); false for the text of a calendar
	 *            cell, where the first day of a lunar month shows the month instead ("正月",
	 *            "闰四月", "腊月").
	 */
	public String getLunarDate(int year, int month, int day, boolean isDay) {
		// The lenient UTC calendar rolls month 0 and 13 (and any overflowing day) into the
		// neighbouring year, with no daylight-saving gaps.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month - 1, day);
		long offset = cal.getTimeInMillis() / MILLIS_PER_DAY - BASE_DAY;
		if (offset < 0) {
			return "";
		}

		int lunarYear = MIN_YEAR;
		int yearDays = getYearDays(lunarYear);
		while (offset >= yearDays) {
			offset -= yearDays;
			lunarYear++;
			if (lunarYear > MAX_YEAR) {
				return "";
			}
			yearDays = getYearDays(lunarYear);
		}

		int leapMonth = getLeapMonth(lunarYear);
		int lunarMonth = 1;
		boolean isLeap = false;
		while (true) {
			int monthDays = isLeap ? getLeapDays(lunarYear) : getMonthDays(lunarYear, lunarMonth);
			if (offset < monthDays) {
				break;
			}
			offset -= monthDays;
			if (!isLeap && lunarMonth == leapMonth) {
				// The leap month comes right after the month of the same number.
				isLeap = true;
			} else {
				isLeap = false;
				lunarMonth++;
			}
		}
		int lunarDay = (int) offset + 1;

		if (!isDay && lunarDay == 1) {
			return getMonthName(lunarMonth, isLeap);
		}
		return getDayName(lunarDay);
	}

	/** "正月" to "腊月", with "闰" before a leap month. */
	private static String getMonthName(int lunarMonth, boolean isLeap) {
		StringBuilder sb = new StringBuilder();
		if (isLeap) {
			sb.append("闰");
		}
		sb.append(MONTH_NAMES[lunarMonth - 1]).append("月");
		return sb.toString();
	}

	/** 1 to 30 as "初一" ... "初十", "十一" ... "二十", "廿一" ... "三十". */
	private static String getDayName(int lunarDay) {
		if (lunarDay == 10) {
			return "初十";
		}
		if (lunarDay == 20) {
			return "二十";
		}
		if (lunarDay == 30) {
			return "三十";
		}
		return DAY_TENS[lunarDay / 10] + DIGITS[lunarDay % 10 - 1];
	}

	private static int getYearDays(int lunarYear) {
		int info = LUNAR_INFO[lunarYear - MIN_YEAR];
		int sum = 12 * 29;
		for (int bit = 0x8000; bit > 0x8; bit >>= 1) {
			if ((info & bit) != 0) {
				sum++;
			}
		}
		return sum + getLeapDays(lunarYear);
	}

	private static int getLeapMonth(int lunarYear) {
		return LUNAR_INFO[lunarYear - MIN_YEAR] & 0xf;
	}

	private static int getLeapDays(int lunarYear) {
		if (getLeapMonth(lunarYear) == 0) {
			return 0;
		}
		return (LUNAR_INFO[lunarYear - MIN_YEAR] & 0x10000) != 0 ? 30 : 29;
	}

	private static int getMonthDays(int lunarYear, int lunarMonth) {
		return (LUNAR_INFO[lunarYear - MIN_YEAR] & (0x10000 >> lunarMonth)) != 0 ? 30 : 29;
	}

	private static long toEpochDay(int year, int month, int day) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month - 1, day);
		return cal.getTimeInMillis() / MILLIS_PER_DAY;
	}
}
