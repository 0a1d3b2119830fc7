/*
 * A DatePickerDialog that keeps a fixed title instead of one that follows the picked date: the
 * title lives in a field and is set again after every date change. showSelectDateDlg builds and
 * shows one, filling a missing year, month or day from today; the four-argument form also hides
 * one child view inside the picker, reaching it by a view path chosen by SDK level.
 */
package com.lanvavik.android.tools;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.lanvavik.android.R;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialog2 extends DatePickerDialog {
	private CharSequence title;

	public DatePickerDialog2(Context context, int theme, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, theme, callBack, year, monthOfYear, dayOfMonth);
		title = context.getString(R.string.select_date_dlg_title);
		this.setTitle(title);
	}

	public DatePickerDialog2(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		title = context.getString(R.string.select_date_dlg_title);
		this.setTitle(title);
	}

	public void setPermanentTitle(CharSequence title) {
		this.title = title;
		this.setTitle(title);
	}

	/**
	 * Runs the superclass handling first, then puts the stored title back over whatever that
	 * handling set.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		this.setTitle(title);
	}
	
	/**
	 * Does not call the superclass onStop, so none of DatePickerDialog's own stop handling runs
	 * when the dialog stops.
	 */
	@Override
	protected void onStop() {
		
	}

	public static void showSelectDateDlg(Context context, OnDateSetListener listener, int year, int month) {
		Calendar cd = Calendar.getInstance();
		Date date = new Date();
		cd.setTime(date);
		int defYear = year > 0 ? year : cd.get(Calendar.YEAR);
		// month is 1-based while Calendar months are 0-based, so month 3 becomes 2; a zero or
		// negative year or month falls back to today's. The day here is always today's.
		int defMonth = month > 0 ? month - 1 : cd.get(Calendar.MONTH);
		int defDay = cd.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog2 dp = new DatePickerDialog2(context, listener, defYear, defMonth, defDay);
		dp.show();

		if (dp != null) {
			// The SDK split picks the view path: below API 11 the target sits under the picker's
			// first child, above API 14 one level deeper; API 11 to 14 leave it shown.
			int SDKVersion = Build.VERSION.SDK_INT;
			if (SDKVersion < 11) {
				// 3.0版本以下的需要隐藏
				((ViewGroup) dp.getDatePicker().getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
			} else if (SDKVersion > 14) {
				// 4.0版本以上的需要隐藏,新的Android4.0以上设备的DatePickerDialog 样式稍有改变
				((ViewGroup) ((ViewGroup) dp.getDatePicker().getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
			}
		}
	}

	public static void showSelectDateDlg(Context context, OnDateSetListener listener, int year, int month, int day) {
		Calendar cd = Calendar.getInstance();
		Date date = new Date();
		cd.setTime(date);
		int defYear = year > 0 ? year : cd.get(Calendar.YEAR);
		int defMonth = month > 0 ? month - 1 : cd.get(Calendar.MONTH);
		int defDay = day > 0 ? day : cd.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog2 dp = new DatePickerDialog2(context, listener, defYear, defMonth, defDay);
		dp.show();
	}
}
