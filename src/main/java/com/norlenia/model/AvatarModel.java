package com.norlenia.model;

import android.graphics.Bitmap;

/**
 * An avatar looked up for a phone number: the decoded bitmap (null when none was found), the
 * file it was read from or saved to, and when it was stored.
 */
public class AvatarModel {

    private Bitmap bitmap;

    private String path;

    private String phoneNumber;

    private long timestamp;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
