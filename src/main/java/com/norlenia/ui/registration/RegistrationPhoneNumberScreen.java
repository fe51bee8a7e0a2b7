package com.norlenia.ui.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.controller.user.UserDataController;
import com.norlenia.model.CountryModel;
import com.norlenia.model.User;
import com.norlenia.model.loader.CountryLoader;
import com.norlenia.ui.BaseActivity;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.PlatformUtilities;
import com.norlenia.utils.Utilities;
import com.norlenia.utils.Validation;

/**
 * 
 * Screen for accepting phone number from users.
 *
 */

public class RegistrationPhoneNumberScreen extends BaseActivity {

	private TextView                     mCountryCodeDropDownTextView;
	private EditText                     mPhoneNumberEditText;
	private Button                       mDoneButton;
	/**
	 * Identifies the country-list result in onActivityResult.
	 */
	protected final int                  REQUEST_CODE_SELECT_COUNTRY	= 1;
	private boolean                      mIsGoogleAccountValidated = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_enter_phone_no);
		setUpToolBar();
		setUpUIComponent();
		updateScreenTextFromUser();
	}

	/**
	 *  Enabling & Configuring Action Bar
	 */
	private void setUpToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
	}

	/**
	 * Initializes and sets up UI components 
	 */
	private void setUpUIComponent() {

		mCountryCodeDropDownTextView = (TextView) findViewById(R.id.country_code_drop_down);
		mPhoneNumberEditText         = (EditText) findViewById(R.id.phone_no_text);
		mPhoneNumberEditText.setHintTextColor(getResources().getColor(R.color.phone_number_hint_color));
		mDoneButton                  = (Button) findViewById(R.id.done_button);

		// Registering listener for the Done Button which goes to the next screen
		mDoneButton.setOnClickListener(listener);
		mPhoneNumberEditText.addTextChangedListener(tw);
		mCountryCodeDropDownTextView.setOnClickListener(countryClickListener);
	}

	private void updateScreenTextFromUser(){
		// The screen starts from the country code and number already held by User.
		updateCountryCodeAndPhoneNumber(User.getInstance().getCountryCode());
	}

	/**
	 * Listener for country text view.<br>
	 * On click the country list screen is presented to user to select the country.
	 */
	private View.OnClickListener countryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			if (view.getId() == R.id.country_code_drop_down) {
				Intent countryListScreenIntent = IntentFactory.getCountryListScreenIntent(RegistrationPhoneNumberScreen.this);
				String countryCode = User.getInstance().getCountryCode();
				// The current country code is passed along only when one is set.
				if (countryCode != null)
					countryListScreenIntent.putExtra("country_code", countryCode);
				startActivityForResult(countryListScreenIntent, REQUEST_CODE_SELECT_COUNTRY);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the country list is handled; a cancel keeps the current country.
		if(requestCode == REQUEST_CODE_SELECT_COUNTRY && resultCode == Activity.RESULT_OK){
			String selectedCode = data.getStringExtra("country_code");
			// Stored on User first; the refresh below also re-reads the phone number from User.
			User.getInstance().setCountryCode(selectedCode);
			updateCountryCodeAndPhoneNumber(selectedCode);

		}
	}

	/**
	 * Updates the country name, country code
	 */
	private void updateCountryCodeAndPhoneNumber(String countryCode) {
		/*
		 *  Retrieve country code and phone number from 'User' object
		 */

		String phoneno          = User.getInstance().getPhoneNumber();
		CountryModel countryModel = CountryLoader.getCountryNameAndPrefix(countryCode);
		// An unknown country leaves the drop-down empty. Otherwise a prefix of 44 is shown as
		// "<name> (+44)".
		String countryShortCode = "";
		if(countryModel!=null) {
			countryShortCode = countryModel.getCountryName() + " (+" + countryModel.getCountryPrefix() + ")";
		}
		mCountryCodeDropDownTextView.setText(countryShortCode);

		// Resets the field to the stored number, with the cursor at the end and focus on the
		// field.
		mPhoneNumberEditText.setText(phoneno);
		mPhoneNumberEditText.setSelection(mPhoneNumberEditText.getText().length(), mPhoneNumberEditText.getText().length());
		mPhoneNumberEditText.requestFocus();
	}


	/**
	 * Text Watcher for edit text of phone number. The text watcher enables/disables the 'Done' button depending on whether the entered text is a phone number.
	 */
	private TextWatcher tw = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (Validation.isPhoneNumber(s)) {
				mDoneButton.setEnabled(true);
			} else {
				mDoneButton.setEnabled(false);
			}
		}
	};


	/**
	 * Listener for Done Button.<br>
	 * OnClick this listener validates the entered phone number. If it is valid the app navigates to the Profile Screen when the user is verified, otherwise to the verification code screen.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Disabled immediately so a second tap cannot start another navigation. On the error
			// paths it comes back only when the text changes and the watcher runs again.
			mDoneButton.setEnabled(false);
			String mPhoneNumber = mPhoneNumberEditText.getText().toString().trim();

			if (Validation.isPhoneNumber(mPhoneNumberEditText.getText())) {

				/*
				 * Length validation
				 */

				if (Utilities.isValidNumber(mPhoneNumber, User.getInstance().getCountryCode())) {

					/*
					 * format the number
					 */

					String mNormalizedNumber = Utilities.formatPhoneNumber(mPhoneNumber);

					// Registration cannot continue without a SIM.
					if (PlatformUtilities.IsSIMAvailable()) {

						String PhoneNumber = User.getInstance().getPhoneNumber();

						/*
						 * Clearing already stored data when user changed entered phone number
						 */

						User user = User.getInstance();
						// A number different from the stored one loses its verified state, so the
						// SMS code step has to be repeated.
						if(!mNormalizedNumber.equals(PhoneNumber)) {
							user.setPhoneNumber(mNormalizedNumber);
							user.setVerified(false);
						}

						// An already verified user with an unchanged number skips the code screen.
						if(user.isVerified()) {
							user.setPhoneNumber(mNormalizedNumber);
							Intent i = IntentFactory.getProfileScreenIntent(RegistrationPhoneNumberScreen.this);
							startActivity(i);
							finish();
							
						}

						else if(RegistrationPhoneNumberScreen.this != null && !RegistrationPhoneNumberScreen.this.isFinishing())  {
							
							Intent i = IntentFactory.getPNVCodeScreenIntent(RegistrationPhoneNumberScreen.this);
							startActivity(i);
							finish();
						}
						
					}
					else
						// Show Toast message - Without SIM verification you cannot register
						Utilities.showToastAtCenter(getString(R.string.insert_sim));
				}
				else
					// Show Toast message - invalid number
					Utilities.showToastAtCenter(getString(R.string.invalid_number));

			} else {
				// Show Toast message - Entered phone number is invalid
				Utilities.showToastAtCenter(getString(R.string.invalid_number));
			}
		}
	};



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saving only runs once the Google account has been validated
		if (!mIsGoogleAccountValidated) {
			return;
		}

		// Applies the same rule as Done: a valid, changed number is stored and marked unverified.
		// The user is saved whenever the guard above is passed.
		String phoneno          = mPhoneNumberEditText.getText().toString().trim();
		String normalizedNumber = Utilities.formatPhoneNumber(phoneno);

		SpannableStringBuilder ssbNumber = new SpannableStringBuilder(normalizedNumber);

		User user = User.getInstance();

		if (Validation.isPhoneNumber(ssbNumber) && !normalizedNumber.equals(user.getPhoneNumber())) {
			/*
			 * SMS verification only if number changed
			 */
			user.setPhoneNumber(normalizedNumber);
			user.setVerified(false);
		}
		
		UserDataController.getInstance().saveUser(user);
		mPhoneNumberEditText.removeTextChangedListener(tw);

	}
}
