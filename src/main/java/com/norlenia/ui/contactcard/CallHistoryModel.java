/*
 * A plain holder for one call, filled through setters. Only call type, date text, duration and
 * blocked state can be read back; phone number, call id and raw date have setters but no getters.
 */
package com.norlenia.ui.contactcard;

/**
 * One call of the contact card's history, read from a call-log row.
 */
public class CallHistoryModel {

    private String phoneNumber;

    private long callID;

    /**
     * CallLog.Calls.TYPE of the row (1 incoming, 2 outgoing, 3 missed, ...).
     */
    private int callType;

    /**
     * Set apart from dateValue; this class does not keep the two in step.
     */
    private long date;

    private String dateValue;

    /**
     * Seconds.
     */
    private long duration;

    private boolean isBlocked;

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCallID(long callID) {
        this.callID = callID;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getDateValue() {
        return dateValue;
    }

    public void setDateValue(String dateValue) {
        this.dateValue = dateValue;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }
}
