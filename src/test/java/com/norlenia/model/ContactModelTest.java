/*
 * Checks three rules of ContactModel: how the display name is chosen, how saved and server details
 * merge into a phonebook contact, and how the spam check compares a contact's score with the level
 * stored in AppPreferences.
 */
package com.norlenia.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.norlenia.storage.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactModelTest {

    @Test
    public void displayNameJoinsNamesPrefersGivenNameAndIsNeverNull() {
        ContactModel contact = new ContactModel();
        contact.setPhoneNumber("+919812345678");
        // With only a number set, the display name is the empty string rather than null, and no
        // name counts as available.
        assertEquals("", contact.getDisplayName());
        assertFalse(contact.isNameAvailable());

        contact.setFirstName("Asha");
        assertEquals("Asha", contact.getDisplayName());
        contact.setLastName("Rao");
        // First and last names are joined with one space.
        assertEquals("Asha Rao", contact.getDisplayName());

        // ContactCardScreen labels its own node "you" but gives the user's full name this way
        contact.setContactDisplayName("Asha K Rao");
        // An explicit display name takes precedence over the joined name, but the first name keeps
        // its own value.
        assertEquals("Asha K Rao", contact.getDisplayName());
        assertEquals("Asha", contact.getFirstName());

        // The Builder's contact name alone is enough to produce the display name.
        ContactModel row = new ContactModel.Builder().setContactName("Ravi").setPhonenumber("+15551234")
                .setIsPhoneBookContact(true).build();
        assertEquals("Ravi", row.getDisplayName());
        assertTrue(row.isPhoneBookContact());
    }

    @Test
    public void serverDetailMergesIntoPhonebookContactKeepingItsName() {
        ContactModel phonebook = new ContactModel();
        phonebook.setPhoneNumber("+919812345678");
        phonebook.setFirstName("Mom");
        phonebook.setPhoneBookContact(true);

        ContactModel saved = new ContactModel();
        saved.setPhoneNumber("+919812345678");
        saved.setCity("Pune");
        saved.setSpamScore(0.2f);
        saved.setUsedTimeStamp(1000L);
        phonebook.mergeContact(saved);
        // Merging null must leave the contact as it is; the assertions below still see the saved
        // city's replacement and time.
        phonebook.mergeContact(null);

        // Gson builds the server contact from JSON whose number lacks the leading "+".
        ContactModel server = new Gson().fromJson("{\"phoneNumber\":\"919812345678\",\"firstName\":\"Sunita\","
                + "\"lastName\":\"Rao\",\"emailId\":[\"s@example.com\"],\"spamScore\":0.7,\"provider\":\"Jio\","
                + "\"city\":\"Mumbai\",\"circle\":\"Maharashtra\",\"blockCount\":3}", ContactModel.class);
        phonebook.mergeContact(server);

        // The phonebook contact keeps its own name, its "+" number and its phonebook flag. It
        // takes the server's city (Mumbai over Pune), circle, provider, emails, spam score (0.7
        // over 0.2) and block count.
        assertEquals("Mom", phonebook.getDisplayName());
        assertEquals("+919812345678", phonebook.getPhoneNumber());
        assertTrue(phonebook.isPhoneBookContact());
        assertEquals("Mumbai", phonebook.getCity());
        assertEquals("Maharashtra", phonebook.getCircle());
        assertEquals("Jio", phonebook.getProvider());
        assertArrayEquals(new String[]{"s@example.com"}, phonebook.getEmailId());
        assertEquals(0.7f, phonebook.getSpamScore(), 0f);
        assertEquals(3L, phonebook.getBlockCount());
        // the server sends no saved time, so the saved details' time stays
        assertEquals(1000L, phonebook.getUsedTimeStamp());

        // a contact without a name takes the server's whole name
        ContactModel unknown = new ContactModel();
        unknown.mergeContact(server);
        assertEquals("Sunita Rao", unknown.getDisplayName());
        // A contact with no number of its own takes the server's number as sent, without a "+".
        assertEquals("919812345678", unknown.getPhoneNumber());
    }

    @Test
    public void spammerFollowsTheSpamLevelChosenInBlockView() {
        ContactModel contact = new ContactModel();
        // With no level stored, a score of 0.5 counts as spam and 0.3 does not.
        contact.setSpamScore(0.5f);
        assertTrue(contact.isSpammer());
        contact.setSpamScore(0.3f);
        assertFalse(contact.isSpammer());

        // Lowering the level to 0.10 turns the same 0.3 score into spam; at 0.90, scores of 0.8
        // and 0 do not count.
        AppPreferences.putFloat("sp_key_spam_score", 0.10f);
        assertTrue(contact.isSpammer());
        AppPreferences.putFloat("sp_key_spam_score", 0.90f);
        contact.setSpamScore(0.8f);
        assertFalse(contact.isSpammer());
        contact.setSpamScore(0f);
        assertFalse(contact.isSpammer());
    }
}
