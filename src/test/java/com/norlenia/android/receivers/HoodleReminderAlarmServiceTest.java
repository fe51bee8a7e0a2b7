/*
 * Stores an enabled custom reminder, restarts the app and checks the alarm it sets for today. It
 * then fires that alarm and follows the reminder notification through its Call and View profile
 * actions. The test shifts the default time zone so that local time reads 10:00, and restoreZone
 * puts the zone back after each test. reminderAlarm picks the reminder's alarm out of everything
 * the app scheduled. The same alarm PendingIntent is delivered three times in a row, and each
 * notification check relies on the previous action having removed the notification.
 */
package com.norlenia.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.model.RecommendationModel;
import com.norlenia.model.User;
import com.norlenia.notification.NotificationFactory;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.storage.hoodle.RecommendationDaoImpl;
import com.norlenia.ui.contactcard.ContactCardScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HoodleReminderAlarmServiceTest {

    /**
     * Walks the alarms held by Robolectric's AlarmManager shadow and returns the first whose
     * PendingIntent wraps an intent with the reminder action. It returns null when none matches,
     * which the assertNotNull in the test then reports.
     */
    private static ShadowAlarmManager.ScheduledAlarm reminderAlarm(AlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.norlenia.action.show_hoodle_reminder_notification".equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Read when the test instance is built, before the test replaces the default zone. JUnit
     * builds one instance per test method, so restoreZone resets to the zone each test began with.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void theAppStartSetsTodaysReminderWhichRemindsUnlessTheNumberWasJustCalled() throws Exception {
        App app = App.getInstance();
        // The alarm is for today only, so the reminder must still be ahead today: the test's day is
        // made to be at 10:00 now.
        TimeZone.setDefault(new SimpleTimeZone((int) (10 * AlarmManager.INTERVAL_HOUR
                - System.currentTimeMillis() % AlarmManager.INTERVAL_DAY), "test"));
        // The zone offset is 10 hours minus the current UTC time of day, which makes local time
        // 10:00; for example, at 15:00 UTC the offset is -5 hours. The calendar plus 30 minutes
        // then reads 10:30 today, still ahead of now.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 30);
        // Empties the reminder table so the alarm and notification can only come from the row
        // inserted below.
        SQLHelper.getDatabase().delete(RecommendationDaoImpl.TABLE_NAME, null, null);
        // Registers the call log provider under CallLog.AUTHORITY, so the call added at the end is
        // what the app's call log lookups find.
        Robolectric.setupContentProvider(CallLogQueryHandlerTest.CallLogProvider.class, CallLog.AUTHORITY);
        User.getInstance().setCountryCode("US");
        // A reminder added on the reminders screen for every day, a few days ago.
        RecommendationModel reminder = new RecommendationModel("+12015550123");
        // Three whole days (259,200,000 ms) before 10:30 today keeps the time of day at 10:30,
        // which is where the assertion below expects today's alarm.
        reminder.setCallTime(at.getTimeInMillis() - 3 * AlarmManager.INTERVAL_DAY);
        reminder.setEnabled(true);
        reminder.setCustom(true);
        new RecommendationDaoImpl().insert(reminder);

        // The next start of the app sets the alarm again for today.
        app.onCreate();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm(alarms);
        assertNotNull(alarm);
        // Seconds are zeroed because the trigger is expected on the minute. The milliseconds left
        // in the calendar stay below 1000, hence the one-second tolerance.
        at.set(Calendar.SECOND, 0);
        assertTrue(Math.abs(alarm.triggerAtTime - at.getTimeInMillis()) < 1000);

        shadowOf(alarms).fireAlarm(alarm);
        // Idling the main looper lets the receiver of the fired alarm post the notification before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(NotificationFactory.APP_HOODLE_REMINDER_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.hoodle_reminder_text), shadowOf(shown).getContentTitle().toString());
        assertEquals(app.getString(R.string.hoodle_reminder_desc, "+12015550123"),
                shadowOf(shown).getContentText().toString());

        // Call calls the number.
        assertEquals(app.getString(R.string.popup_list_call), shown.actions[0].title.toString());
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+12015550123", dial.getDataString());
        // Using the Call action also removes the notification, which the View profile step below
        // depends on to see it posted again.
        assertNull(shadowOf(notifications).getNotification(NotificationFactory.APP_HOODLE_REMINDER_NOTIFICATION_ID));

        // View profile, on the reminder shown again, opens the number's contact card.
        alarm.operation.send();
        // Sending the same alarm PendingIntent directly delivers the reminder again, and the idle
        // runs it.
        shadowOf(Looper.getMainLooper()).idle();
        shown = shadowOf(notifications).getNotification(NotificationFactory.APP_HOODLE_REMINDER_NOTIFICATION_ID);
        // The second action is View profile: it opens the contact card with the number as the
        // "number" extra and removes the notification.
        shown.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent card = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactCardScreen.class.getName(), card.getComponent().getClassName());
        assertEquals("+12015550123", card.getStringExtra("number"));
        assertNull(shadowOf(notifications).getNotification(NotificationFactory.APP_HOODLE_REMINDER_NOTIFICATION_ID));

        // Once the number has been called within the hour, the reminder stays quiet.
        CallLogQueryHandlerTest.addCall("+12015550123", System.currentTimeMillis() - 10 * 60 * 1000, 60,
                CallLog.Calls.OUTGOING_TYPE, null, null);
        // With an outgoing 60-second call logged 10 minutes (600,000 ms) ago, inside the hour,
        // this delivery posts nothing. The null check means something only because View profile
        // already removed the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(NotificationFactory.APP_HOODLE_REMINDER_NOTIFICATION_ID));
    }
}
