package com.norlenia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Holds one page of name-search results: an offset, a list of contact details and an
 * insertion-ordered map of results keyed by a string chosen by the caller. The map exists only
 * after init, so addNameSearchContactModelToMap called before init throws NullPointerException.
 */
public class NameSearchResponseList
{
    private long offset;
    private ArrayList<NameSearchContactModel> contactDetail;
    private LinkedHashMap<String, NameSearchContactModel> contactResultsHashMap;

    public NameSearchResponseList()
    {
        // The offset is -1 until init or setOffset changes it.
        offset = -1;
    }

    public void init()
    {
        offset = 0;
        contactResultsHashMap = new LinkedHashMap<>();
    }

    public void addNameSearchContactModelToMap(String hashKey, NameSearchContactModel contactModel)
    {
        // Putting an existing key replaces its value but keeps the key's original place in the
        // iteration order.
        contactResultsHashMap.put(hashKey, contactModel);
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public ArrayList<NameSearchContactModel> getContactDetail() {
        return contactDetail;
    }

    public void setContactDetail(ArrayList<NameSearchContactModel> contactDetail) {
        this.contactDetail = contactDetail;
    }

    public HashMap<String, NameSearchContactModel> getContactResultsHashMap() {
        return contactResultsHashMap;
    }
}
