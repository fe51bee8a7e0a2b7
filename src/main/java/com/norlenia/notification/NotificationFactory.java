/*
 * Maps a byte notification id to a new instance of the matching notification class; ids 1 to 7
 * each have a case, and anything else returns null. The same constants serve as tray ids, e.g. the
 * reminder posts and cancels under 4, and as the id carried in action broadcasts.
 */
package com.norlenia.notification;

import com.norlenia.hoodle.HoodleNotificationManager;
import com.norlenia.notification.registeration.RegistrationNotificationManager;

public class NotificationFactory {

    public static final byte APP_NOTIFICATION_ID = 0x01;

    public static final byte APP_ROAMING_NOTIFICATION_ID = 0x02;

    public static final byte APP_HOODLE_NOTIFICATION_ID = 0x03;

    public static final byte APP_HOODLE_REMINDER_NOTIFICATION_ID = 0x04;

    public static final byte APP_SEARCH_PROGRESS_NOTIFICATION_ID = 0x05;

    public static final byte APP_REGISTRATION_NOTIFICATION_ID = 0x06;

    public static final byte APP_UPGRADE_NOTIFICATION_ID = 0x07;

    public BaseHolaaNotification getNotification(byte type) {
        BaseHolaaNotification notification = null;
        // The ids are compile-time constants, which lets the switch use them as case labels; each
        // call returns a fresh object rather than a shared one.
        switch (type) {
        case APP_NOTIFICATION_ID:
            notification = new BlockCallNotification();
            break;
        case APP_ROAMING_NOTIFICATION_ID:
            notification = new CircleNotification();
            break;
        case APP_HOODLE_NOTIFICATION_ID:
            notification = new HoodleNotificationManager();
            break;
        case APP_HOODLE_REMINDER_NOTIFICATION_ID:
            notification = new HoodleReminderNotification();
            break;
        case APP_SEARCH_PROGRESS_NOTIFICATION_ID:
            notification = new SearchProgressNotification();
            break;
        case APP_REGISTRATION_NOTIFICATION_ID:
            notification = new RegistrationNotificationManager();
            break;
        case APP_UPGRADE_NOTIFICATION_ID:
            notification = new UpgradeBannerNotification();
            break;
        }
        return notification;
    }

}
