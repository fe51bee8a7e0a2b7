/*
 * Posts at most one banner notification after the app is updated past a version that added a
 * feature. showNotification passes to showNotificationOnUpgrade, which compares the stored
 * last-run version with the installed one, saves the installed one, and picks at most one of two
 * banner builders. Each builder makes a big-picture notification whose tap opens a feature screen.
 * Both post it under the same upgrade id through the base class's addToNotificationTray.
 */
package com.norlenia.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.logger.Logger;
import com.norlenia.storage.AppPreferences;
import com.norlenia.ui.registration.GenderSelectScreen;
import com.norlenia.utils.IntentFactory;

public class UpgradeBannerNotification extends BaseHolaaNotification {

  /**
   * Comparison thresholds: a last-run version below one of these lacks the matching feature.
   */
  private final int VERSION_5_6_0 = 560;
  private final int VERSION_5_8_1 = 581;
  
  @Override
  public void showNotification() {
    showNotificationOnUpgrade();
  }
  
  /**
   * Runs at app start. The version that ran last is kept in "sp_last_run_app_version"; when it is
   * older than this one, the banner of the first feature it lacked is shown: name search before
   * 5.6.0, else gender before 5.8.1. A first install only stores its version.
   */
  public void showNotificationOnUpgrade() {
    Context context = App.getInstance().getApplicationContext();
    // Stays -1 when reading the package info or parsing fails, and that -1 is then stored, so the
    // next start treats it like a first install.
    int version = -1;
    try {
      // the version name with its dots dropped, as the constants above
      version = Integer.parseInt(context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName.replaceAll("\\D", ""));
    } catch (Exception e) {
      Logger.error("app version not read", e);
    }
    // Read before the put below overwrites it. The current version is saved on every start,
    // whether a banner follows or not.
    int lastVersion = AppPreferences.getInt("sp_last_run_app_version", -1);
    AppPreferences.putInt("sp_last_run_app_version", version);
    // -1 marks a first install or an unread value. If version itself is -1, the second test always
    // holds and nothing is shown. Example: last 581 and current 581 return here.
    if (lastVersion == -1 || lastVersion >= version) {
      return;
    }
    // Only the first lacking feature gets a banner, never both. Example: last 550 and current 581
    // show the name search banner; last 570 shows the gender banner.
    if (lastVersion < VERSION_5_6_0) {
      showNotificationForNameSearch();
    } else if (lastVersion < VERSION_5_8_1) {
      showNotificationForGenderUpdate();
    }
  }

  private void showNotificationForNameSearch() {
    Context mContext = App.getInstance().getApplicationContext();
    Intent searchItnent = IntentFactory.getSearchScreenIntent(mContext);

    // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent matching this search intent and
    // request code 0 before making a new one, so an older one cannot fire.
    PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, searchItnent, PendingIntent.FLAG_CANCEL_CURRENT);
    Bitmap largeimage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.name_search_notification);

    NotificationCompat.BigPictureStyle summaryStyle = new NotificationCompat.BigPictureStyle().bigPicture(largeimage);
    summaryStyle.setBigContentTitle(mContext.getString(R.string.app_update_banner_title_540));
    summaryStyle
        .setSummaryText(mContext.getString(R.string.app_update_banner_summary_540));

    NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(mContext)
        .setContentTitle(mContext.getString(R.string.app_update_banner_title_540))
        .setContentText(mContext.getString(R.string.app_update_banner_summary_540))
        .setSmallIcon(R.drawable.notification_icon)
        .setColor(mContext.getResources().getColor(R.color.primary))
        .setStyle(summaryStyle)
        .setContentIntent(resultPendingIntent)
        .setAutoCancel(true);

    // Both banners use APP_UPGRADE_NOTIFICATION_ID, so a later one replaces an earlier one still
    // in the tray.
    addToNotificationTray(NotificationFactory.APP_UPGRADE_NOTIFICATION_ID, nbuilder.build());
  }

  /**
   * These banners carry no actions, so nothing is handled here.
   */
  @Override
  public void handleAction(String action, Intent intent) {

  }
  
  private void showNotificationForGenderUpdate() {
      Context mContext = App.getInstance().getApplicationContext();
      Intent mActivityIntent = IntentFactory.getGenderUpdateScreenIntent(mContext);
      
      // The parent stack declared for GenderSelectScreen is placed under the opened screen, so
      // pressing back from it goes to that parent instead of leaving the app.
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
      stackBuilder.addParentStack(GenderSelectScreen.class);
      stackBuilder.addNextIntent(mActivityIntent);
      PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
      Bitmap largeimage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gender_push_banner);
      
      NotificationCompat.BigPictureStyle summaryStyle = new NotificationCompat.BigPictureStyle().bigPicture(largeimage);
      summaryStyle.setBigContentTitle(mContext.getString(R.string.app_update_banner_title_580));
      summaryStyle.setSummaryText(mContext.getString(R.string.app_update_banner_summary_580));
      
      NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(mContext)
              .setContentTitle(mContext.getString(R.string.app_update_banner_title_580))
              .setContentText(mContext.getString(R.string.app_update_banner_summary_580))
              .setSmallIcon(R.drawable.notification_icon)
              .setColor(mContext.getResources().getColor(R.color.primary))
              .setStyle(summaryStyle)
              .setContentIntent(resultPendingIntent)
              .setAutoCancel(true);
      Logger.info("showNotificationForGenderUpdate");
      addToNotificationTray(NotificationFactory.APP_UPGRADE_NOTIFICATION_ID, nbuilder.build());
  }

 
}
