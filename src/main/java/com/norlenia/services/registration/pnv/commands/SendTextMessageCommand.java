/*
 * Acts only when PlatformUtilities reports a SIM: it then logs that the code is ready and builds
 * the receiver number from the user's phone number and country code.
 */
package com.norlenia.services.registration.pnv.commands;

import com.norlenia.android.receivers.SmsReceiver;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.services.registration.pnv.ICommand;
import com.norlenia.utils.PlatformUtilities;
import com.norlenia.utils.Utilities;

/**
 * Prepares the text message having code; no message is sent
 */

public class SendTextMessageCommand implements ICommand {

    public SendTextMessageCommand(SmsReceiver listener) {

    }

    @Override
    public void execute() {
        if (PlatformUtilities.IsSIMAvailable()) {
            Logger.info("Holaa! code ready");
            // Utilities normalizes the number using the user's country code.
            String receiverPhoneNumber = Utilities.getNormalizedNumber(User.getInstance().getPhoneNumber(), User.getInstance().getCountryCode());
            Utilities.isEmpty(receiverPhoneNumber);
        }
    }
}
