/*
 * Asks the user, in a dialog, whether to upload the phonebook, and reports the choice to the
 * UploadListener passed to setListener. Neither callback runs unless a listener was set before a
 * button is pressed. The dialog cannot be cancelled by Back, by an outside touch or by cancel, so
 * only its two buttons close it. Only the accept path records an analytics event, labelled with
 * the action given to setGATrackerAction.
 */
package com.norlenia.ui.registration;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.norlenia.R;
import com.norlenia.utils.Utilities;

public class PhonebookUploadDialog extends DialogFragment {

    /**
     * Sent as the action of the Accept analytics event; it stays null if setGATrackerAction is
     * never called.
     */
    private String mGATrackAction;
    private UploadHelper.UploadListener mUploadListener = null;

    public static PhonebookUploadDialog newInstance()  {
        return new PhonebookUploadDialog();
    }

    public void setListener(UploadHelper.UploadListener listener) {
        mUploadListener = listener;
    }

    public void setGATrackerAction(String afterClickFrom) {
        this.mGATrackAction = afterClickFrom;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomAlertDialogStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The theme wrapper makes the AlertDialog builder inflate with the custom alert style, not
        // the activity theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.CustomAlertDialogStyle);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);

        builder.setTitle(R.string.phonebook_upload_permission);
        builder.setMessage(R.string.phonebook_upload_message);

        builder.setNegativeButton(R.string.phonebook_upload_decline, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Declining records no event; it only calls dontUploadPhonebook and closes the
                // dialog.
                if(mUploadListener != null)
                {
                    mUploadListener.dontUploadPhonebook();
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    if (alertDialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        });

        builder.setPositiveButton(R.string.phonebook_upload_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if(mUploadListener != null) {
                    // The event is recorded before uploadPhonebook runs.
                    Utilities.recordEvent("phonebook_upload", mGATrackAction, "Accept");
                    mUploadListener.uploadPhonebook();
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    if(alertDialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        });

        AlertDialog alert = builder.create();


        // Button colours are applied to the created dialog before it is returned and shown.
        Utilities.updateButtonColor(alert);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Consumes the Back key so that it cannot close the dialog; every other key is
                // passed on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }

        });

        return alert;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
