/*
 * Picks a verification code out of received SMS messages and hands it to the phone number
 * verification flow. For a PDU whose body contains the marker phrase, the code is made of the
 * digits among the body's first six characters. A non-empty code is stored in PNVController, the
 * "verify" command is run, and a success event is logged to Firebase Analytics.
 */
package com.norlenia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.services.registration.pnv.PNVCommandExecutor;
import com.norlenia.services.registration.pnv.PNVController;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive ( Context context, Intent intent ) {
        if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            StringBuffer buffer = extractCode(intent.getExtras());
            if (buffer != null) {

                String verificationCode = buffer.toString();
                // A matching message with no digits in its first six characters gives an empty
                // code. That code is ignored, so nothing is verified or logged.
                if (verificationCode != null && !verificationCode.equalsIgnoreCase("")) {

                    Logger.debug("SmsReceiver", "Code Received is " + verificationCode);
                    PNVController.getInstance().setVerificationCode(verificationCode);
                    PNVCommandExecutor.getInstance().runExecutor("verify");
                    recordPNV("action_pnv_success","");
                }
            }
        }
    }

    /**
     * Returns null when the bundle or PDUs are missing or no message matches. If several PDUs
     * match, the last one wins because buffer is recreated for each. For example, a body beginning
     * "482913 is your Holaa!" yields 482913.
     */
    private StringBuffer extractCode (Bundle bundle ) {
        StringBuffer buffer = null;
        if (bundle != null) {
            Object[] pdu = (Object[]) bundle.get("pdus");

            if (pdu != null && pdu.length > 0) {

                SmsMessage[] msgs = new SmsMessage[pdu.length];

                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdu[i]);
                    if (msgs[i] != null) {
                        String message = msgs[i].getMessageBody();
                        if (message != null && message.contains("is your Holaa!")) {

                            // the code is taken from the digits among the first 6 characters
                            buffer = new StringBuffer();
                            for (int j = 0; j < 6; j++) {
                                char tmp = message.charAt(j);
                                if (Character.isDigit(tmp)) {
                                    buffer.append(tmp);
                                }
                            }
                        }
                    }
                }
            }
        }
        return buffer;
    }

    /**
     * Logs a VIEW_ITEM event whose category, action and label parameters describe the verification
     * step. The label is passed empty for a success.
     */
    private void recordPNV(String action, String label) {

        FirebaseAnalytics mFirebasetAnalytics = App.getInstance().getAnalytics();

        Bundle itemBundle = new Bundle();
        itemBundle.putString("category", "pnv_event");
        itemBundle.putString("action", action);
        itemBundle.putString("label", label);
        mFirebasetAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, itemBundle);
    }
}
