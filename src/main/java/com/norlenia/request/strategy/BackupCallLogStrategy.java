package com.norlenia.request.strategy;

import com.norlenia.backup.calllog.BackupQueryParam;
import com.norlenia.controller.ThreadsExecutor;
import com.norlenia.model.BackupCallLogModel;
import com.norlenia.request.BackupCallLogLoadRequest;
import com.norlenia.request.RequestParam;
import com.norlenia.storage.calllog.BackupCallLogDaoImpl;

import java.util.List;

/**
 * Reads backed-up call logs from the local database only. There is no network step.
 */
public class BackupCallLogStrategy extends RequestStrategy {
    
    public BackupCallLogStrategy(RequestParam requestParam, boolean checkFullPath) {
        super(requestParam, checkFullPath);
    }

    @Override
    protected void execute() {
        // mRequestParam must be a BackupQueryParam, or the cast throws ClassCastException.
        BackupCallLogLoadRequest callLogLoadRequest = new BackupCallLogLoadRequest((BackupQueryParam) mRequestParam, mRequestListener, getProcessor());
        callLogLoadRequest.setPriority(mRequestParam.getPriority());
        ThreadsExecutor.getInstance().addToQueue(callLogLoadRequest);
    }

    private void saveToHolaaDB(final List<BackupCallLogModel> callLogModelList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new BackupCallLogDaoImpl().backUpCallLogs(callLogModelList, false);
            }
        }).start();
    }

    /**
     * Does nothing, so a local failure never reaches the server.
     */
    @Override
    public void requestDataOnNetwork(Object oldData) {
    }

    @Override
    protected boolean shouldSearchNext(Object data) {
        // Never continues past the local result.
        return false;
    }
}
