package com.norlenia.hoodle;

import com.norlenia.hoodle.notification.AwayFromPhoneNotification;
import com.norlenia.hoodle.notification.Hoodle;
import com.norlenia.hoodle.notification.HoodleRecommendationNotification;
import com.norlenia.hoodle.notification.HoodleScoreNotification;
import com.norlenia.hoodle.notification.TopContactHoodleNotification;

/**
 * Maps the HOODLE_TYPE_* bytes to Hoodle notifications. The two arrays list those types in display
 * order.
 */
public abstract class HoodleFactory {

    /**
     * Each value needs a matching case in createHoodle, or that type yields null.
     */
    public static final byte HOODLE_TYPE_FAVORITES = 1;
    public static final byte HOODLE_TYPE_NIRVANA_TIME = 2;
    public static final byte HOODLE_TYPE_SCORE = 3;
    public static final byte HOODLE_TYPE_REMINDERS = 4;

    /**
     * This is the priority list for the Hoodles to show up on UI
     */
    public static byte[] HoddlePriortyList = {HOODLE_TYPE_SCORE, HOODLE_TYPE_NIRVANA_TIME, HOODLE_TYPE_FAVORITES, HOODLE_TYPE_REMINDERS};


    /*
    * This is decide which hoodle to be shown on Homescreen card ViewPager for first time launch
    * This should be always first in Priority list
    *
    * */
    public static byte DEFAULT_HOODLE_TYPE = HOODLE_TYPE_SCORE;
    /**
     * All possible Hoodle which can be shown on UI
     */

    public static byte[] AvailableHoodleList = {
          HOODLE_TYPE_SCORE ,
          HOODLE_TYPE_FAVORITES,
          HOODLE_TYPE_NIRVANA_TIME,
          HOODLE_TYPE_REMINDERS,

    };

    /**
     * Returns null for any byte outside the four HOODLE_TYPE_* values. Each notification is
     * constructed with its own type.
     */
    public static Hoodle createHoodle(byte hoodleType) {

        Hoodle notification = null;
        switch (hoodleType) {
            case HOODLE_TYPE_NIRVANA_TIME:
                notification = new AwayFromPhoneNotification(HOODLE_TYPE_NIRVANA_TIME);
                break;

            case HoodleFactory.HOODLE_TYPE_FAVORITES:
                notification = new TopContactHoodleNotification(HoodleFactory.HOODLE_TYPE_FAVORITES);
                break;

            case HoodleFactory.HOODLE_TYPE_SCORE:
                notification = new HoodleScoreNotification(HoodleFactory.HOODLE_TYPE_SCORE);
                break;

            case HoodleFactory.HOODLE_TYPE_REMINDERS:
                notification = new HoodleRecommendationNotification(HoodleFactory.HOODLE_TYPE_REMINDERS);
                break;

        }
        return notification;
    }
}
