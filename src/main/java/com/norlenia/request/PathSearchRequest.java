/*
 * Delegates a path search for the number to a new PathSearchService on each execute, passing the
 * listener along so the service reports the results itself.
 */
package com.norlenia.request;

import com.norlenia.services.namesearch.PathSearchService;

public class PathSearchRequest extends Request{
    public PathSearchRequest(String phoneNumber,RequestListener<Object> listener) {
        super(listener);
        this.phoneNumber = phoneNumber;
        this.listener = listener;
    }

    public void execute(){
    	PathSearchService searchService = new PathSearchService();
        searchService.getPaths(phoneNumber, listener);
    }
}
