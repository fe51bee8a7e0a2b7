/*
 * Requests a one-time code by POSTing the formatted mobile number, country code, a millisecond
 * timestamp, a request type and a signature to the OTP endpoint. It reports the result and server
 * message to one SMSListener. A single lazily created instance owns its own Volley queue, built
 * from the first context passed in. Building the parameters also stores the signature in the
 * static sign field, where PNVService reads it for the later verify call.
 */
package com.norlenia.services.registration;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norlenia.storage.AppPreferences;
import com.norlenia.utils.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSService {

    private static SMSService instance;
    private RequestQueue queue;
    private SMSListener _SMSlistener;
    private Date time;
    /**
     * Shared with PNVService; it is overwritten each time an OTP request body is built, so it
     * always holds the most recent signature.
     */
    public static String sign;

    private String OTP_URL = "https://pnv.example/pnv-v1/otp";

    private SMSService(Context _context) {
        this.queue = Volley.newRequestQueue(_context);
    }

    /**
     * The context is used only on the first call, and that call's context owns the queue from then
     * on; there is no locking, so concurrent first calls could each create an instance.
     */
    public static SMSService getInstance(Context ctx) {
        if (instance == null) {
            instance = new SMSService(ctx);
        }
        return instance;
    }

    /**
     * Returns the shared instance so a caller can chain setSMSlistener(...).hitSMS(...).
     */
    public SMSService setSMSlistener(SMSListener smSlistener) {
        this._SMSlistener = smSlistener;
        return instance;
    }

    public void hitSMS(Context context, String mobileno, final String countryCode, final String requestType) {

        // The number is formatted once, and that same string is used both in the body and in the
        // signature.
        final String finalMobileNo = Utilities.formatPhoneNumber(mobileno);

        StringRequest strReq = new StringRequest(Request.Method.POST, AppPreferences.getServiceUrl(OTP_URL),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (_SMSlistener != null) {
                            JSONObject data;
                            boolean result = false;
                            // Defaults let a parse failure still reach the listener as (false,
                            // ""); if "result" parses but "message" fails, result keeps the parsed
                            // value.
                            String message = "";
                            try {
                                data = new JSONObject(response);
                                result = data.getBoolean("result");
                                message = data.getString("message");
                                Utilities.recordEvent("pnv_event", "otp_request", message);
                                Utilities.recordEvent("pnv_event", "otp_request_type", requestType);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            _SMSlistener.hitSMSSuccessful(result, message);
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (_SMSlistener != null) {
                    _SMSlistener.hitSMSFailed(error);
                }

                if (error.getLocalizedMessage()!=null) {
                    Utilities.recordEvent("pnv_event", "pnv_request_failure", error.getLocalizedMessage());
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // Built lazily by Volley, so the timestamp and the stored sign come from when the
                // body is built, not from when hitSMS was called.
                return getAPIParams(finalMobileNo, countryCode, requestType);

            }

        };

        // Adding request to request queue
        queue.add(strReq).setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


    }

    /**
     * Hashes "mobileNo=<n>&countryCode=<c>&t=<UTC yyyy-MM-dd HH:mm:ss>" with md5, appends a fixed
     * suffix, hashes again and trims the result.
     */
    private String generateSecretKey(String mobileNo, String countryCode, Date time) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatting in UTC means the signed time string does not depend on the device time zone.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String md5str = Utilities.md5(
                Utilities.md5(
                        "mobileNo" + "=" + mobileNo
                                + "&" + "countryCode" + "=" + countryCode
                                + "&" + "t=" + df.format(time)
                ) + "PNV_SALT_PLACEHOLDER").trim();
        return md5str;
    }

    private Map<String, String> getAPIParams(String phoneNo, String countryCode, String requestType) {
        // One Date feeds both the signed seconds-precision UTC string and the millisecond "t"
        // parameter, so they describe the same instant.
        Date time = new Date();
        sign = generateSecretKey(phoneNo, countryCode, time);

        Map<String, String> params = new HashMap<String, String>();
        params.put("mobileNo", phoneNo);
        params.put("countryCode", countryCode);
        params.put("t", String.valueOf(time.getTime()));
        params.put("requestType", requestType);
        params.put("sign", sign);

        return params;
    }

    public interface SMSListener {
        void hitSMSSuccessful(boolean status, String reason);

        void hitSMSFailed(VolleyError error);

    }

}
