package com.norlenia.services;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class AppServiceError extends VolleyError {

    /**
     * This field hides VolleyError's field of the same name. Code holding only a VolleyError
     * reference reads the superclass field instead.
     */
    public final NetworkResponse networkResponse;

    public AppServiceError() {

        networkResponse = null;
    }

    /**
     * Creates a new exception with the given message.
     *
     * @param exceptionMessage the message to use for the exception
     */
    public AppServiceError(String exceptionMessage) {
        super(exceptionMessage);
        networkResponse = null;
    }

    /**
     * Creates a new exception with the given message and root cause.
     *
     * @param exceptionMessage  the message to use for the exception
     * @param reason            the root cause of the exception
     */
    public AppServiceError(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
        networkResponse = null;
    }

    /**
     * Creates a new exception with the given root cause.
     *
     * @param reason  the root cause of the exception
     */
    public AppServiceError(Throwable reason) {
        super(reason);
        networkResponse = reason instanceof VolleyError ? ((VolleyError) reason).networkResponse : null;
    }

    /**
     * No message is set; only the response is kept.
     */
    public AppServiceError(NetworkResponse response) {
        networkResponse = response;
    }
}
