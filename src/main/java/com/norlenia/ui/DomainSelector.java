/*
 * Lets the user choose which server the app talks to: one of the predefined hostnames or a custom
 * set of five URLs. The spinner position plus one is the host ID, so the order of
 * R.array.available_hostnames must match the App host constants. The URL fields can be edited only
 * while the custom entry is selected. On Done the choice is written to AppPreferences and App is
 * given the new host ID, then the activity closes.
 */
package com.norlenia.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.storage.AppPreferences;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;

public class DomainSelector extends BaseActivity {
	/**
	 * Five URL fields, enabled and validated only for App.HOST_CUSTOM.
	 */
	private EditText txtCustomBaseUrl;
	private EditText txtCustomAvatarUrl;
	private EditText txtCustomCalllogUrl;
    private EditText txtCustomBrandingUrl;
    private EditText txtCustomNameSearchUrl;

	private Spinner spinnerDomain;
	private Button btnDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.domain_selector);

		initilizeView();

	}

	private void initilizeView(){
        txtCustomBaseUrl = (EditText) findViewById(R.id.txt_custom_base_url);
		txtCustomAvatarUrl = (EditText) findViewById(R.id.txt_custom_avatar_url);
		txtCustomCalllogUrl = (EditText) findViewById(R.id.txt_custom_calllog_url);

        txtCustomBrandingUrl = (EditText) findViewById(R.id.txt_custom_branding_url);
        txtCustomNameSearchUrl = (EditText) findViewById(R.id.txt_custom_name_search_url);
		spinnerDomain = (Spinner) findViewById(R.id.spinnerDomain);
		btnDone = (Button) findViewById(R.id.btn_done);

		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: spinner position 0 gives host ID 1; the custom entry must sit at
				// position App.HOST_CUSTOM - 1.
				int domainID = spinnerDomain.getSelectedItemPosition() + 1;
				if (domainID == App.HOST_CUSTOM) {
					String baseUrl = txtCustomBaseUrl.getText().toString();
					String avatarUrl = txtCustomAvatarUrl.getText().toString();
					String callLogUrl = txtCustomCalllogUrl.getText().toString();
                    String brandingUrl = txtCustomBrandingUrl.getText().toString();
                    String nameSearchUrl = txtCustomNameSearchUrl.getText().toString();
					// trim is used only to detect blank input; doneBtnClicked saves the untrimmed
					// text.
					if (Utilities.isEmpty(baseUrl.trim())
                            || Utilities.isEmpty(avatarUrl.trim())
                            || Utilities.isEmpty(callLogUrl.trim())
                            || Utilities.isEmpty(brandingUrl.trim())
                            || Utilities.isEmpty(nameSearchUrl.trim())) {
						// Any blank field keeps the activity open with a toast and saves nothing.
						Toast.makeText(App.getInstance()
								.getApplicationContext(),
                                App.getInstance()
                                        .getString(R.string.enter_custom_ip),
                                Toast.LENGTH_SHORT).show();

					} else {
						doneBtnClicked(spinnerDomain.getSelectedItemPosition() + 1, true);
					}
				} else {
					// Predefined hosts skip validation entirely.
					doneBtnClicked(spinnerDomain.getSelectedItemPosition() + 1, false);

				}

			}
		});

		// Copies the resource array into a list for the spinner adapter.
		ArrayList<String> hostnames = new ArrayList<>();
		String[] domainUrls = getResources().getStringArray(R.array.available_hostnames);
        for (int i = 0; i < domainUrls.length; i++) {
            hostnames.add(domainUrls[i]);
        }

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, hostnames);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerDomain.setAdapter(dataAdapter);
        spinnerDomain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long l) {

				// Same position-to-ID offset that the Done button uses.
				int pos = position + 1;
				if (pos == App.HOST_CUSTOM) {
					txtCustomBaseUrl.setEnabled(true);
					txtCustomAvatarUrl.setEnabled(true);
					txtCustomCalllogUrl.setEnabled(true);
                    txtCustomBrandingUrl.setEnabled(true);
                    txtCustomNameSearchUrl.setEnabled(true);
				} else {
                    txtCustomBaseUrl.setEnabled(false);
					txtCustomAvatarUrl.setEnabled(false);
					txtCustomCalllogUrl.setEnabled(false);
                    txtCustomBrandingUrl.setEnabled(false);
                    txtCustomNameSearchUrl.setEnabled(false);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
                txtCustomBaseUrl.setEnabled(false);
                txtCustomAvatarUrl.setEnabled(false);
				txtCustomCalllogUrl.setEnabled(false);
                txtCustomBrandingUrl.setEnabled(false);
                txtCustomNameSearchUrl.setEnabled(false);
			}
		});

		// Restores the current host; for example, ID 3 selects position 2.
		int hostID = App.getInstance().getHostID();
		spinnerDomain.setSelection(hostID - 1);

		// Only a custom host refills the fields with its saved URLs. The fields are enabled here
		// directly rather than left to the selection listener.
		if (hostID == App.HOST_CUSTOM) {
            txtCustomBaseUrl.setEnabled(true);
            txtCustomBaseUrl.setText(App.getInstance().getBaseUrl());
			txtCustomAvatarUrl.setEnabled(true);
			txtCustomAvatarUrl.setText(App.getInstance().getAvatarUrl());
			txtCustomCalllogUrl.setEnabled(true);
			txtCustomCalllogUrl.setText(App.getInstance().getCallLogUrl());
            txtCustomBrandingUrl.setEnabled(true);
            txtCustomBrandingUrl.setText(App.getInstance().getBrandingUrl());
            txtCustomNameSearchUrl.setEnabled(true);
            txtCustomNameSearchUrl.setText(App.getInstance().getNameSearchUrl());
		}
	}

	/**
	 * Saves the choice and closes the screen; hostID is stored only in the predefined branch, but
	 * App receives it in both cases.
	 */
	private void doneBtnClicked(int hostID, boolean isCustomUrl) {

		if (isCustomUrl) {
			// A custom choice always stores App.HOST_CUSTOM, with the five URLs under their own
			// keys.
			AppPreferences.putInt("sp_app_host", App.HOST_CUSTOM);
            AppPreferences.putString("sp_host_custom_base",txtCustomBaseUrl.getText().toString());
			AppPreferences.putString("sp_host_custom_avatar",txtCustomAvatarUrl.getText().toString());
			AppPreferences.putString("sp_host_custom_call_log",txtCustomCalllogUrl.getText().toString());
            AppPreferences.putString("sp_host_custom_branding",txtCustomBrandingUrl.getText().toString());
            AppPreferences.putString("sp_host_custom_name_search",txtCustomNameSearchUrl.getText().toString());

		} else { // Not a custom url
			AppPreferences.putInt("sp_app_host", hostID);


			// Picking a predefined host drops any saved custom URLs, so they must be entered again
			// to return to a custom host.
			AppPreferences.removeKey("sp_host_custom_base");
            AppPreferences.removeKey("sp_host_custom_avatar");
			AppPreferences.removeKey("sp_host_custom_call_log");
            AppPreferences.removeKey("sp_host_custom_branding");
            AppPreferences.removeKey("sp_host_custom_name_search");
		}
		// Sets the host ID on App in addition to the stored preference.
		App.getInstance().setHostID(hostID);
		finish();
	}
}
