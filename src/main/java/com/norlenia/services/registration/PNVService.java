/*
 * Verifies a one-time code by POSTing the mobile number, country code, code and a signature as
 * form parameters to the verify endpoint, then reports a boolean outcome to a single registered
 * PNVListener. The signature is read from SMSService.sign, the static field filled in when an OTP
 * request builds its parameters, so a verify call relies on an OTP request having been sent first.
 * Success and failure are also recorded as analytics events.
 */
package com.norlenia.services.registration;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.storage.AppPreferences;
import com.norlenia.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PNVService {

    private PNVListener PNVlistener;
    /**
     * Not used as is; it goes through AppPreferences.getServiceUrl, so the address actually
     * requested is whatever that call returns for this value.
     */
    private String VERIFY_URL = "https://pnv.example/pnv-v1/verify";

    public void sePNVListener(PNVListener listener) {
        this.PNVlistener = listener;
    }

    /**
     * The context argument is not used here; the request goes to the shared plain queue held by
     * AppRequestQueue.
     */
    public void hitPNV(Context context, final String mobileNo, final String countryCode, final String otp){

        StringRequest strReq = new StringRequest(Request.Method.POST, AppPreferences.getServiceUrl(VERIFY_URL),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // With no listener set, the response is dropped and no analytics event is
                        // recorded either.
                        if (PNVlistener != null) {
                            JSONObject data;
                            // Starts false so that a body that is not JSON, or has no boolean
                            // "result", still reaches the listener as a failed verification.
                            boolean result = false;
                            try {
                                data = new JSONObject(response);
                                result = data.getBoolean("result");
                                if (result) {
                                    Utilities.recordEvent("pnv_event", "pnv_verification", "action_pnv_success");
                                } else {
                                    Utilities.recordEvent("pnv_event", "pnv_verification", "action_pnv_fail");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Sits outside the try block, so the listener gets one call per
                            // response whether or not parsing worked.
                            PNVlistener.hitPNVSuccessful(result);

                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (PNVlistener != null) {
                    PNVlistener.hitPNVFailed(error);
                }

                // Volley errors may carry no message; only those with one are recorded as failure
                // events.
                if (error.getLocalizedMessage() != null) {
                    Utilities.recordEvent("pnv_event", "pnv_verification_failure", error.getLocalizedMessage());
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobileNo", mobileNo);
                params.put("countryCode", countryCode);
                params.put("otp", otp);
                // Evaluated when Volley builds the request body, so it takes whatever sign the
                // most recent OTP request stored at that moment.
                params.put("sign", SMSService.sign);
                return params;
            }

        };

        // Adding request to request queue
        AppRequestQueue.getInstance().getPlainRequestQueue().add(strReq);
    }

    /**
     * hitPNVSuccessful covers any successful HTTP reply, with false for a rejected code or an
     * unreadable body; hitPNVFailed covers Volley errors.
     */
    public interface PNVListener {
        void hitPNVSuccessful(boolean result);
        void hitPNVFailed(VolleyError error);
    }
}
