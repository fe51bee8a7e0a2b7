/*
 * Base for strategies that look data up locally first and then, when needed, on the network.
 * Subclasses' execute queues a request built with mRequestListener and the processor chain. That
 * listener passes a local result to the caller and calls requestDataOnNetwork when
 * shouldSearchNext allows; an error goes straight to requestDataOnNetwork. mRequestParam carries
 * the caller's listener, which notifyToListener reads on each call.
 */
package com.norlenia.request.strategy;

import com.android.volley.ServerError;
import com.norlenia.controller.IRequestChain;
import com.norlenia.model.AvatarModel;
import com.norlenia.model.ContactModel;
import com.norlenia.request.PendingRequestController;
import com.norlenia.request.Request;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.services.AppServiceError;

import java.util.Calendar;

public abstract class RequestStrategy {

    protected IRequestChain mProcessor = null;

    /**
     * Set per request type in RequestContext; when true, shouldSearchNext lets old contact details
     * or path-backed avatars still go to the network.
     */
    protected boolean mCheckFullPath = false;

    public RequestParam mRequestParam = null;

    public RequestStrategy(RequestParam requestParam, boolean checkFullPath) {
        this.mRequestParam = requestParam;
        mCheckFullPath = checkFullPath;
    }

    protected abstract void execute();

    public abstract void requestDataOnNetwork(final Object oldData);

    protected IRequestChain getProcessor() {
        return mProcessor;
    }

    public void setProcessor(IRequestChain processor) {
        this.mProcessor = processor;
    }

    protected void addToPendingQueue() {
        // Only IMMEDIATE requests are kept; the listener is cleared first, so a later retry of
        // this strategy notifies no one.
        if (mRequestParam.getPriority() == Request.Priority.IMMEDIATE) {
            mRequestParam.setListener(null);
            PendingRequestController.getInstance().addPendingRequest(this);
        }
    }

    protected void notifyToListener(Object data) {
        final RequestListener listener = mRequestParam.getListener();
        if (listener != null) {
            if (data != null) {
                if (data instanceof ServerError) {
                    listener.onResponseError(data);
                } else if (data instanceof AppServiceError) {
                    listener.onResponseError(data);
                } else {
                    listener.onRequestComplete(data);
                }
            } else {
                // Null data counts as an error for the caller.
                listener.onResponseError(data);
            }
        }
    }

    protected RequestListener<?> mRequestListener = new RequestListener<Object>() {

        @Override
        public void onRequestComplete(Object data) {
            notifyToListener(data);
            if (shouldSearchNext(data)) {
                requestDataOnNetwork(data);
            }
        }

        @Override
        public void onResponseError(Object error) {
            // The error object arrives in requestDataOnNetwork as oldData.
            requestDataOnNetwork(error);
        }
    };

    protected boolean shouldSearchNext(Object data) {
        // Null data means nothing was found locally, so the network is tried. Contact details go
        // on only with full path and a usedTimeStamp past the limit. An avatar goes on when it has
        // no bitmap, or has one with a path while full path is set. Any other type stops here.
        boolean checkNextLocation = true;
        if (data != null) {
            if (data instanceof ContactModel) {
                ContactModel contactModel = (ContactModel) data;
                long currTs = Calendar.getInstance().getTimeInMillis();
                // cached contact details are refreshed after six hours
                if (mCheckFullPath && (currTs - contactModel.getUsedTimeStamp() > 21600000L)) {
                    return checkNextLocation;
                }
            } else if (data instanceof AvatarModel) {
                AvatarModel avatarModel = (AvatarModel) data;
                boolean isAvatarPresent = avatarModel.getBitmap() != null ? true : false;
                if (isAvatarPresent) {
                    if (avatarModel.getPath() != null && mCheckFullPath) {
                        return checkNextLocation;
                    }
                } else {
                    return checkNextLocation;
                }
            }
            checkNextLocation = false;
        }
        return checkNextLocation;
    }

}
