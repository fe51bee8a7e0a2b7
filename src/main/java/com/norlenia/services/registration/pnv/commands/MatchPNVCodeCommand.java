/*
 * Compares the code held by PNVController with the one saved under "pnv_code", then passes the
 * true or false result to the controller's listener if one is set.
 */
package com.norlenia.services.registration.pnv.commands;

import com.norlenia.logger.Logger;
import com.norlenia.services.registration.pnv.ICommand;
import com.norlenia.services.registration.pnv.PNVController;
import com.norlenia.storage.AppPreferences;

/**
 * Matches verification code
 */

public class MatchPNVCodeCommand implements ICommand {
    @Override
    public void execute() {
        PNVController.PNVCodeListener pnvCodeListener;
        Logger.info(MatchPNVCodeCommand.class.getSimpleName());
        String code = PNVController.getInstance().getVerificationCode();
        String originalCode = AppPreferences.getString("pnv_code");
        boolean isCodeMatched = false;
        // A null entered code counts as a mismatch. A non-null code also fails to match when
        // nothing is stored, because equals(null) is false.
        if (code != null && code.equals(originalCode)) {
            Logger.info("CODE IS MATCHED");
            isCodeMatched = true;
        }

        // The listener is read at the moment the command runs, so whichever listener is set then
        // gets the result.
        if ((pnvCodeListener = PNVController.getInstance().getPnvCodeListener()) != null) {
            pnvCodeListener.notified(isCodeMatched);
        }
    }
}
