package com.norlenia.utils;

import android.text.Editable;

import java.util.regex.Pattern;

/**
 * This helper class will be used to test single edit texts for valid values.
 */

public class Validation {

    // Regular Expression
    private static final String EMAIL_REGEX = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
    /**
     * After the plus is removed, 4 to 19 digits with no spaces or dashes are required, so
     * "123-456" fails.
     */
    private static final String PHONE_REGEX = "\\d{4,19}";
    private static final String PIN_REGEX = "\\d{6}";
    /**
     * Letters of any script plus space, dot, apostrophe and hyphen.
     */
    private static final String NAME_REGEX = "^[\\p{L} .'-]+$";
    /**
     * Words joined by single whitespace characters. Java's \w is ASCII-only here, so "José" fails,
     * and so does "John  Smith" with two spaces.
     */
    private static final String NAME_SEARCH_REGEX = "^(\\w+\\s)*\\w+$";
    private static final String DIGITS_REGEX = "\\d+";

    /**
     * checks if the given string is a email address
     */
    public static boolean isEmailAddress(Editable editable) {
        return isEmailAddress(editable.toString());
    }

    /**
     * checks if the given string is a phone number
     */
    public static boolean isPhoneNumber(Editable editable) {
        return isPhoneNumber(editable.toString());
    }

    /**
     * checks if the given string is a valid name
     */
    public static boolean isValidName(Editable editable) {
        return isValid(editable.toString(), NAME_REGEX);
    }

    /**
     * checks if the given string is a valid pin if pin string is 6 digits returns true.
     */
    public static boolean isValidPin(Editable editable) {
        return isValid(editable.toString(), PIN_REGEX);
    }

    public static boolean isValidDigits(String digits) {
        return isValid(digits, DIGITS_REGEX);
    }

    public static boolean isEmailAddress(String email) {
        return isValid(email, EMAIL_REGEX);
    }

    public static boolean isPhoneNumber(String phoneNumber) {
        phoneNumber = Utilities.removePlusFromPhoneNo(phoneNumber);
        return isValid(phoneNumber, PHONE_REGEX);
    }

    public static boolean isValidNameSearch(String name) {
        return isValid(name, NAME_SEARCH_REGEX);
    }

    /**
     * Empty input is rejected first. The value is then trimmed, and Pattern.matches must match the
     * whole string, so " 123456 " passes PIN_REGEX but "1234567" does not.
     */
    private static boolean isValid(String searchParam, String regEx) {
        if (Utilities.isEmpty(searchParam)) {
            return false;
        }

        searchParam = searchParam.trim();
        return Pattern.matches(regEx, searchParam);
    }

    /**
     * Checks the editable's text is not empty and not only whitespace.
     */
    public static boolean hasText(Editable editable) {
        final String name = editable.toString();
        return !Utilities.isEmpty(name) && name.trim().length() > 0;
    }
}
