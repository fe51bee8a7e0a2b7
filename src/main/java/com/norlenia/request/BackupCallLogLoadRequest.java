/*
 * Runs a backup call-log load by passing a new DataRequest through the injected IRequestChain
 * processor and reporting the data left on it: non-null data goes to onRequestComplete, null to
 * onResponseError.
 */
package com.norlenia.request;

import com.norlenia.backup.calllog.BackupQueryParam;
import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;

public class BackupCallLogLoadRequest extends Request {
    private IRequestChain mProcessor = null;
    private BackupQueryParam mQueryParam = null;

    public BackupCallLogLoadRequest(BackupQueryParam queryParam , RequestListener<?> listener , IRequestChain processor){
        super(listener);
        mProcessor = processor;
        mQueryParam = queryParam;
    }

    @Override
    protected void execute() {
        DataRequest<BackupQueryParam> backupRequestData = new DataRequest();
        // The data is read as soon as processRequest returns, so only what the chain sets before
        // returning is reported.
        mProcessor.processRequest(backupRequestData);
        Object responseObject = backupRequestData.getData();

        if(null != responseObject){
            listener.onRequestComplete(responseObject);
        }else{
            listener.onResponseError(responseObject);
        }

    }
}
