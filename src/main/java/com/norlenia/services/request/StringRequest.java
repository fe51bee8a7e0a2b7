/*
 * A Volley string request that adds the app's user agent, plain-text content headers and the
 * user's Authorization token. It sends an optional URL-encoded parameter map as the body and logs
 * each decoded response. It extends Volley's own StringRequest by its fully qualified name because
 * this class reuses the simple name. Outside this package it can only be created through
 * Builder.build, which supplies the URL, method, listeners, headers, params and timeout. The
 * constructor also installs a TokenRetryPolicy.
 */
package com.norlenia.services.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.utils.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class StringRequest extends com.android.volley.toolbox.StringRequest implements TokenRetryPolicy.TokenRequest {

    private String TAG = " Transport";
    private String STRING_TAG = " STRING ";
    private Map<String, String> headers, params;

    StringRequest(Builder builder) {

        super(builder.method, builder.endpoint, builder.stringResponseListener,
                builder.errorListener);
        this.headers = builder.headers;
        this.params = builder.params;
        // Passes itself as the TokenRequest with the builder's timeout, 1 and 1.0F, where the
        // upload request uses 2 and 2.0F.
        setRetryPolicy(new TokenRetryPolicy(this, builder.timeout,
                1,
                1.0F));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Defaults go in first and caller headers are merged last, so a caller's value replaces a
        // default. For example, passing Content-Type application/json sends that instead of
        // text/plain, and a caller's Authorization replaces the token.
        Map<String, String> headersTemp = new HashMap<>();
        headersTemp.put("User-Agent", App.getInstance().getUserAgent());
        headersTemp.put("Content-Type", "text/plain");
        headersTemp.put("Accept", "text/plain");
        headersTemp.put("Authorization", User.getInstance().getToken());
        if (Utilities.getCurrentAuthType() == 2) {
            headersTemp.put("authType", "1");
        }

        if (headers != null && headers.size() > 0) {
            headersTemp.putAll(headers);
        }
        return headersTemp;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {

        // Non-empty params are encoded here; null or empty params fall back to Volley's default
        // body handling.
        if (params != null && params.size() > 0) {
            return encodeParameters(params, getParamsEncoding());
        }
        return super.getBody();

    }

    @Override
    public void fetchNewTokenIfExpired() throws AuthFailureError {
        // The expired token is cleared, and because getHeaders fetches User.getToken afresh on
        // each call, later header builds see the current token.
        User.getInstance().clearTokenIfExpired();
        getHeaders().put("Authorization",
                User.getInstance().getToken());
        if (Utilities.getCurrentAuthType() == 2) {
            getHeaders().put("authType", "1");
        }
    }

    /**
     * Each key and value is URL-encoded, and every pair, including the last, is followed by '&':
     * {q="a b"} gives "q=a+b&". Pair order follows the map's own iteration order.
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
            // An unknown charset name is rethrown unchecked, so it propagates out of getBody.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is always decoded as UTF-8, whatever charset the response headers name, and
            // the full text is logged before delivery.
            String stringResponse = new String(response.data, "UTF-8");
            Logger.info(TAG + STRING_TAG + " response :" + stringResponse);
            // The response's cache headers decide how Volley may cache the string.
            return Response.success(new String(stringResponse), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    public static class Builder {
        String endpoint;
        int method;
        Response.ErrorListener errorListener;
        Response.Listener<String> stringResponseListener;
        /**
         * Default timeout of 180000, the same value RequestObjectFactory uses.
         */
        int timeout = 180000;
        Map<String, String> headers;
        Map<String, String> params;
        Class<?> clazz;
        String requestType;

        public Builder(String endPoint) {
            // The path is appended to App's base URL without a separator.
            endpoint = App.getInstance().getBaseUrl() + endPoint;
        }

        public Builder(String url, String endPoint) {
            endpoint = url + endPoint;
        }

        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setStringListener(Response.Listener<String> stringResponseListener) {
            this.stringResponseListener = stringResponseListener;
            return this;
        }

        public Builder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setClass(Class<?> clazz) {
            this.clazz = clazz;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder setRequestType(String requestType) {
            this.requestType = requestType;
            return this;
        }


        public StringRequest build() {
            return new StringRequest(this);
        }
    }
}
