/*
 * Caches contact details and avatar bitmaps by normalized phone number, fills avatar views, and
 * falls back to a colored placeholder while asking RequestController for missing names and
 * thumbnails. Numbers are normalized before cache and filter lookups, so the keys from requests
 * and from responses agree. DetailRequestFilter is checked first, so a number already marked as
 * requested is not sent again. Views waiting for a thumbnail are kept in mAvatarRequests. When a
 * response arrives, the listener caches the bitmap and then, on the UI thread, updates and drops
 * each waiting holder whose number matches. Name responses are cached and announced to registered
 * ContactNameListener objects.
 */
package com.norlenia.ui.detail;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.controller.RequestController;
import com.norlenia.logger.Logger;
import com.norlenia.model.AvatarModel;
import com.norlenia.model.ContactModel;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.storage.phonebook.PhonebookQueryHandler;
import com.norlenia.ui.common.AvatarHolder;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DetailController {

	private RequestController mReqController;

	/**
	 * Registered name listeners; every access in add, remove and notify synchronizes on the list
	 * itself.
	 */
	private LinkedList<ContactNameListener> mNameListeners = new LinkedList<ContactNameListener>();

	/**
	 * Normalized numbers whose cached avatar was dropped by removeOldAvatarThumbnailFromCache;
	 * callers query and clear it.
	 */
	private List<String> mDirtyPhoneNumbers = new ArrayList<String>();

	private static DetailController mInstance = null;

	/**
	 * User's country code, read once in the constructor and used to normalize numbers that lack a
	 * leading plus.
	 */
	private String mCountryCode;

	/**
	 * Records which numbers already have a name or avatar request issued; the cache manager is
	 * given the same instance.
	 */
	private DetailRequestFilter mRequestFilter;

	private DefaultAvatarChooser mDefaultAvatarChooser;

	private DetailLruCacheManager mLruCacheManager;

	/*
	 * Listener for Avatar request response
	 */
	RequestListener<AvatarModel> avatarlistener = new RequestListener<AvatarModel>() {
		// Errors take the same path as successes, so holders waiting on the number are released
		// even when the response carries no bitmap.
		public void onRequestComplete(Object response) {
			updateCacheAndUI(response);
		}

		public void onResponseError(Object response) {
			updateCacheAndUI(response);
		}
	};

	/*
	 * Listener for Avatar request response for Contact Card
	 */
	RequestListener<AvatarModel> avatarlistenerForContactCard = new RequestListener<AvatarModel>() {
		// Both outcomes go to updateCacheAndUIForContactCard, which ignores a null response or one
		// that is not an AvatarModel.
		public void onRequestComplete(Object response) {
			updateCacheAndUIForContactCard(response);
		}

		public void onResponseError(Object response) {
			updateCacheAndUIForContactCard(response);
		}
	};

	private RequestListener<ContactModel> requestNameListener = new RequestListener<ContactModel>() {

		@Override
		public void onRequestComplete(Object model) {
			// Only a non-null model is cached, keyed by the number the response carries, and
			// listeners are told a name is ready; errors are ignored.
			if (model != null) {
				ContactModel contactModel = (ContactModel) model;
				String phoneNumber = contactModel.getPhoneNumber();
				mLruCacheManager.addContactToCache(phoneNumber, contactModel);
				notifyListeners();
			}
		}

		@Override
		public void onResponseError(Object model) {
		}
	};

	/*
	 * List of AvatarHolders which request for Avatar from server.
	 */
	private ArrayList<AvatarHolder> mAvatarRequests;

	/**
	 * The filter is created before the cache manager because the manager is built with it. The
	 * country code is fixed here until a new instance is built.
	 */
	private DetailController() {
		mReqController =  RequestController.getInstance();
		mAvatarRequests = new ArrayList<AvatarHolder>();
		mRequestFilter = new DetailRequestFilter();
		mDefaultAvatarChooser = new DefaultAvatarChooser();
		mLruCacheManager = new DetailLruCacheManager(mRequestFilter);
		mCountryCode = User.getInstance().getCountryCode();
	}

	/**
	 * Lazily creates the single instance; after onDestroy nulls it, the next call builds a new
	 * controller.
	 */
	public static DetailController getInstance() {
		if (mInstance == null)
			mInstance = new DetailController();
		return mInstance;
	}

	private static void destroyInstance() {
		mInstance = null;
	}

	/**
	 * @param phoneNo
	 * @return ContactModel for the given phoneNo by looking into LRU Cache.
	 */
	public ContactModel getContact(String phoneNo) {
		// Null or empty input yields null; otherwise only the cache is consulted, and a miss
		// triggers no request.
		if (Utilities.isEmpty(phoneNo))
			return null;

		phoneNo = getNormalizedNumber(phoneNo);

		return mLruCacheManager.getContactFromCache(phoneNo);
	}

	public void requestContactName(String phoneNo) {
		Logger.info("requestContactName:111::"+phoneNo);
		if (Utilities.isEmpty(phoneNo))
			return;

		phoneNo = getNormalizedNumber(phoneNo);

		// The mark is set before the request is sent, so a repeat call for the same number, even
		// before the response arrives, does nothing.
		if (!mRequestFilter.isNameRequested(phoneNo)) {
			mRequestFilter.putNameRequested(phoneNo);

			RequestParam rParam = new RequestParam(new RequestParam.Builder(phoneNo,
					RequestParam.REQUEST_DETAIL_PB_DB_NWK, requestNameListener));
			mReqController.request(rParam);
		}
	}

	/**
	 * Will do cache lookup and, if the cached entry is not a phonebook contact, search the phonebook.
	 * If a display name is found the contact is added to cache, otherwise null is returned.
	 * @param phoneNo
	 * @return ContactModel with displayname from PhoneBook for the phoneNo.
	 */
	public ContactModel requestContactNameFromPhoneBook(String phoneNo) {
		Logger.info("requestContactNameFromPhoneBook:111::"+phoneNo);
		if (Utilities.isEmpty(phoneNo))
			return null;

		// Only a plus sign is added here, instead of calling getNormalizedNumber, and that form is
		// used both for the lookup and for storing the phonebook result.
		phoneNo = Utilities.addPlusToPhoneNo(phoneNo);

		ContactModel contactModel = mLruCacheManager.getContactFromCache(phoneNo);

		// A cached entry counts only if it came from the phonebook; otherwise the phonebook is
		// searched through a synchronous query handler, and a hit that has a display name is
		// cached.
		if (contactModel == null || (contactModel != null && !contactModel.isPhoneBookContact())) {
			// Fetch from Phone Book
			contactModel = PhonebookQueryHandler.newInstanceSync().searchContact(
					phoneNo);
			if (contactModel != null
					&& !Utilities.isEmpty(contactModel.getDisplayName()))
				mLruCacheManager.addContactToCache(phoneNo, contactModel);
			else {
				// A phonebook match without a display name is discarded, so the caller gets null
				// even if a non-phonebook entry was cached.
				contactModel = null;
			}
		}

		return contactModel;
	}

	/**
	 * @param imageView
	 * @param contactModel
	 * @param fromCache
	 * @return true if Avatar is locally set, otherwise false.
	 */
	public boolean setThumbnailOnFullAvatarForContactCard(ImageView imageView,
			ContactModel contactModel, boolean fromCache) {
		if (contactModel == null
				|| Utilities.isEmpty(contactModel.getPhoneNumber())) {
			return false;
		}

		boolean setLocally = false;

		// Phonebook contacts never get the spam icon; other contacts get it only when flagged as
		// spammers.
		if (contactModel.isPhoneBookContact()
				|| !contactModel.isSpammer()) {

			// With fromCache false, nothing is drawn and false is returned.
			if (fromCache) {
				String phoneNo = getNormalizedNumber(contactModel
						.getPhoneNumber());

				setLocally = loadCachedAvatarForContactCard(imageView, phoneNo);

				if (!setLocally) {
					imageView.setBackgroundColor(getAvatarChooserColor(phoneNo));
					imageView.setImageResource(R.drawable.contact_avtar);
				}
			}
		} else {
			imageView.setImageResource(R.drawable.spam);
		}

		return setLocally;
	}

	public boolean setThumbnailForPhonebook(AvatarHolder holder,
			ContactModel contactModel, long photoId,
			boolean isRequestAvatarRequired) {
		return setThumbnailForPhonebook(holder, contactModel, photoId,
				isRequestAvatarRequired, -1);
	}

	/**
	 * Sets the Avatar for PhoneBook contacts.
	 * @param holder
	 * @param contactModel
	 * @param photoId
	 * @param isRequestAvatarRequired
	 * @param defaultRes
	 * @return true if avatar set from cache or spam icon shown, otherwise false.
	 */
	public boolean setThumbnailForPhonebook(AvatarHolder holder,
			ContactModel contactModel, long photoId,
			boolean isRequestAvatarRequired, int defaultRes) {
		if (contactModel == null
				|| Utilities.isEmpty(contactModel.getPhoneNumber())) {
			return false;
		}

		boolean setLocally = false;

		if (contactModel.isPhoneBookContact()
				|| !contactModel.isSpammer()) {

			/**
			 * Make the phone no uniform, so that cached avatars and
			 * avatar responses from the server can be matched by number.
			 */
			String phoneNo = getNormalizedNumber(contactModel
					.getPhoneNumber());

			setLocally = loadCachedAvatar(holder.mAvatarView, phoneNo);

			// Computed even when a cached avatar is shown, so this number's color index is fixed
			// in DefaultAvatarChooser either way.
			int color = getAvatarChooserColor(phoneNo);

			if (!setLocally) {
				// With no cached image, a named contact shows the colored text view with its
				// display name, and an unnamed contact shows an icon on the same color.
				if (!Utilities.isEmpty(contactModel.getDisplayName())) {
					holder.mAvatarView.setVisibility(View.GONE);
					holder.mDefaultAvatarTextView.setVisibility(View.VISIBLE);
					holder.mDefaultAvatarTextView.setBgColor(color);
					holder.mDefaultAvatarTextView.setText(contactModel
							.getDisplayName());
				} else {
					holder.mDefaultAvatarTextView.setVisibility(View.GONE);
					holder.mAvatarView.setVisibility(View.VISIBLE);
					// -1 is the value the four-argument overload passes to select the stock avatar
					// icon.
					if (defaultRes != -1)
						holder.mAvatarView.setImageResource(defaultRes);
					else
						holder.mAvatarView.setImageResource(R.drawable.avtar);

					holder.mAvatarView.setScaleType(ScaleType.CENTER);
					holder.mAvatarView.setBackgroundColor(color);
				}
			} else {
				holder.mDefaultAvatarTextView.setVisibility(View.GONE);
				holder.mAvatarView.setVisibility(View.VISIBLE);
			}

			// Only cache misses go to the server, and only when the caller asks; the holder is
			// updated later when the response arrives.
			if (!setLocally && isRequestAvatarRequired) {
				requestThumbnailNew(holder, contactModel.getPhoneNumber(),
						photoId);
			}
		} else {
			holder.mAvatarView.setImageResource(R.drawable.spam);
			holder.mAvatarView.setScaleType(ScaleType.CENTER_CROP);
			holder.mDefaultAvatarTextView.setVisibility(View.GONE);
			holder.mAvatarView.setVisibility(View.VISIBLE);
			// Spam counts as set, so callers treat it like a cached avatar.
			return true;
		}

		return setLocally;
	}

	public void setThumbnailForCommonConnection(ImageView imageView,
			String phoneNo) {
		if (Utilities.isEmpty(phoneNo))
			return;

		phoneNo = getNormalizedNumber(phoneNo);

		boolean isSpam = false;

		// Only a cached non-phonebook entry can mark a number as spam; an uncached number is
		// treated as not spam.
		ContactModel contactModel = mLruCacheManager.getContactFromCache(phoneNo);

		if (contactModel != null && !contactModel.isPhoneBookContact()) {
			isSpam = contactModel.isSpammer();
		}

		// A new holder wraps the view so the shared response path can find it by number; no text
		// view is set on it.
		AvatarHolder holder = new AvatarHolder();
		holder.mAvatarView = imageView;
		holder.mPhonNumber = phoneNo;

		if (isSpam) {
			holder.mAvatarView.setImageResource(R.drawable.spam);
			holder.mAvatarView.setColorFilter(null);
			return;
		} else {
			if (!loadCachedAvatar(imageView, phoneNo)) {
				imageView.setBackgroundColor(getAvatarChooserColor(phoneNo));
				imageView
						.setImageResource(R.drawable.contact_share_avtar);
				imageView.setScaleType(ScaleType.CENTER);

				// The holder is queued even if a request is already pending, so this view is also
				// filled by that pending response.
				addToAvatarRequestList(holder);

				if (!mRequestFilter.isAvatarRequested(phoneNo)) {
					mRequestFilter.putAvatarRequested(phoneNo);

					RequestParam rParam = new RequestParam(new RequestParam.Builder(
							phoneNo,
							RequestParam.REQUEST_THUMBNAIL,
							avatarlistenerForContactCard).setPhotoId(0L));

					mReqController.request(rParam);
				}
			}
		}
	}

	/**
	 * Requests the avatar from server unless the number is a known spammer.
	 * @param holder
	 * @param phoneNo
	 * @param photoid
	 */
	public void requestThumbnailNew(AvatarHolder holder, String phoneNo,
			long photoid) {
		Logger.info("requestThumbnailNew:111::"+phoneNo+"::PhotoId::"+photoid);
		if (Utilities.isEmpty(phoneNo))
			return;

		phoneNo = getNormalizedNumber(phoneNo);

		boolean isSpam = false;

		ContactModel contactModel = mLruCacheManager.getContactFromCache(phoneNo);

		if (contactModel != null && !contactModel.isPhoneBookContact()) {
			isSpam = contactModel.isSpammer();
		}

		if (isSpam)
			return;

		// Queued before the filter check, so a view asking for a number already in flight is still
		// updated by that single response.
		addToAvatarRequestList(holder);

		if (!mRequestFilter.isAvatarRequested(phoneNo)) {
			mRequestFilter.putAvatarRequested(phoneNo);

			RequestParam rParam = new RequestParam(new RequestParam.Builder(phoneNo,
					RequestParam.REQUEST_THUMBNAIL, avatarlistener)
					.setPhotoId(photoid));

			mReqController.request(rParam);
		}
	}

	/**
	 * The chooser value 1–5 becomes index 0–4 of default_avatar_background_color; for example,
	 * value 3 reads the third color. getColor returns 0 if that entry is not defined.
	 */
	public int getAvatarChooserColor(String phoneNo) {
		int avatarNo = mDefaultAvatarChooser.getAvatarChooser(phoneNo);
		TypedArray ta = App.getInstance().getApplicationContext().getResources()
				.obtainTypedArray(R.array.default_avatar_background_color);

		int value = ta.getColor(avatarNo - 1, 0);
		// The TypedArray is recycled after the single read, as Android requires for obtained typed
		// arrays.
		ta.recycle();

		return value;
	}

	/**
	 * Loads the cached avatar for the contact card
	 * @param userAvatarView
	 * @param phoneno
	 * @return true if avatar was set from cache otherwise false
	 */
	private boolean loadCachedAvatarForContactCard(ImageView userAvatarView,
			String phoneno) {
		boolean isAvailableFromCache = false;
		BitmapDrawable bmpDrawable = mLruCacheManager.getBitmapFromCache(phoneno);
		if (bmpDrawable != null) {
			isAvailableFromCache = true;
			userAvatarView.setImageDrawable(bmpDrawable);
		}

		return isAvailableFromCache;
	}

	/**
	 * Loads the Avatar Contact items
	 * @param userAvatarView
	 * @param phoneno
	 * @return true if avatar was set from cache other return false
	 */
	private boolean loadCachedAvatar(ImageView userAvatarView, String phoneno) {
		// Unlike the contact-card variant, this sets CENTER_CROP scaling before drawing the cached
		// bitmap.
		boolean isAvailableFromCache = false;
		BitmapDrawable bmpDrawable = mLruCacheManager.getBitmapFromCache(phoneno);
		if (bmpDrawable != null) {
			isAvailableFromCache = true;
			userAvatarView.setScaleType(ScaleType.CENTER_CROP);
			userAvatarView.setImageDrawable(bmpDrawable);
		}

		return isAvailableFromCache;
	}

	/**
	 * Drops the bitmap and clears the avatar-requested mark, so the next thumbnail request for
	 * this number is sent again.
	 */
	public void removeOldAvatarThumbnailFromCache(String phoneNo) {
		phoneNo = getNormalizedNumber(phoneNo);

		mLruCacheManager.removeOldBitmapFromCache(phoneNo);
		mRequestFilter.removeAvatarRequested(phoneNo);
		// Each call appends, so the list can hold a number more than once; callers only test
		// membership or emptiness.
		mDirtyPhoneNumbers.add(phoneNo);
	}

	public boolean isDirtyPhoneNumber(String phoneNo) {
		// Normalized the same way as on insert, so lookups use the stored form.
		phoneNo = getNormalizedNumber(phoneNo);

		if (mDirtyPhoneNumbers.contains(phoneNo))
			return true;

		return false;
	}

	public boolean isDirtyPhoneNumbersEmpty() {
		if (mDirtyPhoneNumbers.size() == 0)
			return true;

		return false;
	}

	public void clearDirtyPhoneNumbers() {
		mDirtyPhoneNumbers.clear();
	}

	/**
	 * Add the AvatarHolder Object to list of avatarRequests
	 * 
	 * @param holder
	 *            corresponding to which Avatar is requested.
	 */
	private void addToAvatarRequestList(AvatarHolder holder) {
		// Synchronized because the response Runnables read and trim the same list; contains relies
		// on AvatarHolder equality to skip duplicates.
		synchronized (mAvatarRequests) {
			if (!mAvatarRequests.contains(holder))
				mAvatarRequests.add(holder);
		}
	}

	public void clearAvatarRequestList() {
		synchronized (mAvatarRequests) {
			mAvatarRequests.clear();
		}
	}

	/**
	 * Update Avatar on View for the contact card
	 * @param phoneNo
	 * @param bitmap
	 */
	private void updateAvatarOnViewForContactCard(final String phoneNo,
			final Bitmap bitmap) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				synchronized (mAvatarRequests) {
					// Iterating backwards lets matched holders be removed without skipping the
					// next entry. Each match is removed whether or not a bitmap arrived.
					for (int i = mAvatarRequests.size() - 1; i >= 0; i--) {
						AvatarHolder holder = mAvatarRequests.get(i);
						// PhoneNumberUtils.compare matches numbers loosely, so holders stored in a
						// differently formatted form of the number still match.
						if (PhoneNumberUtils.compare(holder.mPhonNumber,
								phoneNo)) {
							if (bitmap != null) {
								holder.mAvatarView
										.setScaleType(ScaleType.CENTER_CROP);
								holder.mAvatarView.setImageBitmap(bitmap);
							}
							mAvatarRequests.remove(holder);
						}
					}
				}
			}
		};

		// Posted through App.runOnUiThread because Android views must be changed on the UI thread.
		App.getInstance().runOnUiThread(r);
	}

	/**
	 * Update the AvatarView with bitmap
	 * @param phoneNo
	 * @param bitmap
	 */
	private void updateAvatarOnView(final String phoneNo, final Bitmap bitmap) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				synchronized (mAvatarRequests) {
					for (int i = mAvatarRequests.size() - 1; i >= 0; i--) {
						AvatarHolder holder = mAvatarRequests.get(i);
						if (PhoneNumberUtils.compare(holder.mPhonNumber,
								phoneNo)) {
							if (bitmap != null) {
								holder.mAvatarView
										.setScaleType(ScaleType.CENTER_CROP);
								holder.mAvatarView.setImageBitmap(bitmap);
								// Hides the text avatar that setThumbnailForPhonebook may have
								// shown, so the new bitmap is what the user sees.
								if (holder.mDefaultAvatarTextView != null)
									holder.mDefaultAvatarTextView
											.setVisibility(View.GONE);
								holder.mAvatarView.setVisibility(View.VISIBLE);
								holder.mAvatarView.invalidate();
							}
							mAvatarRequests.remove(holder);
						}
					}
				}
			}
		};

		App.getInstance().runOnUiThread(r);
	}

	/**
	 * Caches the received avatar and updates the contact card views.
	 * @param response
	 */
	private void updateCacheAndUIForContactCard(Object response) {
		// Both avatar response paths lock on avatarlistener, so their cache writes and UI posts do
		// not interleave.
		synchronized (avatarlistener) {
			if (response != null && response instanceof AvatarModel) {

				boolean isSpam = false;

				AvatarModel avatarModel = (AvatarModel) response;

				String phoneno = avatarModel.getPhoneNumber();

				ContactModel contactModel = mLruCacheManager.getContactFromCache(phoneno);

				// For a cached non-phonebook spammer, the avatar is neither cached nor shown, and
				// its waiting holders stay in the list.
				if (contactModel != null && !contactModel.isPhoneBookContact())
					isSpam = contactModel.isSpammer();

				if (!isSpam){
					Bitmap bitmap = avatarModel.getBitmap();
					if (bitmap != null) {
						mLruCacheManager.addBitmapToCache(phoneno, bitmap);
					}

					updateAvatarOnViewForContactCard(phoneno, bitmap);
				}
			}
		}
	}

	private void updateCacheAndUI(Object response) {
		synchronized (avatarlistener) {
			AvatarModel avatarModel = (AvatarModel) response;
			String phoneno = avatarModel.getPhoneNumber();

			boolean isSpam = false;
			ContactModel contactModel = mLruCacheManager.getContactFromCache(phoneno);

			if (contactModel != null && !contactModel.isPhoneBookContact())
				isSpam = contactModel.isSpammer();

			if (!isSpam) {
				Bitmap bitmap = avatarModel.getBitmap();
				if (bitmap != null) {
					mLruCacheManager.addBitmapToCache(phoneno, bitmap);
				}

				updateAvatarOnView(phoneno, bitmap);
			}
		}
	}

	public String getNormalizedNumber(String phoneNo) {
		// Null or empty input comes back unchanged. Numbers starting with a plus are formatted by
		// Utilities, and others go through the cache manager with the user's country code.
		if (Utilities.isEmpty(phoneNo)) {
			return phoneNo;
		}

		if (phoneNo.startsWith("+"))
			phoneNo = Utilities.formatPhoneNumber(phoneNo);
		else {
			phoneNo = mLruCacheManager.getNormalizedNumber(phoneNo, mCountryCode);
		}

		return phoneNo;
	}

	public void addContactToBlockedList(String phoneNo) {
		phoneNo = getNormalizedNumber(phoneNo);

		// Block-list keys are the normalized number with the plus sign removed; the other
		// block-list and block-name methods use the same form.
		mLruCacheManager.addContactToBlockedList(Utilities.removePlusFromPhoneNo(phoneNo));
	}

	public void removeContactFromBlockedList(String phoneNo) {
		phoneNo = getNormalizedNumber(phoneNo);

		mLruCacheManager.removeContactFromBlockedList(Utilities
				.removePlusFromPhoneNo(phoneNo));
	}

	/**
	 * Call ids are blocked and checked as longs, without any number normalization.
	 */
	public void refreshBlockCallIds() {
		mLruCacheManager.fetchAllBlockedCallIds();
	}

	public void addCallIdToBlockedCalls(long callId) {
		mLruCacheManager.addCallIdToBlockedCalls(callId);
	}

	public void removeCallIdFromBlockedCalls(long callId) {
		mLruCacheManager.removeCallIdFromBlockedCalls(callId);
	}

	public void addLoadMoreClickedId(int id) {
		mLruCacheManager.addLoadMoreClickedId(id);
	}

	public boolean containsLoadMoreClickedId(int id) {
		return mLruCacheManager.containsLoadMoreClickedId(id);
	}

	public void removeLoadMoreClickedId(int id) {
		mLruCacheManager.removeLoadMoreClickedId(id);
	}

	public void addBlockNameIntoCache(String phoneno,
			ContactModel contactModel) {
		phoneno = getNormalizedNumber(phoneno);

		mLruCacheManager.addBlockNameToCache(Utilities.removePlusFromPhoneNo(phoneno),
				contactModel);
	}

	public ContactModel getBlockNameFromCache(String phoneno) {
		phoneno = getNormalizedNumber(phoneno);

		return mLruCacheManager.getBlockNameFromCache(Utilities.removePlusFromPhoneNo(phoneno));
	}

	public boolean isContactBlocked(String phoneno) {
		phoneno = getNormalizedNumber(phoneno);

		return mLruCacheManager.isContactBlocked(Utilities.removePlusFromPhoneNo(phoneno));
	}

	public boolean isCallIdBlocked(long callId) {
		return mLruCacheManager.isCallIdBlocked(callId);
	}

	public interface ContactNameListener {
		public void onNameLoaded();
	}

	/**
	 * Add listeners to updates name in contactModel
	 * 
	 * @param listener instance of ContactNameListener
	 */
	public void addListener(ContactNameListener listener) {
		synchronized (mNameListeners) {
			if (!mNameListeners.contains(listener))
				mNameListeners.add(listener);
		}
	}

	/**
	 * Removes listeners to updates name in contactModel
	 * @param listener instance of ContactNameListener
	 */
	public void removeListener(ContactNameListener listener) {
		synchronized (mNameListeners) {
			if (mNameListeners.contains(listener))
				mNameListeners.remove(listener);
		}
	}

	private void notifyListeners() {
		synchronized (mNameListeners) {
			// Listeners run while the list lock is held; null entries are skipped.
			for (ContactNameListener listeners : mNameListeners) {
				if (listeners != null)
					listeners.onNameLoaded();
			}
		}
	}

	/**
	 * Shuts down collaborators, empties the local lists and nulls the singleton; the next
	 * getInstance builds a fresh controller instead of reusing this one.
	 */
	public void onDestroy() {
		mLruCacheManager.onDestroy();
		mRequestFilter.onDestroy();
		mDefaultAvatarChooser.onDestroy();
		mReqController.onDestroy();

		clearAvatarRequestList();
		mNameListeners.clear();
		clearDirtyPhoneNumbers();
		destroyInstance();
	}
}
