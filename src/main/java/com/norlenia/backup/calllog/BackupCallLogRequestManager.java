/*
 * Builds a high-priority call log backup query for the current user and hands it to
 * RequestController, which runs it through a RequestContext strategy; the listener receives a
 * Cursor.
 */
package com.norlenia.backup.calllog;

import android.database.Cursor;

import com.norlenia.controller.RequestController;
import com.norlenia.model.User;
import com.norlenia.request.Request;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;

public class BackupCallLogRequestManager {
    private RequestController requestController = null;
    private BackupQueryParam queryParam;

    public void loadCallLogs(int callType, long timeStamp,String conPhNo,
                             RequestListener<Cursor> requestListener) {
        // Kept in a field and replaced on each call, so it refers to the latest request.
        queryParam = new BackupQueryParam(new RequestParam
                .Builder(User.getInstance().getPhoneNumber(),
                RequestParam.REQUEST_BACKUP_CALLLOG, requestListener)
                .setPriority(Request.Priority.HIGH));
        queryParam.setCallType(callType);
        queryParam.setTimeStamp(timeStamp);
        // The page size is fixed here at 20 rows; callers cannot choose it.
        queryParam.setLimit(20);
        queryParam.setContactPhoneNumber(conPhNo);
        requestController = RequestController.getInstance();
        requestController.request(queryParam);
    }

}
