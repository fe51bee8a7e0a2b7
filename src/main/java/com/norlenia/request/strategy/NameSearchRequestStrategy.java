/*
 * Runs a name search. The queued phonebook lookup returns a NameSearchResponseList, and the server
 * is asked next only for full-path requests or after the lookup reports an error. Each server page
 * is merged by phone number into the list's hash map; the list's offset becomes the next paging
 * token, and its contact detail holds only the newest page. Offline, or after a failed request,
 * the existing list gets offset -1, and a failure with earlier results also shows a toast.
 */
package com.norlenia.request.strategy;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.controller.ThreadsExecutor;
import com.norlenia.model.NameSearchContactModel;
import com.norlenia.model.NameSearchResponseList;
import com.norlenia.request.NameSearchRequest;
import com.norlenia.request.RequestParam;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.namesearch.NameSearchService;
import com.norlenia.utils.Utilities;

import java.util.HashMap;

public class NameSearchRequestStrategy extends RequestStrategy {

    public NameSearchRequestStrategy(RequestParam requestParam, boolean checkFullPath) {
        super(requestParam, checkFullPath);
    }

    @Override
    public void execute() {
        NameSearchRequest nameSearchRequest = new NameSearchRequest(mRequestParam.getPhoneNumber(), mRequestListener,
                getProcessor());
        nameSearchRequest.setPriority(mRequestParam.getPriority());
        ThreadsExecutor.getInstance().addToQueue(nameSearchRequest);
    }

    @Override
    public void requestDataOnNetwork(final Object oldData) {
        if (Utilities.isNetworkAvailable()) {
            // Paging starts at 0 when there are no earlier results; otherwise the offset from the
            // previous page is sent.
            long pagingToken = 0;
            if (oldData != null) {
                pagingToken = ((NameSearchResponseList) oldData).getOffset();
            }

            NameSearchService nameSearchService = new NameSearchService(pagingToken);
            nameSearchService.setNameSearchReqListener(new NameSearchService.Listener() {

                @Override
                public void nameSearchResponseReceived(NameSearchResponseList nameSearchResultList) {
                    onNameSearchResponseReceivedFromServer(nameSearchResultList, oldData);
                }

                @Override
                public void nameSearchRequestFailed(AppServiceError error) {
                    onNameSearchRequestFailed(error, oldData);
                }
            });
            nameSearchService.getContacts(Utilities.removePlusFromPhoneNo(mRequestParam.getPhoneNumber()), false);
        } else {
            // Offline there is no pending retry: the caller gets the old results with offset -1,
            // or null, which notifyToListener reports as an error.
            if (oldData != null) {
                ((NameSearchResponseList) oldData).setOffset(-1);
            }
            notifyToListener(oldData);
        }
    }

    private void onNameSearchResponseReceivedFromServer(final NameSearchResponseList newList, final Object oldData) {
        if (newList != null) {
            NameSearchResponseList nameSearchResponseList = null;
            if (oldData != null) {
                nameSearchResponseList = ((NameSearchResponseList) oldData);
            } else {
                nameSearchResponseList = new NameSearchResponseList();
                nameSearchResponseList.init();
            }
            final HashMap<String, NameSearchContactModel> contactResultsHashMap = nameSearchResponseList
                    .getContactResultsHashMap();
            // Numbers get their plus sign back before lookup, so keys match entries kept in plus
            // form; a repeated number is merged into the existing entry rather than added again.
            for (NameSearchContactModel model : newList.getContactDetail()) {
                model.setPhoneNumber(Utilities.addPlusToPhoneNo(model.getPhoneNumber()));
                final NameSearchContactModel contactModelHash = contactResultsHashMap.get(model.getPhoneNumber());
                if (contactModelHash != null) {
                    contactModelHash.mergeContact(model);
                    contactResultsHashMap.put(model.getPhoneNumber(), contactModelHash);
                } else {
                    contactResultsHashMap.put(model.getPhoneNumber(), model);
                }
            }
            nameSearchResponseList.setOffset(newList.getOffset());
            // The map keeps every page's contacts, while the contact detail list is replaced with
            // this page's entries only.
            nameSearchResponseList.setContactDetail(newList.getContactDetail());
            notifyToListener(nameSearchResponseList);
        }
    }

    private void onNameSearchRequestFailed(VolleyError error, Object data) {
        if (data != null) {
            ((NameSearchResponseList) data).setOffset(-1);
            // A 406 or 429 shows the search-limit message; a 404 or no response shows nothing; any
            // other status, or a cause that is not a ServerError, shows the no-result message.
            if (error.getCause() instanceof ServerError) {
                NetworkResponse response = ((ServerError) error.getCause()).networkResponse;
                if (response != null && (response.statusCode == 406 || response.statusCode == 429)) {
                    String errorMsg = App.getInstance().getApplicationContext().getResources()
                            .getString(R.string.err_name_search_limit_exceed);
                    showErrorMsg(errorMsg);
                } else if (response != null && response.statusCode != 404) {
                    String errorMsg = App.getInstance().getApplicationContext().getResources()
                            .getString(R.string.err_no_result_found_on_server);
                    showErrorMsg(errorMsg);
                }
            } else {
                String errorMsg = App.getInstance().getApplicationContext().getResources()
                        .getString(R.string.err_no_result_found_on_server);
                showErrorMsg(errorMsg);
            }
            notifyToListener(data);
        } else {
            // With no earlier results the AppServiceError itself is passed on and reaches the
            // caller's onResponseError.
            notifyToListener(error);
        }
    }

    private void showErrorMsg(final String errorMsg) {
        // The toast is posted to the main looper so it is shown on the UI thread, whichever thread
        // delivered the failure.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Utilities.showToastAtCenter(errorMsg);
            }
        });
    }

    @Override
    protected boolean shouldSearchNext(Object data) {
        // Without full path, a successful phonebook lookup ends the search; onResponseError still
        // goes on to the server either way.
        if (mCheckFullPath) {
            return true;
        }
        return false;
    }
}
