package com.norlenia.request.strategy;

import com.norlenia.backup.calllog.ClearCallLogQueryParam;
import com.norlenia.controller.ThreadsExecutor;
import com.norlenia.request.DeleteCallLogRequest;
import com.norlenia.request.RequestParam;
import com.norlenia.services.clearcalllog.ClearCallLogService;

/**
 * Clears call logs through the processor chain, then, with checkFullPath, on the server too.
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

    /**
     * With the server step to come, the caller hears only from it (ClearCallLogService calls the
     * listener when the request ends), so a list reloaded on that answer cannot fetch the cleared
     * calls back from the server's backup first.
     */
    @Override
    protected void notifyToListener(Object data) {
        if (!mCheckFullPath) {
            super.notifyToListener(data);
        }
    }

    /**
     * The same clear on the server; offline, ClearCallLogService queues it for
     * ClearCallLogIntentService. Its listener is the caller's, called when the request ends.
     */
    @Override
    public void requestDataOnNetwork(Object oldData) {
        new ClearCallLogService().clearCallDetail((ClearCallLogQueryParam) mRequestParam);
    }

    @Override
    protected boolean shouldSearchNext(Object data) {
        // The server step follows the local one whenever checkFullPath is set.
        return mCheckFullPath;
    }
}
