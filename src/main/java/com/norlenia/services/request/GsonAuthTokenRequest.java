/*
 * Sends a Volley JSON-object request and maps the reply with Gson into the builder's class. It
 * differs from GSONRequest in its headers, which are only Content-Type, Accept and the builder's
 * own, with no User-Agent, Authorization or authType. Its fetchNewTokenIfExpired is empty, so
 * nothing here reads or clears a User token. The body is form-encoded params when any exist,
 * otherwise the builder's JSON.
 */
package com.norlenia.services.request;

import android.support.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norlenia.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GsonAuthTokenRequest extends JsonObjectRequest implements TokenRetryPolicy.TokenRequest {
    private final Gson gson = new Gson();
    private Class<?> clazz;
    private Map<String, String> headers;
    private String TAG = " Transport ";
    private String GSON_TAG = " GsonAuthTokenRequest ";
    private Map<String, String> params;

    /**
     * Copies the builder's headers, target class and params, then logs the endpoint and JSON body.
     */
    GsonAuthTokenRequest(RequestObjectFactory.Builder builder) {
        super(builder.method, builder.endpoint,
                builder.jsonRequest,
                builder.jsonListener,
                builder.errorListener);
        this.headers = builder.headers;
        this.clazz = builder.clazz;
        this.params = builder.params;
        Logger.info(TAG + GSON_TAG + "request url : " + builder.endpoint + " request GsonAuthTokenRequest: " + builder.jsonRequest);

        // The policy receives this request together with the builder's timeout and the values 1
        // and 1.0F.
        setRetryPolicy(new TokenRetryPolicy(this,
                builder.timeout,
                1,
                1.0F));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Builder headers are applied after the two defaults, so a builder Content-Type replaces
        // application/json.
        Map<String, String> headersParam = new HashMap<>();
        headersParam.put("Content-Type", "application/json");
        headersParam.put("Accept", "application/json");
        if (headers != null && headers.size() > 0)
            headersParam.putAll(headers);
        return headersParam;
    }

    @Override
    public int compareTo(@NonNull Request<JSONObject> o) {
        return 0;
    }

    @Override
    public byte[] getBody() {
        // Non-empty params replace the JSON body; null or empty params fall back to the
        // JsonObjectRequest body.
        if (params != null && params.size() > 0) {
            return encodeParameters(params, getParamsEncoding());
        } else {
            return super.getBody();
        }
    }

    /**
     * Builds key=value pairs, each followed by '&', so {a: "1", b: "x y"} gives "a=1&b=x+y&" in
     * the map's iteration order. A null key or value makes URLEncoder throw NullPointerException.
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

    /**
     * The body is empty. Unlike the other request types, it touches no token in User.
     */
    @Override
    public void fetchNewTokenIfExpired() throws AuthFailureError {
    }

    @Override
    public Response parseNetworkResponse(NetworkResponse response) {
        // Decodes the body as UTF-8 and maps it with Gson. A JsonSyntaxException or an unsupported
        // encoding becomes a ParseError for the error listener, and cache headers come from the
        // response.
        try {
            String json = new String(
                    response.data, "UTF-8");
            Logger.info(TAG + GSON_TAG + " response status code :" + response.statusCode);
            Logger.info(TAG + GSON_TAG + " response :" + json);
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException ex) {
            return Response.error(new ParseError(ex));
        }
    }
}
