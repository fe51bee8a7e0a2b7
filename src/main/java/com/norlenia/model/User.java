/*
 * Keeps the signed-in user's own profile (contact details, registration and verification flags,
 * gender) as one process-wide instance. getInstance hands out that single User, whose fields
 * callers read and change through setters. getToken is the one accessor with logic of its own: it
 * may call TokenService to replace the cached token before returning it.
 */
package com.norlenia.model;

import com.norlenia.services.token.TokenService;
import com.norlenia.utils.Utilities;

/**
 * This model Represent User data.It's contain User Personal info with corresponding getter and
 * setter methods
 */
public final class User extends BaseContact {

    public static final byte GENDER_MALE = 1;

    public static final byte GENDER_FEMALE = 2;

    /**
     * Also the value the gender field holds until setGender is called, since a byte field starts
     * at 0.
     */
    public static final byte GENDER_NOT_SET = 0;

    private String emailId = "";

    private String countryCode = "";

    private String city = "";

    /**
     * Starts null, unlike the other string fields, which start empty; getToken treats it as
     * missing through Utilities.isEmpty.
     */
    private String token = null;

    private String phoneNumber = "";

    private boolean isRegistered = false;

    private boolean isVerified = false;

    private String requestType = "";

    private byte gender;

    /**
     * Private, so the holder below is the only place a User is created.
     */
    private User() {
    }

    /**
     * Singleton nested class to instantiate User object.
     */
    private static class UserHolder {

        /**
         * The JVM initializes this class, and so builds the instance, only on the first
         * getInstance call, and class initialization runs once even with several threads.
         */
        public static User uInstance = new User();
    }

    public static User getInstance() {
        return UserHolder.uInstance;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    @Override
    public String getCountryCode() {
        // An empty code is reset to "" and stored back before returning.
        if (Utilities.isEmpty(countryCode)) {
            countryCode = "";
        }
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getToken() {
        // auth type 2 is token based; fetch a fresh token when it is missing or expired
        if (Utilities.getCurrentAuthType() != 2
                || Utilities.isEmpty(token) || Utilities.isAuthTokenExpired()) {
            // With any auth type other than 2 this branch runs on every call, so the cached token
            // is reused only under auth type 2; the result of getAndUseAuthTokenBlocking for
            // emailId replaces the field.
            TokenService tokenService = new TokenService(null);
            token = tokenService.getAndUseAuthTokenBlocking(emailId);
        }

        return token;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void clearTokenIfExpired() {
        // Clears the token whatever its state, so the next getToken call fetches a new one.
        setToken(null);
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setRegistered(boolean isRegistered) {
        this.isRegistered = isRegistered;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    public byte getUserGender() {
        return gender;
    }

    public void setGender(byte gender) {
        this.gender = gender;
    }

    @Override
    public boolean isUser() {
        // Marks this BaseContact as the app user.
        return true;
    }

}
