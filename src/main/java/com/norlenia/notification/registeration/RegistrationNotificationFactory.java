/*
 * Maps a registration type byte to the Registration subclass that builds its reminder. It also
 * holds the order in which RegistrationNotificationManager cycles through the types.
 */
package com.norlenia.notification.registeration;

public abstract class RegistrationNotificationFactory {
  
  public static final byte REGISTRATION_TYPE_HOODLE = (byte)0x00;
  public static final byte REGISTRATION_TYPE_IDENTIFY_CALL = (byte)0x01;
  public static final byte REGISTRATION_TYPE_NAMES_SEARCH = (byte)0x02;
  
  /**
   * Equals the hoodle type. A Registration of this type ends the manager's retry recursion.
   */
  public static byte DEFAULT_REGISTRATION_TYPE = (byte)0x00;
  
  /**
   * The manager stores an index into this array, not a type, so reordering it changes which type a
   * stored index selects.
   */
  public static byte[] RegistrationPriorityList = new byte[]{REGISTRATION_TYPE_HOODLE, REGISTRATION_TYPE_IDENTIFY_CALL, REGISTRATION_TYPE_NAMES_SEARCH};
  
  /**
   * Returns null for a byte outside the three types, since the default case leaves registration
   * unset.
   */
  public static Registration createRegistration(byte registrationType){
    Registration registration = null;
    switch (registrationType) {
    case REGISTRATION_TYPE_HOODLE:
      registration = new RegistrationHoodleTypeNotification(REGISTRATION_TYPE_HOODLE);
      break;
      
    case REGISTRATION_TYPE_IDENTIFY_CALL:
      registration = new RegistrationSpamTypeNotification(REGISTRATION_TYPE_IDENTIFY_CALL);
      break;
    case REGISTRATION_TYPE_NAMES_SEARCH:
      registration = new RegistrationNameSearchTypeNotification(REGISTRATION_TYPE_NAMES_SEARCH);
      break;

    default:
      break;
    }
    return registration;
  }
}
