/*
 * Asks the user to confirm blocking one number and, on yes, sends the block request through
 * BlockOrUnblockContactDataController. newInstance packs the number, optional name and phonebook
 * flag into the arguments. onCreate reads them back, and onCreateDialog builds the message from
 * them. When the request completes, the listener either broadcasts a block list refresh or tells
 * the user the number was already blocked.
 */
package com.norlenia.ui.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.controller.BlockOrUnblockContactDataController;
import com.norlenia.logger.Logger;
import com.norlenia.model.BlockedContactModel;
import com.norlenia.request.RequestListener;
import com.norlenia.utils.Utilities;

public class BlockReasonDialogFragment extends DialogFragment { 

	private String mPhoneNumber;
	private String mDisplayName;
	private boolean mIsPhoneBookContact;

	protected static final int REQUEST_CODE_SELECT_COUNTRY = 1;

	/**
	 * Arguments survive fragment recreation, unlike constructor fields. The name key is left out
	 * when name is null, so getString returns null for it later.
	 */
	public static BlockReasonDialogFragment newInstance(String number,String name, boolean isPhoneBookContact) {
		BlockReasonDialogFragment f = new BlockReasonDialogFragment();
		Bundle args = new Bundle();
		args.putString("number", number);
		if (name != null) {
			args.putString("name", name);
		}
		args.putBoolean("isPhoneBookContact", isPhoneBookContact);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL,
				R.style.CustomAlertDialogStyle);
		mPhoneNumber = getArguments().getString("number");
		mDisplayName = getArguments().getString("name");
		mIsPhoneBookContact = getArguments().getBoolean("isPhoneBookContact");
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Message text: a phonebook contact reads "name (number)", another contact with a name
		// reads "number (name)", and with no name the number stands alone.
		String confirmMsg = mPhoneNumber;
		if (mIsPhoneBookContact) {
			confirmMsg = mDisplayName +" " + "("
					+ mPhoneNumber + ")";
		} else if (!Utilities.isEmpty(mDisplayName)) {
			confirmMsg = mPhoneNumber +" " + "("
					+ mDisplayName + ")";
		}

		Context themeContext = new ContextThemeWrapper(getActivity(), R.style.CustomAlertDialogStyle);
		AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
		builder.setMessage(getString(R.string.block_confirm_message,confirmMsg));
		builder.setPositiveButton(R.string.phonebook_upload_yes, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				Logger.debug("contact blocked:::"+mPhoneNumber, 2112);
				BlockOrUnblockContactDataController mBlockContactController = 
						new BlockOrUnblockContactDataController();
				// The block result arrives through requestListener, not here; the dialog closes on
				// the click without waiting.
				mBlockContactController.blockOrUnblockContact(getActivity(),mPhoneNumber, 1, requestListener);
			}
		});
		builder.setNegativeButton(R.string.phonebook_upload_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alertDialog = builder.create();

		Utilities.updateButtonColor(alertDialog);
		return alertDialog;
	}

	private RequestListener<BlockedContactModel> requestListener = new RequestListener<BlockedContactModel>() {

		@Override
		public void onRequestComplete(Object result) {
			// A null result is read as the number already being on the list. A non-null one sends
			// a local broadcast so block list screens can reload.
			if (result != null) {
				Intent intent = new Intent("com.norlenia.action.refreshblocklist");
				LocalBroadcastManager.getInstance(App.getInstance()
						.getApplicationContext()).sendBroadcast(intent);
			} else {
				// This code does not fix which thread runs the callback, so the toast is posted to
				// the main looper, where Toast must run.
				Handler handler = new Handler(Looper.getMainLooper()) ;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Utilities.showToast(App.getInstance().getApplicationContext()
								.getString(R.string.settings_number_already_blocked));
					}
				});
			}
		}

		@Override
		public void onResponseError(Object error) {
			Logger.error("Error - unable to add contact");
		}
	};

	@Override
	public void onStart() {
		super.onStart();
	}

}
