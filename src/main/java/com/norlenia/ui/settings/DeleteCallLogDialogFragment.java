/*
 * Shows a two-button confirmation whose message is the title passed to newInstance, and forwards
 * each button press to the hosting activity. The activity must implement DialogActionListener;
 * otherwise the casts in the click handlers throw ClassCastException.
 */
package com.norlenia.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.norlenia.R;
import com.norlenia.utils.Utilities;

public class DeleteCallLogDialogFragment extends DialogFragment {
	private String mDialogTitle;

	private static final String DIALOG_TITLE = "dialog_title";
	
	/**
	 * Callbacks the hosting activity implements to learn which button was pressed.
	 */
	public interface DialogActionListener {
		void onPositiveButtonPressed();
		void onNegativeButtonPressed();
	}

	/**
	 * The title goes in the arguments so it is restored when the fragment is recreated.
	 */
	public static DeleteCallLogDialogFragment newInstance(String dialogTitle) {
		DeleteCallLogDialogFragment f = new DeleteCallLogDialogFragment();
		Bundle args = new Bundle();
		args.putString(DIALOG_TITLE, dialogTitle);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL,
				R.style.CustomAlertDialogStyle);
		mDialogTitle = getArguments().getString(DIALOG_TITLE);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Wrapping the activity in the dialog style gives the builder that theme without changing
		// the activity's own theme.
		Context themeContext = new ContextThemeWrapper(getActivity(), R.style.CustomAlertDialogStyle);
		AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
		builder.setMessage(mDialogTitle);
		// Each handler looks up the activity at click time, so it reaches the current host even
		// after recreation.
		builder.setPositiveButton(R.string.phonebook_upload_no,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				((DialogActionListener)getActivity()).onNegativeButtonPressed();
			}
		});
		builder.setNegativeButton(R.string.phonebook_upload_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				((DialogActionListener)getActivity()).onPositiveButtonPressed();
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

}
