/*
 * Fetches a contact's details. The queued local lookup runs through the processor chain, and its
 * result may lead on to requestDataOnNetwork. Online, the server's contact is stored locally when
 * it has a name, then merged into the local model before the caller gets it. Offline or on
 * failure, the caller gets the local model, or the error when there is none, and the request may
 * be queued for a retry.
 */
package com.norlenia.request.strategy;

import com.android.volley.NetworkResponse;
import com.norlenia.controller.ThreadsExecutor;
import com.norlenia.model.ContactModel;
import com.norlenia.request.ContactDetailRequest;
import com.norlenia.request.RequestParam;
import com.norlenia.services.AppServiceError;
import com.norlenia.services.contactdetail.ContactDetailService;
import com.norlenia.storage.contactdetail.ContactDaoImpl;
import com.norlenia.utils.Utilities;
import com.norlenia.utils.Validation;

import java.util.ArrayList;

public class DetailRequestStrategy extends RequestStrategy {

    public DetailRequestStrategy(RequestParam requestParam, boolean checkFullPath) {
        super(requestParam, checkFullPath);
    }

    @Override
    public void execute() {
        ContactDetailRequest contactDetailRequest = new ContactDetailRequest(mRequestParam.getPhoneNumber(), mRequestListener, getProcessor());
        contactDetailRequest.setPriority(mRequestParam.getPriority());
        ThreadsExecutor.getInstance().addToQueue(contactDetailRequest);
    }

    @Override
    public void requestDataOnNetwork(final Object oldData) {

        if (Utilities.isNetworkAvailable()) {
            ContactDetailService contactDetailService = new ContactDetailService();
            contactDetailService.setContactDetailReqListener(new ContactDetailService.Listener() {

                @Override
                public void contactDetailRequestFailed(AppServiceError error) {
                    onContactDetailRequestFailed(error, oldData);
                }

                @Override
                public void contactDetailReceived(ContactModel contactModel) {
                    onContactDetailReceivedFromServer(contactModel, oldData);
                }
            });
            // The service gets the number without its plus sign; onContactDetailReceivedFromServer
            // puts it back on the returned model.
            contactDetailService.getContactDetail(Utilities.removePlusFromPhoneNo(mRequestParam.getPhoneNumber()), false);

        } else {
            // Offline, the local result is passed on unchanged, and the request is queued as
            // pending when its priority allows.
            notifyToListener(oldData);
            addToPendingQueue();
        }
    }

    private void onContactDetailReceivedFromServer(ContactModel newModel, Object oldData) {
        if (newModel != null) {
            newModel.setPhoneNumber(Utilities.addPlusToPhoneNo(newModel.getPhoneNumber()));
            saveContactDetailToHolaaDB(newModel);
            if (oldData != null) {
                ContactModel contactModel = (ContactModel) oldData;
                // The caller gets the local model merged with the server's data, not the server
                // model on its own.
                contactModel.mergeContact(newModel);
                notifyToListener(contactModel);
            } else {
                notifyToListener(newModel);
            }
        }
    }

    private void onContactDetailRequestFailed(AppServiceError error, Object oldData) {
        if (error != null && oldData == null) {
            notifyToListener(error);
        } else {
            notifyToListener(oldData);
        }

        // Only a response whose status is not 404 queues a retry.
        NetworkResponse response = error.networkResponse;
        if (response != null && response.statusCode != 404) {
            addToPendingQueue();
        }
    }

    private void saveContactDetailToHolaaDB(final ContactModel contact) {
        validateContactEmailIds(contact);
        // Emails are filtered first so invalid ones are never stored; a contact without a name is
        // still handed to the caller but not saved.
        if (contact.isNameAvailable()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ContactDaoImpl().insert(contact);
                }
            }).start();
        }
    }

    private void validateContactEmailIds(ContactModel contact) {
        String[] emailIds = contact.getEmailId();
        if (emailIds != null && emailIds.length > 0) {
            ArrayList<String> emailList = new ArrayList<>();
            for (String email : emailIds) {
                if (Validation.isEmailAddress(email)) {
                    emailList.add(email);
                }
            }
            if (!emailList.isEmpty()) {
                contact.setEmailId(emailList.toArray(new String[emailList.size()]));
            } else {
                contact.setEmailId(null);
            }
        }
    }
}
