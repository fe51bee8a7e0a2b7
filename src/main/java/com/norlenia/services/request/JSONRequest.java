/*
 * Sends a Volley request whose reply is an org.json JSONObject, and can switch its body from the
 * builder's JSON to form-encoded params. getBody, getBodyContentType and the Content-Type in
 * getHeaders all test one condition, params non-null and non-empty, so the body and its declared
 * type change together. Headers are rebuilt on every call from the current User token and auth
 * type, and builder headers are applied last. An empty reply body counts as success with a null
 * JSONObject.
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
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request whose response is parsed as a JSON object.
 */
public class JSONRequest extends JsonObjectRequest implements TokenRetryPolicy.TokenRequest {
    private Map<String, String> headers;
    private Map<String, String> params;
    private String TAG = " Transport";
    private String JSON_TAG = " JSON ";

    JSONRequest(RequestObjectFactory.Builder builder) {
        super(builder.method, builder.endpoint,
                builder.jsonRequest,
                builder.jsonListener,
                builder.errorListener);
        this.headers = builder.headers;
        this.params = builder.params;
        Logger.info(TAG + JSON_TAG + "request url : " + builder.endpoint + " request json: " + builder.jsonRequest);

        setRetryPolicy(new TokenRetryPolicy(this,
                builder.timeout,
                1,
                1.0F));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headersParam = new HashMap<>();

        headersParam.put("User-Agent", App.getInstance().getUserAgent());
        // With params, this header takes getBodyContentType, for example
        // "application/x-www-form-urlencoded; charset=UTF-8" when the params encoding is UTF-8.
        // Without params it is plain application/json.
        headersParam.put("Content-Type", params != null && params.size() > 0
                ? getBodyContentType() : "application/json");
        headersParam.put("Accept", "application/json");
        headersParam.put("Authorization", User.getInstance().getToken());
        if (Utilities.getCurrentAuthType() == 2)
            headersParam.put("authType", "1");
        if (headers != null && headers.size() > 0) {
            headersParam.putAll(headers);
        }
        return headersParam;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public String getBodyContentType() {
        if (params != null && params.size() > 0) {
            return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
        }
        // Without params, the JSON content type from JsonRequest is kept.
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() {
        // Non-empty params replace the JSON body with form-encoded pairs, and Content-Type then
        // says application/x-www-form-urlencoded.
        if (params != null && params.size() > 0) {
            return encodeParameters(params, getParamsEncoding());
        } else {
            return super.getBody();
        }
    }

    /**
     * Builds key=value pairs, each followed by '&'; for example {q: "a&b"} becomes "q=a%26b&". A
     * null key or value makes URLEncoder throw NullPointerException, and an unknown encoding is
     * rethrown as RuntimeException.
     */
    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, "UTF-8");
            // An empty body succeeds with a null result, so listeners must handle null. In that
            // case only the status code is logged.
            if (jsonString.length() == 0) {
                Logger.info(TAG + JSON_TAG + " response :" + response.statusCode);
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                Logger.info(TAG + JSON_TAG + " response :" + jsonString);
                // Non-empty text that is not a JSON object, such as a JSON array, throws
                // JSONException and becomes a ParseError.
                return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            }

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public void fetchNewTokenIfExpired() throws AuthFailureError {
        // User drops its token if it has expired. getHeaders reads User's token on every call, so
        // the next send carries the current one.
        User.getInstance().clearTokenIfExpired();
        getHeaders().put("Authorization", User.getInstance().getToken());
        if (Utilities.getCurrentAuthType() == 2)
            getHeaders().put("authType", "1");
    }
}
