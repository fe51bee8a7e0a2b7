/*
 * Inflates the settings layout, makes the toolbar the support action bar with an up arrow and a
 * title, and adds SettingsFragment to its container only on a first start; pressing up finishes
 * the activity.
 */
package com.norlenia.ui.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norlenia.R;
import com.norlenia.ui.BaseActivity;

/**
 * Hosts SettingsFragment below the app's toolbar.
 */
public class SettingsScreen extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_screen);
		setUpToolBar();

		// After a configuration change the fragment manager brings the fragment back itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.settings_fragment_container, new SettingsFragment())
					.commit();
		}
	}

	/**
	 * The action bar is read only after setSupportActionBar, so these flags apply to this
	 * toolbar's bar.
	 */
	private void setUpToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes this activity instead of going to a parent screen; any other item goes to
		// the base class.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
