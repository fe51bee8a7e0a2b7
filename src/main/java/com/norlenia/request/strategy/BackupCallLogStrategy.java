package com.norlenia.request.strategy;

import android.database.MatrixCursor;

import com.norlenia.backup.calllog.BackupQueryParam;
import com.norlenia.controller.ThreadsExecutor;
import com.norlenia.model.BackupCallLogModel;
import com.norlenia.request.BackupCallLogLoadRequest;
import com.norlenia.request.RequestParam;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.backupcalllog.BackupCallLogDownloadService;
import com.norlenia.storage.calllog.BackupCallLogDaoImpl;

import java.util.List;

/**
 * Reads backed-up call logs from the local database. A page the local table cannot fill goes on to
 * the server's backup, whose calls are stored locally and handed on as a second page.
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
     * fetchCallLogs left the shortfall as the limit and the oldest date read as the timestamp, so
     * the server is asked for that many calls before it. The page has the local query's columns.
     */
    @Override
    public void requestDataOnNetwork(Object oldData) {
        BackupCallLogDownloadService downloadService = new BackupCallLogDownloadService();
        downloadService.setCallDetailReqListener(new BackupCallLogDownloadService.Listener() {
            @Override
            public void callDetailReceived(List<BackupCallLogModel> callList) {
                if (callList != null && !callList.isEmpty()) {
                    saveToHolaaDB(callList);
                    MatrixCursor cursor = new MatrixCursor(new String[]{"number", "date", "type", "duration", "name"});
                    for (BackupCallLogModel model : callList) {
                        cursor.addRow(new Object[]{model.getNumber(), model.getDate(), model.getCall_type(),
                                model.getDuration(), model.getCachedName()});
                    }
                    notifyToListener(cursor);
                }
            }

            @Override
            public void callDetailRequestFailed(AppServiceError error) {
                // The local page has been handed on already.
            }
        });
        downloadService.getCallDetail((BackupQueryParam) mRequestParam, false);
    }

    @Override
    protected boolean shouldSearchNext(Object data) {
        // Only a local page short of its size continues to the server.
        return ((BackupQueryParam) mRequestParam).getLimit() > 0;
    }
}
