/*
 * A pair of callbacks a service uses to report a request's success or failure.
 */
package com.norlenia.services;

public interface AppServiceListener {

    void requestSucceeded(Object requestResponse);

    void requestFailed(AppServiceError networkError);

}
