/*
 * Adapts call-log backup reads and clears to the request chain. The processor holds one request
 * parameter plus either a reader or a writer, and processRequest hands that parameter and the next
 * link to whichever it holds. The nested reader fills the DataRequest with logs fetched through
 * BackupCallLogDaoImpl. The nested writer fills it with the result of deleting logs and then
 * clears the AppRequestQueue cache. Both nested strategies answer false from shouldSearchNext.
 */
package com.norlenia.controller.processor;

import com.norlenia.backup.calllog.BackupQueryParam;
import com.norlenia.backup.calllog.ClearCallLogQueryParam;
import com.norlenia.controller.DataRequest;
import com.norlenia.controller.IRequestChain;
import com.norlenia.controller.reader.RequestDataReader;
import com.norlenia.controller.writer.RequestDataWriter;
import com.norlenia.request.RequestParam;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.storage.calllog.BackupCallLogDaoImpl;

public class BackupCallLogDBProcessor implements IRequestChain {

    private RequestParam mReqParam;
    private RequestDataReader mDataReader;
    private RequestDataWriter mDataWriter;
    private IRequestChain mNextInChain;

    public BackupCallLogDBProcessor(RequestParam reqParam, RequestDataReader dataReader) {
        mReqParam = reqParam;
        mDataReader = dataReader;
    }

    public BackupCallLogDBProcessor(RequestParam reqParam, RequestDataWriter dataWriter) {
        mReqParam = reqParam;
        mDataWriter = dataWriter;
    }

    @Override
    public void setNext(IRequestChain nextInChain) {
        mNextInChain = nextInChain;
    }

    @Override
    public void processRequest(DataRequest<?> data) {
        // The reader is checked first. With neither set, the request is dropped and the next link
        // is never reached. The parameter must be of the strategy's type argument, such as
        // BackupQueryParam for the read reader, or the generic bridge cast throws
        // ClassCastException.
        if (mDataReader != null) {
            mDataReader.execute(mReqParam, mNextInChain, data);
        } else if (mDataWriter != null) {
            mDataWriter.execute(mReqParam, mNextInChain, data);
        }
    }

    public static class CallLogReadDBRequestDataReader extends RequestDataReader<BackupQueryParam> {

        private BackupQueryParam mQueryParam;

        @Override
        public void execute(BackupQueryParam taskParam, IRequestChain nextInChain, DataRequest<?> data) {
            mQueryParam = taskParam;
            BackupCallLogDaoImpl callLogDaoImpl = new BackupCallLogDaoImpl();
            data.setData(callLogDaoImpl.fetchCallLogs(mQueryParam));

            processResult(data, nextInChain);
        }

        @Override
        protected boolean shouldSearchNext(Object data) {
            // With false, processResult never calls the next link, so the fetched logs end the
            // chain even when the result is null.
            return false;
        }
    }

    public static class CallLogClearDBRequestDataWriter extends RequestDataWriter<ClearCallLogQueryParam> {

        private ClearCallLogQueryParam mClearLogQueryParam;

        @Override
        public void execute(ClearCallLogQueryParam taskParam, IRequestChain nextInChain, DataRequest<?> data) {
            mClearLogQueryParam = taskParam;
            BackupCallLogDaoImpl callLogDaoImpl = new BackupCallLogDaoImpl();
            data.setData(callLogDaoImpl.deleteCallLogs(mClearLogQueryParam));
            // Runs after the delete has returned and before the result is passed on.
            AppRequestQueue.getInstance().clearCache();
            processResult(data, nextInChain);
        }

        @Override
        protected boolean shouldSearchNext(Object data) {
            return false;
        }
    }
}
