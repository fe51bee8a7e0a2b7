/*
 * Collects the phone number and country for verification and asks SMSService to send a code,
 * either by SMS or by voice call. A tap on Done or Call first requires the terms checkbox, then
 * the SMS permission through askCompactPermissions, and only then runs registeration, which
 * validates the number and calls hitSMSService. The service answers through hitSMSSuccessful or
 * hitSMSFailed, and success opens the code-entry screen. Country code, phone number, verified flag
 * and request type live on the shared User singleton. The CountryCode field holds the numeric dial
 * prefix that is sent to the service.
 */
package com.norlenia.ui.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.norlenia.R;
import com.norlenia.controller.user.UserDataController;
import com.norlenia.model.CountryModel;
import com.norlenia.model.User;
import com.norlenia.model.loader.CountryLoader;
import com.norlenia.services.registration.SMSService;
import com.norlenia.utils.Constants;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.PlatformUtilities;
import com.norlenia.utils.Utilities;
import com.norlenia.utils.Validation;
import com.norlenia.utils.permissionHelper.ActivityManagePermission;
import com.norlenia.utils.permissionHelper.PermissionResult;

import java.util.Locale;

public class PNVRegistrationScreen extends ActivityManagePermission implements SMSService.SMSListener {

    /**
     * Matched in onActivityResult to pick out the country-list result; other request codes, such
     * as the settings screen's 192, are passed to super only.
     */
    protected final int REQUEST_CODE_SELECT_COUNTRY = 1;

    private Button mDoneButton1;
    private Button mDoneButton;
    private Button mCallButton;
    TextView ternstxt;
    CheckBox checktnc;
    private EditText mPhoneNumberEditText;
    /**
     * onDestroy writes the typed number back to User only while this is true.
     */
    private boolean mIsGoogleAccountValidated = false;
    private TextView mCountryCodeDropDownTextView;
    /**
     * Numeric dial prefix of the selected country, as text; set in
     * updateCountryCodeAndPhoneNumber, and empty when the country lookup fails.
     */
    private String CountryCode;
    /**
     * Either "sms" or "call". It changes only when a request is actually sent, so the Done button
     * resends the last type used; hitSMSSuccessful reads it back.
     */
    private String requestType="sms";
    ProgressDialog progressDialog;
    /**
     * Compared with CountryCode after an SMS limit error, to decide whether the Call button is
     * offered.
     */
    private String indiaCode="91";
    String privacyUr="http://app.example/privacy.php";

    /**
     * Shown after a permanent permission denial; OK opens this app's system settings page so the
     * user can grant the permission by hand.
     */
    private void blockedPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.blocked_permission_title))
                .setMessage(getString(R.string.blocked_permission_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, 192);
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        // The layout must be set before the setup methods below, because they look up its views.
        // updateScreenTextFromUser writes into those views, so it has to run last.
        setContentView(R.layout.registration_enter_phone_no);
        setUpToolBar();
        setUpUIComponent();
        updateScreenTextFromUser();
    }

    private void setUpToolBar() {
        Toolbar toolbar;
        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        // Safe to dereference here, because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    private void setUpUIComponent() {
        mCountryCodeDropDownTextView = (TextView) findViewById(R.id.country_code_drop_down);
        mCallButton=(Button)findViewById(R.id.call_button);
        mCallButton.setOnClickListener(callListener);
        mPhoneNumberEditText = (EditText) findViewById(R.id.phone_no_text);
        mPhoneNumberEditText.setHintTextColor(getResources().getColor(R.color.phone_number_hint_color));
        // A single dialog is reused for every request; hitSMSService shows it and the two service
        // callbacks close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait));
        // A touch outside the dialog does not dismiss it.
        progressDialog.setCanceledOnTouchOutside(false);
        mDoneButton = (Button) findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(listener);
        // The Done button is enabled only while the field passes Validation.isPhoneNumber.
        mPhoneNumberEditText.addTextChangedListener(tw);
        mCountryCodeDropDownTextView.setOnClickListener(countryClickListener);
        TextView termst=(TextView)findViewById(R.id.terms_text);
        checktnc = (CheckBox)findViewById(R.id.terms_check);
        String text =
                "I agree to all the " +"<a href='AndroidConstants.PRIVACY_URL' > Terms and Conditions</a>";
        termst.setText(Html.fromHtml(text));
        // A tap anywhere on the text view opens privacyUr in a browser, instead of relying on the
        // HTML link span.
        termst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri webpage = Uri.parse( privacyUr);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });
    }

    private void updateScreenTextFromUser(){
        String countryCode = User.getInstance().getCountryCode();
        // With no stored country, the code falls back to the ISO code "US", so the country label
        // still gets a value.
        if (countryCode == null){
            countryCode = Locale.US.getCountry();
        }

        updateCountryCodeAndPhoneNumber(countryCode);
    }

    /**
     * Done is disabled at once so that repeated taps cannot send twice. Only the failure paths in
     * the service callbacks, or a later edit caught by the watcher, enable it again.
     */
    private void registeration(String type) {
        mDoneButton.setEnabled(false);
        User user;
        String phoneNumber = mPhoneNumberEditText.getText().toString().trim();
        // The first check tests the text format only; the second tests the number against the
        // stored ISO country code.
        if (Validation.isPhoneNumber(mPhoneNumberEditText.getText())) {
            if (Utilities.isValidNumber(phoneNumber,User.getInstance().getCountryCode())) {
                String formattedNumber = Utilities.formatPhoneNumber(phoneNumber);
                if (PlatformUtilities.IsSIMAvailable()) {
                    user = User.getInstance();
                    // A different number clears the verified flag, so a user who changes a
                    // verified number must verify again.
                    if (!formattedNumber.equals(user.getPhoneNumber())) {
                        user.setPhoneNumber(formattedNumber);
                        user.setVerified(false);
                    }
                    // The number is verified and unchanged, so no code is sent and the user goes
                    // straight to the profile screen.
                    if (user.isVerified()) {
                        user.setPhoneNumber(formattedNumber);
                        startActivity(IntentFactory.getProfileScreenIntent(this));
                        finish();
                    } else if (!this.isFinishing()) {
                        requestType = type;
                        // Sends the trimmed number as typed, not formattedNumber, together with
                        // the dial prefix.
                        hitSMSService(phoneNumber, CountryCode, type);
                    }
                } else {
                    Utilities.showToastAtCenter(getString(R.string.insert_sim));
                }


            } else {
                Utilities.showToastAtCenter(getString(R.string.invalid_number));
            }
        } else {
            Utilities.showToastAtCenter(getString(R.string.invalid_number));
        }


    }

    private TextWatcher tw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The check runs after every edit, including the setText done in
            // updateCountryCodeAndPhoneNumber.
            if (Validation.isPhoneNumber(s)) {
                mDoneButton.setEnabled(true);
            } else {
                mDoneButton.setEnabled(false);
            }
        }
    };

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The terms must be accepted before any permission is requested; the OK button only
            // closes the warning.
            if(!checktnc.isChecked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PNVRegistrationScreen.this);
                builder.setCancelable(false);
                builder.setTitle("Warning:");
                builder.setMessage("Please indicate that you have read and agree to the Terms and Conditions and Privacy Policy.");
                builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();


            }
            else {
                // Only when the SMS permission is granted does registration continue with the
                // current requestType.
                askCompactPermissions(Constants.PERMISSON_SMS, new PermissionResult() {
                    @Override
                    public void permissionGranted() {
                        registeration(requestType);

                    }

                    @Override
                    public void permissionDenied() {
                        Utilities.showToast(getString(R.string.permission_denied));

                    }

                    @Override
                    public void permissionForeverDenied() {
                        blockedPermissionDialog();
                        // user has denied the permission forever
                    }
                });



            }
        }
    };
    private View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(!checktnc.isChecked()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PNVRegistrationScreen.this);
                builder.setCancelable(false);
                builder.setTitle("Warning:");
                builder.setMessage("Please indicate that you have read and agree to the Terms and Conditions and Privacy Policy.");
                builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();


            }
            else {
                // This is the same gate as the Done button, but a granted permission always sends
                // a "call" request.
                askCompactPermissions(Constants.PERMISSON_SMS, new PermissionResult() {
                    @Override
                    public void permissionGranted() {
                        registeration("call");

                    }

                    @Override
                    public void permissionDenied() {
                        Utilities.showToast(getString(R.string.permission_denied));

                    }

                    @Override
                    public void permissionForeverDenied() {
                        blockedPermissionDialog();
                        // user has denied the permission forever
                    }
                });



            }
        }
    };
    private View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener is attached only to the country drop-down, so this check always passes.
            if (view.getId() == R.id.country_code_drop_down) {
                Intent intent = IntentFactory.getCountryListScreenIntent(PNVRegistrationScreen.this);
                String countryCode = User.getInstance().getCountryCode();
                if (countryCode != null) {
                    // The current ISO code goes to the list screen as an extra when one is known.
                    intent.putExtra("country_code", countryCode);
                }
                startActivityForResult(intent,REQUEST_CODE_SELECT_COUNTRY);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is read only on RESULT_OK. The chosen ISO code is stored on User before the
        // label and prefix are refreshed.
        if (requestCode == REQUEST_CODE_SELECT_COUNTRY && resultCode == Activity.RESULT_OK) {
            String countryCode = data.getStringExtra("country_code");
            User.getInstance().setCountryCode(countryCode);
            updateCountryCodeAndPhoneNumber(countryCode);
        }
    }

    /**
     * The ISO code is looked up in CountryLoader to build the label "Name (+prefix)"; for example,
     * a country with prefix 44 shows "Name (+44)". If the lookup fails, both the label and
     * CountryCode become empty. The field is then refilled from User with the cursor placed at the
     * end.
     */
    private void updateCountryCodeAndPhoneNumber(String countryCode) {
        User userInfo = User.getInstance();
        String phoneNumber = userInfo.getPhoneNumber();
        CountryModel countryModel = CountryLoader.getCountryNameAndPrefix(countryCode);
        String DialCountryCode = countryModel != null ? countryModel.getCountryName() + " (+" + countryModel.getCountryPrefix() + ")" : "";
        CountryCode = countryModel != null ? String.valueOf(countryModel.getCountryPrefix()) : "";
        mCountryCodeDropDownTextView.setText(DialCountryCode);
        mPhoneNumberEditText.setText(phoneNumber);
        mPhoneNumberEditText.setSelection(mPhoneNumberEditText.getText().length(), mPhoneNumberEditText.getText().length());
        mPhoneNumberEditText.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nothing is saved unless the flag is set.
        if (!mIsGoogleAccountValidated) {
            return;
        }
        String phoneNumber = mPhoneNumberEditText.getText().toString().trim();
        phoneNumber =  Utilities.formatPhoneNumber(phoneNumber);
        // The formatted number is wrapped as an Editable so it can go through the same validator
        // used on the field text.
        Editable phoneNumberEditable = new SpannableStringBuilder(phoneNumber);
        User user = User.getInstance();
        String userNumber = user.getPhoneNumber();

        if (Validation.isPhoneNumber(phoneNumberEditable)) {
            // As in registeration, a changed number loses its verified state before the user is
            // saved.
            if (!phoneNumber.equals(userNumber)) {

                user.setPhoneNumber(phoneNumber);
                user.setVerified(false);
            }
        }

        // Save the user object
        UserDataController.getInstance().saveUser(user);
        // Detaches the watcher so that it no longer touches mDoneButton once the activity is gone.
        mPhoneNumberEditText.removeTextChangedListener(tw);
    }


    @Override
    public void hitSMSSuccessful(boolean isSuccess, String msg) {
        if (isSuccess){
            User.getInstance().setRequestType(requestType);
            startActivity(IntentFactory.getPNVCodeScreen(PNVRegistrationScreen.this));
            finish();
        }
        else if(!isSuccess&&requestType.equals("sms")&&msg.equals(getString(R.string.server_limit_excced))){
            // The voice-call fallback is offered only when the dial prefix equals indiaCode.
            if(CountryCode.equals(indiaCode)){
                Utilities.showToast(getString(R.string.limit_excced));
                mDoneButton.setVisibility(View.GONE);
                mCallButton.setVisibility(View.VISIBLE);

            }
            else {
                Utilities.showToast(getString(R.string.limit_excced));
            }

        }
        else if(!isSuccess&&requestType.equals("call")&&msg.equals(getString(R.string.server_limit_excced))){
            Utilities.showToast(getString(R.string.limit_excced));

        }
        else if (!isSuccess){
            // A failure that is not a limit error lets the user retry.
            mDoneButton.setEnabled(true);
        }
        progressDialog.dismiss();
    }

    @Override
    public void hitSMSFailed(VolleyError error) {
        // Network or HTTP failure from Volley: the user may retry, and the progress dialog is
        // hidden.
        mDoneButton.setEnabled(true);
        progressDialog.hide();
        Utilities.showToast(getString(R.string.api_fail));
    }

    /**
     * The progress dialog is shown before the request is sent. The listener is set again on each
     * call, because getInstance returns a shared service object.
     */
    private void hitSMSService(String phoneNumber, String countryCode,String type){
        progressDialog.show();
        SMSService.getInstance(getApplicationContext()).setSMSlistener(this).hitSMS(this, phoneNumber,countryCode,type);
    }
}
