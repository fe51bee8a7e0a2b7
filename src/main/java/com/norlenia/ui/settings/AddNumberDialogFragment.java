/*
 * Collects a phone number to block, with a country prefix taken first from the user's country.
 * Tapping the prefix opens a country list for a result. onActivityResult feeds the chosen code
 * back through updateCountryCode, which keeps mSelectedCountryCode and the shown prefix in step.
 * On Next, the number is checked twice, normalized against the selected country and handed to
 * BlockReasonDialogFragment for confirmation.
 */
package com.norlenia.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.model.CountryModel;
import com.norlenia.model.User;
import com.norlenia.model.loader.CountryLoader;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;
import com.norlenia.utils.Validation;

public class AddNumberDialogFragment extends DialogFragment {

	protected static final int REQUEST_CODE_SELECT_COUNTRY = 1;
	private TextView countryCodeEditText;
	private EditText phoneNumberEditText;
	/**
	 * Country code used both to validate and to normalize the number; null until updateCountryCode
	 * runs.
	 */
	private String mSelectedCountryCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL,
				R.style.CustomAlertDialogStyle);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.CustomAlertDialogStyle);
		builder.setTitle(R.string.settings_add_a_number_to_block);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.settings_block_list_add_number, null);

		countryCodeEditText = (TextView) view
				.findViewById(R.id.countryCode);
		phoneNumberEditText = (EditText) view
				.findViewById(R.id.phoneNumber);

		phoneNumberEditText.setHintTextColor(getResources().
				getColor(R.color.phone_number_hint_color));
		
		// Must run after both views are found, since it writes the prefix and moves focus into the
		// number field.
		updateCountryCode(User.getInstance().getCountryCode());
		countryCodeEditText.setOnClickListener(countryClickListener);

		builder.setView(view);

		builder.setPositiveButton(R.string.settings_next, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				Editable phoneNumber = phoneNumberEditText.getText();
				// Two checks run in order: a basic phone number test on the raw text, then a
				// country-aware check on the trimmed text. Either failure shows the same invalid
				// number toast, and nothing else happens.
				if (Validation.isPhoneNumber(phoneNumber)) {
					String numberStr = phoneNumber.toString().trim();
					if (Utilities.isValidNumber(numberStr, mSelectedCountryCode)) {
						// Name is null and the phonebook flag false, so the confirmation shows
						// only the normalized number.
						BlockReasonDialogFragment
						.newInstance(
								Utilities
								.getNormalizedNumber(
										numberStr,
										mSelectedCountryCode),
										null, false)
										.show(getActivity()
												.getFragmentManager(),
												"new_dialog");
					} else {
						Utilities.showToast(App.getInstance()
								.getApplicationContext()
								.getString(R.string.invalid_number));
					}
				} else {
					Utilities.showToast(App.getInstance()
							.getApplicationContext()
							.getString(R.string.invalid_number));
				}
			}
		});

		builder.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog alertDialog = builder.create();

		Utilities.updateButtonColor(alertDialog);
		return alertDialog;
	}

	private View.OnClickListener countryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The current code, when known, is passed along so the list screen can mark it.
			Intent countryListScreenIntent = IntentFactory.getCountryListScreenIntent(null);
			if(mSelectedCountryCode != null)
			{
				countryListScreenIntent.putExtra("country_code", mSelectedCountryCode);
			}
			startActivityForResult(countryListScreenIntent,REQUEST_CODE_SELECT_COUNTRY);
		}
	};

	private void updateCountryCode(String countryCode) {
		mSelectedCountryCode = countryCode;
		// An unknown code yields null here and leaves the prefix blank; a country whose prefix is
		// 44 shows "+44".
		CountryModel country = CountryLoader.getCountryNameAndPrefix(mSelectedCountryCode);
		String prefix = "";
		if(country != null)
		{
			prefix = "+"+country.getCountryPrefix();
		}
		countryCodeEditText.setText(prefix);
		// Focus the phone number field and put the cursor at its end.
		int currentLocation = phoneNumberEditText.getText().length();    
		phoneNumberEditText.requestFocus();    
		phoneNumberEditText.setSelection(currentLocation); 

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from other requests or from a cancelled list are ignored, as is a result with no
		// code, so the previous country stays.
		if(requestCode == REQUEST_CODE_SELECT_COUNTRY && resultCode ==  Activity.RESULT_OK)
		{
			String selectedCountryCode = data.getStringExtra("country_code");

			if(selectedCountryCode != null)
			{
				updateCountryCode(selectedCountryCode);
			}
		}
	}
}
