/*
 * Callback pair through which requests report either a result or an error.
 */
package com.norlenia.request;

public interface RequestListener<T> {
	public void onRequestComplete(Object responseObject);
	public void onResponseError(Object responseObject);
}
