/*
 * Entry activity with no layout: it reads the saved app state, takes an optional verification code
 * from the launching URI, passes both to FirstRunWizardController and finishes at once.
 */
package com.norlenia.ui;

import android.content.Intent;
import android.os.Bundle;

import com.norlenia.controller.FirstRunWizardController;
import com.norlenia.storage.HellowPreferences;

public class LauncherScreen extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int currentState = HellowPreferences.getInt("app_state");
        String verificationCode = "";

        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            try {
                String url = intent.getData().toString();
                // Everything after the first four characters of the URI becomes the code; a URI
                // shorter than four characters throws and leaves the code empty.
                verificationCode = url.substring(4);
            } catch (Exception exception) {
            }
        }
        final FirstRunWizardController frwController = new FirstRunWizardController();
        frwController.manageFirstRunWizard(this, currentState, verificationCode);
        finish();
    }
}
