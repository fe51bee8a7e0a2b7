package com.norlenia.controller.user;

/**
 * This interface defines the methods implemented by User's details provider
 * class, and this is the contract between the User's data consumers and the
 * data provider
 */
public interface IUserDataProvider {

    /**
     * Returns user's country code
     *
     * @return
     */
    String getUserCountryCode();

    /**
     * Returns user's first name
     *
     * @return
     */
    String getUserFirstname();

    /**
     * Returns user's Last name
     *
     * @return
     */
    String getUserLastname();

    /**
     * Returns user's email
     *
     * @return
     */
    String getUserEmail();

    /**
     * Returns user's phone number
     *
     * @return
     */
    String getUserPhoneNumber();

    /**
     * Returns user's profile picture
     *
     * @return
     */
    String updateUserProfilePicture();

    /**
     * Returns true if the user is verified, else returns false
     *
     * @return
     */
    boolean isVerified();

}
