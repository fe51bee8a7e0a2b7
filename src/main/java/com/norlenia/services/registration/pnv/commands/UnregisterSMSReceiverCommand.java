/*
 * Removes its SmsReceiver from the application context at most once per command instance. A failed
 * unregister, which surfaces as IllegalArgumentException when the receiver is not registered, is
 * logged and not rethrown.
 */
package com.norlenia.services.registration.pnv.commands;

import com.norlenia.App;
import com.norlenia.android.receivers.SmsReceiver;
import com.norlenia.logger.Logger;
import com.norlenia.services.registration.pnv.ICommand;

/**
 * unregister SMS receiver
 */

public class UnregisterSMSReceiverCommand implements ICommand {
    private SmsReceiver mListener;

    public UnregisterSMSReceiverCommand(SmsReceiver listener) {
        mListener = listener;
    }

    @Override
    public void execute() {
        try {
            if (mListener != null) {
                Logger.info(UnregisterSMSReceiverCommand.class.getSimpleName());
                App.getInstance().getApplicationContext().unregisterReceiver(mListener);
                // The reference is cleared only after a successful unregister. Later runs of this
                // instance then do nothing, while a run that threw keeps the reference and tries
                // again next time.
                mListener = null;
            }
        } catch (IllegalArgumentException e) {
            Logger.error("UnregisterSMSReceiverCommand :error while unregister Receiver " + e.getMessage());
        }
    }
}
