/*
 * Slide menu whose entries each open GeneralSubActivity, which is told the fragment class to host
 * through "key_class". Category entries open SubjectTagsFragment for a result. A chosen tag comes
 * back as "tag_name" and opens ClassifyEventsFragment with sort type "type_subject". People and
 * time entries open ClassifyEventsFragment directly, passing a sort type and an index within it.
 */
package com.lanvavik.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.tools.UiUtils;

public class FragmentSlideMenu extends BaseFragment implements View.OnClickListener{

	/**
	 * Request code used for SubjectTagsFragment, checked in onActivityResult.
	 */
	private int REQ_SUBJECT_TITLE = 101;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_slide_menu, null);
		return ret;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindClickEvent();
	}
	
	/**
	 * Acts only on an OK result for the tag request, and uses the returned tag as both the screen
	 * title and the subject name.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQ_SUBJECT_TITLE && resultCode==Activity.RESULT_OK){
			String title = data.getStringExtra("tag_name");
			
			Intent intent = new Intent(getActivity(), GeneralSubActivity.class);
			intent.putExtra("key_title", title);
			intent.putExtra("key_class", ClassifyEventsFragment.class.getName());
			intent.putExtra("sort_type", "type_subject");
			intent.putExtra("subject_name", title);
			
			UiUtils.startActivity(getActivity(), intent);
		}
	}
	
	private void bindClickEvent(){
		View view = getView();
		if(view!=null){
			view.findViewById(R.id.type_category_study).setOnClickListener(this);
			view.findViewById(R.id.type_category_practise).setOnClickListener(this);
			view.findViewById(R.id.type_category_consult).setOnClickListener(this);
			
			view.findViewById(R.id.type_people_my).setOnClickListener(this);
			view.findViewById(R.id.type_people_nearby).setOnClickListener(this);
			view.findViewById(R.id.type_people_friends).setOnClickListener(this);
			view.findViewById(R.id.type_people_all).setOnClickListener(this);
			
			view.findViewById(R.id.type_time_all).setOnClickListener(this);
			view.findViewById(R.id.type_time_new).setOnClickListener(this);
			view.findViewById(R.id.type_time_day).setOnClickListener(this);
			view.findViewById(R.id.type_time_week).setOnClickListener(this);
		}
	}
	
	/**
	 * Started from the fragment, so the chosen tag returns to this fragment's onActivityResult;
	 * the type is the category key such as "study".
	 */
	private void toSubjectTagFragment(int resID, String type){
		Intent intent = new Intent(getActivity(), GeneralSubActivity.class);
		intent.putExtra("key_title", getString(resID));
		intent.putExtra("key_class", SubjectTagsFragment.class.getName());
		intent.putExtra("type", type);
		
		startActivityForResult(intent, REQ_SUBJECT_TITLE);
	}
	
	/**
	 * Launched without expecting a result; subIndex picks the filter within the sort type.
	 */
	private void toClassifyFragment(String title, String type, int subIndex){
		Intent intent = new Intent(getActivity(), GeneralSubActivity.class);
		intent.putExtra("key_title", title);
		intent.putExtra("key_class", ClassifyEventsFragment.class.getName());
		intent.putExtra("sort_type", type);
		intent.putExtra("particular_index", subIndex);
		
		UiUtils.startActivity(getActivity(), intent);
	}
	
	@Override
	public void onClick(View v) {
		// Titles for people and time entries are literal strings, and the indexes come from the
		// switch rather than the layout order: among people entries "all" is 1 and "nearby" is 3,
		// while time entries run 0 to 3.
		switch(v.getId()){			
		case R.id.type_category_study:
			toSubjectTagFragment(R.string.type_category_study, "study");
			break;
		case R.id.type_category_practise:
			toSubjectTagFragment(R.string.type_category_practise, "practise");
			break;
		case R.id.type_category_consult:
			toSubjectTagFragment(R.string.type_category_consult, "consult");
			break;
		case R.id.type_people_my:
			toClassifyFragment("我的", "type_people", 0);
			break;
		case R.id.type_people_all:
			toClassifyFragment("全部", "type_people", 1);
			break;
		case R.id.type_people_friends:
			toClassifyFragment("好友", "type_people", 2);
			break;
		case R.id.type_people_nearby:
			toClassifyFragment("附近", "type_people", 3);
			break;
		case R.id.type_time_all:
			toClassifyFragment("全部", "type_time", 0);
			break;
		case R.id.type_time_new:
			toClassifyFragment("即将开始", "type_time", 1);
			break;
		case R.id.type_time_day:
			toClassifyFragment("最近一天", "type_time", 2);
			break;	
		case R.id.type_time_week:
			toClassifyFragment("最近一周", "type_time", 3);
			break;
		}
	}

}
