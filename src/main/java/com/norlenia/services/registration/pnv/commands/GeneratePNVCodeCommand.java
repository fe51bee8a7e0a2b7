/*
 * Makes a four-digit code with no repeated digit: it shuffles the digits 0 to 9 with SecureRandom,
 * keeps the first four and saves them under "pnv_code", where MatchPNVCodeCommand reads them.
 */
package com.norlenia.services.registration.pnv.commands;

import com.norlenia.logger.Logger;
import com.norlenia.services.registration.pnv.ICommand;
import com.norlenia.storage.AppPreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Generates PNV code
 */

public class GeneratePNVCodeCommand implements ICommand {
    @Override
    public void execute() {
        List<Integer> codeDigitGenerator = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            codeDigitGenerator.add(i);
        }
        Collections.shuffle(codeDigitGenerator, new SecureRandom());

        StringBuilder code = new StringBuilder();
        // For example, the shuffled list [7, 0, 9, 2, ...] gives "7092". Because the code is kept
        // as a string, a leading zero stays.
        for (int i = 0; i < 4; i++) {
            code.append(codeDigitGenerator.get(i));
        }
        Logger.info("pnv code generated");
        AppPreferences.putString("pnv_code", code.toString());
    }
}
