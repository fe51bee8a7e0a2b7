package com.norlenia.utils;

import java.util.regex.Pattern;

/**
 * Splits a contact name into first and last name. Leading salutations are joined onto the first
 * name, and every word after the first name goes to the last name. For example, "Dr. John Smith
 * Jr" gives first "Dr. John" and last "Smith Jr".
 */
public class NameParseHelper {
    /**
     * Matching is case-insensitive. The word boundary keeps names like "Drew" from matching as
     * "Dr".
     */
    private final static String NAME_REGEX = "^(?i)\\s*((?:Dr|Mr|Mrs|Miss|Ms|Er|PHD|Sr|Jr)\\.?\\b|&).*?$";
    private String SPACE = " ";
    private String mContactFirstName = "";
    private String mContactLastName = "";

    private static boolean isSalutation(String name) {
        name = name.trim();
        return Pattern.matches(NAME_REGEX, name);
    }

    public String getFirstName() {
        return mContactFirstName;
    }

    public String getLastName() {
        return mContactLastName;
    }

    public void parseName(String contactName) {
        // Reset so a reused instance holds no parts of the previous name. A name made only of
        // salutations leaves both parts empty.
        mContactFirstName = "";
        mContactLastName = "";
        if (!Utilities.isEmpty(contactName)) {
            // The name contains atleast 1 character. So split the string into
            // words
            String[] words = contactName.split("\\s+");
            // process the names
            String salutation = "";
            for (int i = 0; i < words.length; i++) {
                String word = words[i];
                if (Utilities.isEmpty(mContactFirstName)) {
                    // Till now first name is not present
                    if (isSalutation(word)) {
                        // Its a salutation - Add to it.
                        if (Utilities.isEmpty(salutation)) {
                            salutation = word;
                        } else {
                            salutation += SPACE + word;
                        }
                    } else {
                        // Its not a salutation - So take this as first name
                        if (Utilities.isEmpty(salutation)) {
                            mContactFirstName = word;
                        } else {
                            // Its salutation Ms etc.., So add it to the name
                            mContactFirstName = salutation + SPACE + word;
                        }
                    }
                } else {
                    // first name already contains some letters
                    if (Utilities.isEmpty(mContactLastName)) {
                        // Till now last name is not present
                        mContactLastName = word;
                    } else {
                        // last name already contains some letters
                        mContactLastName += SPACE + word;
                    }
                }
            }
        }
    }
}
