/*
 * Builds a tag picker whose tags come from one of three string arrays, chosen by the KEY_TAGS_TYPE
 * argument. Each tag becomes a TextView with a randomly chosen coloured background inside the
 * FlowLayout. Tapping a tag prefixes it with the type's label, returns it to the host activity as
 * RESULT_OK and finishes that activity. The arguments must carry a KEY_TAGS_TYPE string, because
 * it is read and compared with no null check.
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

import java.util.Random;

/**
 * 主题标签选择界面
 * @ClassName: SubjectTagsFragment
 */
public class SubjectTagsFragment extends BaseFragment {
		/**
		 * Values expected under KEY_TAGS_TYPE; they are compared ignoring case.
		 */
		public static final String VAL_STUDY_TYPE = "study";
		public static final String VAL_PRACTISE_TYPE = "practise";
		public static final String VAL_CONSULT_TYPE = "consult";

		public static final String KEY_TAGS_TYPE = "type";
		/**
		 * Extra key under which the prefixed subject is returned in the result intent.
		 */
		public static final String ERESULT_TAG_NAME = "tag_name";

		private FlowLayout flowlayout;
		private TextView subjectType;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_subject_tags, null);
			flowlayout=(FlowLayout)view.findViewById(R.id.flowlayout);
			subjectType=(TextView)view.findViewById(R.id.subject_type);
			return view;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			updateFlowLayout();
		}

		private void updateFlowLayout(){
			int[] colors={R.drawable.shape_colorful_bg_pink,R.drawable.shape_colorful_bg_blue,
					R.drawable.shape_colorful_bg_green,R.drawable.shape_colorful_bg_orange};
			Random random=new Random();

		    // The study tags are the default and also serve any type that is neither practise nor
		    // consult. In that case subjectType keeps its layout background.
		    String[] tagsArray=getResources().getStringArray(R.array.tags_study);

			if(getArguments().getString(KEY_TAGS_TYPE).equalsIgnoreCase(VAL_PRACTISE_TYPE)){
				tagsArray=getResources().getStringArray(R.array.tags_practise);
				subjectType.setBackgroundResource(R.drawable.type_prictice);
			}else if(getArguments().getString(KEY_TAGS_TYPE).equalsIgnoreCase(VAL_CONSULT_TYPE)){
				tagsArray=getResources().getStringArray(R.array.tags_consult);
				subjectType.setBackgroundResource(R.drawable.type_consult);
			}

			for(int i=0;i<tagsArray.length;i++){
				String word = tagsArray[i];
				TextView tv =(TextView) LayoutInflater.from(getActivity()).inflate(R.layout.layout_tag_text, null);
				// nextInt(4) yields 0–3, one index into the four backgrounds, so the colours
				// change from run to run.
				tv.setBackgroundResource(colors[random.nextInt(4)]);
				tv.setText(word);
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView view=(TextView)v;
						onViewItemSelected(view.getText().toString());
					}
				});
				flowlayout.addView(tv);
			}
		}

		private void onViewItemSelected(String tag){
			// The same three-way type test as updateFlowLayout; study is the default prefix.
			String prex="学习";
			if(getArguments().getString(KEY_TAGS_TYPE).equalsIgnoreCase(VAL_PRACTISE_TYPE)){
				prex="陪练";
			}else  if(getArguments().getString(KEY_TAGS_TYPE).equalsIgnoreCase(VAL_CONSULT_TYPE)){
				prex="咨询";
			}

			// Example: with type practise and a tag T, the result is "陪练T".
			String subject=new StringBuilder(prex).append(tag).toString();
			Intent intent=new Intent();
			intent.putExtra(ERESULT_TAG_NAME, subject);
			// The result goes to the host activity, which is then finished, so this fragment ends
			// its activity on the first pick.
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
}
