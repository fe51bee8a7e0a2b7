/*
 * Mutable public holder for a contact id, a sync-complete flag that starts false and an avatar
 * bitmap that starts null.
 */
package com.norlenia.model;

import android.graphics.Bitmap;

public class SyncPhonebookModel{
    public String mContactId;
    public boolean mIsSyncComplete = false;
    public Bitmap mAvatarBitmap = null;
}
