/*
 * Wraps one stat log submission as a request. One of the constructors records the listener, an
 * optional payload map, an optional string parameter and the log type, and execute hands all four
 * to a new StatLoggerService.
 */
package com.norlenia.request;

import com.norlenia.services.statlogger.StatLoggerService;

import java.util.HashMap;

public class StatLoggerRequest extends Request {
    
    /**
     * Log type values that callers pass as statLogType. The constructors accept any int and do not
     * check it against these values.
     */
    public static final int STAT_LOG_TYPE_INSTALL = 1 ;
    public static final int STAT_LOG_TYPE_ACTIVEUSER = 2 ;
    
    private RequestListener<Object> mListener;
    private HashMap<String, String> mPayloadData = null;
    private int mStatLogType = 0;
    private String mParam = null;
    
    public StatLoggerRequest(RequestListener<Object> requestListener,
            HashMap<String, String> payLoad, int statLogType) {
        this(requestListener, payLoad, null, statLogType);
    }
    
    public StatLoggerRequest(RequestListener<Object> requestListener,
            String param, int statLogType) {
        this(requestListener, null, param, statLogType);
    }
    
    public StatLoggerRequest(RequestListener<Object> requestListener,
            HashMap<String, String> payLoad, String param, int statLogType) {
        super(requestListener);
        mListener = requestListener;
        mPayloadData = payLoad;
        mStatLogType = statLogType;
        mParam = param;
    }
    
    @Override
    protected void execute() {
        StatLoggerService statLoggerService = new StatLoggerService();
        statLoggerService.sendStatLog(mListener, mPayloadData, mStatLogType, mParam);
    }
    
}
