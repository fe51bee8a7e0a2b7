/*
 * Blocks, unblocks and lists blocked numbers for the current user through synchronous requests
 * under "/users/<user number>/blocklist". The number acted on is fixed at construction. Each
 * method builds its path and queues a request that Gson parses into BlockResponseModel, with a
 * RequestFuture as both listeners. It then waits up to 180 seconds, returning null on timeout,
 * interruption or error. Because each call blocks, none should run on the thread that delivers
 * Volley responses. These three methods do not call the Listener or the requestSucceeded and
 * requestFailed hooks.
 */
package com.norlenia.services.block;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.norlenia.logger.Logger;
import com.norlenia.model.BlockResponseModel;
import com.norlenia.model.User;
import com.norlenia.services.AppRequestQueue;
import com.norlenia.services.AppService;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.request.RequestObjectFactory;
import com.norlenia.utils.Utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class BlockingService extends AppService {

    public interface Listener {

        public void blockingServiceSuccess(BlockResponseModel model);

        public void blockingServiceFailure(AppServiceError error);
    }

    private final String REST_RESOURCE = "/users/";

    private Listener _listener;

    private String TAG = BlockingService.class.getSimpleName();
    private String mNumberTobeBlocked;


    /**
     * numberTobeBlocked is appended unchanged to the block and unblock paths and is only logged by
     * fetchBlockList.
     */
    public BlockingService(String numberTobeBlocked,int type) {

        mNumberTobeBlocked = numberTobeBlocked;
        mRequestType = type;
    }



    @Override
    public void requestFailed(AppServiceError error) {
        if (_listener != null) {
            _listener.blockingServiceFailure(error);
        }

    }

    @Override
    public void requestSucceeded(Object responseObject) {
        // A response of another type would throw ClassCastException here before the listener is
        // reached; a null response is passed on as null.
        BlockResponseModel response = (BlockResponseModel) responseObject;
        if (_listener != null) {
            _listener.blockingServiceSuccess(response);
        }
    }

    public void setBlockServiceReqListener(Listener listener) {
        this._listener = listener;
    }

    private int mRequestType;
    private String KEY_NORMALIZED = "normalized";
    private String KEY_CC = "country_code";


    /*
     * if the number is not normalized, the normalized flag and the country
     * code are sent along with the service call
     */

    public BlockResponseModel blockContact(boolean normalized, String countryCode) {
        // Path example: if the user number after plus removal is 4712345678 and the blocked number
        // is 5551234, the path is "/users/4712345678/blocklist/5551234".
        final StringBuilder builder = new StringBuilder();

        builder.append(REST_RESOURCE)
                .append(Utilities.removePlusFromPhoneNo(User
                        .getInstance().getPhoneNumber())).append("/blocklist/").append(mNumberTobeBlocked);
        Map<String, String> params = new HashMap<String, String>();
        // Form parameters are sent only for a non-normalized number: blockContact(false, "47")
        // sends normalized=false and country_code=47, while blockContact(true, x) sends an empty
        // map and ignores countryCode.
        if (!normalized) {
            params.put(KEY_NORMALIZED, Boolean.valueOf(normalized).toString());
            params.put(KEY_CC, countryCode);
        }
        final Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type",
                "application/x-www-form-urlencoded");
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new RequestObjectFactory.Builder(builder.toString())
                .setMethod(Request.Method.PUT)
                .setJsonListener(future)
                .setClass(BlockResponseModel.class).setErrorListener(future)
                .setParams(params)
                .setHeaders(headers)
                .setRequestType("gson").build();
        AppRequestQueue
                .getInstance().addToRequestQueue(
                request);
        Object response;
        try {
            // 180000 ms is the same 180-second limit the other methods use.
            response = future.get(180000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | InterruptedException | ExecutionException e) {
            // Restores the interrupt flag cleared by future.get so callers up the stack can still
            // see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            Logger.debug(TAG, "Block Unsuccessful for :" + mNumberTobeBlocked);
            response = null;
        }

        // Casting a null response yields null, which callers must treat as failure.
        return (BlockResponseModel) response;
    }

    public BlockResponseModel unblockNumber(){

        BlockResponseModel response = null;

        String user = Utilities.removePlusFromPhoneNo(User
                .getInstance().getPhoneNumber());
        String requestedNO = mNumberTobeBlocked;
        // The raw RequestFuture makes get return Object, hence the cast below.
        RequestFuture future = RequestFuture.newFuture();
        // DELETE to the same blocklist path used for blocking, with no parameters or extra
        // headers.
        JsonObjectRequest request = new RequestObjectFactory.Builder( REST_RESOURCE + user +"/blocklist/"+ requestedNO)
                .setMethod(Request.Method.DELETE)
                .setJsonListener(future)
                .setClass(BlockResponseModel.class).setErrorListener(future)
                .setRequestType("gson").build();
        AppRequestQueue
                .getInstance().addToRequestQueue(
                request);
        try {
            response = (BlockResponseModel) future.get(180000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logger.debug(TAG, "Block Unsuccessful for :" + mNumberTobeBlocked);
        } catch (InterruptedException | ExecutionException e) {
            Logger.debug(TAG, "Un Block Unsuccessful for :" + mNumberTobeBlocked);
        }
        return response;
    }

    public BlockResponseModel fetchBlockList() {
        BlockResponseModel response = null;
        String user = Utilities.removePlusFromPhoneNo(User
                .getInstance().getPhoneNumber());
        RequestFuture future = RequestFuture.newFuture();
        // GET to the blocklist collection; the whole list comes back as one BlockResponseModel.
        JsonObjectRequest request = new RequestObjectFactory.Builder(REST_RESOURCE + user +"/blocklist")
                .setMethod(Request.Method.GET)
                .setJsonListener(future)
                .setClass(BlockResponseModel.class).setErrorListener(future)
                .setRequestType("gson").build();
        AppRequestQueue
                .getInstance().addToRequestQueue(
                request);
        try {
            response = (BlockResponseModel) future.get(180000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logger.debug(TAG, "Block Unsuccessful for :" + mNumberTobeBlocked);
        } catch (InterruptedException | ExecutionException e) {
            Logger.debug(TAG, "Fetching Blocked list failed");
        }
        return response;
    }

}
