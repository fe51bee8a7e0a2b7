/*
 * Shows a yes/no alert asking whether to update the e-mail address and passes the answer to the
 * hosting activity through UpdateEmailDialogActionListener. onAttach picks up the listener,
 * onCreate records an analytics event and sets the dialog style, and onCreateDialog builds the
 * themed AlertDialog whose two buttons forward to the listener.
 */
package com.norlenia.ui.registration;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.norlenia.R;
import com.norlenia.utils.Utilities;

/**
 * This class displays the alert dialog asking the user whether to update the e-mail address.
 */
public class UpdateEmailDialogFragment extends DialogFragment {

	/**
	 * Stays null when the activity does not implement the listener interface; in that case both
	 * buttons only close the dialog.
	 */
	UpdateEmailDialogActionListener mListner = null;
	
	public static UpdateEmailDialogFragment newInstance() {
		return new UpdateEmailDialogFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof UpdateEmailDialogActionListener) {
			mListner = (UpdateEmailDialogActionListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomAlertDialogStyle);
		// The event is recorded on every creation of the fragment, including when it is recreated
		// with saved state.
		Utilities.recordEvent("profile_screen_event", 
				"action_email_update_dialog_create", "true");		
		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// For Theme related colors, it explicitly passed the theme context wrapper
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.CustomAlertDialogStyle);
		AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
		builder.setMessage(getString(R.string.reg_update_email_dialog_title));

		builder.setPositiveButton(R.string.phonebook_upload_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mListner != null) {
					mListner.onPositiveButtonPressed();
				}
				
			}
		});
		
		builder.setNegativeButton(R.string.phonebook_upload_no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mListner != null) {
					mListner.onNegativeButtonPressed();
				}
				
			}
		});

		
		AlertDialog dialog = builder.create();
		// Button colours are applied to the created dialog before it is returned.
		Utilities.updateButtonColor(dialog);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	interface UpdateEmailDialogActionListener {
		public void onPositiveButtonPressed();
		public void onNegativeButtonPressed();
	}
}
