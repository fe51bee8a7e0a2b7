/*
 * Shows the step where the user enters the SMS verification code for the phone number held in
 * User, with a countdown that keeps the resend button disabled until it runs out. onCreate
 * registers pnvCodeListener with PNVController and, on a first start only, asks PNVCommandExecutor
 * to "initiate". The controller then reports through notified, which either fills in the code and
 * opens the profile screen or stops the countdown. millisUntilFinished, cdt and isDontRunCountDown
 * hold the countdown state, shared by showTimer, resetCodeResendButton, the resend click and
 * onSaveInstanceState. The Done button offers a manual path that compares the typed code with the
 * one stored under "pnv_code" in AppPreferences.
 */
package com.norlenia.ui.registration;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.services.registration.pnv.PNVCommandExecutor;
import com.norlenia.services.registration.pnv.PNVController;
import com.norlenia.storage.AppPreferences;
import com.norlenia.ui.BaseActivity;
import com.norlenia.ui.common.CustomDialogFragment;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;
import com.norlenia.utils.Validation;

public class RegistrationPNVCodeScreen extends BaseActivity {

	private TextView                     registrationInfoText;
	private Button                      mDoneButton,mDoneButton1;
	private Button                       noCodeOrResendButton;
	private TextView                     smsChargesText;
	private EditText                     pnvCodeEditText;
	private CountDownTimer               cdt;
	/**
	 * Milliseconds left on the resend countdown; each tick updates it, resetCodeResendButton sets
	 * it to 0, and it is saved across recreation under WAITING_TIME.
	 */
	private long                         millisUntilFinished;
	private final String                 WAITING_TIME     = "0";
	/**
	 * 180000 ms is three minutes, the starting length of each countdown.
	 */
	private int                          threeMins        = 180000;
	private boolean                      mIsGoogleAccountValidated = false; 
	/**
	 * When true, the next tick stops the countdown instead of updating the button;
	 * resetCodeResendButton sets it and a resend click clears it.
	 */
	private boolean isDontRunCountDown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_enter_pnv_code);
		setUpToolBar();

		registrationInfoText = (TextView) findViewById(R.id.reg_verification_code_info_text);
		pnvCodeEditText      = (EditText)findViewById(R.id.pnv_code_edit_text);
		mDoneButton          = (Button)findViewById(R.id.done_button);
		noCodeOrResendButton = (Button)findViewById(R.id.resendCode);
		smsChargesText       = (TextView)findViewById(R.id.sms_charges_text);
		// The shared layout's call-me button belongs to PNVCodeScreen; this screen resends by SMS only.
		findViewById(R.id.resendCall).setVisibility(View.GONE);

		// The listener is set before the executor is started, so it is already in place when
		// verification begins. A recreated screen keeps the code already sent.
		PNVController.getInstance().setPnvCodeListener(pnvCodeListener);
		if (savedInstanceState == null)
			PNVCommandExecutor.getInstance().runExecutor("initiate");



		// A recreated screen resumes from the saved remaining time; a saved value of 0 makes the
		// new timer finish straight away and re-enable the resend button.
		if (savedInstanceState != null)
			millisUntilFinished	= savedInstanceState.getLong(WAITING_TIME);
		else
			millisUntilFinished = threeMins;

		pnvCodeEditText.addTextChangedListener(tw);

		// Listener for button which restarts countdown
		noCodeOrResendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The full three minutes restart and the stop flag is cleared before showTimer,
				// which builds a new timer only when cdt is null, as resetCodeResendButton leaves
				// it once the countdown has ended.
				millisUntilFinished = threeMins;
				isDontRunCountDown = false; 
				showTimer();
				PNVCommandExecutor.getInstance().runExecutor("resend");
			}
		});

		String mPhoneNumberInfoText =  getString(R.string.enter_verification_code_info_text, Utilities.getNormalizedNumber(User.getInstance().getPhoneNumber(), User.getInstance().getCountryCode()));
		SpannableStringBuilder mPhoneNoBuilder = new SpannableStringBuilder(mPhoneNumberInfoText);

		/*
		 * Apply bold text style
		 */
		int indexOfPhoneNumber = mPhoneNumberInfoText.indexOf("+");
		if(indexOfPhoneNumber!=-1)
			mPhoneNoBuilder.setSpan(new StyleSpan(Typeface.BOLD), indexOfPhoneNumber, mPhoneNumberInfoText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		registrationInfoText.setText(mPhoneNoBuilder);

		showTimer();
		mDoneButton.setOnClickListener(listener);
	}

	/**
	 * Enabling & Configuring Action Bar
	 */
	private void setUpToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	/**
	 * Starts a countdown from millisUntilFinished with one-second ticks, unless one already
	 * exists, so repeated calls never stack timers.
	 */
	private void showTimer() {

		if (cdt == null) {
			cdt = new CountDownTimer(millisUntilFinished, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					if (isDontRunCountDown)
						resetCodeResendButton();
					else {
						// Each tick shows the remaining time as mm:ss; for example 125000 ms gives
						// 125 s, seconds 5 and minutes 2, shown as "02:05". The button stays
						// disabled and the charges text hidden while the countdown runs.
						int seconds = (int) (millisUntilFinished / 1000) % 60;
						int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);

						String mMinutes = String.valueOf(minutes),	mSeconds = String.valueOf(seconds);
						mMinutes        = (minutes<10)? "0"+mMinutes :mMinutes ;
						mSeconds        = (seconds<10)? "0"+mSeconds :mSeconds ;
						String time     = mMinutes + ":" + mSeconds;
						noCodeOrResendButton.setText(getString(R.string.no_code_button_text, time));
						noCodeOrResendButton.setEnabled(false);
						smsChargesText.setVisibility(View.INVISIBLE);
						RegistrationPNVCodeScreen.this.millisUntilFinished = (int) (millisUntilFinished);
					}
				}

				@Override
				public void onFinish() {
					resetCodeResendButton();
					
				}
			}.start();
		}
	}

	/**
	 * Stops the count down and enables the resend button
	 */

	@SuppressLint("StringFormatInvalid")
	private void resetCodeResendButton() {
		// Shows the resend text with a time of "00:00", enables the button, shows the SMS charges
		// note, and cancels and drops the timer so a later showTimer can start a fresh one.
		isDontRunCountDown = true;;
		int seconds      = (int)(00000/1000) % 60;
		int minutes      = (int)((00000 / (1000 * 60)) % 60);

		String mMinutes  = String.valueOf(minutes);
		String mSeconds  = String.valueOf(seconds);
		mMinutes         = (minutes<10)? "0"+mMinutes :mMinutes;
		mSeconds         = (seconds<10)? "0"+mSeconds :mSeconds ;
		String time      = mMinutes + ":" + mSeconds;
		noCodeOrResendButton.setText(getString(R.string.resend_code_button_text, time));
		noCodeOrResendButton.setEnabled(true);
		millisUntilFinished = 0;
		noCodeOrResendButton.setEnabled(true);
		smsChargesText.setVisibility(View.VISIBLE);
		if (cdt != null)
			cdt.cancel();
		cdt = null;
	}

	/**
	 * On activity detroy - destroying TextWatcher and cancelling count down
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops ticks from touching views of a destroyed screen, and clearing the
		// listener leaves the controller without a reference to this screen's callback.
		if (cdt != null) {
			cdt.cancel();
			cdt = null;
		}
		PNVController.getInstance().setPnvCodeListener(null);
		// Text watcher removal only runs once the Google account has been validated
		if (!mIsGoogleAccountValidated) {
			return;
		}
		pnvCodeEditText.removeTextChangedListener(tw);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(WAITING_TIME, millisUntilFinished);
	}

	@Override
	public void onBackPressed() {
		// Leaving asks for confirmation; OK tells the executor to "unregister_sms_receiver" and
		// closes the screen, while Cancel has no listener and only dismisses the dialog.
		CustomDialogFragment mDialogFragment = CustomDialogFragment.newInstance();
		mDialogFragment.setMessage(R.string.cancel_registartion_dialog_msg);
		mDialogFragment.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PNVCommandExecutor.getInstance().runExecutor("unregister_sms_receiver");
				RegistrationPNVCodeScreen.this.finish();
			}
		});
		mDialogFragment.setNegativeButton(android.R.string.cancel, null);
		mDialogFragment.show(getFragmentManager(), "dialog");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow goes through the same confirmation as the back key.
		if(item.getItemId() == android.R.id.home){
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Text Watcher for edit text of verification code. The text watcher enables/disables the 'Done' button depending on whether the entered code is a valid pin.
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
			// Re-checked after every edit, so Done is enabled only while Validation.isValidPin
			// accepts the current text.
			if (Validation.isValidPin(s)) {
				mDoneButton.setEnabled(true);
			} else {
				mDoneButton.setEnabled(false);
			}
		}
	};


	/**
	 * Listener for Done Button.<br>
	 * OnClick this listener compares the entered code with the stored one. If they match the app navigates to the Profile Screen.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Any text that differs from the stored code shows the invalid-code toast and keeps
			// the user on this screen.
			String mEnteredCode  = pnvCodeEditText.getText().toString();
			String mPreviousCode = AppPreferences.getString("pnv_code");

			if(mEnteredCode != null && mEnteredCode.equals(mPreviousCode)) {
				Intent i = IntentFactory.getProfileScreenIntent(RegistrationPNVCodeScreen.this);
				startActivity(i);
				RegistrationPNVCodeScreen.this.finish();
			}

			else
				Utilities.showToastAtCenter(getString(R.string.invalid_pnv_code));

		}
	};
	
	/**
	 * Callback notified with the result of the verification code check.
	 */
	private PNVController.PNVCodeListener pnvCodeListener = new PNVController.PNVCodeListener() {

		@Override
		public void notified(boolean isCodeMatched) {

			// On a match the received code is shown in the field with the cursor at its end before
			// the profile screen opens and this one finishes; on a mismatch the countdown stops so
			// a resend can be requested at once.
			if(isCodeMatched){
				pnvCodeEditText.setText(PNVController.getInstance().getVerificationCode());
				pnvCodeEditText.setSelection(pnvCodeEditText.getText().length(), pnvCodeEditText.getText().length());

				Intent i = IntentFactory.getProfileScreenIntent(RegistrationPNVCodeScreen.this);
				startActivity(i);
				RegistrationPNVCodeScreen.this.finish();
			}

			else {
				resetCodeResendButton();
				Logger.error("PNV Code Not Matched");
			}
		}
	};
}
