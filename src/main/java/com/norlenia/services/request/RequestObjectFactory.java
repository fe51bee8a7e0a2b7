/*
 * Builds JSON-style Volley requests from one shared Builder and picks the concrete request class
 * by the builder's requestType string. Callers fill the Builder, whose endpoint is either the app
 * base URL or a given URL joined to a path. build() then returns whichever JsonObjectRequest
 * subclass matches, or null if none does.
 */
package com.norlenia.services.request;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.norlenia.App;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestObjectFactory {

    /**
     * Matching ignores case, so "JSON" and "json" both produce a JSONRequest; the four names
     * differ, so at most one branch assigns. An unknown name returns null, and a null requestType
     * throws NullPointerException at the first comparison.
     */
    private static JsonObjectRequest getKnowCallerRequest(Builder builder) {

        JsonObjectRequest jsonObjectRequest = null;

        if (builder.requestType.equalsIgnoreCase("gson")) {
            jsonObjectRequest = new GSONRequest(builder);
        }
        if (builder.requestType.equalsIgnoreCase("json")) {
            jsonObjectRequest = new JSONRequest(builder);
        }
        if (builder.requestType.equalsIgnoreCase("jsonarray")) {
            jsonObjectRequest = new JSONArrayRequest(builder);
        }
        if (builder.requestType.equalsIgnoreCase("gsonauthtokenrequest")) {
            jsonObjectRequest = new GsonAuthTokenRequest(builder);
        }
        return jsonObjectRequest;
    }

    public static class Builder {
        String endpoint;
        int method;
        JSONObject jsonRequest;
        /**
         * The default timeout is 180000; method stays 0, which is Volley's GET, unless setMethod
         * is called.
         */
        int timeout = 180000;
        Response.Listener<Object> listener;
        Response.ErrorListener errorListener;
        Map<String, String> headers;
        Class<?> clazz;
        Map<String, String> params;
        Response.Listener<JSONObject> jsonListener;
        Response.Listener<JSONArray> jsonArrayListener;
        String requestType;

        public Builder(String endPoint) {
            endpoint = App.getInstance().getBaseUrl() + endPoint;
        }

        /**
         * Uses the given URL instead of App's base URL; the two strings are joined with nothing
         * between them.
         */
        public Builder(String url, String endPoint) {
            endpoint = url + endPoint;
        }

        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }

        public Builder setJSONRequest(JSONObject jsonRequest) {
            this.jsonRequest = jsonRequest;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setListener(Response.Listener<Object> listener) {
            this.listener = listener;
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

        public Builder setJsonListener(Response.Listener<JSONObject> jsonobjListener) {
            this.jsonListener = jsonobjListener;
            return this;
        }

        public Builder setJsonArrayListener(Response.Listener<JSONArray> jsonlistListener) {
            this.jsonArrayListener = jsonlistListener;
            return this;
        }

        public Builder setRequestType(String requestType) {
            this.requestType = requestType;
            return this;
        }


        /**
         * This can return null for an unrecognised request type, so callers must check the result
         * before queueing it.
         */
        public JsonObjectRequest build() {
            return getKnowCallerRequest(this);

        }
    }
}
