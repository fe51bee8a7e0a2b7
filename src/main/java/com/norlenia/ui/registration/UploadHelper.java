package com.norlenia.ui.registration;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;

import com.norlenia.App;
import com.norlenia.services.phonebook.BlockListService;
import com.norlenia.services.phonebook.UploadService;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;

/**
 * Helper class to handle Phonebook upload/block list update
 */
public class UploadHelper {
	/*
	 * Listener callback for upload dialogs
	 */
	public interface UploadListener {
		public void uploadPhonebook();
		public void dontUploadPhonebook();
	}

	// Set while the phonebook database upgrade is running; suppresses delta updates
	private static boolean isPhonebookDBUpgradeRunning = false;
	
	/**
	 * Shared by both dialogs. Yes records the upload flag as true and starts an initial upload; No
	 * records false, so delta syncs skip the upload.
	 */
	private static UploadListener mUploadListener = new UploadListener() {
		@Override
		public void uploadPhonebook() {
			initUploadPhoneBook();			
		}

		@Override
		public void dontUploadPhonebook() {
			updateUploadPhonebookFlag(false);
		}
	};

	/**
	 * Displays Phonebook Upload dialog during initial registration.
	 * This method also starts the block list update.
	 * @param mFragmentHost
	 */
	public static void showUploadPhonebookOnRegistration (FragmentManager mFragmentHost) {

		// Initiating Block list update
		UploadHelper.startBlockListUpdate(1);
		
		// Displaying Upload Phonebook Dialog
		PhonebookUploadDialog upd = PhonebookUploadDialog.newInstance();
		// Sync type 1 marks the initial sync; the block list update is started before the dialog
		// is shown.
		upd.setListener(mUploadListener);
		upd.setGATrackerAction("action_on_registration");
		upd.show(mFragmentHost, "phonebook_upload_dialog");
	}

	/**
	 * Displays Phonebook Upload dialog while search by name.
	 */
	public static void showUploadPhonebookOnSearch (FragmentManager mFragmentHost) {
		// Displaying Upload Phonebook Dialog
		PhonebookUploadDialog upd = PhonebookUploadDialog.newInstance();
		upd.setListener(mUploadListener);
		upd.setGATrackerAction("action_on_name_search");
		upd.show(mFragmentHost, "phonebook_upload_dialog");
	}

	/**
	 * Checks delta update time, if required initiate Block list and Upload task
	 * Sync type : delta sync
	 * @return is phonebook update performed
	 */
	public static boolean updateDeltaChanges() {
		// True only when more than six hours have passed and no DB upgrade is running.
		boolean mIsDeltaUpdatePerformed = isServiceRunRequired();
		if(mIsDeltaUpdatePerformed) {
			// Sync type 2 marks a delta sync. The block list is always refreshed; the phonebook
			// upload only if the user has not declined it.
			startBlockListUpdate(2);
			if(canUploadPhonebook()) {
				startPhonebookUpload(2);
			}
		}			
		return mIsDeltaUpdatePerformed;
	}

	
	/**
	 * Triggers upload of Phonebook contacts
	 * Updates upload phonebook flag
	 */
	private static void initUploadPhoneBook () {
		updateUploadPhonebookFlag(true);
		startPhonebookUpload(1);
	}

	
	/**
	 * Invokes Block List update operation through {@link BlockListService}
	 * @param type : Sync type - Initial sync/ Delta sync
	 */
	private static void startBlockListUpdate(int type) {
		Context cxt = App.getInstance().getApplicationContext(); 
		Intent intent = new Intent(cxt, BlockListService.class);
		intent.putExtra("sync", type);
		cxt.startService(intent);

	}

	
	
	/**
	 * Invokes Upload Phonebook contacts operation through {@link UploadService}
	 * @param type : Sync type - Initial sync/ Delta sync
	 */
	private static void startPhonebookUpload(int type) {
		Context context = App.getInstance().getApplicationContext();
		Intent intent = new Intent(context, UploadService.class);
		intent.putExtra("sync", type);
		context.startService(intent);

	}

	/**
	 * Updates the flag to initiate upload phonebook task
	 * @param uploadReqd : flag to indicate upload phonebook contacts
	 */
	private static void updateUploadPhonebookFlag(boolean uploadReqd) {
		AppPreferences.putBoolean("upload_reqd", uploadReqd);
	}

	/**
	 * Retrieves the flag to initiate upload phonebook
	 * 
	 * @return flag to sync phonebook contacts
	 */
	private static boolean canUploadPhonebook() {
		// Defaults to true when the user has never answered the dialog.
		return AppPreferences.getBoolean("upload_reqd", true);
	}
	
	/**
	 * Checks whether service run is required based on last phonebook update time
	 * @return is phonebook update required 
	 */
	private static boolean isServiceRunRequired() {
		// if the upgrade is running then no update is required

		if(isPhonebookDBUpgradeRunning)
			return false;
		// Time elapsed since the last phonebook update
		long diff = System.currentTimeMillis() - HellowPreferences.getLong("lastpbupdate");
		// Finding whether 6 hours have passed since last update synchronization, if passed return true
		boolean isServiceRunRequired = false;
		// 21600000 ms = 6 × 60 × 60 × 1000.
		if (diff > 21600000L) {
			isServiceRunRequired = true;
		}
		return isServiceRunRequired;
	}
	
	
	/**
	 * Starts the upload service to update DB lookup keys
	 * @param type : Sync type - Initial sync/ Delta sync
	 */
	
	public static void startPBDatabaseUpgradeForLookUpKey(int type) {
		
		Context context = App.getInstance().getApplicationContext();
		// Uses the same UploadService as the phonebook upload; only the "sync" type extra tells
		// the runs apart.
		Intent intent = new Intent(context, UploadService.class);
		intent.putExtra("sync", type);
		context.startService(intent);
	}

	public static void setPbDBUpgradeRunning(boolean value) {
		// A static field that is not persisted, so it resets to false when the process restarts.
		isPhonebookDBUpgradeRunning = value;
	}
}
