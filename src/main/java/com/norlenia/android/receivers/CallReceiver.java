/*
 * Passes phone-call broadcasts to the shared call presenter, but only once the stored app state
 * equals 3. An outgoing call becomes the state "outgoing" with the dialled number. A phone-state
 * change passes the telephony state string and the incoming number through unchanged.
 */
package com.norlenia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlenia.controller.call.CallPresenter;
import com.norlenia.logger.Logger;
import com.norlenia.storage.HellowPreferences;

public class CallReceiver extends BroadcastReceiver {

    /**
     * Fetched lazily from CallPresenter.getInstance on the first handled broadcast, then reused by
     * this receiver instance for later broadcasts.
     */
    private CallPresenter callPresenter;

    @Override
    public void onReceive ( Context context, Intent intent ) {

        int state = HellowPreferences.getInt("app_state");

        Logger.debug("SHARED_PREFS_APP_STATE ::" + state, 2112);

        // only handle calls once the app is registered
        if(state!= 3){
            return;
        }

        if ( intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL") ) {
            String number = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");

            Logger.debug("NEW_OUTGOING_CALL ::: Number" +	number, 2112);
            if(callPresenter == null){
                callPresenter = CallPresenter.getInstance();
            }
            callPresenter.setState("outgoing", number);
        } else if ( intent.getAction().equals("android.intent.action.PHONE_STATE") ) {
            // Both extras are read with getStringExtra, so an absent state or number arrives as
            // null and is handed to the presenter as is.
            String extraState = intent.getStringExtra("state");

            String number = intent.getStringExtra("incoming_number");
            Logger.debug("PHONE_STATE :: state:: " + extraState + " " +
                    "incomingNumber::" + number,
                    2112);
            if(callPresenter == null){
                callPresenter = CallPresenter.getInstance();
            }
            callPresenter.setState(extraState, number);
        }
    }

}
