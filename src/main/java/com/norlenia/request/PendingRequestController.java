/*
 * Holds deferred work in one lazily created shared map and replays it on a background thread.
 * Strategies are keyed by phone number plus strategy class name, so a second strategy of the same
 * class for the same number is ignored while one is queued. Plain requests get a unique timestamp
 * key that is also stored on the request. processPendingRequests removes each entry by that same
 * key before resuming it: strategies through requestDataOnNetwork(null), requests through execute.
 */
package com.norlenia.request;

import com.norlenia.logger.Logger;
import com.norlenia.request.strategy.RequestStrategy;

import java.util.concurrent.ConcurrentHashMap;

public class PendingRequestController {
    private static PendingRequestController mInstance = null;
    private ConcurrentHashMap<String , Object> mRequestQueue = null;

    private PendingRequestController(){
        Logger.info("PendingRequestController init done");
        mRequestQueue = new ConcurrentHashMap();
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static PendingRequestController getInstance(){
        if(null == mInstance){
            mInstance = new PendingRequestController();
        }
        return mInstance;
    }

    public void addPendingRequest(RequestStrategy strategy){
        String key = getRequestKey(strategy);
        // An entry already under this key is kept and the new strategy is dropped, not swapped in.
        if(!mRequestQueue.containsKey(key)){
            Logger.info("PendingRequestController addPendingRequest, key is : "+ key);
            mRequestQueue.put(key, strategy);
        }
    }

    public void addPendingRequest(Request request){
        // Two requests added in the same millisecond get distinct keys; the later one takes the next free value.
        long time = System.currentTimeMillis();
        String key = Long.toString(time);
        request.setRequestKey(key);
        // setRequestKey is repeated inside the loop so the key stored on the request always equals
        // the map key that processPendingRequests removes by.
        while (mRequestQueue.putIfAbsent(key, request) != null) {
            key = Long.toString(++time);
            request.setRequestKey(key);
        }
        Logger.info("PendingRequestController addPendingRequest, key is : "+ key);
    }

    private String getRequestKey(RequestStrategy strategy){
        // Concatenated with no separator: number "123" and class "AbcStrategy" give
        // "123AbcStrategy"; a null number becomes the text "null".
        return strategy.mRequestParam.getPhoneNumber() + strategy.getClass().getSimpleName();
    }

    public boolean isEmpty(){
        return (mRequestQueue.size() == 0);
    }

    public void processPendingRequests(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Removing while iterating is allowed for ConcurrentHashMap; its iterator is
                // weakly consistent, so entries added during the run may or may not be processed
                // in it.
                for (Object object : mRequestQueue.values()) {
                    if(object instanceof RequestStrategy){
                        RequestStrategy strategy = (RequestStrategy) object;
                        String key = getRequestKey(strategy);
                        Logger.info("PendingRequestController process, key is: "+ key);
                        // Removal comes before resuming, so a strategy that re-queues itself
                        // during its run is stored again instead of being treated as a duplicate.
                        mRequestQueue.remove(key);

                        //resume request
                        strategy.requestDataOnNetwork(null);
                    }else if (object instanceof Request){
                        Request request = (Request) object;
                        String key = request.getRequestKey();
                        Logger.info("PendingRequestController process, key is: "+ key);
                        mRequestQueue.remove(key);

                        // Requests run one after another on this background thread.
                        request.execute();
                    }
                }
            }
        }).start();
    }
}
