package com.lanvavik.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvavik.android.R;
import com.lanvavik.android.adapter.SimpleDayAdapter;
import com.lanvavik.android.tools.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Day picker for a new event: a list of days from today on, the first three labelled today,
 * tomorrow and the day after by SimpleDayAdapter. The tapped day goes back to the calling
 * activity under VAL_SELECTED_DAY as "yyyy-MM-dd", with RESULT_OK, and the host activity closes.
 */
public class SelectDayFragment extends BaseFragment {

	public static final String VAL_SELECTED_DAY = "day";

	/** How many days are offered, today included. */
	private static final int DAY_COUNT = 30;

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No layout file: the list is the whole view.
		listView = new ListView(getActivity());
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return listView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateDayList();
	}

	/**
	 * Days are listed from the date the view is built, so the first entry is always today.
	 */
	private void updateDayList() {
		List<String> days = new ArrayList<String>();
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < DAY_COUNT; i++) {
			days.add(DateTimeUtils.getSimpleDate(cal.getTimeInMillis()));
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}

		SimpleDayAdapter<String> adapter = new SimpleDayAdapter<String>(getActivity(),
				R.layout.list_item_day, days);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String day = String.valueOf(parent.getItemAtPosition(position));
				onDaySelected(day);
			}
		});
	}

	/**
	 * The caller only receives the day if it started the activity for a result.
	 */
	private void onDaySelected(String day) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra(VAL_SELECTED_DAY, day);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
