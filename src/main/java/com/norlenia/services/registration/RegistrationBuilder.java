/*
 * Converts between registration JSON and app objects. One method reads the normalized phone number
 * from a server response into a RegistrationModel. The other builds the request body for a user
 * and adds only the fields that hold values. Both swallow JSON errors, so callers always get an
 * object back, though it may be partial.
 */
package com.norlenia.services.registration;

import com.norlenia.App;
import com.norlenia.model.User;
import com.norlenia.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationBuilder {

    private static final String KEY_DEVICE = "device_id";
    private static final String KEY_FN = "first_name";
    private static final String KEY_LN = "last_name";
    private static final String KEY_LOC = "location";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_CC = "country_code";

    private static final String KEY_NORMALIZED_PHONE = "phone_number";

    public static RegistrationModel buildRegisterationDataFromResponse(JSONObject response){
        RegistrationModel model = new RegistrationModel();
        try {
            // If phone_number is missing or not readable, the model is still returned, with a null
            // number.
            model.setNormalizedPhoneNumber(response.getString(KEY_NORMALIZED_PHONE));
        } catch (JSONException e) {
        }

        return model;
    }

    public static JSONObject buildRequestDataFromModel(User user){
        JSONObject requestData = new JSONObject();

        try {

            if (!Utilities.isEmpty(user.getFirstName()))
                requestData.put(KEY_FN, user.getFirstName());

            if (!Utilities.isEmpty(user.getLastName()))
                requestData.put(KEY_LN, user.getLastName());

            // The device id is the only field written without an emptiness check.
            requestData.put(KEY_DEVICE, App.getInstance().getDeviceUniqueId());


            if (!Utilities.isEmpty(user.getCity()))
                requestData.put(KEY_LOC, user.getCity());

            if (!Utilities.isEmpty(user.getCountryCode()))
                requestData.put(KEY_CC, user.getCountryCode());


            // Any gender value other than the two constants leaves the key out, so the server gets
            // no gender rather than a default.
            if (user.getUserGender() == User.GENDER_MALE) {
                requestData.put(KEY_GENDER, "M");
            } else if (user.getUserGender() == User.GENDER_FEMALE) {
                requestData.put(KEY_GENDER, "F");
            }


        } catch (JSONException e) {
        }

        return requestData;

    }

}
