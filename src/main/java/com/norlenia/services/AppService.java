/*
 * Base for services that act as Volley's success and error listeners and pass each outcome on to
 * an AppServiceListener set through setListener. Volley errors are logged and wrapped in
 * AppServiceError before they are passed on. With no listener set, results are dropped after
 * logging. Subclasses implement requestSucceeded and requestFailed and can register themselves as
 * the listener.
 */
package com.norlenia.services;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlenia.logger.Logger;

public abstract class AppService implements AppServiceListener, Response.Listener,
        Response.ErrorListener {

    public static final String STRING = "string";
    public static final String JSON = "json";
    public static String GZIP = "gzip";
    public static final String JSONARRAY = "jsonarray";
    public static final String GSON = "gson";
    public static final String GSONAUTHTOKEN = "gsonauthtokenrequest";

    private AppServiceListener mListener;

    public void setListener(AppServiceListener listener) {
        this.mListener = listener;
    }

    /**
     * Ignores the tag and returns AppRequestQueue.getSequenceNumber(), which is 0.
     */
    public int getrequestStatusInQueue(final String requestTag) {
        return AppRequestQueue.getSequenceNumber();
    }

    @Override
    public abstract void requestFailed(AppServiceError networkError);

    /**
     * The error is logged even when no listener is set; the wrapper is built only when a listener
     * is there to receive it.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.error(error.getMessage(), error);
        if (mListener != null) {

            // The VolleyError is passed as the cause; its networkResponse is copied into this
            // wrapper's own field.
            final AppServiceError networkError = new AppServiceError(error);
            mListener.requestFailed(networkError);

        }
    }

    @Override
    public void onResponse(Object response) {
        if (mListener != null) {
            mListener.requestSucceeded(response);
        }
    }

    @Override
    public abstract void requestSucceeded(Object data);

    /**
     * Calls this object's own requestFailed with a fixed message, not mListener's.
     */
    public Runnable runnableErrorPost = new Runnable() {

        @Override
        public void run() {
            requestFailed(new AppServiceError("service unavialable"));
        }
    };

    /**
     * The values match Volley's Request.Method codes, so they can be passed wherever Volley
     * expects a method code.
     */
    public interface Method {

        int DEPRECATED_GET_OR_POST = -1;
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
        int HEAD = 4;
        int OPTIONS = 5;
        int TRACE = 6;
        int PATCH = 7;

    }

}
