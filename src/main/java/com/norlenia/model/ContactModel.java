package com.norlenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlenia.storage.AppPreferences;
import com.norlenia.utils.Utilities;

/**
 * What the app knows about one phone number: names, emails, carrier and place, spam score and
 * block count. Lookups fill it from the phonebook, the saved_contacts table and the server.
 * Gson reads the server's contact detail into it by the plain field names (phoneNumber,
 * firstName, lastName, emailId, spamScore, provider, city, circle, blockCount), so it holds no
 * Bitmap or Context.
 */
public class ContactModel extends BaseContact implements Parcelable {

    private String phoneNumber;

    /**
     * A whole name given as one text (a phonebook display name). When set it is shown instead of
     * first + last name.
     */
    private String displayName;

    /**
     * Null when no email is known.
     */
    private String[] emailId;

    private float spamScore;

    private String provider;

    private String city;

    private String circle;

    private long blockCount;

    /**
     * When the details were saved to saved_contacts (ms). 0 for details that do not come from that
     * table; lookups go on to the next source while it is 0.
     */
    private long usedTimeStamp;

    private boolean isPhoneBookContact;

    /**
     * The phonebook's last-contacted time, as read from the cursor.
     */
    private String lastConnected;

    public ContactModel() {
    }

    public ContactModel(Builder builder) {
        displayName = builder.contactName;
        phoneNumber = builder.phoneNumber;
        isPhoneBookContact = builder.isPhoneBookContact;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The display name if one was set, else first and last name joined by a space. "" when no
     * name is known, never null.
     */
    public String getDisplayName() {
        if (!Utilities.isEmpty(displayName)) {
            return displayName.trim();
        }
        String firstName = getFirstName() != null ? getFirstName().trim() : "";
        String lastName = getLastName() != null ? getLastName().trim() : "";
        if (firstName.length() > 0 && lastName.length() > 0) {
            return firstName + " " + lastName;
        }
        return firstName + lastName;
    }

    public void setContactDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isNameAvailable() {
        return !Utilities.isEmpty(getDisplayName());
    }

    public String[] getEmailId() {
        return emailId;
    }

    public void setEmailId(String[] emailId) {
        this.emailId = emailId;
    }

    public float getSpamScore() {
        return spamScore;
    }

    public void setSpamScore(float spamScore) {
        this.spamScore = spamScore;
    }

    /**
     * A number is a spammer once its spam score reaches the level chosen in the block view
     * ("sp_key_spam_score": 0.10, 0.50 or 0.90; 0.50 until one is chosen).
     */
    public boolean isSpammer() {
        return spamScore >= AppPreferences.getFloat("sp_key_spam_score", 0.5f);
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCircle() {
        return circle;
    }

    public void setCircle(String circle) {
        this.circle = circle;
    }

    public long getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(long blockCount) {
        this.blockCount = blockCount;
    }

    public long getUsedTimeStamp() {
        return usedTimeStamp;
    }

    public void setUsedTimeStamp(long usedTimeStamp) {
        this.usedTimeStamp = usedTimeStamp;
    }

    public boolean isPhoneBookContact() {
        return isPhoneBookContact;
    }

    public void setPhoneBookContact(boolean isPhoneBookContact) {
        this.isPhoneBookContact = isPhoneBookContact;
    }

    public void setLastConnected(String lastConnected) {
        this.lastConnected = lastConnected;
    }

    /**
     * Merges a later lookup of the same number into this one; null changes nothing. The number
     * and the name are filled only where this one has none, so a phonebook name stays. Emails,
     * provider, city, circle, spam score, block count and the saved time are taken from the
     * other contact wherever it has them, as it is the newer source (saved details after the
     * phonebook, the server after saved details).
     */
    public void mergeContact(ContactModel contact) {
        if (contact == null) {
            return;
        }
        if (Utilities.isEmpty(phoneNumber)) {
            phoneNumber = contact.getPhoneNumber();
        }
        // The name is taken whole, so a phonebook "Mom" does not gain a last name.
        if (!isNameAvailable()) {
            setFirstName(contact.getFirstName());
            setLastName(contact.getLastName());
            displayName = contact.displayName;
        }
        if (Utilities.isEmpty(lastConnected)) {
            lastConnected = contact.lastConnected;
        }
        if (contact.getEmailId() != null && contact.getEmailId().length > 0) {
            emailId = contact.getEmailId();
        }
        if (!Utilities.isEmpty(contact.getProvider())) {
            provider = contact.getProvider();
        }
        if (!Utilities.isEmpty(contact.getCity())) {
            city = contact.getCity();
        }
        if (!Utilities.isEmpty(contact.getCircle())) {
            circle = contact.getCircle();
        }
        if (contact.getSpamScore() != 0) {
            spamScore = contact.getSpamScore();
        }
        if (contact.getBlockCount() != 0) {
            blockCount = contact.getBlockCount();
        }
        if (contact.getUsedTimeStamp() != 0) {
            usedTimeStamp = contact.getUsedTimeStamp();
        }
    }

    protected ContactModel(Parcel in) {
        phoneNumber = in.readString();
        setFirstName(in.readString());
        setLastName(in.readString());
        displayName = in.readString();
        emailId = in.createStringArray();
        spamScore = in.readFloat();
        provider = in.readString();
        city = in.readString();
        circle = in.readString();
        blockCount = in.readLong();
        usedTimeStamp = in.readLong();
        isPhoneBookContact = in.readByte() != 0;
        lastConnected = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phoneNumber);
        dest.writeString(getFirstName());
        dest.writeString(getLastName());
        dest.writeString(displayName);
        dest.writeStringArray(emailId);
        dest.writeFloat(spamScore);
        dest.writeString(provider);
        dest.writeString(city);
        dest.writeString(circle);
        dest.writeLong(blockCount);
        dest.writeLong(usedTimeStamp);
        dest.writeByte((byte) (isPhoneBookContact ? 1 : 0));
        dest.writeString(lastConnected);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactModel> CREATOR = new Creator<ContactModel>() {
        @Override
        public ContactModel createFromParcel(Parcel in) {
            return new ContactModel(in);
        }

        @Override
        public ContactModel[] newArray(int size) {
            return new ContactModel[size];
        }
    };

    /**
     * Builds the light models that list rows hand to the avatar code: a name, a number and
     * whether it is a phonebook contact.
     */
    public static class Builder {

        private String contactName;

        private String phoneNumber;

        private boolean isPhoneBookContact;

        public Builder setContactName(String contactName) {
            this.contactName = contactName;
            return this;
        }

        public Builder setPhonenumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setIsPhoneBookContact(boolean isPhoneBookContact) {
            this.isPhoneBookContact = isPhoneBookContact;
            return this;
        }

        public ContactModel build() {
            return new ContactModel(this);
        }
    }
}
