/*
 * Keeps the detail screen's in-memory lookups keyed by phone number: avatar drawables, contact
 * models, normalized numbers, blocked numbers and blocked call ids, plus which load-more ids were
 * clicked. The avatar and name caches are LRU caches bounded by entry count. Whenever an entry
 * leaves either one, the matching mark in the shared DetailRequestFilter is cleared so that number
 * can be requested again. Blocked numbers and call ids are read from storage once in the
 * constructor, and onDestroy empties every cache and set.
 */
package com.norlenia.ui.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import com.norlenia.App;
import com.norlenia.controller.BlockOrUnblockContactDataController;
import com.norlenia.logger.Logger;
import com.norlenia.model.BlockedContactModel;
import com.norlenia.model.ContactModel;
import com.norlenia.storage.block.BlockCallIdsDaoImpl;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DetailLruCacheManager {
    private DetailRequestFilter mRequestFilter;
    /**
     * Holds at most 32 drawables: sizeOf is not overridden, so each entry counts as 1 toward the
     * limit.
     */
    private LruCache<String, BitmapDrawable> mAvatarMemCache;
    private LruCache<String, ContactModel> mNamesMemCache;
    // Used to store the normalized numbers to avoid re-processing the number
    private LruCache<String, String> mNormalizedNumberMemCache;
    /**
     * These limits are entry counts, not bytes, because none of the caches overrides sizeOf.
     */
    private final int AVATAR_CACHE_ITEM_COUNT = 32;
    private final int NAME_CACHE_ITEM_COUNT = 256;
    private final int NORMALIZED_NUMBERS_CACHE_ITEM_COUNT = 1024;
    private List<String> mBlockedNumberMemCache;
    private HashSet<Long> mBlockedCallIdsMemCache;
    // Tracks which load more ids were clicked
    private HashSet<Integer> mLoadMoreClickedCache;
    private Context mContext;

    public DetailLruCacheManager(DetailRequestFilter requestFilter) {
        mRequestFilter = requestFilter;
        mContext = App.getInstance().getApplicationContext();
        mAvatarMemCache = new LruCache<String, BitmapDrawable>(AVATAR_CACHE_ITEM_COUNT) {

            // LruCache calls this on eviction, on explicit remove, on put replacing a value and on
            // evictAll, so removeOldBitmapFromCache and onDestroy also reach it.
            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // Clears the avatar-requested mark for this number, so the filter stops reporting
                // a request once its bitmap is gone.
                mRequestFilter.removeAvatarRequested(key);
                Logger.info("Bitmap Cache size exceed , removing item : Key :  " + key);
            }
        };
        mNamesMemCache = new LruCache<String, ContactModel>(NAME_CACHE_ITEM_COUNT) {
            @Override
            protected void entryRemoved(boolean evicted, String key, ContactModel oldValue, ContactModel newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // Same pairing as the avatar cache: a contact leaving this cache clears its
                // name-requested mark.
                mRequestFilter.removeNameRequested(key);
            }
        };
        mNormalizedNumberMemCache = new LruCache<>(NORMALIZED_NUMBERS_CACHE_ITEM_COUNT);
        // Must be created before fetchAllBlockedContactsList below, which appends to it.
        mBlockedNumberMemCache = new ArrayList<String>();
        mLoadMoreClickedCache = new HashSet<>();
        // The blocked call-id set is assigned only inside this call, so it must run before any
        // call-id method is used.
        fetchAllBlockedCallIds();
        fetchAllBlockedContactsList();
    }

    /**
     * The first contact stored for a number wins; a later one for the same number is ignored until
     * the entry leaves the cache. The containsNameKey check also counts as a use and moves the
     * entry to most recently used.
     */
    public void addContactToCache(String number, ContactModel contact) {
        if (!containsNameKey(number)) {
            mNamesMemCache.put(number, contact);
        }
    }

    public ContactModel getContactFromCache(String number) {
        // An empty number returns null without touching the cache.
        if (!Utilities.isEmpty(number)) {
            return mNamesMemCache.get(number);
        }
        return null;
    }

    /**
     * Writes to the same names cache as addContactToCache, so blocked-contact names and ordinary
     * contact names share keys and the first one stored wins.
     */
    public void addBlockNameToCache(String number, ContactModel contact) {
        if (mNamesMemCache != null && !containsNameKey(number)) {
            mNamesMemCache.put(number, contact);
        }
    }

    public ContactModel getBlockNameFromCache(String number) {
        if (!Utilities.isEmpty(number) && mNamesMemCache != null) {
            return mNamesMemCache.get(number);
        }
        return null;
    }

    /**
     * Memoizes normalization per raw number. An empty result counts as a miss, so such numbers are
     * normalized again and re-stored on every call. The countryIso is not part of the key: the
     * first country used for a number decides its cached result.
     */
    public String getNormalizedNumber(String number, String countryIso) {
        String normalizedNumber = mNormalizedNumberMemCache.get(number);
        if (Utilities.isEmpty(normalizedNumber)) {
            normalizedNumber = Utilities.getNormalizedNumber(number, countryIso);
            mNormalizedNumberMemCache.put(number, normalizedNumber);
        }
        return normalizedNumber;
    }

    /**
     * Implemented through get, so a check alone marks the entry as recently used and delays its
     * eviction.
     */
    public boolean containsNameKey(String number) {
        return getContactFromCache(number) != null ? true : false;
    }

    /**
     * Wraps the bitmap with the application resources so the drawable uses the display density. As
     * with names, the first bitmap for a number is kept.
     */
    public void addBitmapToCache(String number, Bitmap bitmap) {
        if (!Utilities.isEmpty(number) && !containsAvatarKey(number)) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
            mAvatarMemCache.put(number, bitmapDrawable);
        }
    }

    public BitmapDrawable getBitmapFromCache(String number) {
        if (!Utilities.isEmpty(number)) {
            return mAvatarMemCache.get(number);
        }
        return null;
    }

    /**
     * Removing the entry triggers entryRemoved, which also clears the avatar-requested mark so a
     * new avatar can be fetched.
     */
    public void removeOldBitmapFromCache(String number) {
        if (!Utilities.isEmpty(number)) {
            mAvatarMemCache.remove(number);
        }
    }

    public boolean containsAvatarKey(String number) {
        return getBitmapFromCache(number) != null ? true : false;
    }

    /**
     * This is a list, so duplicates are kept. removeContactFromBlockedList drops only the first
     * match, so a number added twice still reads as blocked after one removal.
     */
    public void addContactToBlockedList(String number) {
        mBlockedNumberMemCache.add(number);
    }

    public void addCallIdToBlockedCalls(Long id) {
        mBlockedCallIdsMemCache.add(id);
    }

    public void removeContactFromBlockedList(String number) {
        mBlockedNumberMemCache.remove(number);
    }

    public void addLoadMoreClickedId(Integer calltype) {
        mLoadMoreClickedCache.add(calltype);
    }

    public boolean containsLoadMoreClickedId(Integer calltype) {
        return mLoadMoreClickedCache.contains(calltype);
    }

    public void removeLoadMoreClickedId(Integer calltype) {
        mLoadMoreClickedCache.remove(calltype);
    }

    public void removeCallIdFromBlockedCalls(Long id) {
        mBlockedCallIdsMemCache.remove(id);
    }

    /**
     * Matches by String equality, so the number must be in the same form as the one stored.
     */
    public boolean isContactBlocked(String number) {
        return mBlockedNumberMemCache.contains(number);
    }

    public boolean isCallIdBlocked(Long id) {
        return mBlockedCallIdsMemCache.contains(id);
    }

    /**
     * Appends the number of every stored blocked contact to the in-memory list.
     */
    private void fetchAllBlockedContactsList() {
        List<BlockedContactModel> blockedList = new BlockOrUnblockContactDataController().getAllBlockContacts();
        for (BlockedContactModel blockContactModel : blockedList) {
            mBlockedNumberMemCache.add(blockContactModel.getBlocked_phone_number());
        }
    }

    /**
     * Replaces the whole set with a fresh read from the DAO, discarding ids added or removed in
     * memory since the last read.
     */
    public void fetchAllBlockedCallIds() {
        mBlockedCallIdsMemCache = new BlockCallIdsDaoImpl().fetchBlockCallIds();
    }

    /**
     * evictAll on the names and avatar caches fires entryRemoved for each key, so the request
     * filter's marks for those numbers are cleared as well.
     */
    public void onDestroy() {
        mNamesMemCache.evictAll();
        mAvatarMemCache.evictAll();
        mNormalizedNumberMemCache.evictAll();
        mBlockedNumberMemCache.clear();
        mBlockedCallIdsMemCache.clear();
        mLoadMoreClickedCache.clear();
    }
}
