/*
 * Holds the display state of one contact row: avatar views and holder, email ids, photo id, name,
 * group position, status flags and call-log count.
 */
package com.norlenia.ui.common;

import android.widget.FrameLayout;

public class ViewData {

    public FrameLayout mAvatarRootLayout;
    public AvatarHolder mAvatarHolder;
    public String[] mEmailIds;
    public long mPhotoId;
    public String mContactName;
    public int mGroupPosition;
    public boolean mIsAvatarSet, mIsShowSharedConnection, mIsPhoneContact, mIsBlocked, mIsSpam;
    private String mPhoneNumber;
    public int callLogCount;

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * Creates the AvatarHolder on first use, then writes the number to both the holder and the
     * private field so the two stay in step.
     */
    public void setPhoneNumber(String mPhonNumber) {
        if (mAvatarHolder == null)
            mAvatarHolder = new AvatarHolder();
        mAvatarHolder.mPhonNumber = mPhonNumber;
        mPhoneNumber = mPhonNumber;
    }

    public int getCallLogCount() {
        return callLogCount;
    }

    public void setCallLogCount(int callLogCount) {
        this.callLogCount = callLogCount;
    }
}
