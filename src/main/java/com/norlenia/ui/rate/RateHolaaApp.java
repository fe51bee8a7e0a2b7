package com.norlenia.ui.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.norlenia.R;
import com.norlenia.logger.Logger;
import com.norlenia.utils.Utilities;

/**
 * Class provide utility for showing/checking Rate Holaa Popup
 */
public class RateHolaaApp {
	/** Number of searches after which the Rate Holaa Popup should be shown **/
	private static final int RATE_HOLAA_MAX_SEARCH_COUNT = 3;

	/** SharedPreferences object for storing rate holaa application data **/
	private SharedPreferences mPreference = null;

	/** Activity object will be used for creating and showing holaa rate dialog **/
	private final Activity mActivity;

	/**
	 * Constructor
	 * @param holaaActivity - activity used to show the dialog
	 */
	public RateHolaaApp(Activity holaaActivity) {
		this.mActivity = holaaActivity;
		// All three keys ("dont_show_again", "rate_holaa_time", "search_count") live in the app's
		// default preferences, so other code reading those keys sees the same values.
		mPreference = PreferenceManager.getDefaultSharedPreferences(mActivity);
	}

	/** function for showing holaa rate popup when user click on settings application menu
	 * option rate holaa from application.
	 **/
	public void showRateHolaaDialogFromMenu() {
		// Show Rate popup when user try from settings
		RateHolaaDialogFragment dialog = RateHolaaDialogFragment.newInstance();
		dialog.setOnClickListener(mClickEventListener);
		dialog.show(mActivity.getFragmentManager(), "rate_holaa_dialog");
	}

	/** function for showing holaa rate app dialog popup when at least six hours
	 * have passed since it was last shown.
	 */
	public void showRateHolaaDialog() {
		//Get Is RateHolaa dialog enabled from preference
		boolean isEnableRateHolaa = !mPreference.getBoolean("dont_show_again", false);

		//Get last time when rate holaa dialog shown
		long lastTimeWhenRateAndHolaaShow = mPreference.getLong("rate_holaa_time", 0);

		//Compare last shown time with the six hour interval
		//and if the popup has to be shown then show holaa dialog for rate holaa apps
		if(Utilities.isNetworkAvailable() && isEnableRateHolaa && (System.currentTimeMillis() - lastTimeWhenRateAndHolaaShow > 21600000L) &&
		   mActivity != null && !mActivity.isFinishing()) {
			// 21600000 ms is 6 × 60 × 60 × 1000, six hours. A stored time of 0 means never shown,
			// so the first check passes. show() can throw IllegalStateException once the activity
			// state is saved.
			try {
				//Show holaa rate dialog for in app popup
				RateHolaaDialogFragment dialog = RateHolaaDialogFragment.newInstance();
				dialog.setOnClickListener(mClickEventListener);
				dialog.show(mActivity.getFragmentManager(), "rate_holaa_dialog");

				//Update last shown time in preference
				SharedPreferences.Editor editor = mPreference.edit();
				// The time is written only after show() returns, so a show that throws does not
				// start a new six-hour wait.
				editor.putLong("rate_holaa_time", System.currentTimeMillis());
				editor.apply();
			} catch (IllegalStateException e) {
				Logger.error("Activity is Not in resume state", e);
			}
		}
	}

	/** function for calculate and update search count for showing holaa rate dialog laater
	 * according to defined variable RATE_HOLAA_MAX_SEARCH_COUNT ..
	 * @return boolean flag that will be used to show holaa rate dialog again
	 **/
	public boolean chackAndUpdateSearchCount() {
		boolean isShowRateHolaa = false;

		//Get Is RateHolaa dialog enabled from preference
		boolean isEnableRateHolaa = !mPreference.getBoolean("dont_show_again", false);

		//Get last time when rate holaa dialog shown
		long lastTimeWhenRateAndHolaaShow = mPreference.getLong("rate_holaa_time", 0);
		// The count grows only while the popup is enabled and outside the six-hour wait after the
		// last showing.
		if(isEnableRateHolaa && (System.currentTimeMillis() - lastTimeWhenRateAndHolaaShow > 21600000L)) {
			//get saved search count and increase it
			int mSearchCount = mPreference.getInt("search_count", 0);
			mSearchCount++;
			// Example: a stored count of 2 becomes 3, reaches the maximum of 3 and returns true.
			// The count is not reset here, so later searches keep returning true until "remind me
			// later" sets it to 0.
			if(RATE_HOLAA_MAX_SEARCH_COUNT <= mSearchCount) {
				isShowRateHolaa = true;
			}
			SharedPreferences.Editor editor = mPreference.edit();
			editor.putInt("search_count", mSearchCount);
			editor.commit();
		}
		return isShowRateHolaa;
	}

	/**
	 * @return true if the market or store page could be opened
	 */
	private boolean launchHolaaAppOnAndroidMarket() {
		//launch Holaa app on Android market
		final String appPackageName = mActivity.getPackageName();

		/*
		 * Check that Android market app is installed on user's mobile or not. For this , try to start activity with "market://" content
		 * if market not installed it will return FALSE
		 */
		boolean isActivityStarted = startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

		/*
		 * If the market url could not be opened, open the store page in a browser
		 */
		if(!isActivityStarted) {
			isActivityStarted = startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
			if(!isActivityStarted) {
				//If not Android market and play store installed and even can't be launched in device default browser
				Utilities.showToast(mActivity.getString(R.string.android_market_not_install_message));
			}
		}

		// True if either intent started an activity.
		return isActivityStarted;
	}

	/**
	 * @param intent - Intent data
	 * @return boolean - result for activity started or not
	 */
	private boolean startActivity(Intent intent) {
		boolean isStarted = false;
		try {
			mActivity.startActivity(intent);
			isStarted = true;
		} catch (ActivityNotFoundException e) {
			// Only ActivityNotFoundException counts as "not started"; any other exception from
			// startActivity propagates.
			isStarted = false;
		}
		return isStarted;
	}

	/**
	 * Rate holaa popup button click event Listener
	 * - implement functionality based on button selection
	 */

	public interface RateClickListener {
		/**
		 * @param dialog - Diaplog interface
		 */
		void onClickRateHolaa(DialogInterface dialog);

		/**
		 * @param dialog - Diaplog interface
		 */
		void onClickRemindMeLater(DialogInterface dialog);
	}

	private RateClickListener mClickEventListener = new RateClickListener() {

		@Override
		public void onClickRateHolaa(DialogInterface dialog) {
			//Launch HOLAA on Android Market
			if(launchHolaaAppOnAndroidMarket() && Utilities.isNetworkAvailable()) {
				// The popup is disabled only when the store or browser opened and the network is
				// up. Otherwise it can be offered again after the next six-hour interval.
				SharedPreferences.Editor editor = mPreference.edit();
				editor.putBoolean("dont_show_again", true);
				editor.commit();
			}

			// Dismiss the Dialog
			try {
				// A dismiss that fails because of activity state is printed, not thrown.
				dialog.dismiss();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onClickRemindMeLater(DialogInterface dialog) {

			SharedPreferences.Editor editor = mPreference.edit();
			// Resetting to 0 means three more searches are needed before chackAndUpdateSearchCount
			// returns true again. The last-shown time is not touched here.
			editor.putInt("search_count", 0);
			editor.commit();

			// Dismiss the Dialog from after this
			try {
				dialog.dismiss();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	};

}
