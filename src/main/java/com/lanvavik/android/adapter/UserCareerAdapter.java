/*
 * Feeds an ExpandableListView from a list of career items. Each item is one group row showing its
 * title, and each string in its details list is one child row under it. Group and child rows reuse
 * recycled views through a holder object kept in the view's tag, so a layout is inflated only when
 * no convertView is passed in. Both id methods return 0 and hasStableIds reports false.
 */
package com.lanvavik.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.network.data.CareerDatas;

import java.util.List;

public class UserCareerAdapter extends BaseExpandableListAdapter{

	private Context mContext;
	/**
	 * Held by reference as passed in, and positions index straight into it and its details lists,
	 * so it must not be null and an out-of-range position throws.
	 */
	private List<CareerDatas.CareerDataItem> mCareers;
	
	public UserCareerAdapter(Context context,List<CareerDatas.CareerDataItem> careers){
		mContext = context;
		mCareers = careers;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The child at (group, child) is that group's details string, e.g. (0, 2) returns
		// details.get(2) of the first career item.
		List<String> detail = mCareers.get(groupPosition).details;
		return detail.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		
		ViewHolderChild holder=null;
		// Inflation and findViewById run only for a fresh row; a recycled row brings its holder
		// back through getTag.
		if(convertView==null){
			convertView=LayoutInflater.from(mContext).inflate(R.layout.list_item_career_child, null);
			holder=new ViewHolderChild();
			holder.childTitleView=(TextView)convertView.findViewById(R.id.career_item);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolderChild)convertView.getTag();
		}
		
		String careerTitle = mCareers.get(groupPosition).details.get(childPosition);
		holder.childTitleView.setText(careerTitle);
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose details list is null would throw here, and an empty list gives a group
		// with no children.
		return mCareers.get(groupPosition).details.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mCareers.get(groupPosition).title;
	}

	@Override
	public int getGroupCount() {
		return mCareers.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// Same holder pattern as the child rows, keeping the title view and the arrow image
		// together.
		ViewHolderGroup holder=null;
		if(convertView==null){
			convertView=LayoutInflater.from(mContext).inflate(R.layout.list_item_career_group, null);
			holder=new ViewHolderGroup();
			holder.groupTitleView=(TextView)convertView.findViewById(R.id.career_group);
			holder.rightArrowImg = (ImageView)convertView.findViewById(R.id.group_arrow);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolderGroup)convertView.getTag();
		}
		
		CareerDatas.CareerDataItem careerData = mCareers.get(groupPosition);
		holder.groupTitleView.setText(careerData.title);
		
		// Both branches set an icon because a recycled row keeps the last one it showed.
		if(isExpanded){
			holder.rightArrowImg.setImageResource(R.drawable.down_arrow_white);
		}else{
			holder.rightArrowImg.setImageResource(R.drawable.right_arrow_white);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {	
		// False because every group and child id is 0.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	class ViewHolderGroup{
		TextView groupTitleView;
		ImageView rightArrowImg;
	}
	
	class ViewHolderChild{
		TextView childTitleView;
	}
}
