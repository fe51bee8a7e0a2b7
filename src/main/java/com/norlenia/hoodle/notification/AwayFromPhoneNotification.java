/*
 * Builds the card for this hoodle as an Android notification, new on each call of
 * getHoodleNotification. Tapping it opens the hoodle screen for
 * HoodleFactory.HOODLE_TYPE_NIRVANA_TIME, with HoodleScreen's parent activities beneath it. Its
 * settings button broadcasts the action that HoodleNotificationManager.handleAction matches to
 * open the settings screen. The manager posts the result under APP_HOODLE_NOTIFICATION_ID.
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

public class AwayFromPhoneNotification extends Hoodle {

    public AwayFromPhoneNotification(byte hoodleType) {
        super(hoodleType);
    }

    @Override
    public Notification getHoodleNotification(){


        Context context = App.getInstance().getApplicationContext();

        Intent detailHoodleCardScreenIntent = IntentFactory.getHoodleScreenIntent(context, HoodleFactory.HOODLE_TYPE_NIRVANA_TIME);
        // A random action makes this intent differ from the one in any earlier card, so the
        // PendingIntent below is not matched to an older one.
        detailHoodleCardScreenIntent.setAction("" + Math.random());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Puts the parent activities declared for HoodleScreen under the detail screen, so Back
        // returns through them.
        stackBuilder.addParentStack(HoodleScreen.class);
        stackBuilder.addNextIntent(detailHoodleCardScreenIntent);

        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );


        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.hoodle_card_view_nirvana_title))
                        .setContentText(context.getString(R.string.hoodle_notification_nirvana_subtext))
                        .setSmallIcon(R.drawable.notification_icon)
                        .setColor(context.getResources().getColor(R.color.primary))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction("com.norlenia.action.CHANGE_HOODLE_NOTIFICATION_SETTING");
        intent.putExtra("notification_type_id", NotificationFactory.APP_HOODLE_NOTIFICATION_ID);

        // The settings intent has a fixed action and the same request code in every card, so
        // FLAG_CANCEL_CURRENT cancels the previous card's settings PendingIntent and only the
        // newest one fires.
        PendingIntent pendingReplyIntent = PendingIntent.getBroadcast(context, NotificationFactory.APP_HOODLE_NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(R.drawable.settings_notification_icon, context.getString(R.string.action_settings), pendingReplyIntent);

        return builder.build();
    }
}
