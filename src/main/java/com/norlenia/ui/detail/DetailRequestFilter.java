/*
 * Records when an avatar or name was last requested for each number and answers whether that
 * request is still recent, meaning made within the last 24 hours. DetailLruCacheManager clears a
 * number's entry when its cached avatar or name is dropped.
 */
package com.norlenia.ui.detail;

import java.util.HashMap;

public class DetailRequestFilter {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int.
     */
    private int TIME_TO_REFRESH_REQUEST = 24 * 60 * 60 * 1000;
    private HashMap<String, Long> mAvatarRequested;
    private HashMap<String, Long> mNamesRequested;

    public DetailRequestFilter() {
        mAvatarRequested = new HashMap<String, Long>();
        mNamesRequested = new HashMap<String, Long>();
    }

    public void putAvatarRequested(String number) {
        mAvatarRequested.put(number, System.currentTimeMillis());
    }

    public void removeAvatarRequested(String key) {
        mAvatarRequested.remove(key);
    }

    public void removeNameRequested(String key) {
        mNamesRequested.remove(key);
    }

    public void putNameRequested(String number) {
        mNamesRequested.put(number, System.currentTimeMillis());
    }

    /**
     * Example: requested at time T and checked at T + 86,400,000 gives true; one millisecond later
     * gives false. A key mapped to null counts as requested. Stale entries are not removed, only
     * reported as false.
     */
    public boolean isAvatarRequested(String number) {
        if (mAvatarRequested.containsKey((number))) {
            Long time = mAvatarRequested.get(number);
            boolean result = time != null ? true : false;
            long currentTime = System.currentTimeMillis();
            if (result) {
                return currentTime - time <= TIME_TO_REFRESH_REQUEST ? true : false;
            }
            return true;
        }
        return false;
    }

    /**
     * Same rule as isAvatarRequested, applied to name requests.
     */
    public boolean isNameRequested(String number) {
        if (mNamesRequested.containsKey((number))) {
            Long time = mNamesRequested.get(number);
            boolean result = time != null ? true : false;
            long currentTime = System.currentTimeMillis();
            if (result) {
                return currentTime - time <= TIME_TO_REFRESH_REQUEST ? true : false;
            }
            return true;
        }
        return false;
    }

    public void onDestroy() {
        mAvatarRequested.clear();
        mNamesRequested.clear();
    }
}
