package com.lanvavik.android.fragment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 关于界面: the app's name and its version, both read from the package, so nothing here needs
 * updating for a release.
 */
public class AppAboutFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		TextView aboutView = new TextView(context);
		aboutView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		aboutView.setGravity(Gravity.CENTER);
		aboutView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
				context.getResources().getDisplayMetrics());
		aboutView.setPadding(padding, padding, padding, padding);
		aboutView.setText(getAboutText(context));
		return aboutView;
	}

	/**
	 * Two lines: the application label, then "版本 " with versionName. An unknown version shows
	 * the name alone.
	 */
	private String getAboutText(Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo = context.getApplicationInfo();
		CharSequence label = appInfo.loadLabel(pm);
		StringBuilder sb = new StringBuilder(label == null ? context.getPackageName() : label);
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			if (info.versionName != null) {
				sb.append("\n").append("版本 ").append(info.versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
