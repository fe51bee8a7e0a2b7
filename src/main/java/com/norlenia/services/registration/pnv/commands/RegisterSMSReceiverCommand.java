/*
 * Registers the shared SmsReceiver with the application context so that it receives incoming SMS
 * broadcasts and the "MY_SMS_SENT" action.
 */
package com.norlenia.services.registration.pnv.commands;

import android.content.IntentFilter;

import com.norlenia.App;
import com.norlenia.android.receivers.SmsReceiver;
import com.norlenia.logger.Logger;
import com.norlenia.services.registration.pnv.ICommand;

/**
 * Registers SMSReceiver to receive incoming messages
 */

public class RegisterSMSReceiverCommand implements ICommand {
    private SmsReceiver mListener;

    public RegisterSMSReceiverCommand(SmsReceiver listener) {
        mListener = listener;
    }

    @Override
    public void execute() {
        Logger.info("registering sms receiver");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        intentFilter.addAction("MY_SMS_SENT");
        // Registering on the application context keeps the receiver independent of any one screen.
        // UnregisterSMSReceiverCommand must later receive this same object to remove it.
        App.getInstance().getApplicationContext().registerReceiver(mListener, intentFilter);
        Logger.info("registered sms receiver");
    }
}
