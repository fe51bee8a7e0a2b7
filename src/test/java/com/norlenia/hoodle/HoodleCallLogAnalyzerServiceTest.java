/*
 * Fills a fake call log through CallLogQueryHandlerTest's provider and runs
 * HoodleCallLogAnalyzerService until it sends its completion broadcast. Then it reads back the
 * stored weeks through HoodleQueueModel and the suggested reminders through RecommendationDaoImpl.
 * setUp empties both tables before each test, so each test sees only the results of its own calls.
 * The results may be read only after analyse returns, because the service writes them before it
 * broadcasts.
 */
package com.norlenia.hoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;

import com.norlenia.App;
import com.norlenia.model.HoodleDataModel;
import com.norlenia.model.HoodleQueueModel;
import com.norlenia.model.RecommendationModel;
import com.norlenia.model.User;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.storage.hoodle.RecommendationDaoImpl;
import com.norlenia.ui.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HoodleCallLogAnalyzerServiceTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), as a long so that day offsets
     * multiplied by it cannot overflow int.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUp() {
        // The database stays open from one test to the next.
        SQLHelper.getDatabase().delete("hoodle", null, null);
        // Without this, suggestions left by the other test would add to the single suggestion
        // counted below.
        SQLHelper.getDatabase().delete(RecommendationDaoImpl.TABLE_NAME, null, null);
        User.getInstance().setCountryCode("US");
        // Registering the provider under CallLog.AUTHORITY routes the service's call-log queries
        // to CallLogQueryHandlerTest.CallLogProvider instead of a real call log.
        Robolectric.setupContentProvider(CallLogQueryHandlerTest.CallLogProvider.class, CallLog.AUTHORITY);
    }

    @Test
    public void threeWeeksOfDailyCallsGiveWeeklyScoresAndASuggestedReminder() throws Exception {
        // The same instant is passed as the analysis end time, so every added call, the latest
        // being one day earlier, falls before it.
        long now = System.currentTimeMillis();
        // Two minutes with the same number at the same time of day, every day for three weeks.
        for (int day = 21; day >= 1; day--) {
            // Offsets run from 21 down to 1, so calls are added oldest first, from now − 21 days
            // to now − 1 day, all at the same time of day.
            CallLogQueryHandlerTest.addCall("+12015550123", now - day * DAY, 120, CallLog.Calls.OUTGOING_TYPE, null, null);
        }
        analyse(now);

        // Week by week from the Monday before the first call: the first full week scores its
        // average call length (120 s), later full weeks score against the week before (100 %).
        HoodleQueueModel weeks = new HoodleQueueModel();
        // init loads the weeks that the service stored during analyse.
        weeks.init();
        List<Integer> fullWeekScores = new ArrayList<>();
        for (HoodleDataModel week : weeks.getHoodleQueue()) {
            // Every stored week, partial or not, spans exactly 7 × DAY = 604,800,000 ms.
            assertEquals(7 * DAY, week.getEndTime() - week.getStartTime());
            assertTrue(week.getNirvanaTime() > 0);
            assertEquals("+12015550123", week.getTopContacts().get(0).getPhoneNumber());
            // Only weeks not marked partial are collected; three weeks of daily calls are expected
            // to leave at least two of them.
            if (!week.isPartial()) {
                fullWeekScores.add(week.getHoodleScore());
            }
        }
        assertTrue(fullWeekScores.size() >= 2);
        // Index 0 is taken as the first full week, which relies on the queue listing weeks oldest
        // first.
        assertEquals(120, (int) fullWeekScores.get(0));
        assertEquals(100, (int) fullWeekScores.get(fullWeekScores.size() - 1));

        // The daily call becomes a suggested reminder at its time of day, not yet switched on.
        List<RecommendationModel> suggested = new RecommendationDaoImpl().fetchRecommendationList(false);
        // Exactly one suggestion is expected because every call goes to the same number.
        assertEquals(1, suggested.size());
        assertEquals("+12015550123", suggested.get(0).getPhoneNumber());
        // The calls are whole days apart, so they share one remainder modulo DAY. For example,
        // calls at 14:30 UTC give 52,200,000 on both sides.
        assertEquals((now - DAY) % DAY, suggested.get(0).getCallTime() % DAY);
        assertFalse(suggested.get(0).isCustom());
    }

    @Test
    public void aFirstCallOnASundayIsAnalysedInTheWeekFromTheMondayBefore() throws Exception {
        // The loop steps back before it checks, so it stops at the latest Sunday before today,
        // even when today is a Sunday.
        Calendar day = Calendar.getInstance();
        do {
            day.add(Calendar.DATE, -1);
        } while (day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
        // This sets noon but leaves the current milliseconds untouched; the expected week start
        // clears them afterwards.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 12, 0, 0);
        CallLogQueryHandlerTest.addCall("+12015550123", day.getTimeInMillis(), 120, CallLog.Calls.OUTGOING_TYPE, null, null);
        // Going back six days from Sunday noon gives Monday noon. With the hour set to 0, and
        // minutes and seconds already 0, the expected start becomes Monday 00:00:00.000 local
        // time.
        day.add(Calendar.DATE, -6);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MILLISECOND, 0);

        analyse(System.currentTimeMillis());

        List<Long> weekStarts = new ArrayList<>();
        HoodleQueueModel weeks = new HoodleQueueModel();
        weeks.init();
        for (HoodleDataModel week : weeks.getHoodleQueue()) {
            weekStarts.add(week.getStartTime());
        }
        // A single week is expected, and it starts on the Monday midnight before the Sunday call,
        // not on the Sunday itself.
        assertEquals(Collections.singletonList(day.getTimeInMillis()), weekStarts);
    }

    /** Starts the analysis the way HoodleScreen does and waits for its completion broadcast. */
    private static void analyse(long now) throws Exception {
        final List<Intent> completed = new ArrayList<>();
        // The receiver is registered before the service starts, so a broadcast sent during
        // startCommand is not missed.
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("com.norlenia.action.hoodleservicecompleted"));
        // end_time tells the service where the analysis stops.
        Intent start = new Intent(App.getInstance(), HoodleCallLogAnalyzerService.class).putExtra("end_time", now);
        ServiceController<HoodleCallLogAnalyzerService> controller =
                Robolectric.buildService(HoodleCallLogAnalyzerService.class, start);
        controller.create();
        // create and startCommand run the service's onCreate and then its onStartCommand, with
        // flags 0 and start id 1.
        controller.startCommand(0, 1);
        // This keeps the main looper running until at least one completion intent has arrived.
        MainLooper.runUntil("the completion broadcast", () -> !completed.isEmpty());
        controller.destroy();
    }
}
