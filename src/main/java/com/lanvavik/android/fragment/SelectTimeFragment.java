/*
 * Shows a grid of selectable time labels read from a string array resource and returns the tapped
 * label to the calling activity as its result. Each label is a tag view added to a FlowLayout. A
 * tap ends the host activity with RESULT_OK and the label text under the key "time".
 */
package com.lanvavik.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.views.FlowLayout;

public class SelectTimeFragment extends BaseFragment{
	
	public static final String VAL_SELECTED_TIME = "time";

	private FlowLayout flowlayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_select_time, null);
		flowlayout = (FlowLayout) view.findViewById(R.id.flowlayout);
		return view;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateFlowLayout();
	}
	
	private void updateFlowLayout() {
		String[] hoursArray = getResources().getStringArray(R.array.time_hour);

		for (int i = 0; i < hoursArray.length; i++) {
			String word = hoursArray[i];
			TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.layout_tag_text, null);
			// Entries ending in 00 get the blue background and all others get the orange one.
			if (word.endsWith("00")) {
				tv.setBackgroundResource(R.drawable.shape_colorful_bg_blue);
			} else {
				tv.setBackgroundResource(R.drawable.shape_colorful_bg_orange);
			}
			tv.setText(word);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView view = (TextView) v;
					onViewItemSelected(view.getText().toString());
				}
			});
			flowlayout.addView(tv);
		}
	}
	
	/**
	 * The label text itself is the result, so the caller receives exactly the string from the
	 * resource array.
	 */
	private void onViewItemSelected(String tag) {
		Intent intent = new Intent();
		intent.putExtra(VAL_SELECTED_TIME, tag);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}
}
