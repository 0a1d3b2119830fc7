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

/**
 * Expandable list with one group per career item. The group row shows the item's title, and its
 * child rows are the strings in its details list.
 */
public class UserCareerAdapter extends BaseExpandableListAdapter{

	private Context mContext;
	private List<CareerDatas.CareerDataItem> mCareers;
	
	/**
	 * Keeps the caller's list itself rather than a copy, so every count and row reads the list's
	 * current contents.
	 */
	public UserCareerAdapter(Context context,List<CareerDatas.CareerDataItem> careers){
		mContext = context;
		mCareers = careers;
	}
	
	@Override
	public Object getChild(int arg0, int arg1) {
		List<String> detail = mCareers.get(arg0).details;
		return detail.get(arg1);
	}

	@Override
	public long getChildId(int arg0, int arg1) {
		return 0;
	}

	@Override
	public View getChildView(int arg0, int arg1, boolean arg2, View convertView,
			ViewGroup arg4) {
		
		ViewHolderChild holder=null;
		// A new row is inflated only when no recycled one is given. The holder stored as the tag
		// saves repeated findViewById calls.
		if(convertView==null){
			convertView=LayoutInflater.from(mContext).inflate(R.layout.list_item_career_child, null);
			holder=new ViewHolderChild();
			holder.childTitleView=(TextView)convertView.findViewById(R.id.career_item);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolderChild)convertView.getTag();
		}
		
		// Must stay the same element that getChild returns for these positions.
		String careerTitle = mCareers.get(arg0).details.get(arg1);
		holder.childTitleView.setText(careerTitle);
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int arg0) {
		return mCareers.get(arg0).details.size();
	}

	@Override
	public Object getGroup(int arg0) {
		return mCareers.get(arg0).title;
	}

	@Override
	public int getGroupCount() {
		return mCareers.size();
	}

	@Override
	public long getGroupId(int arg0) {
		return 0;
	}

	@Override
	public View getGroupView(int arg0, boolean arg1, View convertView,
			ViewGroup arg3) {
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
		
		CareerDatas.CareerDataItem careerData = mCareers.get(arg0);
		holder.groupTitleView.setText(careerData.title);
		
		// arg1 is the expanded flag. Both branches set an icon because a recycled row keeps the
		// last one it showed.
		if(arg1){
			holder.rightArrowImg.setImageResource(R.drawable.down_arrow_white);
		}else{
			holder.rightArrowImg.setImageResource(R.drawable.right_arrow_white);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {	
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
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
