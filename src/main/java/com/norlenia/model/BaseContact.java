package com.norlenia.model;

/**
 * Fields shared by the app's user and the contacts it shows: first and last name and the avatar
 * image bytes. Each subclass says where its number comes from.
 */
public abstract class BaseContact {

    private String firstName = "";

    private String lastName = "";

    private byte[] avatar;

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

    /**
     * Encoded image bytes, or null when no avatar is set.
     */
    public byte[] getAvatar() {
        return avatar;
    }

    public void setAvatar(byte[] avatar) {
        this.avatar = avatar;
    }

    public abstract String getPhoneNumber();

    /**
     * ISO country code of the contact, "" when it is not known.
     */
    public String getCountryCode() {
        return "";
    }

    /**
     * True only for the app's own user.
     */
    public boolean isUser() {
        return false;
    }
}
