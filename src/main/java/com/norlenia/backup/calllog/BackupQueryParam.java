/*
 * Carries the filter for a call log backup query on top of the base RequestParam: call type, time
 * bound, row limit and contact number, each set after construction.
 */
package com.norlenia.backup.calllog;

import com.norlenia.request.RequestParam;

public class BackupQueryParam extends RequestParam {
    /**
     * Stays -1 until setCallType is called; timeStamp and limit start at 0 and contactPhoneNumber
     * at null.
     */
    private int callType = -1;
    private long timeStamp;
    private int limit;
    private String contactPhoneNumber;

    public BackupQueryParam(Builder builder) {
        super(builder);
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
