/*
 * Runs the first registration step: its button asks for the contacts permission, loads the user
 * from the device, then chooses the next wizard step. A user who is already verified goes on to
 * the profile step. If Utilities.isHolaaLiteInstalled reports true and a number is available from
 * it, that number and country are adopted as verified. Otherwise the user is sent to the
 * phone-number step. Both launch methods store "app_state" (1 for the phone step, 2 for the
 * profile step), hand the step to FirstRunWizardController and finish the host activity.
 * launchRegistration is a public entry that takes a full international number and also goes to the
 * profile step.
 */
package com.norlenia.ui.registration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norlenia.R;
import com.norlenia.controller.FirstRunWizardController;
import com.norlenia.controller.user.UserDataController;
import com.norlenia.model.CountryModel;
import com.norlenia.model.User;
import com.norlenia.model.loader.CountryLoader;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.utils.Constants;
import com.norlenia.utils.Utilities;
import com.norlenia.utils.permissionHelper.FragmentManagePermission;
import com.norlenia.utils.permissionHelper.PermissionResult;

public class RegistrationFragment extends FragmentManagePermission {

    private Button digitsButton;
    private View.OnClickListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registeration_fragment, container, false);
        digitsButton = (Button) view.findViewById(R.id.auth_button);

        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap starts with the permission request; routing happens only once it is
                // granted.
                checkPermissions();
            }
        };

        digitsButton.setOnClickListener(listener);
        return view;
    }

    /**
     * Reads User, so it depends on initUserFromDevice having run first, as checkPermissions does.
     */
    private void processNext() {
        if(User.getInstance().isVerified()) {
            launchProfileScreen();
            // The same event with the value "false" is recorded on both paths that lead to the
            // profile step.
            Utilities.recordEvent("signup_event", "action_verify_btn_click", "false");
        } else {
            if (Utilities.isHolaaLiteInstalled()) {
                String number = Utilities.getHolaaLiteVerifiedNumber();
                // A null or empty number falls through to the phone-number step.
                if(number != null && !number.isEmpty()) {
                    User.getInstance().setPhoneNumber(number);
                    String isoCountryCode = Utilities.getHolaaLiteCountryCode();
                    // The stored country is replaced only when a non-empty ISO code comes back;
                    // otherwise the existing code stays.
                    if(isoCountryCode != null && !isoCountryCode.isEmpty()) {
                        User.getInstance().setCountryCode(isoCountryCode);
                    }
                    User.getInstance().setVerified(true);
                    launchProfileScreen();
                    Utilities.recordEvent("signup_event", "action_verify_btn_click", "false");
                    return;
                }
            }
            launchPhoneNumberScreen();
        }
    }

    /**
     * The number is split into its local part and its numeric dial prefix, and the prefix is
     * mapped to a country through CountryLoader. User fields are set and marked verified only when
     * that mapping gives a non-empty ISO code, but the profile step is launched for any non-empty
     * number. A null or empty number does nothing.
     */
    public void launchRegistration(String number) {
        if(number != null && !number.isEmpty()) {
            String onlyPhoneNumber = Utilities.getNumberWithoutCountryCode(number);
            int countryCode = Utilities.getCountryCodeFromPhoneNumber(number);
            CountryModel countryModel = CountryLoader.getCountryCodeByPrefix(countryCode);
            if(countryModel != null) {
                String isoCountryCode = countryModel.getCountryCode();
                if(isoCountryCode != null && !isoCountryCode.isEmpty()) {
                    User.getInstance().setPhoneNumber(onlyPhoneNumber);
                    User.getInstance().setCountryCode(isoCountryCode);
                    User.getInstance().setVerified(true);
                }
            }
            launchProfileScreen();
        }
    }

    private void launchProfileScreen() {
        // The state is written before the activity check, so it is stored even if the wizard
        // cannot be started.
        HellowPreferences.putInt("app_state", 2);
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()) {
            FirstRunWizardController manager = new FirstRunWizardController();
            manager.manageFirstRunWizard(activity, 2);
            activity.finish();
        }
    }

    private void launchPhoneNumberScreen() {
        // The value 1 marks the phone-number step, against 2 for the profile step.
        HellowPreferences.putInt("app_state", 1);
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing()) {
            FirstRunWizardController manager = new FirstRunWizardController();
            manager.manageFirstRunWizard(activity, 1);
            activity.finish();
        }
    }

    private void checkPermissions() {
        askCompactPermissions(Constants.PERMISSION_CONTACT, new PermissionResult() {
            @Override
            public void permissionGranted() {
                // The user must be loaded from the device before processNext reads its verified
                // flag and number.
                UserDataController.getInstance().initUserFromDevice();
                processNext();
            }

            @Override
            public void permissionDenied() {
                Utilities.showToast(getString(R.string.permission_denied));
            }

            @Override
            public void permissionForeverDenied() {
                // user has denied the permission forever
                blockedPermissionDialog();
            }
        });
    }

    /**
     * Uses getActivity both to build the dialog and in the OK handler, so the fragment must still
     * be attached when it is shown and when OK is tapped.
     */
    private void blockedPermissionDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.blocked_permission_title))
                .setMessage(getString(R.string.blocked_permission_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        startActivityForResult(intent, 192);
                    }
                })
                .create()
                .show();
    }

}
