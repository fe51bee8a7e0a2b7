/*
 * Deletes entries from the device call log as one link of a request chain. The processor forwards
 * its parameter and next link to NativeCallLogRequestDataWriter. That writer chooses one of three
 * deletes through CallLogQueryHandler, based on the call type, contact number and selected-entry
 * list. It then calls processResult without changing the request's data.
 */
package com.norlenia.controller.processor;

import com.norlenia.backup.calllog.ClearCallLogQueryParam;
import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;
import com.norlenia.controller.writer.RequestDataWriter;
import com.norlenia.request.RequestParam;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.storage.calllog.CallLogQueryHandler;

public class NativeCallLogProcessor implements IRequestChain {

    private RequestParam mReqParam;
    private RequestDataWriter mDataWriter;
    private IRequestChain mNextInChain;

    public NativeCallLogProcessor(RequestParam reqParam,RequestDataWriter dataWriter) {
        mReqParam = reqParam;
        mDataWriter = dataWriter;
    }
    @Override
    public void setNext(IRequestChain nextInChain) {
        mNextInChain = nextInChain;
    }

    @Override
    public void processRequest(DataRequest<?> requestModel) {
        mDataWriter.execute(mReqParam,mNextInChain,requestModel);
    }

    public static class NativeCallLogRequestDataWriter extends RequestDataWriter<ClearCallLogQueryParam>{

        private ClearCallLogQueryParam mQueryParam;

        @Override
        public void execute(ClearCallLogQueryParam taskParm, IRequestChain nextInChain, DataRequest<?> data) {

            mQueryParam = taskParm;
            CallLogQueryHandler mQueryHandler = CallLogQueryHandler.newInstanceSync();

            // The branches are tried in order, and at most one delete runs. Example: type NONE, a
            // null number and an empty list fail the second test (empty list) and the third (list
            // not null), so nothing is deleted. Even so, processResult is still called.
            if( mQueryParam.getCallType() == CallLogQuery.CALL_TYPE_ALL && mQueryParam.getContactPhoneNumber() != null ){
                mQueryHandler.deleteCallsForContactNumber(mQueryParam.getCallType(),mQueryParam.getContactPhoneNumber());
            } else if((mQueryParam.getCallType() == CallLogQuery.CALL_TYPE_NONE ||
                    mQueryParam.getCallType() == CallLogQuery.CALL_TYPE_BLOCKED)&& mQueryParam.getClearCallLogModelList() !=null && !mQueryParam.getClearCallLogModelList().isEmpty()){
                mQueryHandler.deleteSelectedCallLog(mQueryParam.getClearCallLogModelList());
            }else if(mQueryParam.getContactPhoneNumber() == null && mQueryParam.getClearCallLogModelList() == null){
                mQueryHandler.deleteAllCallLog(mQueryParam.getCallType());
            }
            processResult(data,nextInChain);
        }

        @Override
        protected boolean shouldSearchNext(Object data) {
            // Answers true whatever the data holds.
            return true;
        }
    }
}
