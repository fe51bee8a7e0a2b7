/*
 * Builds, without posting, the hoodle-type registration reminder. It is a big-picture notification
 * with its own image and summary text, and a tap opens the launcher screen.
 * RegistrationNotificationManager posts the returned Notification.
 */
package com.norlenia.notification.registeration;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

public class RegistrationHoodleTypeNotification extends Registration {

  public RegistrationHoodleTypeNotification(byte registrationType) {
    super(registrationType);
  }

  @Override
  public Notification getRegistrationNotification() {
    Context mContext = App.getInstance().getApplicationContext();
    Intent launcherIntent = IntentFactory.getLauncherScreenIntent(mContext);
    
    // FLAG_CANCEL_CURRENT replaces any earlier launcher PendingIntent with request code 0. All
    // three reminder types use that same request code, so only the latest built one stays valid.
    PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, launcherIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    Bitmap largeimage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.hoodlenotification);
    
    NotificationCompat.BigPictureStyle summaryStyle = new NotificationCompat.BigPictureStyle().bigPicture(largeimage);
    summaryStyle.setBigContentTitle(mContext.getString(R.string.registration_notification_title));
    summaryStyle.setSummaryText(mContext.getString(R.string.registration_notification_hoodle_summary));
    
    // Auto-cancel removes the reminder from the tray once it is tapped.
    NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(mContext)
        .setContentTitle(mContext.getString(R.string.registration_notification_title))
        .setContentText((mContext.getString(R.string.registration_notification_hoodle_summary)))
        .setSmallIcon(R.drawable.notification_icon)
        .setColor(mContext.getResources().getColor(R.color.primary))
        .setStyle(summaryStyle)
        .setContentIntent(resultPendingIntent)
        .setAutoCancel(true);
    
    // The DAY_3 event is recorded each time this notification is built, which happens before the
    // manager posts it.
    Utilities.recordEvent("registration_notification_event", "DAY_3", "true");
    return nbuilder.build();
  }
  
}
