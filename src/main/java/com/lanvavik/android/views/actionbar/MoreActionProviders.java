/*
 * Supplies an action-bar "more" control whose dropdown lists two fixed entries, share and report,
 * built once in the constructor. onCreateActionView hands that list to a CustomChooserView and
 * registers this provider as its listener, so a tapped row comes back here as a position that
 * onItemChooser maps to a string event posted on the default EventBus.
 */
package com.lanvavik.android.views.actionbar;

import android.content.Context;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.lanvavik.android.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/** ActionProvider for more */
public class MoreActionProviders extends ActionProvider implements CustomChooserView.OnItemChooserListener{

	private final Context mContext;
	/**
	 * List order matters: index 0 is share and index 1 is report, matching the cases in
	 * onItemChooser.
	 */
	private List<CustomChooser> list;

	public MoreActionProviders(Context context) {
		super(context);
		mContext = context;
		list = new ArrayList<CustomChooser>();

		CustomChooser customChooser = new CustomChooser();
		customChooser.setIc_resource(R.drawable.navi_share);
		customChooser.setTitle(mContext.getString(R.string.action_item_share));
		list.add(customChooser);

		CustomChooser customChooser1 = new CustomChooser();
		customChooser1.setIc_resource(R.drawable.navi_report);
		customChooser1.setTitle(mContext.getString(R.string.action_item_report));
		list.add(customChooser1);
	}

	@Override
	public View onCreateActionView() {
		CustomChooserView view = new CustomChooserView(mContext);
		view.setCustomChooserData(list);
		view.setOnItemChooserListener(this);
		view.setExpandActivityOverflowButtonResource(R.drawable.actionbar_more_icon);
		view.setProvider(this);
		view.setExpandActivityOverflowButtonContentDescription(R.string.more_description);

		return view;
	}
	@Override
	public boolean hasSubMenu() {
		return true;
	}
	@Override
	public void onItemChooser(int position) {
		// Positions other than 0 and 1 post nothing.
		switch (position){
		case 0:
			EventBus.getDefault().post("SHARE_ACTION");
			break;
		case 1:
			EventBus.getDefault().post("report");
			break;
		}
	}
}
