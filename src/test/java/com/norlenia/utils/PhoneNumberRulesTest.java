/*
 * Checks phone-number handling in Utilities and Validation under Robolectric. Numbers are
 * normalized to E.164 with either an explicit region or, when the region is empty, the country
 * stored on the User singleton. Numbers that parse but are not valid keep their digits behind the
 * parsed country prefix. Search input is recognised as a phone number, and the leading plus can be
 * removed and added.
 */
package com.norlenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlenia.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberRulesTest {

    @Test
    public void validNumbersAreNormalizedToE164InTheGivenOrTheUsersCountry() {
        assertEquals("+919876543210", Utilities.getNormalizedNumber("98765 43210", "IN"));
        // Sets the country on the shared User singleton, which the next call relies on because it
        // passes an empty region.
        User.getInstance().setCountryCode("IN");
        // With an empty region the stored IN applies, and the trunk 0 and the hyphen are dropped,
        // giving the same E.164 form as above.
        assertEquals("+919876543210", Utilities.getNormalizedNumber("098765-43210", ""));
        assertTrue(Utilities.isValidNumber("9876543210", null));
        // A two-digit number and a blank string must both be rejected for IN.
        assertFalse(Utilities.isValidNumber("12", "IN"));
        assertFalse(Utilities.isValidNumber(" ", "IN"));
    }

    @Test
    public void invalidNumbersKeepTheirDigitsBehindACountryPrefix() {
        // parsed but not valid: the parsed country code is put in front, a leading 0 dropped
        assertEquals("+91123", Utilities.getNormalizedNumber("0123", "IN"));
        // "00" stands for "+"
        assertEquals("+44123", Utilities.formatPhoneNumber("(00) 44-123"));
        // Empty input must come back empty, not as a bare prefix.
        assertEquals("", Utilities.getNormalizedNumber("", "IN"));
    }

    @Test
    public void searchInputRules() {
        assertTrue(Validation.isPhoneNumber("+919876543210"));
        assertFalse(Validation.isPhoneNumber("98765abc"));
        // These two calls are expected to undo each other on the same number.
        assertEquals("919876543210", Utilities.removePlusFromPhoneNo("+919876543210"));
        assertEquals("+919876543210", Utilities.addPlusToPhoneNo("919876543210"));
    }
}
