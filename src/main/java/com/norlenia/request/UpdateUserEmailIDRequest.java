/*
 * Runs an email update for the current User singleton through UpdateUserEmailService, passing the
 * caller's listener on. The request itself holds no email value.
 */
package com.norlenia.request;

import com.norlenia.model.User;
import com.norlenia.services.registration.UpdateUserEmailService;

/**
 * Request for updating the user's email id.
 */
public class UpdateUserEmailIDRequest extends Request {
    
    /**
     * Listener for email update callback
     */
    private RequestListener<Object> listener = null;
    
    public UpdateUserEmailIDRequest(RequestListener<Object> requestListener) {
        super(requestListener);
        listener = requestListener;
    }
    
    @Override
    public void execute() {
        UpdateUserEmailService userEmailService = new UpdateUserEmailService();
        userEmailService.updateUserEmail(User.getInstance(), listener);
    }
}
