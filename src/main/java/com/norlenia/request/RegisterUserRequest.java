/*
 * Registers the current User singleton through a new RegistrationService, which gets the listener
 * and reports the outcome.
 */
package com.norlenia.request;

import com.norlenia.model.User;
import com.norlenia.services.registration.RegistrationService;

public class RegisterUserRequest extends Request{
	private RequestListener<Object> listener;
	public RegisterUserRequest(RequestListener<Object> listener) {
		super(listener);
		this.listener=listener;
	}

	@Override
	public void execute() {
		new RegistrationService().registerUser(User.getInstance(), listener);
	}

}
