package com.norlenia.request.strategy;

import com.norlenia.backup.calllog.ClearCallLogQueryParam;
import com.norlenia.controller.ThreadsExecutor;
import com.norlenia.request.DeleteCallLogRequest;
import com.norlenia.request.RequestParam;

/**
 * Clears call logs through the processor chain only. There is no network step.
 */
public class ClearCallLogStrategy extends RequestStrategy {
    
    public ClearCallLogStrategy(RequestParam requestParam, boolean checkFullPath) {
        super(requestParam, checkFullPath);
    }

    @Override
    protected void execute() {
        // mRequestParam must be a ClearCallLogQueryParam, or the cast throws.
        DeleteCallLogRequest callLogRequest = new DeleteCallLogRequest((ClearCallLogQueryParam) mRequestParam,
                mRequestListener, getProcessor());
        callLogRequest.setPriority(mRequestParam.getPriority());
        ThreadsExecutor.getInstance().addToQueue(callLogRequest);
    }

    @Override
    public void requestDataOnNetwork(Object oldData) {
    }

    @Override
    protected boolean shouldSearchNext(Object data) {
        // Never goes to the network after the local step.
        return false;
    }
}
