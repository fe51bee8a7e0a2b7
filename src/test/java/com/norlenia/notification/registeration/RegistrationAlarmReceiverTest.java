/*
 * Starts the app for an unregistered user, finds the daily registration alarm and fires its
 * PendingIntent by hand. After each firing the main looper is idled so the receiver's work runs
 * before the tray is checked. Before each firing in the loop, the last-prompt time is reset so the
 * one-day gap is met.
 */
package com.norlenia.notification.registeration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.model.User;
import com.norlenia.storage.AppPreferences;
import com.norlenia.ui.LauncherScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app start arms the daily alarm of an unregistered user; each day it shows the next of
 * the three registration prompts, whose tap opens the launcher, until the user registers.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationAlarmReceiverTest {

    /**
     * The alarm is identified by the action of the intent saved in its PendingIntent. Null means
     * no such alarm is scheduled, which the final check relies on.
     */
    private static ShadowAlarmManager.ScheduledAlarm registrationAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.norlenia.action.app_registration_notification"
                    .equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void theDailyAlarmRotatesThePromptsWhileUnregistered() throws Exception {
        App app = App.getInstance();
        User.getInstance().setRegistered(false);
        app.onCreate();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = registrationAlarm(alarms);
        // The alarm repeats every INTERVAL_DAY (86,400,000 ms).
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        int[] summaries = {R.string.registration_notification_spam_summary,
                R.string.registration_notification_name_search_summary,
                R.string.registration_notification_hoodle_summary};
        for (int summary : summaries) {
            // Setting the last-prompt time to 0 makes each firing count as more than a day after
            // the previous prompt. Without it, the second firing would be suppressed.
            AppPreferences.putLong("last_registration_notification_time", 0L);
            alarm.operation.send();
            ShadowLooper.idleMainLooper();
            // Every prompt is read under the same notification id, so each one takes the previous
            // one's place.
            Notification shown = shadowOf(tray).getNotification(6);
            assertEquals(app.getString(summary),
                    shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(LauncherScreen.class.getName(),
                    shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        }

        // Within a day of the last prompt nothing new is shown.
        tray.cancelAll();
        // The third prompt was recorded moments ago, so this firing falls within a day of it.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(tray).getNotification(6));

        // Once registered, the next alarm cancels itself.
        User.getInstance().setRegistered(true);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertNull(registrationAlarm(alarms));
    }
}
