/*
 * Runs a gender update for the User singleton through UpdateUserGenderService with the caller's
 * listener. The request holds no gender value and reads the User instance only when execute runs.
 */
package com.norlenia.request;

import com.norlenia.model.User;
import com.norlenia.services.registration.UpdateUserGenderService;

public class UpdateUserGenderRequest extends Request {
    
    private RequestListener<Object> listener = null;
    
    public UpdateUserGenderRequest(RequestListener<Object> requestListener) {
        super(requestListener);
        listener = requestListener;
    }
    
    @Override
    public void execute() {
        UpdateUserGenderService userGenderService = new UpdateUserGenderService();
        userGenderService.updateUserGender(User.getInstance(), listener);
    }
}
