package com.norlenia.backup.calllog;

import com.norlenia.request.RequestListener;

/**
 * Generic callback which takes any type of data as a parameter
 */
public abstract class BackupCallLogRequestListener<T> implements RequestListener {

    /**
     * T is not used by this class. reqID is only stored and returned.
     */
    private int reqID;

    public int getReqID() {
        return reqID;
    }

    public void setReqID(int reqID) {
        this.reqID = reqID;
    }
}
