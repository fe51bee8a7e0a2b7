/*
 * Keeps the app's user record in step with storage and the device. A single eagerly built instance
 * holds a UserDaoImpl. saveUser writes in the background, while initiateUser and
 * initUserFromDevice ask the DAO to fetch. initUserFromDevice then overlays values gathered
 * through UserDataFacade. readUserFromCursor and readDataFromDevice both write into the object
 * from User.getInstance rather than building their own, so that object is the state they share.
 */
package com.norlenia.controller.user;

import android.database.Cursor;

import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.storage.common.QueryDBTaskListener;
import com.norlenia.storage.user.UserDaoImpl;
import com.norlenia.utils.Utilities;

public class UserDataController {

    User _user;

    /**
     * The User returned by readUserFromCursor is dropped here. The listener's effect comes only
     * from the setters it calls on User.getInstance().
     */
    QueryDBTaskListener queryDBTaskListener = (new QueryDBTaskListener() {

        @Override

        public void onDataReceived(Cursor data) {

            readUserFromCursor(data);

        }

    });

    private UserDaoImpl _userDao = new UserDaoImpl();

    /**
     * Created at class load and never reassigned, so getInstance never returns null.
     */
    private static volatile UserDataController _instance = new UserDataController();

    private UserDataController() {
    }

    public static UserDataController getInstance() {

        return _instance;
    }

    public void saveUser(final User user) {
        // Each call starts a new thread and returns before the write finishes, so two quick saves
        // have no set order.
        new Thread(new Runnable() {

            @Override
            public void run() {
                _userDao.edit(user);
            }
        }).start();
    }

    public void initiateUser() {
        _userDao.fetch();

    }

    public void initUserFromDevice() {

        // fetch is called before the device values are read.
        _userDao.fetch();
        readDataFromDevice();
    }

    private void deleteUser() {
        _userDao.delete(null);
    }

    public String getCreateTableSQL() {
        return _userDao.getCreateTableSQL();
    }

    private User readUserFromCursor(Cursor cursor) {
        User user = null;
        try {
            if (cursor != null) {
                // Only the first row is read. An empty cursor, a missing column
                // (getColumnIndexOrThrow throws) or a null flag text (equals on null) each leave
                // user null. Because every setter runs after all reads, no field changes in those
                // cases.
                if (cursor.moveToFirst()) {
                    String countryCode = cursor.getString(cursor
                            .getColumnIndexOrThrow("country_code"));
                    String emailId = cursor.getString(cursor
                            .getColumnIndexOrThrow("email_id"));
                    String phoneNumber = cursor.getString(cursor
                            .getColumnIndexOrThrow("phone_number"));
                    String firstName = cursor.getString(cursor
                            .getColumnIndexOrThrow("first_name"));
                    String lastName = cursor.getString(cursor
                            .getColumnIndexOrThrow("last_name"));
                    String isVerifiedStr = cursor.getString(cursor
                            .getColumnIndexOrThrow("is_verified"));
                    // Only the exact text "true" counts, so "1" or "TRUE" gives false.
                    boolean verified = isVerifiedStr.equals("true");

                    String isRegisteredStr = cursor.getString(cursor
                            .getColumnIndexOrThrow("is_registered"));
                    boolean registered = isRegisteredStr.equals("true");


                    byte[] avatar = cursor
                            .getBlob(cursor
                                    .getColumnIndexOrThrow("avatar_image"));

                    user = User.getInstance();
                    user.setCountryCode(countryCode);
                    user.setPhoneNumber(phoneNumber);
                    user.setEmailId(emailId);
                    user.setFirstName(firstName);
                    user.setLastName(lastName);
                    user.setVerified(verified);
                    user.setRegistered(registered);
                    user.setAvatar(avatar);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path, so callers must not use it afterwards.
                cursor.close();
            }

        }

        return user;
    }

    private void readDataFromDevice() {
        IUserDataProvider userDataProvider = new UserDataFacade();

        User user = User.getInstance();

        String firstName = userDataProvider.getUserFirstname();
        // A null or empty device value leaves the stored field as it was. The verified flag, by
        // contrast, is always overwritten.
        if (firstName != null && !firstName.equals("")) {
            user.setFirstName(firstName);
        }

        String lastName = userDataProvider.getUserLastname();
        if (lastName != null && !lastName.equals("")) {
            user.setLastName(lastName);
        }

        String phoneNumber = userDataProvider.getUserPhoneNumber();
        if (phoneNumber != null && !phoneNumber.equals("")) {
            user.setPhoneNumber(Utilities.formatPhoneNumber(phoneNumber));
        }

        boolean isVerified = userDataProvider.isVerified();
        user.setVerified(isVerified);

        String emailId = userDataProvider.getUserEmail();
        if (emailId != null && !emailId.equals("")) {
            user.setEmailId(emailId);
        }

        String countryCode = userDataProvider.getUserCountryCode();
        if (countryCode != null && !countryCode.equals("")) {
            user.setCountryCode(countryCode);
        }

        // the return value is not used
        userDataProvider.updateUserProfilePicture();

    }

}
