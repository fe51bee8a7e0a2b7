/*
 * Reacts to connectivity-change broadcasts once the stored app state equals 3. It first updates
 * the roaming notification. Then, only if a network is available, it sends a pending gender update
 * and the user location, asks the server to clear call logs, and replays any queued pending
 * requests. The sp_roaming_notification_shown preference records whether the roaming notice is
 * out, so it is not repeated on every broadcast.
 */
package com.norlenia.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.norlenia.App;
import com.norlenia.controller.RequestController;
import com.norlenia.logger.Logger;
import com.norlenia.notification.BaseHolaaNotification;
import com.norlenia.notification.CircleNotification;
import com.norlenia.notification.NotificationFactory;
import com.norlenia.request.PendingRequestController;
import com.norlenia.request.RequestListener;
import com.norlenia.services.clearcalllog.ClearCallLogIntentService;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.utils.Utilities;

/**
 * Broadcast for notifying network change for application
 *
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Matched case-insensitively against the incoming action.
     */
    public static final String NETWORK_LISTENER_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public void onReceive ( Context context, Intent intent ) {

        int state = HellowPreferences.getInt("app_state");
        // Any other stored app state ignores the broadcast entirely, including the roaming check.
        if(state!= 3){
            return;
        } else if (intent.getAction().equalsIgnoreCase(NETWORK_LISTENER_ACTION)) {

            showRoamingAlertIfRequired(context);
            if (Utilities.isNetworkAvailable()) {
                Logger.info("NetworkChangeReceiver :  onReceive network up");
                updateUserGenderToServer();
                Utilities.updateUserLocationToServer();
                // call-log clears made while offline are sent now
                initiateCallLogsDelete();
                // The queue is replayed only when the controller reports it is not empty.
                if (!PendingRequestController.getInstance().isEmpty()) {
                    Logger.info("NetworkChangeReceiver :  pending request not empty");
                    PendingRequestController.getInstance().processPendingRequests();
                }
            }
        }

    }

    /**
     * While roaming, with blocking of unknown calls off and the flag clear, shows the roaming
     * notice and sets the flag. When not roaming and the flag is set, shows a non-roaming notice
     * if blocking is on, or cancels the notice otherwise. The flag is cleared on every broadcast
     * while not roaming. Roaming with blocking on shows nothing and leaves the flag clear.
     */
    private void showRoamingAlertIfRequired ( Context context ) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean wasRoamingNotificationShown = AppPreferences.getBoolean
                ("sp_roaming_notification_shown");
        if (tm.isNetworkRoaming()) {
            if (!AppPreferences.getBoolean("sp_settings_block_unknown_calls") && !wasRoamingNotificationShown) {
                AppPreferences.putBoolean("sp_roaming_notification_shown", true);
                BaseHolaaNotification notification = new NotificationFactory().getNotification(NotificationFactory.APP_ROAMING_NOTIFICATION_ID);
                ((CircleNotification) notification).setIsRoaming(true);
                notification.showNotification();
            }
        } else {
            if ((AppPreferences.getBoolean("sp_settings_block_unknown_calls") && wasRoamingNotificationShown)) {
                BaseHolaaNotification notification = new NotificationFactory().getNotification(NotificationFactory.APP_ROAMING_NOTIFICATION_ID);
                ((CircleNotification) notification).setIsRoaming(false);
                notification.showNotification();
            } else if (wasRoamingNotificationShown) {
                BaseHolaaNotification circleNotification = new NotificationFactory().getNotification
                        (NotificationFactory.APP_ROAMING_NOTIFICATION_ID);
                circleNotification.cancelNotification();
            }
            AppPreferences.putBoolean("sp_roaming_notification_shown", false);
        }

    }

    private void initiateCallLogsDelete () {

        ClearCallLogIntentService.startActionClearCallLogFromServer(App.getInstance().getApplicationContext());
    }

    private void updateUserGenderToServer () {

        Logger.debug("NetworkChangeReceiver", "::updateUserGenderToServer::");
        // The preference is true while a gender change still has to be sent. It is reset only when
        // the request completes, so an error leaves it set and a later network-up broadcast
        // retries.
        if (AppPreferences.getBoolean("sp_app_gender_updated", false) && Utilities.isNetworkAvailable()) {
            RequestController.getInstance().updateUserGender(new RequestListener<Object>() {

                @Override
                public void onRequestComplete ( Object request ) {

                    AppPreferences.putBoolean("sp_app_gender_updated", false);
                }

                @Override
                public void onResponseError ( Object error ) {

                }
            });
        }
    }
}
