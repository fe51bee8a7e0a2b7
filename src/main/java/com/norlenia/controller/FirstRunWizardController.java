/*
 * Starts the screen for a first-run wizard step: 0 guided tour, 1 phone number verification, 2
 * profile, 3 main screen. A value of -1 is treated as 0, and any other value opens nothing.
 */
package com.norlenia.controller;

import android.content.Context;
import android.content.Intent;

import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

public class FirstRunWizardController {

    private void showCurrentStateScreen(Context currentContext, int currentState, String phoneNo) {
        Intent intent = null;
        switch (currentState) {
            case 0: // fresh start
                intent = IntentFactory.getGuidedTourScreenIntent(currentContext, true);
                break;
            case 1: // tour completed
                intent = IntentFactory.getPNVScreenIntent(currentContext);
                break;
            case 2: // phone number verification completed
                intent = IntentFactory.getProfileScreenIntent(currentContext);
                break;
            case 3: // profile completed
                intent = IntentFactory.getAppMainScreenIntent(currentContext);
                // The main screen gets upload_reqd set to true, and contact_card_phone only when a
                // non-empty number was given.
                intent.putExtra("upload_reqd", true);
                if (!Utilities.isEmpty(phoneNo)) {
                    intent.putExtra("contact_card_phone", phoneNo);
                }
                break;
        }
        // Null only for an unmatched state, e.g. 7, in which case no activity starts.
        if (intent != null) {
            currentContext.startActivity(intent);
        }
    }

    public void manageFirstRunWizard(Context currentContext, int currentState) {
        // Passes an empty number, so the main screen gets no contact_card_phone extra.
        manageFirstRunWizard(currentContext, currentState, "");
    }

    public void manageFirstRunWizard(Context currentContext, int currentState, String phoneNo) {
        if (currentState == -1) {
            currentState = 0;
        }
        showCurrentStateScreen(currentContext, currentState, phoneNo);
    }
}
