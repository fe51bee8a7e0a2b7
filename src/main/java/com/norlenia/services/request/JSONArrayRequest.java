/*
 * Sends a request built from RequestObjectFactory.Builder and delivers the reply as an org.json
 * JSONArray, although the class extends JsonObjectRequest. The builder's array listener is passed
 * through a raw Response.Listener cast so that it can receive the JSONArray that
 * parseNetworkResponse returns. The request body is the builder's JSON. Headers are rebuilt on
 * every call from the current User token and auth type, with the builder's headers applied last.
 */
package com.norlenia.services.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.utils.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Request whose response is parsed as a JSON array.
 */
public class JSONArrayRequest extends JsonObjectRequest implements TokenRetryPolicy.TokenRequest {
    private Map<String, String> headers;
    private String TAG = " Transport ";
    private String JSON_TAG = " JSONArray ";

    JSONArrayRequest(RequestObjectFactory.Builder builder) {
        super(builder.method, builder.endpoint,
                builder.jsonRequest,
                (Response.Listener) builder.jsonArrayListener,
                builder.errorListener);
        this.headers = builder.headers;
        Logger.info(TAG + JSON_TAG + "request : " + builder.jsonRequest);

        setRetryPolicy(new TokenRetryPolicy(this,
                builder.timeout,
                1,
                1.0F));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map on each call means a token refreshed in User is sent next time. Builder
        // headers with the same name override the defaults.
        Map<String, String> headersParam = new HashMap<>();

        headersParam.put("User-Agent", App.getInstance().getUserAgent());
        headersParam.put("Content-Type", "application/json");
        headersParam.put("Accept", "application/json");
        headersParam.put("Authorization", User.getInstance().getToken());
        if (Utilities.getCurrentAuthType() == 2)
            headersParam.put("authType", "1");
        if (headers != null && headers.size() > 0)
            headersParam.putAll(headers);
        return headersParam;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded as UTF-8.
            String jsonString = new String(response.data, "UTF-8");
            Logger.info(TAG + JSON_TAG + " response :" + jsonString);
            // Text that is not a JSON array, including an empty body or a JSON object, throws
            // JSONException and becomes a ParseError.
            return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public void fetchNewTokenIfExpired() throws AuthFailureError {
        // User clears an expired token. Because getHeaders reads the token from User on each call,
        // the next send uses whatever token User then holds.
        User.getInstance().clearTokenIfExpired();
        getHeaders().put("Authorization", User.getInstance().getToken());
        if (Utilities.getCurrentAuthType() == 2)
            getHeaders().put("authType", "1");
    }
}
