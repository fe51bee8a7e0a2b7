/*
 * Screen where the user enters the phone verification code. It sends the code to PNVService and,
 * when the code matches, marks the user verified, asks for the ads configuration and opens the
 * profile screen. A code can also arrive through the PNVController listener, which fills in the
 * field and submits it without a tap. A one-minute CountDownTimer keeps the resend-SMS and
 * resend-call buttons disabled. The time left is kept in millisUntilFinished and saved across
 * recreation. Resends go through SMSService, and server "limit exceeded" replies set isSMSExceed
 * or isCallExceed, which decide which resend buttons come back when the timer ends.
 */
package com.norlenia.ui.registration;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norlenia.R;
import com.norlenia.googleads.GoogleAdsController;
import com.norlenia.model.CountryModel;
import com.norlenia.model.User;
import com.norlenia.model.loader.CountryLoader;
import com.norlenia.services.registration.PNVService;
import com.norlenia.services.registration.SMSService;
import com.norlenia.services.registration.pnv.PNVCommandExecutor;
import com.norlenia.services.registration.pnv.PNVController;
import com.norlenia.storage.AppPreferences;
import com.norlenia.ui.BaseActivity;
import com.norlenia.ui.common.CustomDialogFragment;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;
import com.norlenia.utils.Validation;

public class PNVCodeScreen extends BaseActivity implements
		PNVService.PNVListener, SMSService.SMSListener,
		View.OnClickListener {

	private TextView registrationInfoText;
	private TextView timer;
	private EditText pnvCodeEditText;
	private Button mDoneButton;
	private Button resendCall;
	private Button resendCode;
	/**
	 * This holds the country prefix as text, or "" when the lookup fails. It is sent with every
	 * verify and resend request.
	 */
	private String CountryCode;
	private CountDownTimer cdt;
	/**
	 * This holds "sms" or "call". It starts from the User request type and is overwritten by each
	 * resend tap. It chooses the timer wording and which limit flag a failed resend sets.
	 */
	private String requestType;
	/**
	 * When true, the next timer tick resets the buttons instead of updating the countdown.
	 * resetCodeResendButton sets it and hitSMSService clears it.
	 */
	private boolean isDontRunCountDown;
	private ProgressDialog progressDialog;
	/**
	 * This is the bundle key under which the remaining countdown is saved.
	 */
	private final String WAITING_TIME = "0";
	/**
	 * Milliseconds left on the countdown. Each tick updates it, and it is 0 once the timer has
	 * finished.
	 */
	private long millisUntilFinished;
	/**
	 * 60000 ms is one minute, counted down in 1000 ms ticks.
	 */
	private int countdownMillis=60000;
	private boolean mIsGoogleAccountValidated = false;
	/**
	 * These two flags stay false until SMSService reports the server limit for that channel. After
	 * that they stay set for the life of this activity.
	 */
	private boolean isSMSExceed;
	private boolean isCallExceed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_enter_pnv_code);

		setUpToolBar();

		getCountryCode();
		registrationInfoText = (TextView) findViewById(R.id.reg_verification_code_info_text);
		pnvCodeEditText = (EditText) findViewById(R.id.pnv_code_edit_text);
		mDoneButton = (Button) findViewById(R.id.done_button);
		resendCall = (Button) findViewById(R.id.resendCall);
		resendCode = (Button) findViewById(R.id.resendCode);
		timer = (TextView) findViewById(R.id.timer);
		progressDialog = new ProgressDialog(PNVCodeScreen.this);
		progressDialog.setMessage(getString(R.string.wait));
		progressDialog.setCanceledOnTouchOutside(false);
		// The listener is registered here and cleared in onDestroy.
		PNVController.getInstance().setPnvCodeListener(pnvCodeListener);

		// After recreation the countdown resumes from the saved time. A saved 0 means the timer
		// had finished, and CountDownTimer then calls onFinish at once, so the resend buttons are
		// reset immediately.
		if (savedInstanceState != null) {
			millisUntilFinished = savedInstanceState
					.getLong(WAITING_TIME);
		} else {
			millisUntilFinished = countdownMillis;
		}

		pnvCodeEditText.addTextChangedListener(tw);
		resendCall.setOnClickListener(this);
		resendCode.setOnClickListener(this);

		String infoText = getString(R.string.enter_verification_code_info_text,
				Utilities.getNormalizedNumber(User.getInstance()
						.getPhoneNumber(), User.getInstance()
						.getCountryCode()));
		SpannableStringBuilder  sb = new SpannableStringBuilder(infoText);
		// Everything from the first "+" to the end of the text is bold. Without a "+" the text
		// stays plain.
		int start = infoText.indexOf("+");
		if (start != -1){
			sb.setSpan(new StyleSpan(Typeface.BOLD),  start, infoText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		registrationInfoText.setText(sb);
		showTimer();
		mDoneButton.setOnClickListener(listener);
		
		// Call-based resend is only offered for country prefix 91
		if(!CountryCode.equals("91")){
			resendCall.setVisibility(View.GONE);
		}
	}

	private void getCountryCode() {
		requestType = User.getInstance().getRequestType();

		CountryModel cModel = CountryLoader.getCountryNameAndPrefix(User
				.getInstance().getCountryCode());
		String countryInfoString = "";

		if (cModel != null) {
			countryInfoString = cModel.getCountryName() + " (+"
					+ cModel.getCountryPrefix() + ")";
		}
		// An unknown country gives "", which is not "91", so the call-resend button is hidden.
		CountryCode = cModel != null ? String.valueOf(cModel.getCountryPrefix()) : "";
	}

	private void setUpToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setHomeButtonEnabled(true);
		supportActionBar.setDisplayShowTitleEnabled(true);
	}

	private void showTimer() {
		// If a timer is already running, no second one is created.
		if (cdt == null) {
			cdt = new CountDownTimer(millisUntilFinished, 1000) {
				public void onTick(long millisUntilFinished) {
					if (isDontRunCountDown) {
						resetCodeResendButton();
					} else {
						// Worked example: 45500 ms gives 45 seconds and 0 minutes, shown as
						// "00:45". The full 60000 ms shows as "01:00".
						int seconds = (int) (millisUntilFinished / 1000) % 60;
						int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
						String minutesString = minutes < 10 ? "0" + minutes
								: minutes + "";
						String secondString = seconds < 10 ? "0" + seconds : seconds +"";

						timer.setVisibility(View.VISIBLE);
						String time = minutesString + ":" + secondString;
						if (requestType.equals("call")) {
							timer.setText(getString(R.string.no_call_button_text, time));
						}else{
						timer.setText(getString(R.string.no_code_button_text, time));
						}
						resendCode.setEnabled(false);
						resendCall.setEnabled(false);
						// The tick value is stored so onSaveInstanceState can save the time
						// remaining.
						PNVCodeScreen.this.millisUntilFinished = (int) millisUntilFinished;
					}
				}

				public void onFinish() {
					resetCodeResendButton();
				}
			}.start();
		}
	}

	private void resetCodeResendButton() {
		isDontRunCountDown = true;
		String secondString = "0" + 0;
		String minutes = "0" + 0;
		String time = minutes + ":" + secondString;
		timer.setText(time);
		timer.setVisibility(View.GONE);
		// Buttons come back according to the limit flags. Both exceeded leaves neither resend
		// enabled. SMS exceeded enables call only, call exceeded enables SMS only, and neither
		// exceeded enables both.
		if (isSMSExceed && isCallExceed) {
			resendCode.setEnabled(false);
			resendCall.setEnabled(false);
		}else if(isSMSExceed){
			resendCall.setEnabled(true);
			resendCode.setEnabled(false);
		} else if(isCallExceed){
			resendCode.setEnabled(true);
			resendCall.setEnabled(false);
		} else if(!isSMSExceed && !isCallExceed){
			resendCall.setEnabled(true);
			resendCode.setEnabled(true);
		}
		mDoneButton.setEnabled(true);

		// Zeroing the time and dropping cdt lets the next resend start a fresh full-length timer.
		millisUntilFinished = 0;
		cdt = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(WAITING_TIME, millisUntilFinished);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer is cancelled so that its ticks do not touch the views of a destroyed activity.
		if (cdt != null) {
			cdt.cancel();
			cdt = null;
		}
		pnvCodeEditText.removeTextChangedListener(tw);
		PNVController.getInstance().setPnvCodeListener(null);
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation. Cancel only closes the dialog.
		CustomDialogFragment cdf = CustomDialogFragment.newInstance();
		cdf.setMessage(R.string.cancel_registartion_dialog_msg);
		cdf.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On confirm, the SMS receiver is unregistered before returning to the
						// phone-number screen and finishing this one.
						PNVCommandExecutor.getInstance().runExecutor("unregister_sms_receiver");
						startActivity(IntentFactory.getPNVScreenIntent(PNVCodeScreen.this));
						finish();
					}
				});
		cdf.setNegativeButton(android.R.string.cancel, null);
		cdf.show(getFragmentManager(), "dialog");
	}

	private TextWatcher tw = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			Validation.isValidPin(s);
		}
	};


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar Up arrow goes through the same confirmation as the Back key.
		case android.R.id.home: {
			onBackPressed();
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A manual submit sends the trimmed field text with the stored phone number and
			// CountryCode.
			String code = pnvCodeEditText.getText().toString().trim();
			String verificationCodePref = AppPreferences.getString("pnv_code");
			hitPNVService(User.getInstance().getPhoneNumber(), CountryCode, code);

		}
	};
	private PNVController.PNVCodeListener pnvCodeListener = new PNVController.PNVCodeListener() {
		@Override
		public void notified(boolean isAutoVerified) {
			// On the automatic path, the field is filled with the controller's code and the cursor
			// moved to the end. The code is then submitted without the user tapping Done.
			pnvCodeEditText.setText(PNVController.getInstance().getVerificationCode());
			pnvCodeEditText.setSelection(pnvCodeEditText.getText().length(), pnvCodeEditText.getText().length());
			String code = pnvCodeEditText.getText().toString().trim();
			hitPNVService(User.getInstance().getPhoneNumber(), CountryCode, code);
		}
	};

	private void hitPNVService(String phoneNumber, String countryCode, String verificationCode) {
		// The dialog is dismissed on success and hidden on failure.
		if(progressDialog!=null){
			progressDialog.show();
		}
		// A new PNVService is created for each submission, with this activity as its listener.
		PNVService pnvService = new PNVService();
		pnvService.sePNVListener(this);
		pnvService.hitPNV(this, phoneNumber, countryCode, verificationCode);
	}

	@Override
	public void hitPNVSuccessful(boolean isHellow) {
		progressDialog.dismiss();
		// True means the code was accepted: the user is marked verified, ads config is requested
		// and the profile screen replaces this one. False shows a mismatch toast and keeps the
		// user here.
		if(isHellow){
			User.getInstance().setVerified(true);
			requestAdsConfig();
			startActivity(IntentFactory.getProfileScreenIntent(PNVCodeScreen.this));
			finish();
		}else{
			Utilities.showToast(getString(R.string.code_not_match));
		}
	}

	@Override
	public void hitPNVFailed(VolleyError error) {
		progressDialog.hide();
		Utilities.showToast(getString(R.string.api_fail));
	}

	@Override
	public void hitSMSSuccessful(boolean isSuccessful, String response) {
		// Only an unsuccessful reply equal to the server_limit_excced string sets a flag, and only
		// for the channel in requestType. Other replies change nothing, and the flags take effect
		// at the next button reset.
		if(!isSuccessful && requestType.equals("sms") && response.equals(getString(R.string.server_limit_excced))){
			isSMSExceed = true;
			Utilities.showToast(getString(R.string.limit_excced));
		} else if(!isSuccessful && requestType.equals("call") && response.equals(getString(R.string.server_limit_excced))){
			isCallExceed = true;
			Utilities.showToast(getString(R.string.limit_excced));
		}
	}

	@Override
	public void hitSMSFailed(VolleyError error) {
		// A network failure shows a toast and leaves both limit flags unchanged.
		Utilities.showToast(getString(R.string.api_fail));
	}

	private void hitSMSService(String phoneNumber, String countryCode,
			String requestType) {
		// Each resend restarts the countdown at a full minute and clears isDontRunCountDown before
		// the request goes out.
		millisUntilFinished = countdownMillis;
		isDontRunCountDown = false;
		showTimer();
		SMSService smsService = SMSService.getInstance(getApplicationContext());
		smsService.setSMSlistener(this).hitSMS(this, phoneNumber, countryCode,
				requestType);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.resendCall:
			// requestType is set before the request, so the timer text and any limit reply refer
			// to this channel.
			requestType = "call";
			hitSMSService(User.getInstance().getPhoneNumber(), CountryCode,
					"call");
			break;
		case R.id.resendCode:
			requestType = "sms";
			hitSMSService(User.getInstance().getPhoneNumber(), CountryCode,
					"sms");
			break;
		} 
	}

	private void requestAdsConfig() {
		// The ads request uses the User's country code, not the numeric prefix held in
		// CountryCode.
		GoogleAdsController.getInstance().executeAdsConfigurationFetchAPI(getApplicationContext(), User.getInstance().getCountryCode());
	}
}
