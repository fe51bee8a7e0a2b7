/*
 * Shows a list of email addresses in a dialog: tapping one starts an email intent for it, a long
 * press copies it to the clipboard, and the close button dismisses the dialog. The addresses come
 * through setEmailIdsArray before the dialog is shown. They are written to and read back from the
 * saved state, so they survive the fragment being recreated.
 */
package com.norlenia.ui.contactcard;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlenia.R;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

public class EmailIdDialogFragment extends DialogFragment implements AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
    private static final String KEY_EMAIL_IDS = "email_ids";
    private String[] mEmailIdsArray = null;

    public static EmailIdDialogFragment newInstance() {

        return new EmailIdDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // On a fresh start the array set by setEmailIdsArray is kept; after recreation the saved
        // copy replaces it.
        if (savedInstanceState != null) {
            mEmailIdsArray = savedInstanceState.getStringArray(KEY_EMAIL_IDS);
        }
        setStyle(android.app.DialogFragment.STYLE_NORMAL, R.style.CustomAlertDialogStyle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(KEY_EMAIL_IDS, mEmailIdsArray);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The same custom style is applied through a themed context so the AlertDialog builder
        // uses it.
        ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.CustomAlertDialogStyle );
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        // The ids must be set through setEmailIdsArray before the dialog is created; they are held
        // in this field and kept in the saved instance state.
        builder.setItems(mEmailIdsArray, this);
        builder.setNegativeButton(getActivity().getString(R.string.close_value), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });	AlertDialog alertDialog = builder.create();
        // Long presses are set on the created dialog's list, since the builder only takes a tap
        // listener.
        ListView list = alertDialog.getListView();
        list.setOnItemLongClickListener(this);

        return alertDialog;
    }

    private void launchSendEmailScreen(String emailId){
        startActivity(IntentFactory.getSendEmailIntent(emailId));
    }

    public void setEmailIdsArray(String[] emailIdsArray) {
        this.mEmailIdsArray = emailIdsArray;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Adapter listAdapter = parent.getAdapter();
        if(listAdapter != null) {
            // The item's toString is the address as shown; empty ones are not copied.
            String emailId = listAdapter.getItem(position).toString();
            if (!Utilities.isEmpty(emailId)) {
                Utilities.copyToClipBoard(getActivity(), emailId);
            }
        }
        // Returning true consumes the long press, so it is not also handled as a tap.
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row index, and the address is read back from the dialog's own list.
        final ListView list = ((AlertDialog) dialog).getListView();
        final String emailId = list.getItemAtPosition(which).toString();
        if (!Utilities.isEmpty(emailId)) {
            launchSendEmailScreen(emailId);
        }
    }
}
