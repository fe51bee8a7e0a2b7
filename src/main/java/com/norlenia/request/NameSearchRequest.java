/*
 * Runs a name search by passing a new DataRequest through the injected IRequestChain and reporting
 * the data left on it: non-null goes to onRequestComplete, null to onResponseError.
 */
package com.norlenia.request;

import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;

public class NameSearchRequest extends Request{
    private IRequestChain processor = null;
    public NameSearchRequest(String number, RequestListener<?> listener, IRequestChain processor) {
        super(listener);
        phoneNumber = number;
        this.processor = processor;
    }

    public void execute(){
        DataRequest nameDataRequest = new DataRequest();
        processor.processRequest(nameDataRequest);
        Object responseObject = nameDataRequest.getData();

        if(null != responseObject){
            listener.onRequestComplete(responseObject);
        }else{
            listener.onResponseError(responseObject);
        }
    }
}
