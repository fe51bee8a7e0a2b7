package com.norlenia.ui.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.norlenia.R;

/**
 * Generic alert dialog set up through setters before show: a title, then either a message with
 * up to two buttons or a list of items whose index goes to the item listener. Ids left at 0 are
 * not shown. The setters keep plain fields, so a dialog recreated by the system comes back
 * empty.
 */
public class CustomDialogFragment extends DialogFragment {

	private int mTitleId;
	private int mMessageId;
	private int mItemsId;
	private DialogInterface.OnClickListener mItemListener;
	private int mPositiveButtonId;
	private DialogInterface.OnClickListener mPositiveListener;
	private int mNegativeButtonId;
	private DialogInterface.OnClickListener mNegativeListener;

	public static CustomDialogFragment newInstance() {
		return new CustomDialogFragment();
	}

	public void setTitleId(int titleId) {
		mTitleId = titleId;
	}

	public void setMessage(int messageId) {
		mMessageId = messageId;
	}

	/**
	 * Array resource of the items. A tap passes the item's index as which to the listener.
	 */
	public void setItemsId(int itemsId) {
		mItemsId = itemsId;
	}

	public void setListener(DialogInterface.OnClickListener listener) {
		mItemListener = listener;
	}

	/**
	 * A null listener still shows the button, which then only dismisses the dialog.
	 */
	public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		mPositiveButtonId = textId;
		mPositiveListener = listener;
	}

	public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		mNegativeButtonId = textId;
		mNegativeListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context themeContext = new ContextThemeWrapper(getActivity(), R.style.CustomAlertDialogStyle);
		AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
		if (mTitleId != 0) {
			builder.setTitle(mTitleId);
		}
		if (mMessageId != 0) {
			builder.setMessage(mMessageId);
		}
		if (mItemsId != 0) {
			builder.setItems(mItemsId, mItemListener);
		}
		if (mPositiveButtonId != 0) {
			builder.setPositiveButton(mPositiveButtonId, mPositiveListener);
		}
		if (mNegativeButtonId != 0) {
			builder.setNegativeButton(mNegativeButtonId, mNegativeListener);
		}
		return builder.create();
	}
}
