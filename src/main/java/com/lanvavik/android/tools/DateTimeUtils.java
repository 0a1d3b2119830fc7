/*
 * Formats timestamps for display: formatDynamicDate turns a time into a relative phrase from
 * string resources, chosen by how far it lies from now, and falls back to getDate's absolute
 * yyyy-MM-dd HH:mm text past a week; getSimpleDate gives the date alone.
 */
package com.lanvavik.android.tools;

import android.content.Context;
import android.text.format.Time;

import com.lanvavik.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

	/**
	 * 根据传入的时间，从系统当前时间和当前语言环境，生成时间显示格式的字符串
	 */
	public static String formatDynamicDate(Context context, long oldTimestamp) {
		String showdate = "";
		// Thresholds in milliseconds, checked from largest down, so the first one the interval
		// reaches picks the phrase.
		final int day7 = 604800000;
		final int day3 = 259200000;
		final int day2 = 172800000;
		final int day1 = 86400000;
		final int hour1 = 3600000;
		final int minute30 = 1800000;
		final int minute1 = 60000;

		Time oldTime = new Time();
		oldTime.set(oldTimestamp);

		long interval = 0;
		String resStr = "";
		long currentTime = System.currentTimeMillis();
		// Absolute value, so a future timestamp gets the same phrase as a past one equally far
		// away.
		interval = Math.abs(currentTime - oldTimestamp);
		D.loge("time:" + oldTimestamp + ", display:" + getDate(oldTimestamp) + "inter:" + interval);
		// 超过一周
		if (interval >= day7) {
			showdate = getDate(oldTimestamp);
		}
		// 一周内
		else if (interval >= day3) {
			resStr = context.getResources().getString(R.string.time_fmt_4days);
			showdate = resStr;
		} else if (interval >= day2) {
			resStr = context.getResources().getString(R.string.time_fmt_2days);
			// The 2-day and 1-day phrases take the old time's hour and minute, read from a Time
			// set in the default zone.
			showdate = String.format(resStr, oldTime.hour, oldTime.minute);
		} else if (interval >= day1) {
			resStr = context.getResources().getString(R.string.time_fmt_1days);
			showdate = String.format(resStr, oldTime.hour, oldTime.minute);
		} else if (interval >= hour1) {
			// Rounds up by one: 90 minutes gives 5,400,000 / 3,600,000 = 1, formatted as 2.
			int hourInter = (int) (interval / hour1);
			resStr = context.getResources().getString(R.string.time_fmt_hour);
			showdate = String.format(resStr, hourInter+1);
		} else if (interval >= minute30) {
			resStr = context.getResources().getString(R.string.time_fmt_hour_half);
			showdate = resStr;
		} else if (interval >= minute1) {
			// Same rounding: 90 seconds gives 1, formatted as 2.
			int minuteInter = (int) (interval / minute1);
			resStr = context.getResources().getString(R.string.time_fmt_minute);
			showdate = String.format(resStr, minuteInter+1);
		} else {
			resStr = context.getResources().getString(R.string.time_fmt_now);
			showdate = resStr;
		}
		return showdate;
	}

	/**
	 * 根据给定的毫秒时间，从系统当前时区生成 yyyy-MM-dd HH:mm 格式的时间字符串
	 * */
	public static String getDate(long time) {
		// Locale.CHINA fixes the formatting locale; the time zone is the device default.
		SimpleDateFormat localDateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		Date date = new Date(time);
		return localDateFmt.format(date);
	}

	/**
	 * 根据给定的毫秒时间，从系统当前时区生成 yyyy-MM-dd 格式的日期字符串
	 * */
	public static String getSimpleDate(long time) {
		SimpleDateFormat localDateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		Date date = new Date(time);
		return localDateFmt.format(date);
	}

	/**
	 * 以系统当前时间，从系统当前时区生成 yyyy-MM-dd 格式的日期字符串
	 * */
	public static String getSimpleDate() {
		long time = System.currentTimeMillis();
		SimpleDateFormat localDateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		Date date = new Date(time);
		return localDateFmt.format(date);
	}
}
