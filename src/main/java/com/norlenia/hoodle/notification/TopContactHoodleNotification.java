/*
 * Builds the favourites card as an Android notification, new on each call. Its tap intent opens
 * the hoodle screen for HoodleFactory.HOODLE_TYPE_FAVORITES with HoodleScreen's parent stack under
 * it. Its settings action leads to HoodleNotificationManager.handleAction, which cancels the card,
 * opens settings and closes system dialogs.
 */
package com.norlenia.hoodle.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.hoodle.HoodleFactory;
import com.norlenia.notification.NotificationActionReceiver;
import com.norlenia.notification.NotificationFactory;
import com.norlenia.ui.hoodle.HoodleScreen;
import com.norlenia.utils.IntentFactory;

public class TopContactHoodleNotification extends Hoodle{

    public TopContactHoodleNotification(byte hoodleType) {
        super(hoodleType);
    }

    @Override
    public Notification getHoodleNotification(){


        Context context = App.getInstance().getApplicationContext();

        Intent detailHoodleCardScreenIntent = IntentFactory.getHoodleScreenIntent(context, HoodleFactory.HOODLE_TYPE_FAVORITES);
        // The random action keeps this intent from matching an earlier card's, so a tap opens this
        // card's screen intent.
        detailHoodleCardScreenIntent.setAction("" + Math.random());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(HoodleScreen.class);
        stackBuilder.addNextIntent(detailHoodleCardScreenIntent);

        // TaskStackBuilder wraps the parent stack and the detail intent in one activity
        // PendingIntent; request code 0 with FLAG_UPDATE_CURRENT updates the extras of a matching
        // one.
        PendingIntent pendingIntent =

                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );


        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.hoodle_card_view_fav_title))
                .setContentText(context.getString(R.string.hoodle_notification_favorite_subtext))
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(context.getResources().getColor(R.color.primary))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction("com.norlenia.action.CHANGE_HOODLE_NOTIFICATION_SETTING");
        intent.putExtra("notification_type_id", NotificationFactory.APP_HOODLE_NOTIFICATION_ID);

        // Every card builds this same settings intent with request code
        // APP_HOODLE_NOTIFICATION_ID, so FLAG_CANCEL_CURRENT cancels the previous card's button
        // PendingIntent and creates a new one.
        PendingIntent pendingReplyIntent = PendingIntent.getBroadcast(context, NotificationFactory.APP_HOODLE_NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(R.drawable.settings_notification_icon, context.getString(R.string.action_settings), pendingReplyIntent);

        return builder.build();
    }
}
