/*
 * Loads a career catalogue from the bundled asset "zhiye.json" and shows it as an expandable list
 * of groups and their children. Tapping a child returns "group child" as an OK result under
 * SELECTED_CAREER and finishes the activity. The list view is found in onCreateView and filled in
 * onViewCreated, which runs after it.
 */
package com.lanvavik.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.lanvavik.android.R;
import com.lanvavik.android.adapter.UserCareerAdapter;
import com.lanvavik.android.network.data.CareerDatas;
import com.lanvavik.android.tools.FileUtils;

/**
 * 类说明：个人页面更改职业界面 
 */
public class ProfessionsFragment extends BaseHttpFragment
{
	ExpandableListView expandableListView;
	public static final String SELECTED_CAREER = "selected_career";
	
	/**
	 * Holds the parsed asset; refreshListView reads its careers list.
	 */
	CareerDatas careerData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_professions, container, false);
		expandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list_view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		String json = FileUtils.getFromAssets(getActivity(), "zhiye.json");
		// parseObjFromJson turns the asset text into a CareerDatas.
		careerData = (CareerDatas) parseObjFromJson(json, CareerDatas.class);
		refreshListView();
	}
	
	private void refreshListView()
	{
		// The adapter is attached only when the list view was found in the layout.
		if(expandableListView != null)
		{
			final UserCareerAdapter adapter = new UserCareerAdapter(getActivity(), careerData.careers);
			expandableListView.setAdapter(adapter);
			//自己实现group的箭头
			expandableListView.setGroupIndicator(null);
			//定位到第一个group
			expandableListView.setSelectedGroup(0);
			expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
			{
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
				{	
					String parent_txt = (String) adapter.getGroup(groupPosition);
					Object child_txt = adapter.getChild(groupPosition, childPosition);
					// The group text and child are joined by a space; for example, group "IT" and
					// child "Developer" give "IT Developer".
					String selected_career= parent_txt + " "+ child_txt;
					Intent intent = new Intent();
					intent.putExtra(SELECTED_CAREER, selected_career);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
					// Returns false after the activity has already been told to finish with the
					// result.
					return false;
				}
			});
		}
	}	
}
