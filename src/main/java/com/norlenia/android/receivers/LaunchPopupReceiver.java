/*
 * On the launch-popup action, reads the call log and opens the missed call popup activity at most
 * once. If the most recent call is neither outgoing nor missed and its number is not a phonebook
 * contact, the popup opens in unknown-call mode for that call. Otherwise, when unread missed calls
 * exist, it opens for the first row of the unread-missed query, along with the unread count. The
 * activity is started on the main thread from the application context in a new task, with extras
 * copied from a Bundle built beforehand.
 */
package com.norlenia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog.Calls;

import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.storage.calllog.CallLogQueryHandler;
import com.norlenia.storage.phonebook.PhonebookQueryHandler;
import com.norlenia.ui.misscall.MissedCallPopupActivity;

/**
 * Broadcast receiver that launches the missed call popup
 *
 */
public class LaunchPopupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive ( final Context context, Intent intent ) {

        if (intent == null || intent.getAction() == null) {
            return;
        } else if (intent.getAction().equals("com.norlenia.action.launchpopup")) {
            getAndLaunchUnreadMissedCallPopup();
        }
    }

    private void getAndLaunchUnreadMissedCallPopup () {

        final CallLogQueryHandler mCallLogQueryHandler = CallLogQueryHandler.newInstanceSync();
        boolean isUnknownCallPopup = false;
        final Cursor lastCallCursor = mCallLogQueryHandler.fetchLastCall();
        final Cursor unreadCursor = mCallLogQueryHandler.fetchCalls(CallLogQuery.CALL_TYPE_UNREAD_MISSED);
        // These defaults remain when the unread cursor is null or empty. A count of 0 then
        // prevents the missed-call popup further down.
        int unreadCallCount = 0;
        int lastUnreadCallId = 0;
        long lastUnreadTime = 0;
        String numberText = null;
        if (unreadCursor != null) {
            unreadCallCount = unreadCursor.getCount();
            Logger.info("Unread call count is : " + unreadCallCount);
            if (unreadCallCount > 0) {
                // Only the first row supplies the number, time and id passed to the popup, while
                // unreadCallCount still covers every unread missed row.
                unreadCursor.moveToFirst();
                numberText = unreadCursor.getString(unreadCursor.getColumnIndex(Calls.NUMBER));
                lastUnreadTime = unreadCursor.getLong(unreadCursor.getColumnIndex(Calls.DATE));
                lastUnreadCallId = unreadCursor.getInt(unreadCursor.getColumnIndex(Calls._ID));
                Logger.info("mLastCallQueryHandler :numberText " + numberText + ":id:" + lastUnreadCallId);
            }
            unreadCursor.close();
        }

        // moveToFirst returns false on an empty log. In that case the else branch still closes the
        // cursor.
        if (lastCallCursor != null && lastCallCursor.moveToFirst()) {

            Logger.info("CallPresenter:" + DatabaseUtils.dumpCurrentRowToString(lastCallCursor));
            String number = lastCallCursor.getString(lastCallCursor.getColumnIndex(Calls.NUMBER));
            boolean contactExist = PhonebookQueryHandler.newInstanceSync().isPhonebookContact(number);

            final int callType = lastCallCursor.getInt(lastCallCursor.getColumnIndex(Calls.TYPE));
            //if the last call is neither outgoing nor missed and the number is not a contact, show the popup.
            if ( ( callType != Calls.OUTGOING_TYPE && callType != Calls.MISSED_TYPE &&
                    !contactExist )) {
                // Any type other than outgoing and missed, such as an incoming call from a number
                // not in the phonebook, opens the unknown-call popup. The unread count goes along
                // with it.
                startPostCallPopupActivity(true, callType, number, lastCallCursor.getLong(lastCallCursor.getColumnIndex
                        (Calls.DATE)), lastCallCursor.getInt(lastCallCursor.getColumnIndex(Calls._ID)),
                        unreadCallCount);
                isUnknownCallPopup = true;
            }
            lastCallCursor.close();
        } else if (lastCallCursor != null) {
            lastCallCursor.close();
        }

        // Runs only when the unknown-call popup was not started, so one broadcast starts at most
        // one activity. The call type is passed as 0 because it is not used for this popup.
        if (!isUnknownCallPopup && unreadCallCount > 0) {
            startPostCallPopupActivity(isUnknownCallPopup, 0, numberText, lastUnreadTime, lastUnreadCallId,
                    unreadCallCount);
        }
    }

    /**
     * Copies all arguments into a Bundle first, then posts the launch to the main looper so the
     * activity is started on the main thread.
     */
    private void startPostCallPopupActivity ( final boolean isUnknownCallPopup,
                                              final int unknownCallType,
                                              final String phoneNo,
                                              final long timeStamp,
                                              final int callId,
                                              final int callCount ) {

        Logger.info("startMissedCallPopupActivity: phoneNo: " + phoneNo + ":isUnknownCallPopup:" + isUnknownCallPopup);

        final Bundle bundle = new Bundle();
        bundle.putBoolean("call_popup_unknown", isUnknownCallPopup);
        bundle.putString("phone_number", phoneNo);
        bundle.putInt("unknown_call_type", unknownCallType);
        bundle.putInt("call_count", callCount);
        bundle.putLong("timestamp", timeStamp);
        bundle.putInt("call_id", callId);

        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {

            @Override
            public void run () {

                Context context = App.getInstance().getApplicationContext();
                Intent intent = new Intent(context, MissedCallPopupActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context rather than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }

        });
    }
}
