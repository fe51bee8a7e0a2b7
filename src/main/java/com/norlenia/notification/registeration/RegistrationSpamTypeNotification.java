/*
 * Builds, without posting, the registration reminder for the call-identifying type. It is a
 * big-picture notification with the registration image and spam summary text, and a tap opens the
 * launcher screen. RegistrationNotificationManager posts the returned Notification.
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

public class RegistrationSpamTypeNotification extends Registration {

  public RegistrationSpamTypeNotification(byte registrationType) {
    super(registrationType);
  }

  @Override
  public Notification getRegistrationNotification() {
    Context mContext = App.getInstance().getApplicationContext();
    Intent launcherIntent = IntentFactory.getLauncherScreenIntent(mContext);
    
    // Shares request code 0 and the launcher intent with the other reminder types.
    // FLAG_CANCEL_CURRENT cancels the previous one before creating this one.
    PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, launcherIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    Bitmap largeimage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.registrationnotification);
    
    NotificationCompat.BigPictureStyle summaryStyle = new NotificationCompat.BigPictureStyle().bigPicture(largeimage);
    summaryStyle.setBigContentTitle(mContext.getString(R.string.registration_notification_title));
    summaryStyle.setSummaryText(mContext.getString(R.string.registration_notification_spam_summary));
    
    // Auto-cancel removes the notification from the tray when the user taps it.
    NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(mContext)
        .setContentTitle(mContext.getString(R.string.registration_notification_title))
        .setContentText((mContext.getString(R.string.registration_notification_spam_summary)))
        .setSmallIcon(R.drawable.notification_icon)
        .setColor(mContext.getResources().getColor(R.color.primary))
        .setStyle(summaryStyle)
        .setContentIntent(resultPendingIntent)
        .setAutoCancel(true);
    
    // DAY_1 is recorded on every build. With an empty stored index, this type is the first one the
    // manager picks.
    Utilities.recordEvent("registration_notification_event", "DAY_1", "true");
    return nbuilder.build();
  }

}
