/*
 * Clears call-log data by passing a new DataRequest through the injected IRequestChain and
 * forwarding the data found on it afterwards, non-null to onRequestComplete and null to
 * onResponseError.
 */
package com.norlenia.request;

import com.norlenia.backup.calllog.ClearCallLogQueryParam;
import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;

public class DeleteCallLogRequest extends Request {
    private IRequestChain mProcessor = null;
    private ClearCallLogQueryParam mQueryParam = null;

    public DeleteCallLogRequest(ClearCallLogQueryParam queryParam , RequestListener<?> listener , IRequestChain processor){
        super(listener);
        mProcessor = processor;
        mQueryParam = queryParam;
    }

    @Override
    protected void execute() {
        DataRequest<ClearCallLogQueryParam> clearCallLogRequestData = new DataRequest();
        mProcessor.processRequest(clearCallLogRequestData);
        Object responseObject = clearCallLogRequestData.getData();

        // Success rests only on whether the chain set any data; any non-null object counts,
        // whatever its type or content.
        if(null != responseObject){
            listener.onRequestComplete(responseObject);
        }else{
            listener.onResponseError(responseObject);
        }

    }
}
