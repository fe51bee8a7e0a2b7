/*
 * Tests the Facebook story rules of SocialPostMechanism through preferences and the scheduled
 * alarms. The first test posts a block story, checks that the default-story alarm is set three
 * days out, then fires it: within ten minutes of the last start nothing goes out, later the first
 * default story (type 9) goes out and the alarm is set again, and the next firing clears both
 * stored types. The second test shows a story refused for repeating the last type or within six
 * hours of a posted one.
 */
package com.norlenia.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.norlenia.App;
import com.norlenia.socials.SocialPostMechanism;
import com.norlenia.storage.AppPreferences;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.ui.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class FbPostDefaultAlarmServiceTest {

    /**
     * Looks up the scheduled alarm whose intent carries the default-story action; null when none
     * is set.
     */
    private static ShadowAlarmManager.ScheduledAlarm defaultPostAlarm() {
        AlarmManager alarms = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.norlenia.action.show_deafult_fb_post".equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Ten minutes and more pass since the last post was started. */
    private static void elevenMinutesLater() {
        // Shifts the stored start time back eleven minutes instead of moving the clock, so the
        // ten-minute check passes.
        AppPreferences.putLong("last_social_post_start_time",
                AppPreferences.getLong("last_social_post_start_time") - 11 * 60 * 1000);
    }

    @Test
    public void afterAStoryTheAlarmPostsTheTwoDefaultStoriesInTurnNotWithinTenMinutes() throws Exception {
        // A block posts its story; once done, the default story is due in three days.
        new SocialPostMechanism(App.getInstance()).sendFBPost((byte) 1);
        MainLooper.runUntil("the block story", () -> AppPreferences.getInt("last_fb_post_type", -1) == 1
                && defaultPostAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = defaultPostAlarm();
        // Three days is 259,200,000 ms.
        assertEquals(3 * AlarmManager.INTERVAL_DAY, alarm.interval);
        // The trigger must lie at least three days minus one minute ahead, 259,140,000 ms,
        // allowing for time spent in the test.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 3 * AlarmManager.INTERVAL_DAY - 60000);

        // Within ten minutes of the last post nothing goes out.
        long lastStart = AppPreferences.getLong("last_social_post_start_time");
        // Sending the alarm's PendingIntent delivers what the alarm would at its time.
        alarm.operation.send();
        MainLooper.runUntil("the alarm", () -> true);
        // An unchanged start time and no default type show that nothing went out.
        assertEquals(lastStart, (long) AppPreferences.getLong("last_social_post_start_time"));
        assertEquals(-1, AppPreferences.getInt("last_default_fb_post_type", -1));

        elevenMinutesLater();
        alarm.operation.send();
        // The alarm is set again from then.
        MainLooper.runUntil("the first default story", () -> AppPreferences.getInt("last_default_fb_post_type", -1) == 9
                && defaultPostAlarm() != null && defaultPostAlarm() != alarm);

        // The next one is the second default story, after which every type may be posted again.
        elevenMinutesLater();
        // The newly scheduled alarm is fired, not the first one.
        defaultPostAlarm().operation.send();
        // Both keys reading the -1 fallback means the last types no longer hold back any story.
        MainLooper.runUntil("the second default story",
                () -> AppPreferences.getInt("last_fb_post_type", -1) == -1
                        && AppPreferences.getInt("last_default_fb_post_type", -1) == -1);
    }

    @Test
    public void aStoryOfTheLastTypeOrWithinSixHoursOfAPostedOneDoesNotGoOut() throws Exception {
        SocialPostMechanism stories = new SocialPostMechanism(App.getInstance());
        // The start time before any story; a refused story leaves it as it is.
        long neverStarted = AppPreferences.getLong("last_social_post_start_time");
        // the same type as the last story
        AppPreferences.putInt("last_fb_post_type", 1);
        stories.sendFBPost((byte) 1);
        assertEquals(neverStarted, (long) AppPreferences.getLong("last_social_post_start_time"));

        // another type, but a story was posted five hours ago
        HellowPreferences.putLong("lastsocialpost", System.currentTimeMillis() - 5 * 60 * 60 * 1000);
        stories.sendFBPost((byte) 2);
        assertEquals(neverStarted, (long) AppPreferences.getLong("last_social_post_start_time"));

        // seven hours ago: it goes out
        HellowPreferences.putLong("lastsocialpost", System.currentTimeMillis() - 7 * 60 * 60 * 1000);
        stories.sendFBPost((byte) 2);
        // A changed start time shows the story was started; the stored type turns to 2 only once
        // it is done.
        assertNotEquals(neverStarted, (long) AppPreferences.getLong("last_social_post_start_time"));
        MainLooper.runUntil("the registration story", () -> AppPreferences.getInt("last_fb_post_type", -1) == 2);
    }
}
