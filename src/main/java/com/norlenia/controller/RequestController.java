/*
 * Turns app actions into background work. request() runs a RequestParam through a RequestContext
 * strategy, while the other methods build a Request subclass and queue it on the shared
 * ThreadsExecutor pool. Block, unblock, sync, registration, email and gender requests get HIGH
 * priority. Stat requests are queued only when the network is up and are otherwise parked with
 * PendingRequestController. onDestroy shuts the pool down and drops both singletons, so later
 * calls build fresh ones.
 */
package com.norlenia.controller;

import android.content.Context;

import com.norlenia.logger.Logger;
import com.norlenia.model.BlockResponseModel;
import com.norlenia.model.BlockedContactModel;
import com.norlenia.request.BlockOrUnblockContactRequest;
import com.norlenia.request.PathSearchRequest;
import com.norlenia.request.PendingRequestController;
import com.norlenia.request.PostOnSocialNetworkRequest;
import com.norlenia.request.RegisterUserRequest;
import com.norlenia.request.Request;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.request.SocialMatchRequest;
import com.norlenia.request.StatLoggerRequest;
import com.norlenia.request.SyncWithPhonebookRequest;
import com.norlenia.request.UnsyncSocialContactsRequest;
import com.norlenia.request.UpdateUserEmailIDRequest;
import com.norlenia.request.UpdateUserGenderRequest;
import com.norlenia.request.UploadMatchedRequest;
import com.norlenia.request.strategy.RequestContext;
import com.norlenia.socials.BaseCommunity;
import com.norlenia.socials.SocialPostObject;
import com.norlenia.socials.UserSocialProfile;
import com.norlenia.ui.social.SocialAccountsScreen;
import com.norlenia.utils.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestController {
    private static volatile RequestController instance;

    /**
     * A lazy singleton built by double-checked locking on the volatile field; it locks
     * ThreadsExecutor.class, the same monitor ThreadsExecutor uses for its own instance.
     */
    public static RequestController getInstance() {
        if (instance == null) {
            synchronized (ThreadsExecutor.class) {
                if (instance == null) {
                    instance = new RequestController();
                }
            }
        }
        return instance;
    }

    /**
     * executeStrategy is called directly, so the strategy starts on the caller's thread rather
     * than going through addToQueue.
     */
    public void request(RequestParam param) {
        RequestContext requestContext = new RequestContext(param);
        requestContext.executeStrategy();
    }

    public void blockOrUnblockContact(Context mContext, String phoneNo, int action, RequestListener<BlockedContactModel> requestListener) {

        BlockOrUnblockContactRequest request = new BlockOrUnblockContactRequest(mContext, phoneNo, action, requestListener);
        // Priority matters because the pool's queue is a PriorityBlockingQueue, which hands
        // waiting tasks out by their natural ordering.
        request.setPriority(Request.Priority.HIGH);
        ThreadsExecutor.getInstance().addToQueue(request);
    }


    public void syncAllBlockNumbersFromServer(int action, RequestListener<BlockResponseModel> requestListener) {

        // Passes no context and an empty number, so the action code alone says what to do, e.g.
        // BlockOrUnblockContactDataController passes 3.
        BlockOrUnblockContactRequest request = new BlockOrUnblockContactRequest(null, "", action, requestListener);
        request.setPriority(Request.Priority.HIGH);
        ThreadsExecutor.getInstance().addToQueue(request);
    }

    /**
     * Stops the pool and clears this singleton, so the next getInstance returns a new controller
     * whose requests go to a newly built pool.
     */
    public void onDestroy() {
        Logger.info("RequestController :onDestroy :");
        ThreadsExecutor executor = ThreadsExecutor.getInstance();
        if (executor != null) {
            executor.stopDispatcher();
        }
        instance = null;
    }

    public void registerUser(RequestListener<Object> requestListener) {
        RegisterUserRequest request = new RegisterUserRequest(requestListener);
        request.setPriority(Request.Priority.HIGH);
        ThreadsExecutor.getInstance().addToQueue(request);
    }


    public void updateUserEmailID(RequestListener<Object> requestListener) {
        UpdateUserEmailIDRequest request = new UpdateUserEmailIDRequest(requestListener);
        request.setPriority(Request.Priority.HIGH);
        ThreadsExecutor.getInstance().addToQueue(request);
    }

    /**
     * Neither this method nor the social methods below call setPriority, so these requests keep
     * the priority that Request gives by default.
     */
    public void getPathsFromNameSearch(String name, RequestListener<Object> requestListener) {
        PathSearchRequest request = new PathSearchRequest(name, requestListener);
        ThreadsExecutor.getInstance().addToQueue(request);
    }


    public void matchSocialContacts(Context mContext, RequestListener<Object> requestListener) {
        SocialMatchRequest request = new SocialMatchRequest(mContext, requestListener);
        ThreadsExecutor.getInstance().addToQueue(request);
    }

    public void postOnSocialNetwork(Context mContext, SocialPostObject postObject, RequestListener<?> requestListener) {
        PostOnSocialNetworkRequest request = new PostOnSocialNetworkRequest(mContext, postObject, requestListener);
        ThreadsExecutor.getInstance().addToQueue(request);
    }

    public void syncMatchedContactsWIthPhonebook(Context mContext, Map<String, UserSocialProfile> selectedNodesMap, RequestListener<Object> requestListener) {
        SyncWithPhonebookRequest request = new SyncWithPhonebookRequest(mContext, selectedNodesMap, requestListener);
        ThreadsExecutor.getInstance().addToQueue(request);
    }

    public void unSyncSocialContacts(String accountID, BaseCommunity currentCommunity, RequestListener<Object> requestListener) {
        UnsyncSocialContactsRequest request = new UnsyncSocialContactsRequest(accountID, currentCommunity, requestListener);
        ThreadsExecutor.getInstance().addToQueue(request);
    }

    public void uploadMatchedContacts(List<SocialAccountsScreen.UploadSourceModel> uploadSourceModelList, Map<String, UserSocialProfile> matchedProfilesMap, RequestListener<Object> requestListener) {
        UploadMatchedRequest request = new UploadMatchedRequest(uploadSourceModelList, matchedProfilesMap, requestListener);
        ThreadsExecutor.getInstance().addToQueue(request);
    }

    public void sendStat(RequestListener<Object> requestListener, HashMap<String, String> map, int statType) {
        StatLoggerRequest request = new StatLoggerRequest(requestListener, map, statType);
        // When the network is available the request is queued at once; otherwise
        // PendingRequestController holds it, and it does not reach the pool in this call.
        if (Utilities.isNetworkAvailable()) {
            Logger.info("sendStat NW available");
            ThreadsExecutor.getInstance().addToQueue(request);
        } else {
            Logger.info("sendStat NW not available");
            PendingRequestController.getInstance().addPendingRequest(request);
        }
    }

    /**
     * Routes the request the same way as the map form, with the payload given as a ready-made
     * string.
     */
    public void sendStat(RequestListener<Object> requestListener, String dataToSend, int statType) {
        StatLoggerRequest request = new StatLoggerRequest(requestListener, dataToSend, statType);
        if (Utilities.isNetworkAvailable()) {
            Logger.info("sendStat NW available");
            ThreadsExecutor.getInstance().addToQueue(request);
        } else {
            Logger.info("sendStat NW not available");
            PendingRequestController.getInstance().addPendingRequest(request);
        }
    }
    public void updateUserGender(RequestListener<Object> requestListener) {
        UpdateUserGenderRequest request = new UpdateUserGenderRequest(requestListener);
        request.setPriority(Request.Priority.HIGH);
        ThreadsExecutor.getInstance().addToQueue(request);

    }
}
