/*
 * Holds the shared state for phone number verification: one SmsReceiver, the map from the
 * executor's keys to ordered command arrays, the code the user entered, and the listener that
 * receives the match result. The commands reach this state through getInstance, so they all work
 * on the same single controller.
 */
package com.norlenia.services.registration.pnv;

import com.norlenia.android.receivers.SmsReceiver;
import com.norlenia.services.registration.pnv.commands.GeneratePNVCodeCommand;
import com.norlenia.services.registration.pnv.commands.MatchPNVCodeCommand;
import com.norlenia.services.registration.pnv.commands.RegisterSMSReceiverCommand;
import com.norlenia.services.registration.pnv.commands.SendTextMessageCommand;
import com.norlenia.services.registration.pnv.commands.UnregisterSMSReceiverCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * PNV controller class
 */

public class PNVController {
    private static PNVController _instance;
    private Map<String, ICommand[]> mCompositeCommandsMap = new HashMap<>();
    private SmsReceiver listener = new SmsReceiver();

    private PNVController() {
        // Initiate makes and stores a fresh code, registers the receiver, then runs the
        // text-message step. Resend leaves out code generation, so the code stored earlier stays
        // valid.
        mCompositeCommandsMap.put(PNVCommandExecutor.INITIATE_SMS, new ICommand[]{new GeneratePNVCodeCommand(), new RegisterSMSReceiverCommand(listener), new SendTextMessageCommand(listener)});
        mCompositeCommandsMap.put(PNVCommandExecutor.RESEND_SMS, new ICommand[]{new RegisterSMSReceiverCommand(listener), new SendTextMessageCommand(listener)});
        // Verify unregisters the receiver before matching. Every register and unregister command
        // gets the same listener object, so unregistering removes exactly the receiver that was
        // registered.
        mCompositeCommandsMap.put(PNVCommandExecutor.VERIFY_CODE, new ICommand[]{new UnregisterSMSReceiverCommand(listener), new MatchPNVCodeCommand()});
        mCompositeCommandsMap.put(PNVCommandExecutor.UNREGISTER_SMS_RECEIVER, new ICommand[]{new UnregisterSMSReceiverCommand(listener)});
    }

    public static PNVController getInstance() {
        if (_instance == null) {
            _instance = new PNVController();
        }
        return _instance;
    }

    public Map<String, ICommand[]> getCompositeCommandsMap() {
        return mCompositeCommandsMap;
    }

    /**
     * MatchPNVCodeCommand reads this and compares it with the stored code. It must be set before
     * running verify, because a null value never matches.
     */
    private String verificationCode;

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * When this is null, MatchPNVCodeCommand computes the result but reports it to no one.
     */
    private PNVCodeListener _pnvCodeListener;

    /**
     * PNV Verification listener
     */
    public interface PNVCodeListener {
        void notified(boolean isVerified);
    }

    public PNVCodeListener getPnvCodeListener() {
        return _pnvCodeListener;
    }

    public void setPnvCodeListener(PNVCodeListener _pnvCodeListener) {
        this._pnvCodeListener = _pnvCodeListener;
    }
}
