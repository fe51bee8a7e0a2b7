/*
 * Pairs an int request type with a payload of type T; setData casts without a check, so a wrong
 * type fails only where getData's result is used as T.
 */
package com.norlenia.controller;

public class DataRequest<T> {
    private int requestType;
    private T requestData;

    public DataRequest(int requestType) {
        this.requestType = requestType;
    }

    public DataRequest() {
    }

    public int getRequestType() {
        return requestType;
    }

    public T getData() {
        return requestData;
    }

    public void setData(Object requestData) {
        this.requestData = (T) requestData;
    }
}
