/*
 * Declares a chain of handlers: setNext links one handler to the next, and processRequest receives
 * a DataRequest whose type can be one of these constants.
 */
package com.norlenia.controller;

public interface IRequestChain {
    int PHONE_NUMBER_REQUEST = 1;
    int EMAIL_ADDRESS_REQUEST = 2;
    int COUNTRY_CODE_REQUEST = 3;
    int FIRST_NAME_REQUEST = 4;
    int LAST_NAME_REQUEST = 5;
    int PROFILE_PICTURE_REQUEST = 6;
    int CONTACT_DETAIL_REQUEST = 7;
    int AVATAR_GET_REQUEST = 8;

    void setNext(IRequestChain nextInChain);

    void processRequest(DataRequest<?> request);
}
