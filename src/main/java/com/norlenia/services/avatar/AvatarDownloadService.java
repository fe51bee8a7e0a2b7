/*
 * Volley image request for avatars that carries a mutable header map and a TokenRetryPolicy. It
 * registers itself as that policy's TokenRequest, and its fetchNewTokenIfExpired rewrites the
 * Authorization header from the current user. Instances come only from Builder, whose endpoint,
 * size limits, listeners, headers and timeout feed the private constructor.
 */
package com.norlenia.services.avatar;

import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.norlenia.App;
import com.norlenia.model.User;
import com.norlenia.services.request.TokenRetryPolicy;
import com.norlenia.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AvatarDownloadService extends ImageRequest implements TokenRetryPolicy.TokenRequest {

    private final Map<String, String> mHeaders;

    private AvatarDownloadService(Builder builder) {
        super(builder.endpoint, builder.listener, builder.maxWidth, builder.maxHeight, builder.decodeConfig, builder.errorListener);
        // A map given to the builder is kept by reference, not copied, so later header writes also
        // show up in the caller's map; with no map, an empty HashMap is used.
        mHeaders = builder.headers != null ? builder.headers : new HashMap<String, String>();
        // Passes this request as the policy's TokenRequest, together with the builder's timeout
        // (180000 ms unless set), 1 and Volley's default backoff multiplier.
        setRetryPolicy(new TokenRetryPolicy(this, builder.timeout,
                1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * The headers given to the builder (Authorization, If-Modified-Since, ...); fetchNewTokenIfExpired
     * writes the new token into the same map.
     */
    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public void fetchNewTokenIfExpired() throws AuthFailureError {
        // Clears the stored token first if it has expired, then writes whatever getToken returns
        // into the Authorization header.
        User.getInstance().clearTokenIfExpired();
        getHeaders().put("Authorization", User.getInstance().getToken());
        int currentAuthType = Utilities.getCurrentAuthType();
        // Only auth type 2 sets authType to "1"; with any other type, an authType entry already in
        // the map is left as it is.
        if (currentAuthType == 2) {
            getHeaders().put("authType", "1");
        }
    }

    public static class Builder {

        /**
         * A width or height of 0 tells Volley's ImageRequest not to scale by that dimension; 180 *
         * 1000 is 180000 ms.
         */
        int method, maxWidth = 0, maxHeight = 0, timeout = 180 * 1000;

        String endpoint, requestType;

        Response.Listener<Bitmap> listener;

        Map<String, String> headers;

        Response.Listener<JSONObject> jsonListener;

        Response.ErrorListener errorListener;

        Bitmap.Config decodeConfig;

        public Builder(String endPoint) {
            // Plain concatenation with no separator: a base of "a/b" and an endPoint of "/c" give
            // "a/b/c".
            this.endpoint = App.getInstance().getAvatarUrl() + endPoint;
        }

        public Builder(String baseEndPoint, String endPoint) {
            // The same concatenation, but with a base chosen by the caller in place of the app's
            // avatar URL.
            this.endpoint = baseEndPoint + endPoint;
        }

        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }

        public Builder setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setListener(Response.Listener<Bitmap> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(Response.ErrorListener listener) {
            this.errorListener = listener;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setJsonListener(Response.Listener<JSONObject> listener) {
            this.jsonListener = listener;
            return this;
        }

        public Builder setRequestType(String requestType) {
            this.requestType = requestType;
            return this;
        }

        /**
         * decodeConfig has no setter, so the request always receives null for it; listeners and
         * sizes that were never set stay null and 0.
         */
        public AvatarDownloadService build() {
            return new AvatarDownloadService(this);
        }
    }
}
