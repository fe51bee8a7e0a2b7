/*
 * Shows an ongoing progress notification with an indeterminate bar while a number is being
 * searched; setPhoneNo must be called first so the title can include it. It stays in the tray
 * until something cancels id 5 through cancelNotification.
 */
package com.norlenia.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.utils.IntentFactory;

public class SearchProgressNotification extends BaseHolaaNotification {

    private String phoneNo; 

    public SearchProgressNotification() { 
        this.notificationType = NotificationFactory.APP_SEARCH_PROGRESS_NOTIFICATION_ID;
    }

    @Override
    public void showNotification() {
        Context context = App.getInstance().getApplicationContext();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(
                context.getResources().getString(R.string.search_notification_title, phoneNo))
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(context.getResources().getColor(R.color.primary));
        // Max 0, progress 0 and indeterminate true draw a moving bar with no percentage.
        mBuilder.setProgress(0, 0, true);
        Intent intent = IntentFactory.getAppMainScreenIntent(context);
        intent.putExtra("upload_reqd", true);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // Ongoing stops the user from swiping it away, and with no auto-cancel set, tapping does
        // not remove it either.
        mBuilder.setOngoing(true);
        addToNotificationTray(notificationType, mBuilder.build());
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    @Override
    public void handleAction(String action, Intent intent) {

    }

}
