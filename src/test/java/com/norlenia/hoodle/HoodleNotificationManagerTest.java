/*
 * Calls App.onCreate repeatedly while changing the stored notification setting and the time of the
 * last card. After each start it checks which card, if any, was posted under
 * APP_HOODLE_NOTIFICATION_ID. The cards rotate from the favourites card to the reminder card and
 * then to the hoodle score card.
 */
package com.norlenia.hoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.notification.NotificationFactory;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HoodleNotificationManagerTest {

    /**
     * The helper also cancels every notification, so the next check sees only what the following
     * start posts.
     */
    private static String shownTitle(NotificationManager notifications) {
        Notification shown = shadowOf(notifications).getNotification(NotificationFactory.APP_HOODLE_NOTIFICATION_ID);
        notifications.cancelAll();
        return shown == null ? null : shadowOf(shown).getContentTitle().toString();
    }

    @Test
    public void appStartsPostTheNextCardAsOftenAsTheSettingAllows() {
        App app = App.getInstance();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This value is stored once, before the first start, and stays for the whole test.
        HellowPreferences.putInt("app_state", 3);

        // Default: the first start posts a card, the next ones in the same week none.
        app.onCreate();
        assertEquals(app.getString(R.string.hoodle_card_view_fav_title), shownTitle(notifications));
        app.onCreate();
        assertNull(shownTitle(notifications));

        // Daily, a day later: the next card in the rotation.
        AppPreferences.putInt("sp_hoodle_notification", HoodleNotificationManager.SHOW_HOODLE_DAILY);
        // Backdating the last card by exactly one day (86,400,000 ms) meets the daily interval.
        AppPreferences.putLong("sp_last_hoodle_notification_time", System.currentTimeMillis() - 86400000L);
        app.onCreate();
        assertEquals(app.getString(R.string.hoodle_card_view_reminder_title), shownTitle(notifications));

        // Weekly: nothing six days after the last card, the next one after seven.
        AppPreferences.putInt("sp_hoodle_notification", HoodleNotificationManager.SHOW_HOODLE_WEEKLY);
        // Six days (518,400,000 ms) falls short of the weekly interval; seven days (604,800,000
        // ms) in the next step meets it.
        AppPreferences.putLong("sp_last_hoodle_notification_time", System.currentTimeMillis() - 6 * 86400000L);
        app.onCreate();
        assertNull(shownTitle(notifications));
        AppPreferences.putLong("sp_last_hoodle_notification_time", System.currentTimeMillis() - 7 * 86400000L);
        app.onCreate();
        assertEquals(app.getString(R.string.hoodle_card_view_hoodle_score_title), shownTitle(notifications));

        // Off: nothing, however long ago the last one was.
        AppPreferences.putInt("sp_hoodle_notification", HoodleNotificationManager.SHOW_HOODLE_TURN_OFF);
        // Time 0 puts the last card as far back as possible, so only the off setting can suppress
        // the next card.
        AppPreferences.putLong("sp_last_hoodle_notification_time", 0L);
        app.onCreate();
        assertNull(shownTitle(notifications));
    }
}
