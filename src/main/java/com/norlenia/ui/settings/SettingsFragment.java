/*
 * Builds the settings screen from three preference resources and wires the items that need code.
 * Static entries get summaries from stored values, and the privacy and FAQ items open URLs read
 * from app.properties. The notification frequency list and the posting checkbox react to changes
 * by clearing or setting stored keys and alarms. getIndextoSelect turns stored frequency values
 * into positions in the option array, which sets both the selection and its summary.
 */
package com.norlenia.ui.settings;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.android.receivers.FbPostDefaultAlarmService;
import com.norlenia.hoodle.HoodleNotificationManager;
import com.norlenia.logger.Logger;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.utils.PlatformUtilities;
import com.norlenia.utils.Utilities;

import java.util.Properties;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The three resources are merged in this order into one screen, so the keys looked up
		// below may come from any of them.
		addPreferencesFromResource(R.xml.preference_profile);
		addPreferencesFromResource(R.xml.preference_call_screen);
		addPreferencesFromResource(R.xml.preference_more);
		final Context context = App.getInstance().getApplicationContext();

		SharedPreferences prefs = this.getPreferenceScreen().getSharedPreferences();
		Preference appVersionPreference = findPreference("more_app_version");
		// Used only when no version text is stored under the same key.
		String defaultVersion= context.getString(R.string.settings_app_version) +" 6.1.5";
		defaultVersion =defaultVersion+", ddf7cc4";
		appVersionPreference.setSummary(prefs
				.getString("more_app_version",  defaultVersion));

		final Properties properties = Utilities.getProperties(
				App.getInstance().getApplicationContext(),
				"app.properties");

		Preference appPrivacyPreference = findPreference("more_app_privacy");
		appPrivacyPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// A missing properties file leaves the URL empty.
						String url = properties!=null?properties.getProperty("WEBSITE_URL_PRIVACY"):"";
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						// When no app can open the URL, the error is logged and a toast is shown
						// in place of a crash.
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Logger.error(e.getMessage(), e);
							Toast.makeText(getActivity(),
									R.string.app_not_found, Toast.LENGTH_LONG)
									.show();
						}
						// Returning true marks the click as handled.
						return true;
					}
				});

		Preference appFaqPreference = findPreference("more_app_faq");
		appFaqPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						String url = properties!=null?properties.getProperty("WEBSITE_URL_FAQ"):"";
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Logger.error(e.getMessage(), e);
							Toast.makeText(getActivity(),
									R.string.app_not_found, Toast.LENGTH_LONG)
									.show();
						}
						return true;
					}
				});

		PreferenceCategory mPreferenceCategory = (PreferenceCategory) findPreference("category_general");
		CheckBoxPreference mCheckBoxPreference = (CheckBoxPreference) findPreference("more_show_call_screen_full");

		// On API 21 and above, the full screen call option is removed from the general category,
		// so it is never shown there.
		if (PlatformUtilities.isVersion21orAbove21()) {
			mPreferenceCategory.removePreference(mCheckBoxPreference);
		}

		ListPreference hoodleListPreference = (ListPreference)findPreference("sp_hoodle_notification");
		// The stored int is mapped to a list position so the selection and the summary agree. For
		// example, SHOW_HOODLE_WEEKLY maps to position 2, and the summary becomes the third
		// option.
		int spValue = AppPreferences.getInt("sp_hoodle_notification", HoodleNotificationManager.SHOW_HOODLE_DEFAULT);
		int selectValueIndex = getIndextoSelect(spValue);
		final String[] hoodleListOptions = getResources().getStringArray(R.array.hoodle_list_options);
		hoodleListPreference.setValueIndex(selectValueIndex);
		hoodleListPreference.setSummary(hoodleListOptions[selectValueIndex]);
		hoodleListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// ListPreference hands over the new entry value as a String, parsed here; a
				// non-numeric value would throw NumberFormatException.
				int index=  getIndextoSelect(Integer.valueOf((String)newValue));
				preference.setSummary(hoodleListOptions[index]);
				// Choosing SHOW_HOODLE_DEFAULT also removes the sp_key_hoodle_notification_default
				// key.
				if (Integer.valueOf((String)newValue) == HoodleNotificationManager.SHOW_HOODLE_DEFAULT) {
					AppPreferences.removeKey("sp_key_hoodle_notification_default");
				}
				// Returning true lets the list save the new value.
				return true;
			}
		});

		CheckBoxPreference postToFBRendering = (CheckBoxPreference) findPreference("more_post_hellow");
		postToFBRendering.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning posting off clears the stored post type keys, cancels the default post
				// alarm and records the choice. Turning it on registers the alarm only while a
				// session is connected; otherwise nothing is scheduled.
				if (!(Boolean) newValue) {
					AppPreferences.removeKey("last_default_fb_post_type");
					AppPreferences.removeKey("last_fb_post_type");
					HellowPreferences.removeKey("lastsocialpost");
					new FbPostDefaultAlarmService().cancelAlarmForDefaultFBPost();
					Utilities.recordEvent("fb_post_setting",
							"NO", "NO");
				} else if (Utilities.isFBSessionConnected()) {
					new FbPostDefaultAlarmService().registerAlarmForDefaultFBPost();
				}
				return true;
			}
		});
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Removes list dividers and padding before the superclass handles the view.
		ListView lv = (ListView) view.findViewById(android.R.id.list);
		lv.setDividerHeight(0);
		lv.setPadding(0, 0, 0, 0);
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Maps stored constants to option positions: SHOW_HOODLE_DEFAULT 0, SHOW_HOODLE_DAILY 1,
	 * SHOW_HOODLE_WEEKLY 2, SHOW_HOODLE_TURN_OFF 3. Any other value falls back to 0, and the
	 * option array needs at least four entries.
	 */
	private int getIndextoSelect(int spValue) {
		switch (spValue){
		case HoodleNotificationManager.SHOW_HOODLE_DEFAULT:
			return 0;
		case HoodleNotificationManager.SHOW_HOODLE_WEEKLY:
			return 2;
		case HoodleNotificationManager.SHOW_HOODLE_TURN_OFF:
			return 3;
		case HoodleNotificationManager.SHOW_HOODLE_DAILY:
			return 1;	
		}
		return 0;
	}
}
