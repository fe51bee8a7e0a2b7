/*
 * Warns the user about roaming changes with a notification that offers to block or unblock calls
 * from unknown numbers. setIsRoaming picks one of two inner notifications and showNotification
 * delegates to it, so without a prior setIsRoaming call showNotification does nothing. The action
 * button broadcasts to NotificationActionReceiver, which builds a new CircleNotification through
 * NotificationFactory and calls handleAction, so handling depends only on the action string, not
 * on state from the instance that showed it. handleAction stores the choice in preferences and
 * announces it through a local broadcast.
 */
package com.norlenia.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.storage.AppPreferences;
import com.norlenia.utils.IntentFactory;

public class CircleNotification extends BaseHolaaNotification {

    /**
     * Holds the roaming or back-home variant chosen by setIsRoaming; null until then.
     */
    BaseHolaaNotification circleNotificationObj;

    public CircleNotification() {
        notificationType = NotificationFactory.APP_ROAMING_NOTIFICATION_ID;
    }

    @Override
    public void showNotification() {
        if (circleNotificationObj != null) {
            circleNotificationObj.showNotification();
        }
    }

    public void setIsRoaming(boolean isRoaming) {
        if (isRoaming) {
            circleNotificationObj = new RoamingNotification();
        } else {
            circleNotificationObj = new LocalNotification();
        }
    }

    /**
     * Extends CircleNotification, so its constructor runs CircleNotification's and its
     * notificationType is also the roaming id 2, the id handleAction cancels.
     */
    private class RoamingNotification extends CircleNotification {

        private Context context;

        public RoamingNotification() {
            context = App.getInstance().getApplicationContext();
        }

        @Override
        public void showNotification() {
            Intent intent = IntentFactory.getAppMainScreenIntent(context);
            // extra_call_log_action is stored as a byte 1, so a reader must use the byte getter
            // for it.
            intent.putExtra("extra_call_log_action", (byte) 1);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.notification_roaming_alert))
                    .setContentText(context.getString(R.string.notification_roaming_desc))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setColor(context.getResources().getColor(R.color.primary))
                    .setTicker(context.getString(R.string.app_name)).setAutoCancel(true);
            builder.setContentIntent(resultPendingIntent);

            Intent blockActionIntent = new Intent(context, NotificationActionReceiver.class);
            blockActionIntent
                    .setAction("com.norlenia.action.BLOCK_UNKNOWN_CALLS");
            // notificationType is a byte, so the receiver's getByteExtra reads it back and routes
            // the broadcast to a new CircleNotification.
            blockActionIntent.putExtra("notification_type_id",
                    notificationType);
            // Both variants use notificationType as the request code with FLAG_CANCEL_CURRENT, so
            // the previous PendingIntent is cancelled and the new one carries the current action.
            PendingIntent blockPendingIntent = PendingIntent.getBroadcast(context, notificationType,
                    blockActionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.contact_block,
                    context.getString(R.string.notification_roaming_action), blockPendingIntent);

            addToNotificationTray(notificationType, builder.build());
        }

    }

    /**
     * Same layout as the roaming variant, but with back-home text and an action that unblocks
     * unknown calls.
     */
    private class LocalNotification extends CircleNotification {

        private Context context;

        public LocalNotification() {
            context = App.getInstance().getApplicationContext();
        }

        @Override
        public void showNotification() {
            Intent intent = IntentFactory.getAppMainScreenIntent(context);
            intent.putExtra("extra_call_log_action", (byte) 1);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.notification_roaming_alert))
                    .setContentText(context.getString(R.string.notification_back_home_desc))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setColor(context.getResources().getColor(R.color.primary))
                    .setTicker(context.getString(R.string.app_name)).setAutoCancel(true);
            builder.setContentIntent(resultPendingIntent);

            Intent blockActionIntent = new Intent(context, NotificationActionReceiver.class);
            blockActionIntent
                    .setAction("com.norlenia.action.UNBLOCK_UNKNOWN_CALLS");
            blockActionIntent.putExtra("notification_type_id",
                    notificationType);
            PendingIntent unBlockPendingIntent = PendingIntent.getBroadcast(context,
                    notificationType, blockActionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.contact_block,
                    context.getString(R.string.notification_back_home_action),
                    unBlockPendingIntent);

            addToNotificationTray(notificationType, builder.build());
        }

    }

    @Override
    public void handleAction(String action, Intent intent) {
        // The notification is cancelled first under id 2, the id both variants post under.
        cancelNotification();
        // Matching ignores case; any other action leaves the preference unchanged, but the
        // broadcast below is still sent.
        if (action.equalsIgnoreCase("com.norlenia.action.BLOCK_UNKNOWN_CALLS")) {
            AppPreferences.putBoolean("sp_settings_block_unknown_calls", true);
        } else if (action
                .equalsIgnoreCase("com.norlenia.action.UNBLOCK_UNKNOWN_CALLS")) {
            AppPreferences.putBoolean("sp_settings_block_unknown_calls", false);
        }
        // Sent through LocalBroadcastManager, so only receivers in this process learn that the
        // block-unknown setting changed.
        Intent loadContactsIntent = new Intent(
                "com.norlenia.action.update_block_unknown_setting");
        LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext())
                .sendBroadcast(loadContactsIntent);
    }

}
