/*
 * Holds one social profile as plain fields behind getters and setters; its phone number list
 * starts empty and no setter can make it null.
 */
package com.norlenia.socials;

import java.util.ArrayList;

/**
 * A friend or account read from a social network (Facebook, Google), and the phonebook contact
 * it was matched to.
 */
public class UserSocialProfile {

    private String userId;
    private String firstName;
    private String lastName;
    private String displayName;
    private String avatarUrl;
    private String thumbnailUrl;
    private String sourceType;
    private String contactId;
    private String emailId;
    private byte gender;
    /**
     * Defaults to false; only setDuplicate changes it.
     */
    private boolean duplicate;
    /**
     * Starts empty so addPhoneNumber can append without a prior setPhoneNumbers call.
     */
    private ArrayList<String> phoneNumbers = new ArrayList<>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /** One of "FACEBOOK_V2", "FACEBOOK", "GOOGLE_PLUS", "LINKED_IN": the instance is kept as given. */
    public String getSourceType() {
        return sourceType;
    }

    /**
     * The value is stored without checking it against the four listed types.
     */
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public byte getGender() {
        return gender;
    }

    public void setGender(byte gender) {
        this.gender = gender;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it change this profile.
     */
    public ArrayList<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * A null argument becomes a fresh empty list; any other list is kept by reference, so the
     * caller and this profile then share it.
     */
    public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers != null ? phoneNumbers : new ArrayList<String>();
    }

    /**
     * Duplicates and null are appended as given; no check is made.
     */
    public void addPhoneNumber(String phoneNumber) {
        phoneNumbers.add(phoneNumber);
    }

    /**
     * The display name alone, which is null until setDisplayName is given a value.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
