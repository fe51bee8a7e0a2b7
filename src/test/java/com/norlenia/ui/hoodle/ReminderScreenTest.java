/*
 * Checks ReminderScreen, opened from the reminders card of a real HoodleScreen. It covers its two
 * tabs: suggestions from the call-log analysis and reminders the user added. For each change to a
 * reminder's time, days, switch or existence, the tests check the saved RecommendationModel and
 * the AlarmManager alarms Robolectric records, picked out by their action and reminder id. Alarms
 * are only set for the rest of today, so setUp moves the default time zone until it is 10:00 now,
 * and tearDown restores the device zone. The recommendation table is cleared before each test
 * because the database outlives it, and the suggestion test also refills the call log and runs
 * HoodleScreenTest's analysis.
 */
package com.norlenia.ui.hoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.hoodle.HoodleFactory;
import com.norlenia.model.RecommendationModel;
import com.norlenia.model.User;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.storage.hoodle.RecommendationDaoImpl;
import com.norlenia.ui.FakeContacts;
import com.norlenia.ui.MainLooper;
import com.norlenia.utils.IntentFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The reminders screen opened from the hoodle screen's reminders card (as the reminders
 * notification opens that screen): the analysis' suggestions and the added reminders in their
 * tabs; a reminder added by number is saved, and each change of its time, days and switch, and
 * its deletion, sets or cancels its alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderScreenTest {

    /**
     * One hour in milliseconds. The zone offset and the call times are built from it.
     */
    private static final long HOUR = 3600000L;

    /**
     * Captured when the test instance is created, before setUp changes the default, so restoreZone
     * can put the device zone back.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    /** Alarms are set for the rest of today only: the test's day is made to be at 10:00 now. */
    @Before
    public void tenInTheMorning() {
        // The offset is 10 h minus the time elapsed in the current UTC day. For example, at 15:00
        // UTC that elapsed time is 54,000,000 ms, so the offset is 36,000,000 − 54,000,000 =
        // −18,000,000 (−5 h), and local time is 10:00. The offset always lies between −14 h and
        // +10 h, so the int cast does not overflow.
        TimeZone.setDefault(new SimpleTimeZone((int) (10 * HOUR - System.currentTimeMillis() % (24 * HOUR)), "test"));
        // The database stays open from one test to the next.
        SQLHelper.getDatabase().delete(RecommendationDaoImpl.TABLE_NAME, null, null);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** As the home screen's hoodle button opens it, after its call-log analysis if asked. */
    private ReminderScreen openFromRemindersCard(boolean analysed) throws Exception {
        // Opened on the reminders card, so that card is the pager's current page and its view
        // exists among the pager's children.
        HoodleScreen hoodle = Robolectric.buildActivity(HoodleScreen.class,
                IntentFactory.getHoodleScreenIntent(App.getInstance(), HoodleFactory.HOODLE_TYPE_REMINDERS)).setup().get();
        if (analysed) {
            // Runs the analysis only when asked. The suggestion test needs it to turn the call log
            // into suggestions, while the other test inserts its suggestion directly.
            HoodleScreenTest.runStartedAnalysis(hoodle);
        }
        ViewPager cards = (ViewPager) hoodle.findViewById(R.id.hoodle_card_pager);
        RemindersCardView remindersCard = null;
        // Keeps the last child that is a RemindersCardView. The card must have been created for
        // the click below to find it.
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (cards.getChildAt(i) instanceof RemindersCardView) {
                remindersCard = (RemindersCardView) cards.getChildAt(i);
            }
        }
        // The card's add-reminder row starts ReminderScreen. That intent is replayed in a new
        // controller after its class is checked.
        remindersCard.findViewById(R.id.add_reminder_layout).performClick();
        Intent reminders = shadowOf(hoodle).getNextStartedActivity();
        assertEquals(ReminderScreen.class.getName(), reminders.getComponent().getClassName());
        return Robolectric.buildActivity(ReminderScreen.class, reminders).setup().get();
    }

    private static AlertDialog latestDialog() {
        // Runs pending main-thread work first, so a dialog shown from a posted task is already the
        // latest one.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A tab's list (type 0 suggested, 1 added). */
    private static ListView list(ReminderScreen screen, int type) {
        // Each tab is a ReminderFragment. Its TYPE_KEY argument, not its position, tells which
        // list it holds, and null is returned if no fragment matches.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReminderFragment && fragment.getArguments().getInt("TYPE_KEY") == type) {
                return ((ReminderFragment) fragment).getListView();
            }
        }
        return null;
    }

    /** The first row of a tab's list, laid out. */
    private static View firstRow(ReminderScreen screen, int type) {
        ListView list = list(screen, type);
        // The list creates no row views until it has been measured and laid out, so getChildAt(0)
        // needs these calls.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0);
    }

    /** The reminders' alarms (HoodleReminderAlarmService's), as set now. */
    private static List<ShadowAlarmManager.ScheduledAlarm> reminderAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> reminders = new ArrayList<>();
        AlarmManager alarms = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Only alarms whose PendingIntent carries the reminder-notification action count.
            // Other alarms the app sets are ignored.
            if ("com.norlenia.action.show_hoodle_reminder_notification".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                reminders.add(alarm);
            }
        }
        return reminders;
    }

    /** When the reminder's alarm is set for, or null when none is. */
    private static Long reminderAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> reminders = reminderAlarms();
        // Takes the first reminder alarm. The first test has only one reminder, so at most one
        // such alarm is expected.
        return reminders.isEmpty() ? null : reminders.get(0).triggerAtTime;
    }

    private static RecommendationModel saved() {
        // fetchReminders(true) reads the added reminders, and the first one is the reminder this
        // test adds. Null means none is saved.
        List<RecommendationModel> added = new RecommendationDaoImpl().fetchReminders(true);
        return added.isEmpty() ? null : added.get(0);
    }

    @Test
    public void aReminderAddedByNumberIsSavedAndEachChangeSetsOrCancelsItsAlarm() throws Exception {
        User.getInstance().setCountryCode("IR");
        // Installs two fake contacts. Eve's number is the suggestion below, and Bob's is the
        // number typed into the add dialog.
        FakeContacts.install("Bob Stone", "+989120000002", "Eve Moss", "+989120000009");
        // A reminder the call-log analysis suggested.
        RecommendationModel suggestion = new RecommendationModel("+989120000009");
        // Setting the suggestion's call time to now gives the reminder its time of day.
        suggestion.setCallTime(System.currentTimeMillis());
        new RecommendationDaoImpl().insert(suggestion);
        ReminderScreen screen = openFromRemindersCard(false);
        ViewPager tabs = (ViewPager) screen.findViewById(R.id.reminders_pager);
        assertEquals(2, tabs.getAdapter().getCount());
        assertEquals(screen.getString(R.string.hoodle_reminder_suggested), tabs.getAdapter().getPageTitle(0));
        assertEquals(screen.getString(R.string.hoodle_reminder_added), tabs.getAdapter().getPageTitle(1));
        assertEquals("Eve Moss", ((TextView) firstRow(screen, 0).findViewById(R.id.reminder_contact_name)).getText().toString());

        // On this screen the menu item with id action_block_contact opens the add-reminder choice
        // list.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_block_contact));
        // Picks the first entry of the choice list. The next dialog must hold the phoneNumber
        // field.
        latestDialog().getListView().performItemClick(null, 0, 0);
        AlertDialog byNumber = latestDialog();
        ((EditText) byNumber.findViewById(R.id.phoneNumber)).setText("09120000002");
        byNumber.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog newReminder = latestDialog();
        // The typed local number, read under "IR", becomes +989120000002 and is matched to Bob.
        // The dialog title shows both his name and that number.
        assertEquals(screen.getString(R.string.add_custom_reminder_title, "Bob Stone (+989120000002)"),
                ((TextView) newReminder.findViewById(R.id.alertTitle)).getText().toString());
        newReminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted save, so the database and the Added tab reflect the new reminder before
        // the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("+989120000002", saved().getPhoneNumber());
        View row = firstRow(screen, 1);
        assertEquals("Bob Stone", ((TextView) row.findViewById(R.id.reminder_contact_name)).getText().toString());

        // Eleven o'clock today.
        row.findViewById(R.id.reminder_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 11:00, one hour after the test's 10:00, so the alarm still falls within today.
        picker.updateTime(11, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar eleven = Calendar.getInstance();
        eleven.set(Calendar.HOUR_OF_DAY, 11);
        eleven.set(Calendar.MINUTE, 0);
        eleven.set(Calendar.SECOND, 0);
        MainLooper.runUntil("the alarm", () -> reminderAlarm() != null);
        // Calendar uses the test zone, so this is today at 11:00 local time. Milliseconds are not
        // zeroed, so a tolerance below one second is allowed.
        assertTrue(Math.abs(reminderAlarm() - eleven.getTimeInMillis()) < 1000);

        // Off for today's week day: no alarm today.
        int today = eleven.get(Calendar.DAY_OF_WEEK) - 1;
        ViewGroup days = (ViewGroup) row.findViewById(R.id.reminder_days_on_off_layout);
        days.getChildAt(today).findViewById(R.id.reminder_day_on_off_btn).performClick();
        MainLooper.runUntil("the cancelled alarm", () -> reminderAlarm() == null);
        // The saved day flags use the same index. Turning today off clears that flag and cancels
        // today's alarm, and turning it back on sets the alarm again.
        assertFalse(saved().getReminderDays()[today]);
        days.getChildAt(today).findViewById(R.id.reminder_day_on_off_btn).performClick();
        MainLooper.runUntil("the alarm again", () -> reminderAlarm() != null);

        ((Switch) row.findViewById(R.id.reminder_on_off_btn)).setChecked(false);
        MainLooper.runUntil("the switched-off alarm", () -> reminderAlarm() == null);
        assertFalse(saved().isEnabled());
        ((Switch) row.findViewById(R.id.reminder_on_off_btn)).setChecked(true);
        MainLooper.runUntil("the switched-on alarm", () -> reminderAlarm() != null);

        // The row's parent is the Added tab's ListView, so the long-press listener is called on
        // the same list the row lives in.
        ListView added = (ListView) row.getParent();
        // What a long press on the row does.
        added.getOnItemLongClickListener().onItemLongClick(added, row, 0, 0);
        // Picks the first entry of the long-press menu. The checks that follow expect it to delete
        // the reminder, its alarm and its row.
        latestDialog().getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertNull(reminderAlarm());
        assertNull(saved());
        assertEquals(0, added.getAdapter().getCount());
    }

    /** The switch of a row of the Suggested tab, as laid out on the screen. */
    private static Switch suggestedSwitch(ReminderScreen screen, int row) {
        // The row must already be laid out, since getChildAt returns only created row views.
        return (Switch) list(screen, 0).getChildAt(row).findViewById(R.id.reminder_on_off_btn);
    }

    /** Runs the screen's tasks one by one: a change settles within a hundred, a layout loop never does. */
    private static void settles() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Each pass runs one main-looper task. If the looper is still busy after a hundred tasks,
        // the assertion fails instead of spinning on a layout that keeps reposting itself.
        for (int i = 0; i < 100 && !main.isIdle(); i++) {
            main.runOneTask();
        }
        assertTrue(main.isIdle());
    }

    /** The ids of the reminders whose alarm is set. */
    private static Set<Integer> alarmed() {
        Set<Integer> ids = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : reminderAlarms()) {
            // The reminder id is read from the alarm's saved intent. An alarm without the extra
            // counts as -1.
            ids.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("hoodle_reminder_id", -1));
        }
        return ids;
    }

    @Test
    public void theCallLogsSuggestionsSwitchOnAndOffOnceEach() throws Exception {
        User.getInstance().setCountryCode("IR");
        FakeContacts.install("Bob Stone", "+989120000002", "Eve Moss", "+989120000009");
        // Clears stored weeks and installs a fresh call log, so only this test's calls feed the
        // analysis.
        SQLHelper.getDatabase().delete("hoodle", null, null);
        Robolectric.setupContentProvider(CallLogQueryHandlerTest.CallLogProvider.class, CallLog.AUTHORITY);
        // Daily calls for three weeks, at eleven and at noon.
        long now = System.currentTimeMillis();
        for (int day = 21; day >= 1; day--) {
            // Calls are placed at one and two hours after "now minus day days". With now at 10:00,
            // these fall at eleven and at noon each day for 21 days.
            CallLogQueryHandlerTest.addCall("+989120000002", now - day * 24 * HOUR + HOUR, 120, CallLog.Calls.OUTGOING_TYPE, null, null);
            CallLogQueryHandlerTest.addCall("+989120000009", now - day * 24 * HOUR + 2 * HOUR, 120, CallLog.Calls.OUTGOING_TYPE, null, null);
        }
        ReminderScreen screen = openFromRemindersCard(true);
        settles();
        // Each of the two daily callers yields one suggestion. fetchReminders(false) reads the
        // suggested ones.
        assertEquals(2, new RecommendationDaoImpl().fetchReminders(false).size());

        // The first click turns the first suggestion on. fetchRecommendationList(true) then holds
        // it, and its id must be the one alarm set.
        suggestedSwitch(screen, 0).performClick();
        settles();
        MainLooper.runUntil("the first alarm", () -> alarmed().size() == 1);
        int first = new RecommendationDaoImpl().fetchRecommendationList(true).get(0).getRecommendationId();
        assertTrue(alarmed().contains(first));
        // Turning the second suggestion on adds a second alarm without touching the first one.
        suggestedSwitch(screen, 1).performClick();
        settles();
        MainLooper.runUntil("the second alarm", () -> alarmed().size() == 2);
        assertEquals(2, new RecommendationDaoImpl().fetchRecommendationList(true).size());
        // A second click on the first row turns it back off. Its alarm must be cancelled, and the
        // remaining enabled suggestion must still have its own alarm.
        suggestedSwitch(screen, 0).performClick();
        settles();
        MainLooper.runUntil("the first alarm cancelled", () -> !alarmed().contains(first));
        List<RecommendationModel> on = new RecommendationDaoImpl().fetchRecommendationList(true);
        assertEquals(1, on.size());
        assertTrue(alarmed().contains(on.get(0).getRecommendationId()));
    }
}
