/*
 * Base for one kind of registration reminder. It keeps the type byte it was created with and
 * leaves building the Notification to subclasses, which RegistrationNotificationManager calls
 * through getRegistrationNotification.
 */
package com.norlenia.notification.registeration;

import android.app.Notification;

public abstract class Registration {
  
  private byte registrationType;
  
  public Registration(byte registrationType) {
    this.registrationType = registrationType;
  }

  public byte getRegistrationType() {
    return registrationType;
  }
  
  public abstract Notification getRegistrationNotification();
  
  public boolean isDefaultRegistration(){
    return registrationType == RegistrationNotificationFactory.DEFAULT_REGISTRATION_TYPE;
  }

}
