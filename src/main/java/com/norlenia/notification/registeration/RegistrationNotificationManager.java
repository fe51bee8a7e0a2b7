/*
 * Picks and posts the next registration reminder in round-robin order. The index shown last is
 * kept in preferences. Each call steps to the next index in RegistrationNotificationFactory's
 * priority list, wrapping to 0, builds that type's notification, saves the index and posts it. A
 * null notification for a non-default type makes it try the following type instead.
 */
package com.norlenia.notification.registeration;

import android.app.Notification;
import android.content.Intent;

import com.norlenia.logger.Logger;
import com.norlenia.notification.BaseHolaaNotification;
import com.norlenia.storage.AppPreferences;

public class RegistrationNotificationManager extends BaseHolaaNotification {
  
  public RegistrationNotificationManager() {
    // 6 is also the tray id passed below, so each reminder replaces the one before it.
    notificationType = 6;
  }
  
  public void showRegistrationNotification(){
    int lastShowedRegistrationIndex = getLastShowedRegistrationIndex();
    getRegistrationNotificationToShow(lastShowedRegistrationIndex);
  }
  
  private void getRegistrationNotificationToShow(int lastShowedRegistrationIndex){
    Logger.info("LastRegistrationIndex :- " + lastShowedRegistrationIndex);
    // Example: with nothing stored the index is 0, so the first reminder uses index 1, the
    // call-identifying type. Later calls give 2, then 0, then 1 again.
    int nextRegistrationIndex = getNextRegistrationToShow(lastShowedRegistrationIndex);
    Logger.info("NextRegistrationIndex :- " + nextRegistrationIndex);
    byte registrationType = RegistrationNotificationFactory.RegistrationPriorityList[nextRegistrationIndex];
    Logger.info("RegistrationType :- " + registrationType);
    Registration registration = RegistrationNotificationFactory.createRegistration(registrationType);
    Notification notification = registration.getRegistrationNotification();
    // Recursion stops at the default type, which is posted even when its notification is null.
    if(notification == null && ! registration.isDefaultRegistration()){
      getRegistrationNotificationToShow(nextRegistrationIndex);
    } else {
      // The index is saved only on the path that posts, so a skipped type is not remembered.
      AppPreferences.putInt("sp_last_registration_priority_index", nextRegistrationIndex);
      addToNotificationTray(6, notification);
    }
  }
  
  private int getLastShowedRegistrationIndex(){
    return AppPreferences.getInt("sp_last_registration_priority_index", 0);
  }
  
  private int getNextRegistrationToShow(int lastShowedRegistrationIndex){
    // Returns -1 when the priority list is null or empty.
    if(RegistrationNotificationFactory.RegistrationPriorityList == null || RegistrationNotificationFactory.RegistrationPriorityList.length <= 0){
      return -1;
    }
    
    int nextRegistrationIndex = lastShowedRegistrationIndex + 1;
    // Example: last index 2 with three entries gives 3, which is not below 3, so the result wraps
    // to 0.
    return nextRegistrationIndex < RegistrationNotificationFactory.RegistrationPriorityList.length ? nextRegistrationIndex : 0;
  }
  
  @Override
  public void showNotification() {
    showRegistrationNotification();
  }

  @Override
  public void handleAction(String action, Intent intent) {
    
  }
}
