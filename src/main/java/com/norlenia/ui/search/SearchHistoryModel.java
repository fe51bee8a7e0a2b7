package com.norlenia.ui.search;

/**
 * One row of the search history list: the searched number, when it was last searched (ms and as
 * shown) and the row's adapter position.
 */
public class SearchHistoryModel {

    private String phoneNumber;

    private long date;

    private String dateValue;

    private int position;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getDate() {
        return date;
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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
