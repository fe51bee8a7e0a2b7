/*
 * Receives the broadcasts fired by notification action buttons and passes each to a new instance
 * of the notification class its type id names.
 */
package com.norlenia.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlenia.logger.Logger;

public class NotificationActionReceiver extends BroadcastReceiver { 

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // An intent without a type id falls back to 1, which maps to BlockCallNotification, whose
        // handleAction does nothing.
        byte notificationType = intent.getByteExtra("notification_type_id",
                NotificationFactory.APP_NOTIFICATION_ID);

        Logger.debug(NotificationActionReceiver.class.getName(), "notificationType::" + notificationType);

        NotificationFactory nFactory = new NotificationFactory();

        BaseHolaaNotification notificationObj = nFactory.getNotification(notificationType);
        // An id outside 1 to 7 gets null from the factory and is only logged.
        if (notificationObj != null) {
            notificationObj.handleAction(action, intent);
        } else {
            Logger.error(NotificationActionReceiver.class.getName() + ":"
                    + "notificationObjis NULL::notificationType::" + notificationType);
        }

    }

}
