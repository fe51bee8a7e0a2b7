package com.norlenia.ui.common;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.norlenia.App;
import com.norlenia.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the phonebook and the call log and tells the registered listeners when either changes.
 * Each observer is registered with the content resolver while at least one listener of its kind
 * is registered. Callbacks always arrive on the main thread, and a listener may remove itself from
 * inside its callback.
 */
public class DataChangeObserver {

	private static final String TAG = "DataChangeObserver";

	private static DataChangeObserver mInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<ContactChangedListener> mContactListeners = new ArrayList<ContactChangedListener>();
	private final List<CallsChangedListener> mCallsListeners = new ArrayList<CallsChangedListener>();
	private boolean isContactObserverRegistered = false;
	private boolean isCallsObserverRegistered = false;

	public interface ContactChangedListener {
		void onContactDataChanged();
	}

	public interface CallsChangedListener {
		void onCallsDataChanged();
	}

	private final ContentObserver mContactObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			Logger.debug(TAG, "contacts changed");
			// A copy, so listeners can unregister while being told.
			for (ContactChangedListener listener : new ArrayList<ContactChangedListener>(mContactListeners)) {
				listener.onContactDataChanged();
			}
		}
	};

	private final ContentObserver mCallsObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			Logger.debug(TAG, "call log changed");
			for (CallsChangedListener listener : new ArrayList<CallsChangedListener>(mCallsListeners)) {
				listener.onCallsDataChanged();
			}
		}
	};

	public static synchronized DataChangeObserver getInstance() {
		if (mInstance == null) {
			mInstance = new DataChangeObserver();
		}
		return mInstance;
	}

	private DataChangeObserver() {
	}

	private ContentResolver getContentResolver() {
		return App.getInstance().getApplicationContext().getContentResolver();
	}

	/**
	 * Adding the same listener twice has no further effect.
	 */
	public void addContactListener(ContactChangedListener listener) {
		if (!mContactListeners.contains(listener)) {
			mContactListeners.add(listener);
		}
		if (!isContactObserverRegistered) {
			getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
			isContactObserverRegistered = true;
		}
	}

	public void removeContactListener(ContactChangedListener listener) {
		mContactListeners.remove(listener);
		if (mContactListeners.isEmpty() && isContactObserverRegistered) {
			getContentResolver().unregisterContentObserver(mContactObserver);
			isContactObserverRegistered = false;
		}
	}

	public void addCallsListener(CallsChangedListener listener) {
		if (!mCallsListeners.contains(listener)) {
			mCallsListeners.add(listener);
		}
		if (!isCallsObserverRegistered) {
			getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mCallsObserver);
			isCallsObserverRegistered = true;
		}
	}

	public void removeCallsListener(CallsChangedListener listener) {
		mCallsListeners.remove(listener);
		if (mCallsListeners.isEmpty() && isCallsObserverRegistered) {
			getContentResolver().unregisterContentObserver(mCallsObserver);
			isCallsObserverRegistered = false;
		}
	}

	/**
	 * Drops the shared instance once nobody listens any more. Listeners still registered (a call
	 * being watched by CallPresenter, another open screen) keep this instance and its observers.
	 */
	public void onDestroy() {
		if (mContactListeners.isEmpty() && mCallsListeners.isEmpty()) {
			synchronized (DataChangeObserver.class) {
				if (mInstance == this) {
					mInstance = null;
				}
			}
		}
	}
}
