/*
 * Asks the user to confirm the phone number held by the User singleton before code verification
 * starts. Confirming opens the PNV code screen and finishes the host activity. Choosing edit, or
 * any other dismissal, re-enables the host's done_button so the number can be changed and
 * submitted again.
 */
package com.norlenia.ui.registration;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.norlenia.R;
import com.norlenia.model.User;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

/**
 * Verify Number Dialog class. Which asks the user to verify the phone number
 */
public class VerifyNumberDialog extends DialogFragment {

    /**
     * Creates new instance of VerifyNumberDialog
     *
     * @return new VerifyNumberDialog instance
     */
    public static VerifyNumberDialog newInstance() {
        return new VerifyNumberDialog();
    }

    /**
     * Lifecycle callback overrides
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This style applies to the fragment's dialog window. onCreateDialog also wraps the
        // activity in the same style for the AlertDialog builder, so both use one theme.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomAlertDialogStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ContextThemeWrapper mContext = getDialogContextTheme();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The number is shown normalized with the user's country code. The search adapter puts the
        // number in the same form when it opens a contact card.
        builder.setMessage(getString(R.string.verify_number_string, Utilities.getNormalizedNumber(User
                .getInstance().getPhoneNumber(), User.getInstance().getCountryCode())));
        builder.setPositiveButton(R.string.verify_number_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Start next activity
                Activity activity = getActivity();
                // The host may already be gone or finishing when the button is tapped. In that
                // case no screen is started, but the dialog is still dismissed below.
                if (activity != null && !activity.isFinishing()) {
                    Intent intent = IntentFactory.getPNVCodeScreenIntent(activity);
                    startActivity(intent);
                    // The code screen is started before the host finishes, so back navigation from
                    // the code screen does not return to this registration screen.
                    activity.finish();

                }
                AlertDialog alertDialog = (AlertDialog) dialog;
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.verify_number_edit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Activate done button
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    // Re-enabling done_button lets the user correct the number and submit it
                    // again.
                    activity.findViewById(R.id.done_button).setEnabled(true);
                }
                AlertDialog alertDialog = (AlertDialog) dialog;
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });
        AlertDialog dialog = builder.create();
        Utilities.updateButtonColor(dialog);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private ContextThemeWrapper getDialogContextTheme() {
        return new ContextThemeWrapper(getActivity(), R.style.CustomAlertDialogStyle);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Activate done button
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // This runs on every dismissal, including the one after the positive button, so
            // done_button is re-enabled unless the host is already finishing.
            activity.findViewById(R.id.done_button).setEnabled(true);
        }
        super.onDismiss(dialog);
    }
}
