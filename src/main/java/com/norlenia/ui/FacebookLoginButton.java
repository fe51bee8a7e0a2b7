package com.norlenia.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.login.widget.LoginButton;

/**
 * The app's Facebook login button. The Facebook SDK's button does the work: the read permissions
 * set on it are asked for at login, the fragment set on it receives the login result, and the
 * session result reaches the app through the SDK's callback manager.
 */
public class FacebookLoginButton extends LoginButton {

	public FacebookLoginButton(Context context) {
		super(context);
	}

	public FacebookLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FacebookLoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
