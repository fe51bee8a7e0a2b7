/*
 * Holds the normalized phone number taken from a registration response.
 */
package com.norlenia.services.registration;

public class RegistrationModel {
    private String phone_number;

    public String getNormalizedPhoneNumber() {
        return phone_number;
    }

    public void setNormalizedPhoneNumber(String phoneNumber) {
        this.phone_number = phoneNumber;
    }


}
