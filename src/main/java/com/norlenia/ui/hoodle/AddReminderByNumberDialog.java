/*
 * Asks for a phone number plus a country code. The country is picked on a separate screen and
 * comes back through onActivityResult. On Next, the trimmed number must pass a format check and
 * then a validity check for the selected country. It is then normalized for that country and
 * handed to the listener; a failure at either step shows the same toast.
 */
package com.norlenia.ui.hoodle;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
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

public class AddReminderByNumberDialog extends DialogFragment {
    /**
     * Matched in onActivityResult to recognise the country picker's result.
     */
    protected static final int REQUEST_CODE_SELECT_COUNTRY = 1;
    private TextView countryCodeEditText;
    private EditText phoneNumberEditText;
    /**
     * Must be set through addListener before the user presses Next, because the Next handler calls
     * it without a null check.
     */
    private ReminderScreen.AddCustomReminderByNumberListener mListener = null;
    /**
     * Starts as the user's country code and is then replaced by the picker's result. Validation,
     * normalization and the picker's preselection all read it.
     */
    private String mSelectedCountryCode;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomAlertDialogStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.CustomAlertDialogStyle);
        // The builder uses the themed context so the dialog takes the custom alert style.
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setTitle(R.string.settings_add_number_to_block_list);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog provides the container when the view is
        // set.
        View view = inflater.inflate(R.layout.settings_block_list_add_number, null);
        countryCodeEditText = (TextView) view.findViewById(R.id.countryCode);
        phoneNumberEditText = (EditText) view.findViewById(R.id.phoneNumber);
        phoneNumberEditText.setHintTextColor(getResources().getColor(R.color.phone_number_hint_color));
        // Must come after both views are looked up, because updateCountryCode writes to the
        // country field and the number field.
        updateCountryCode(User.getInstance().getCountryCode());
        countryCodeEditText.setOnClickListener(countryClickListener);
        builder.setView(view);
        // Add action buttons
        builder.setPositiveButton(R.string.settings_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                String number = phoneNumberEditText.getText().toString().trim();
                // The format is checked first and then validity for the selected country. The
                // dialog is dismissed after Next in every case, so an invalid number also closes
                // it.
                if(Validation.isPhoneNumber(number)) {
                    if (Utilities.isValidNumber(number, mSelectedCountryCode)) {
                        String normalizedNumber = Utilities.getNormalizedNumber(number, mSelectedCountryCode);
                        mListener.onPhoneNumberAdded(normalizedNumber);
                    } else {
                        Utilities.showToast(App.getInstance().getApplicationContext().getString(R.string.invalid_number));
                    }
                }else {
                    Utilities.showToast(App.getInstance().getApplicationContext().getString(R.string.invalid_number));
                }
            }
        });

        builder.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialog = builder.create();
        Utilities.updateButtonColor(alertDialog);
        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the current selection under "country_code" so the picker can preselect it;
            // the same key is read back in onActivityResult.
            Intent intent = IntentFactory.getCountryListScreenIntent(null);
            if(mSelectedCountryCode!=null){
                intent.putExtra("country_code", mSelectedCountryCode);
            }
            // Started from the fragment so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_SELECT_COUNTRY);
        }
    };

    public void addListener(ReminderScreen.AddCustomReminderByNumberListener listener) {
        mListener = listener;
    }

    /**
     * An unknown code leaves the prefix field empty but is still stored as the selection. Example:
     * a model with prefix 49 shows "+49".
     */
    private void updateCountryCode(String given_country_code) {
        mSelectedCountryCode = given_country_code;
        CountryModel countryModel = CountryLoader.getCountryNameAndPrefix(given_country_code);

        String editTextString ="";
        if (countryModel != null) {
            editTextString = "+"+countryModel.getCountryPrefix();
        }

        countryCodeEditText.setText(editTextString);
        // Moves focus back to the number field and places the cursor after any existing text.
        int textLength = phoneNumberEditText.getText().length();
        phoneNumberEditText.requestFocus();
        phoneNumberEditText.setSelection(textLength);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is read only on RESULT_OK, and a null code keeps the previous selection.
        if(requestCode == REQUEST_CODE_SELECT_COUNTRY && resultCode == Activity.RESULT_OK) {
            String countryCode = data.getStringExtra("country_code");
            if(countryCode!=null)  {
                updateCountryCode(countryCode);
            }
        }
    }
}
