/*
 * Sends a byte array as a multipart form upload through Volley, and on success reports the fixed
 * string "Uploaded" instead of the server's body. The nested Builder collects the endpoint
 * (prefixed with the app's avatar base URL), method, timeout, listeners, headers and bytes, and
 * build() hands them all to the constructor. The constructor fixes the boundary, adds the file
 * part and installs a TokenRetryPolicy. Extra text fields can then be added with addStringBody
 * before Volley calls getBody. Headers are rebuilt on every getHeaders call, each time with the
 * current user token.
 */
package com.norlenia.services.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.norlenia.App;
import com.norlenia.model.User;
import com.norlenia.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;

public class MultipartUploadRequest extends Request<String> implements TokenRetryPolicy.TokenRequest {

    private static final String FILE_PART_NAME = "file";
    private final Map<String, String> mStringPart;
    private final Response.Listener<String> mListener;
    private final ByteArrayBody mFilePart;
    private final Map<String, String> mHeaders;
    HttpEntity httpentity;
    MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
    /**
     * The boundary is generated once per request and is used by both the entity builder and
     * getBodyContentType; the two must carry the same value or the server cannot split the parts.
     */
    private String mBoundary = "--" + System.currentTimeMillis();

    public MultipartUploadRequest(Builder builder) {
        super(builder.method, builder.endpoint, builder.errorListener);
        mListener = builder.listener;
        mHeaders = builder.headers;
        // The part's filename comes from the current user's phone number passed through
        // Utilities.removePlusFromPhoneNo, not from the caller.
        mFilePart = new ByteArrayBody(builder.imageToUpload,
                Utilities.removePlusFromPhoneNo(User.getInstance().getPhoneNumber()));
        multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntity.setBoundary(mBoundary);
        // mStringPart is still empty at this point, so buildMultipartEntity adds only the file
        // part; text fields arrive later through addStringBody.
        mStringPart = new HashMap<>();
        buildMultipartEntity();
        // The request passes itself as the TokenRequest, together with the builder's timeout, 2
        // and 2.0F.
        setRetryPolicy(new TokenRetryPolicy(this, builder.timeout, 2, 2.0F));

    }

    /**
     * Call this before Volley asks for the body, because getBody builds the entity from
     * multipartEntity at that moment.
     */
    public void addStringBody(String param, String value) {
        mStringPart.put(param, value);
        // the entity is already built in the constructor, so add the part directly
        multipartEntity.addTextBody(param, value);
    }

    private void buildMultipartEntity() {
        multipartEntity.addPart(FILE_PART_NAME, mFilePart);
        for (Map.Entry<String, String> entry : mStringPart.entrySet()) {
            multipartEntity.addTextBody(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on each call: caller headers are copied first and Authorization is
        // put afterwards, so the user token replaces any caller-supplied Authorization.
        Map<String, String> headers = new HashMap<>();
        if (mHeaders != null) {
            headers.putAll(mHeaders);
        }
        headers.put("Authorization", User.getInstance().getToken());
        if (Utilities.getCurrentAuthType() == 2) {
            headers.put("authType", "1");
        }
        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // The entity is rebuilt on every call, so a retried request resends the same parts
            // plus any text fields added since.
            httpentity = multipartEntity.build();
            httpentity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The response body is ignored: a success delivers the literal "Uploaded" with whatever
        // cache entry the request already holds.
        return Response.success("Uploaded", getCacheEntry());
    }

    @Override
    protected void deliverResponse(String response) {
        // mListener is used without a null check, so Builder.setListener must have been called.
        mListener.onResponse(response);
    }

    @Override
    public void fetchNewTokenIfExpired() throws AuthFailureError {
        // getHeaders reads User.getToken on every call, so once an expired token is cleared, the
        // next header build carries whatever token is current.
        User.getInstance().clearTokenIfExpired();
        getHeaders().put("Authorization",
                User.getInstance().getToken());
        if (Utilities.getCurrentAuthType() == 2) {
            getHeaders().put("authType", "1");
        }
    }

    public static class Builder {
        String endpoint;
        int method;
        /**
         * Default timeout handed to the retry policy; method stays 0, which is Volley's GET,
         * unless setMethod is called.
         */
        int timeout = 150000;
        Response.ErrorListener errorListener;
        Response.Listener<String> listener;
        Map<String, String> headers;
        Class<?> clazz;

        byte[] imageToUpload;
        String requestType;

        public Builder(String endPoint) {
            // The path is appended to the avatar base URL with no separator, so one of the two
            // strings must carry the slash.
            endpoint = App.getInstance().getAvatarUrl() + endPoint;
        }

        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setErrorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Builder setListener(Response.Listener<String> listener) {
            this.listener = listener;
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

        public Builder setImageToUpload(byte[] imageToUpload) {
            this.imageToUpload = imageToUpload;
            return this;
        }

        public Builder setRequestType(String requestType) {
            this.requestType = requestType;
            return this;
        }

        public MultipartUploadRequest build() {
            return new MultipartUploadRequest(this);
        }
    }
}
