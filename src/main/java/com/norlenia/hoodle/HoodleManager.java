/*
 * Keeps the list of hoodle types the user removed. The list is loaded once from AppPreferences as
 * a comma-separated string and written back after each change. getInstance creates the single
 * instance lazily with no locking. onDestroy saves the list and drops the instance, so the next
 * getInstance reloads it from preferences.
 */
package com.norlenia.hoodle;

import com.norlenia.storage.AppPreferences;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class HoodleManager {

	private static HoodleManager mInstance;

	private List<Byte > mRemovedHoodleList = null;

	public static HoodleManager getInstance() {

		if (mInstance == null)
			mInstance = new HoodleManager();

		return mInstance;
	}

	private HoodleManager() {
		mRemovedHoodleList = new ArrayList<Byte >();
		prepareRemovedHoodleList();
	}

	private final String REMOVED_HOODLE_IDS = "removed_hoodle_ids";

	public void onHoodleRemoved(byte hoodleType) {

		// The byte is boxed to Byte and matched by value; an already present type is not added
		// twice.
		if (!mRemovedHoodleList.contains(hoodleType)) {

			mRemovedHoodleList.add(hoodleType);
			saveIdsState();
		}
	}

	public void onHoodleAdded(byte hoodleType) {

		if (mRemovedHoodleList.contains(hoodleType)) {

			// Byte.valueOf selects remove(Object); a bare byte would widen to int and call
			// remove(int index) instead.
			mRemovedHoodleList.remove(Byte.valueOf(hoodleType));
			saveIdsState();
		}
	}

	private void prepareRemovedHoodleList() {

		String hoodleIdsString = AppPreferences.getString(REMOVED_HOODLE_IDS);
		if (!Utilities.isEmpty(hoodleIdsString)) {

			// The saved form ends with a separator, for example "1, 3, "; split drops the trailing
			// empty entry, giving ["1", "3"]. Any other text makes Byte.parseByte throw, and the
			// exception leaves the constructor.
			String[] idsList = hoodleIdsString.split(", ");
			for(String id: idsList) {

				mRemovedHoodleList.add(Byte.parseByte(id));
			}
		}
	}

	/**
	 * Returns the live list itself, so changes made through it are not written by saveIdsState.
	 */
	public List<Byte> getRemovedHoodleList() {

		return mRemovedHoodleList;
	}

	private String getHoodleString(List<Byte> idsList) {

		StringBuilder builder = new StringBuilder();
		// Example: [3, 1] becomes "3, 1, ", the form prepareRemovedHoodleList splits.
		for(byte id: idsList) {

			builder.append(id).append(", ");
		}

		return builder.toString();
	}

	public void onDestroy() {

		saveIdsState();
		mInstance = null;
	}

	private void saveIdsState() {

		AppPreferences.putString(REMOVED_HOODLE_IDS, getHoodleString(mRemovedHoodleList));
	}

	public boolean isHoodleRemoved(byte hoodleType) {
		
		return mRemovedHoodleList.contains(hoodleType);
	}
}
