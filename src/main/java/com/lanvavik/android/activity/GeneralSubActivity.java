package com.lanvavik.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.lanvavik.android.tools.D;

/**
 * Hosts one fragment, named by the KEY_CLASS extra, under the title in the KEY_TITLE extra. All
 * of the intent's extras become the fragment's arguments; FragmentActivity hands the results of
 * activities that the fragment starts back to it.
 */
public class GeneralSubActivity extends BaseFragmentActivity {
	public static final String KEY_CLASS = "key_class";
	public static final String KEY_TITLE = "key_title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setActionBarTitle(intent.getStringExtra(KEY_TITLE));

		// After a restart the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			String className = intent.getStringExtra(KEY_CLASS);
			if (TextUtils.isEmpty(className)) {
				D.loge("GeneralSubActivity: no fragment class given.");
				finish();
				return;
			}
			Fragment fragment = Fragment.instantiate(this, className, intent.getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commit();
		}
	}
}
