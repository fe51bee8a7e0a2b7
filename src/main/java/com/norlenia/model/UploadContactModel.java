/*
 * Holds one contact's data for upload and turns it into Android ContentValues for storage. The row
 * layout depends on modelType: type 2 (the default) writes luid, hash and the joined phone
 * numbers, and any other type writes luid, guid, lookup key and hash. The hash is the sum of luid
 * and each PhoneBookEntry's own hash, so generateHashCode must run after all entries are added and
 * before getContentvalues if the stored hash is to reflect them.
 */
package com.norlenia.model;

import android.content.ContentValues;

import com.norlenia.storage.common.ContentValueHolder;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class UploadContactModel extends ContentValueHolder {
    
    /**
     * Defaults to 2, which selects the numbers-based column set in getContentvalues.
     */
    private int modelType = 2;
    
    /**
     * Defaults to 1 and is not written into the ContentValues.
     */
    private int deltaType = 1;
    
    private int luid;
    
    private long guid;
    
    private long hash;
    
    private String lookUpKey;
    
    /**
     * Created lazily by addNumber, so it stays null until the first number is added or a list is
     * set.
     */
    private ArrayList<String> numbersList;
    
    private List<PhoneBookEntry> entries;
    
    
    public int getModelType() {
        return modelType;
    }
    
    public void setModelType(int modelType) {
        this.modelType = modelType;
    }
    
    public int getLuid() {
        return luid;
    }
    
    public void setLuid(int luid) {
        this.luid = luid;
    }
    
    public long getGuid() {
        return guid;
    }
    
    public void setGuid(long guid) {
        this.guid = guid;
    }
    
    public long getHash() {
        return hash;
    }
    
    public void setHash(long hash) {
        this.hash = hash;
    }
    
    public ArrayList<String> getNumbersList() {
        return numbersList;
    }
    
    public void setNumbersList(ArrayList<String> numbersList) {
        this.numbersList = numbersList;
    }
    
    public void addNumber(String number) {
        if (numbersList == null) {
            numbersList = new ArrayList<String>();
        }
        numbersList.add(number);
    }
    
    @Override
    public ContentValues getContentvalues() {
        ContentValues cv = new ContentValues();
        
        // Only the exact value 2 takes this branch; for example, modelType 0 or 1 writes guid and
        // look_up_key instead of numbers.
        if (modelType == 2) {
            cv.put("luid", getLuid());
            cv.put("hash", getHash());
            cv.put("numbers", getNumbersString());
        } else {
            cv.put("luid", getLuid());
            cv.put("guid", getGuid());
            cv.put("look_up_key", getLookUpKey());
            cv.put("hash", getHash());
        }
        
        return cv;
    }
    
    private String getNumbersString() {
        // Passes ", " as the separator, and sizes the array to the list so toArray fills it in
        // place.
        return Utilities.convertArrayToString(numbersList.toArray(new String[numbersList.size()]),
                ", ");
    }

    /**
     * Builds the entry, stores it and returns it so the caller can keep setting fields on the same
     * object.
     */
    public PhoneBookEntry addEntry(String value, int category, String localUID) {
        PhoneBookEntry entry = new PhoneBookEntry();
        entry.setCategory(category);
        entry.setValue(value);
        entry.setLocalUID(localUID);
        addEntry(entry);
        return entry;
    }

    private void addEntry(PhoneBookEntry entry) {
        // The list is created even when entry is null, so after any call getEntries returns a list
        // rather than null.
        if (entries == null) {
            entries = new ArrayList<PhoneBookEntry>();
        }
        if (entry != null) {
            entries.add(entry);
        }
    }
    
    public List<PhoneBookEntry> getEntries() {
        return entries;
    }
    
    /**
     * Overwrites the stored hash with a freshly computed one, so a value set earlier through
     * setHash is lost.
     */
    public long generateHashCode() {
        hash = calculateHashCode();
        return hash;
    }
    
    /**
     * Plain addition makes the result independent of entry order and lets long overflow wrap; for
     * example, luid 7 with entries hashing to 10 and 20 gives 37, and no entries gives just 7.
     */
    private long calculateHashCode() {
        long hash = 0;
        hash += luid;
        if (entries != null) {
            for (int index = 0, len = entries.size(); index < len; index++) {
                PhoneBookEntry entry = entries.get(index);
                hash += entry.calculateHashCode();
            }
        }
        return hash;
    }
    
    public int getDeltaType() {
        return deltaType;
    }
    
    public void setDeltaType(int type) {
        deltaType = type;
    }
    
    public String getLookUpKey() {
        return lookUpKey;
    }
    
    public void setLookUpKey(String key) {
        lookUpKey = key;
    }
    
}
