/*
 * Schedules and receives a daily alarm that reminds an unregistered user to register.
 * registerAlarmForRegisterationNotification sets a repeating alarm aimed back at this receiver.
 * Each firing with the registration action runs processRegistration, which shows at most one
 * reminder per 24 hours, using a time kept in preferences. Once the user is registered, the next
 * firing cancels the alarm. setUpAlarm and cancelAlarm build the same intent so that the cancel
 * matches the alarm.
 */
package com.norlenia.notification.registeration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.User;
import com.norlenia.storage.AppPreferences;

public class RegistrationAlarmReceiver extends BroadcastReceiver {
  
  private static final String TAG = "RegistrationAlarmReceiver";
  
  public void registerAlarmForRegisterationNotification() {
    if(User.getInstance().isRegistered()){
      return;
    }
    setUpAlarm();
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    Logger.error(TAG + " --- On Receive ----");
    if(!User.getInstance().isRegistered()) {
      // Only broadcasts carrying the registration action lead to a reminder. Other intents fall
      // through to the registration check below.
      if(intent != null && "com.norlenia.action.app_registration_notification".equals(intent.getAction())){
        processRegistration();  
      }
    }
    // Checked again after processRegistration, so the alarm is removed on the first firing after
    // the user registers.
    if(User.getInstance().isRegistered()){
      cancelAlarm();
    }
  }
  
  public void processRegistration(){
    long lastNotificationRegistrationTime = AppPreferences.getLong("last_registration_notification_time");
    // Trying to show the notification only if last notification was done 1 day before.
    if((System.currentTimeMillis() - lastNotificationRegistrationTime) > 86400000L){
      AppPreferences.putLong("last_registration_notification_time", System.currentTimeMillis());
      new RegistrationNotificationManager().showNotification();
    }
  }
  
  private void setUpAlarm() {
    Intent registerationAlarmIntent = new Intent(App.getInstance().getApplicationContext(), RegistrationAlarmReceiver.class);
    registerationAlarmIntent.setAction("com.norlenia.action.app_registration_notification");
    // Request code 0, this component and this action must match those in cancelAlarm, or the
    // cancel would not find the scheduled alarm.
    PendingIntent alarmCompletePendingIntent = PendingIntent.getBroadcast(App.getInstance().getApplicationContext(), 0, registerationAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarmManager = (AlarmManager)App.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    // Type 0 is AlarmManager.RTC_WAKEUP, which uses wall-clock time and wakes the device. The
    // first firing is one day from now, then once every day.
    alarmManager.setRepeating(0, (System.currentTimeMillis() + 86400000L), 86400000L, alarmCompletePendingIntent);
  }
  
  private void cancelAlarm() {
    try {
      Intent registerationAlarmIntent = new Intent(App.getInstance().getApplicationContext(), RegistrationAlarmReceiver.class);
      registerationAlarmIntent.setAction("com.norlenia.action.app_registration_notification");
      PendingIntent alarmCompletePendingIntent = PendingIntent.getBroadcast(App.getInstance().getApplicationContext(), 0, registerationAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager alarmManager = (AlarmManager)App.getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(alarmCompletePendingIntent);
      // Cancels the PendingIntent token itself as well as the alarm that used it.
      alarmCompletePendingIntent.cancel();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
