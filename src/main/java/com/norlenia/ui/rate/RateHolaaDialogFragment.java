package com.norlenia.ui.rate;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.norlenia.R;

/**
 *  Holaa rate dialog fragment implementation class for showing holaa rate dialog UI
 *
 *  - Provide button click listener for rate and later
 */

public class RateHolaaDialogFragment extends DialogFragment {

	//Rate button event click listener
	private RateHolaaApp.RateClickListener mClickEventListener = null;

	/**
	 * @return RateHolaaDialogFragment object
	 */
	public static RateHolaaDialogFragment newInstance(){
		// The listener is kept only in a field, not in arguments. A fragment re-created by the
		// system therefore has no listener, and the null checks in the click handlers cover that
		// case.
		return new RateHolaaDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set here, before onCreateDialog builds the dialog, to take effect.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomAlertDialogStyle);
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	/**
	 * @param listener - click event listener object
	 */
	public void setOnClickListener(RateHolaaApp.RateClickListener listener) {
		this.mClickEventListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//Build alert
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.rateus_screen_popup, null);

		Button btnLater = (Button) dialoglayout.findViewById(R.id.rateus_popup_btn_later);
		Button btnRateUs = (Button) dialoglayout.findViewById(R.id.rateus_popup_btn_rate);

		builder.setView(dialoglayout);

		// This AlertDialog is what the listener receives, so its dismiss() closes the shown popup.
		final AlertDialog rateDailog = builder.create();

		// Back or an outside touch cancels without calling either listener method, so no
		// preference changes.
		rateDailog.setCancelable(true);
		rateDailog.setCanceledOnTouchOutside(true);

		/*
		 * Set Button Rate ClickListener
		 */
		btnRateUs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mClickEventListener != null) {
					mClickEventListener.onClickRateHolaa(rateDailog);
				}
			}
		});

		/*
		 * Set Button Later ClickListener
		 */
		btnLater.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mClickEventListener != null) {
					mClickEventListener.onClickRemindMeLater(rateDailog);
				}
			}
		});

		return rateDailog;
	}

}
