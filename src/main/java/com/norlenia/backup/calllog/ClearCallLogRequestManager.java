/*
 * Packs a call type, a contact number and a list of entries into a high-priority
 * REQUEST_CLEAR_CALLLOG_FULL param for the current user. It then passes that param to
 * RequestController, whose strategy reports an Integer back through the listener.
 */
package com.norlenia.backup.calllog;

import com.norlenia.controller.RequestController;
import com.norlenia.model.ClearCallLogModel;
import com.norlenia.model.User;
import com.norlenia.request.Request;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;

import java.util.ArrayList;

public class ClearCallLogRequestManager {
    private RequestController requestController = null;
    private ClearCallLogQueryParam queryParam;

    /**
     * Unlike the backup query, no limit or timestamp is set; the whole list travels in one param.
     */
    public void clearCallLogs(int callType,String conPhNo,ArrayList<ClearCallLogModel> clearCallLogModelList,
                             RequestListener<Integer> requestListener) {
        queryParam = new ClearCallLogQueryParam(new RequestParam
                .Builder(User.getInstance().getPhoneNumber(),
                RequestParam.REQUEST_CLEAR_CALLLOG_FULL, requestListener)
                .setPriority(Request.Priority.HIGH));
        queryParam.setCallType(callType);
        queryParam.setContactPhoneNumber(conPhNo);
        queryParam.setClearCallLogModelList(clearCallLogModelList);
        requestController = RequestController.getInstance();
        requestController.request(queryParam);
    }

}
