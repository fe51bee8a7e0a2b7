/*
 * Each getter builds a DataRequest tagged with an IRequestChain request constant and runs it
 * through a freshly built chain of user processors. It reads the result back right after
 * processRequest returns, so processors must fill it before returning. Single-source values come
 * from UserDBProcessor. Email links the platform processor ahead of the database one, and country
 * code links the network processor ahead of the platform one. Phone number and verified flag both
 * start from the network processor, so each call queries it again.
 */
package com.norlenia.controller.user;

import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;
import com.norlenia.controller.user.processor.UserDBProcessor;
import com.norlenia.controller.user.processor.UserNetworkProcessor;
import com.norlenia.controller.user.processor.UserPlatformProcessor;
import com.norlenia.utils.Utilities;

/**
 * This is a facade implementing the method of the interface
 * {@link IUserDataProvider} This class facilitates the retrieval of the user's
 * details like first name, last name, email, phone number, country and profile
 * picture.
 */
public class UserDataFacade implements IUserDataProvider {

    @Override
    public String getUserFirstname() {

        DataRequest<String> request = new DataRequest<String>(IRequestChain.FIRST_NAME_REQUEST);
        IRequestChain dbProcessorChain = new UserDBProcessor();
        dbProcessorChain.processRequest(request);

        return request.getData();
    }

    @Override
    public String getUserLastname() {
        DataRequest<String> request = new DataRequest<String>(IRequestChain.LAST_NAME_REQUEST);
        IRequestChain dbProcessorChain = new UserDBProcessor();
        dbProcessorChain.processRequest(request);
        return request.getData();
    }

    @Override
    public String getUserPhoneNumber() {
        // The network number is used when non-empty; otherwise the profile number is read through
        // the database processor.
        String phoneNumber = getPhoneNumberFromSim();

        if (Utilities.isEmpty(phoneNumber)) {
            phoneNumber = getPhoneNumberFromProfile();
        }

        return phoneNumber;
    }

    /**
     * Returns the phone number of the SIM card.
     *
     * @return
     */
    private String getPhoneNumberFromSim() {
        DataRequest<String> request = new DataRequest<String>(IRequestChain.PHONE_NUMBER_REQUEST);
        IRequestChain dbProcessorChain = new UserNetworkProcessor();
        dbProcessorChain.processRequest(request);
        return request.getData();
    }

    /**
     * Returns the phone number that was set as phone number of user's profile
     *
     * @return
     */
    private String getPhoneNumberFromProfile() {
        DataRequest<String> request = new DataRequest<String>(IRequestChain.PHONE_NUMBER_REQUEST);
        IRequestChain dbProcessorChain = new UserDBProcessor();
        dbProcessorChain.processRequest(request);
        return request.getData();
    }

    @Override
    public String getUserEmail() {
        DataRequest<String> request = new DataRequest<String>(IRequestChain.EMAIL_ADDRESS_REQUEST);
        IRequestChain platformProcessor = new UserPlatformProcessor();

        IRequestChain dbProcessor = new UserDBProcessor();

        // The database processor is set as the next link before the request starts. Whether it
        // runs depends on the platform processor.
        platformProcessor.setNext(dbProcessor);

        platformProcessor.processRequest(request);

        return request.getData();
    }

    @Override
    public String getUserCountryCode() {

        DataRequest<String> request = new DataRequest<String>(IRequestChain.COUNTRY_CODE_REQUEST);

        IRequestChain networkProcessor = new UserNetworkProcessor();

        IRequestChain platformProcessor = new UserPlatformProcessor();

        networkProcessor.setNext(platformProcessor);

        networkProcessor.processRequest(request);
        String tempCountryCode = request.getData();
        // Only a non-empty code is upper-cased, so "us" becomes "US". Whatever Utilities.isEmpty
        // treats as empty is returned unchanged, which keeps toUpperCase away from it.
        if (!Utilities.isEmpty(tempCountryCode)) {
            return tempCountryCode.toUpperCase();
        }

        return tempCountryCode;
    }

    @Override
    public String updateUserProfilePicture() {
        DataRequest<String> request = new DataRequest<String>(IRequestChain.PROFILE_PICTURE_REQUEST);
        IRequestChain dbProcessorChain = new UserDBProcessor();
        dbProcessorChain.processRequest(request);
        return request.getData();
    }

    @Override
    public boolean isVerified() {
        // if sim has phone number then it is verified
        String phoneNumber = getPhoneNumberFromSim();

        // Verification rests only on the network processor's number being non-empty; the database
        // profile is not consulted.
        if (Utilities.isEmpty(phoneNumber)) {
            return false;
        }

        return true;
    }

}
