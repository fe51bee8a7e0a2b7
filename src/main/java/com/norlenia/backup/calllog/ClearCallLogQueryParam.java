/*
 * Carries what a clear call log request needs beyond the base RequestParam: a call type, a contact
 * number and the list of ClearCallLogModel entries, all set after construction.
 */
package com.norlenia.backup.calllog;

import com.norlenia.model.ClearCallLogModel;
import com.norlenia.request.RequestParam;

import java.util.ArrayList;

public class ClearCallLogQueryParam extends RequestParam {
    /**
     * Stays -1 until setCallType is called.
     */
    private int callType = -1;

    private String contactPhoneNumber;

    /**
     * Package-private, so code in this package can reach it without the getter; the setter stores
     * the caller's list itself rather than a copy.
     */
    ArrayList<ClearCallLogModel> clearCallLogModelList;


    public ClearCallLogQueryParam(Builder builder) {
        super(builder);
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }

    public ArrayList<ClearCallLogModel> getClearCallLogModelList() {
        return clearCallLogModelList;
    }

    public void setClearCallLogModelList(ArrayList<ClearCallLogModel> clearCallLogModelList) {
        this.clearCallLogModelList = clearCallLogModelList;
    }
}
