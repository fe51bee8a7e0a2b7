/*
 * Checks HoodleScreen under Robolectric. Its ViewPager holds four cards: score, nirvana time,
 * favourites and reminders. Data for the cards comes from HoodleCallLogAnalyzerService run over a
 * test call log. The screen starts that service, and runStartedAnalysis finds the started intent
 * and runs the service by hand until its local completion broadcast, which makes the screen
 * rebuild its cards. The database outlives a test, so tests that depend on statistics first clear
 * the hoodle and recommendation tables and install a fresh call-log provider. Pages must be shown
 * and laid out before their views can be found, and the controller kept by open is torn down after
 * each test. ReminderScreenTest reuses runStartedAnalysis.
 */
package com.norlenia.ui.hoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.hoodle.HoodleCallLogAnalyzerService;
import com.norlenia.hoodle.HoodleFactory;
import com.norlenia.hoodle.HoodleManager;
import com.norlenia.model.HoodleDataModel;
import com.norlenia.model.User;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.avatar.AvatarDaoImpl;
import com.norlenia.storage.calllog.CallLogQueryHandlerTest;
import com.norlenia.storage.hoodle.HoodleDaoImpl;
import com.norlenia.storage.hoodle.RecommendationDaoImpl;
import com.norlenia.ui.FakeContacts;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.social.SocialFriendListScreen;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The hoodle screen runs the call-log analysis on a call log the test fills; its four cards show
 * the weeks computed (or their blank text for an empty log), are removed and added back, and share
 * their picture to WhatsApp or through the Facebook friend picker.
 */
@RunWith(RobolectricTestRunner.class)
public class HoodleScreenTest {

    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    /**
     * Set by open and read by closeScreen. It stays null in a test that never opens the screen,
     * and the teardown checks for that.
     */
    private ActivityController<HoodleScreen> controller;

    /**
     * Opened the way the hoodle notifications and the home screen's hoodle button open it.
     */
    private HoodleScreen open(byte hoodleType) {
        // Built by the same IntentFactory call the app uses, so the extra naming the first card
        // matches production.
        Intent intent = IntentFactory.getHoodleScreenIntent(App.getInstance(), hoodleType);
        controller = Robolectric.buildActivity(HoodleScreen.class, intent).setup();
        return controller.get();
    }

    @After
    public void closeScreen() {
        if (controller != null) {
            // Drives the screen through the rest of its lifecycle, so anything it registered in
            // earlier steps is released before the next test.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Searches only the child views the pager has created, returning the first child of the given
     * class. It returns null when no child is of that class, whether the card was removed or its
     * page has not been created yet.
     */
    private static <T extends View> T findPage(ViewPager pager, Class<T> cardClass) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (cardClass.isInstance(child)) {
                return cardClass.cast(child);
            }
        }
        return null;
    }

    /** Starts from no statistics: the database outlives a test. The call log starts empty. */
    private static void noStatisticsYet() {
        // Deletes every row of both tables, so cards and reminders reflect only this test's
        // analysis.
        SQLHelper.getDatabase().delete("hoodle", null, null);
        SQLHelper.getDatabase().delete(RecommendationDaoImpl.TABLE_NAME, null, null);
        // Installs a fresh test call-log provider, so the analysis sees only the calls the test
        // adds.
        Robolectric.setupContentProvider(CallLogQueryHandlerTest.CallLogProvider.class, CallLog.AUTHORITY);
        // Numbers in the call log and the fake phonebook are read under the US country code.
        User.getInstance().setCountryCode("US");
    }

    private static void logCall(String number, long date, int seconds) {
        // Every test call is outgoing and carries null values for the last two fields, so only the
        // number, date and duration vary.
        CallLogQueryHandlerTest.addCall(number, date, seconds, CallLog.Calls.OUTGOING_TYPE, null, null);
    }

    /** Runs the analysis the screen started, as Android runs it, until its completion broadcast. */
    static void runStartedAnalysis(HoodleScreen screen) throws Exception {
        Intent analysis = null;
        // Drains every started service. If the analyzer was started more than once, the last
        // intent wins, and intents without a component are skipped.
        for (Intent started = shadowOf(screen).getNextStartedService(); started != null;
                started = shadowOf(screen).getNextStartedService()) {
            if (started.getComponent() != null
                    && HoodleCallLogAnalyzerService.class.getName().equals(started.getComponent().getClassName())) {
                analysis = started;
            }
        }
        assertNotNull(analysis);
        // The screen must pass an end time for the analysis window. An intent missing this extra
        // would read as 0 and fail here.
        assertTrue(analysis.getLongExtra("end_time", 0) > 0);
        final List<Intent> completed = new ArrayList<>();
        // The receiver is registered before the service runs, so a completion broadcast sent
        // during startCommand is not missed.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("com.norlenia.action.hoodleservicecompleted"));
        // Runs the service as the system would: create, then one start command with flags 0 and
        // start id 1, using the screen's own intent.
        Robolectric.buildService(HoodleCallLogAnalyzerService.class, analysis).create().startCommand(0, 1);
        // The service may finish its work on other threads. Running the main looper until the
        // broadcast arrives also lets the screen handle it.
        MainLooper.runUntil("the analysis", () -> !completed.isEmpty());
    }

    /** Shows a page and lays the pager out, which also selects each card's newest week. */
    private static void showPage(ViewPager pager, int position) {
        // Jumps without smooth scrolling, so no animation is left pending before the layout.
        pager.setCurrentItem(position, false);
        // Exact 480 by 800 measurement gives the pager and its cards a real size, so list and grid
        // children get created.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        // Runs work posted during layout, which selects each card's newest week.
        ShadowLooper.idleMainLooper();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int backgroundColor(View view, int id) {
        // The circle's background must be a GradientDrawable. Its ColorStateList is read through
        // its default colour, which is the single fill colour set on it.
        return ((GradientDrawable) view.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void opensOnTheAskedCardAmongAllFourAndAnEmptyCallLogLeavesThemBlank() throws Exception {
        noStatisticsYet();
        // Opens on the nirvana-time card over an empty database and call log.
        HoodleScreen screen = open(HoodleFactory.HOODLE_TYPE_NIRVANA_TIME);

        ViewPager pager = (ViewPager) screen.findViewById(R.id.hoodle_card_pager);
        // All four cards are present because none has been removed.
        assertEquals(4, pager.getAdapter().getCount());
        // Priority order: score, nirvana time, favourites, reminders.
        assertEquals(1, pager.getCurrentItem());
        String[] names = screen.getResources().getStringArray(R.array.hoodle_name);
        // The title array is indexed by hoodle type minus one. The page at position 1 must carry
        // the nirvana-time name.
        assertEquals(names[HoodleFactory.HOODLE_TYPE_NIRVANA_TIME - 1], pager.getAdapter().getPageTitle(1));
        assertNotNull(findPage(pager, NirvanaTimeCardView.class));
        // The score card at position 0 is created too, since it neighbours the current page.
        assertNotNull(findPage(pager, HoodleScoreCardView.class));

        // The analysis reports back; the cards are built again from its results.
        NirvanaTimeCardView before = findPage(pager, NirvanaTimeCardView.class);
        runStartedAnalysis(screen);
        assertEquals(1, pager.getCurrentItem());
        // A different object means the cards were rebuilt after the completion broadcast, not just
        // refreshed in place.
        assertTrue(findPage(pager, NirvanaTimeCardView.class) != before);
        List<Class<? extends BaseCardView>> cards = Arrays.asList(HoodleScoreCardView.class,
                NirvanaTimeCardView.class, FavouritesCardView.class, RemindersCardView.class);
        for (int position = 0; position < cards.size(); position++) {
            // Each page is shown and laid out first, so a card further from the start page exists
            // before findPage looks for it.
            showPage(pager, position);
            View blank = findPage(pager, cards.get(position)).findViewById(R.id.hoodle_blank_text);
            // An empty call log yields no week to show, so every card shows its blank text.
            assertEquals(View.VISIBLE, blank.getVisibility());
        }
    }

    @Test
    public void aRemovedCardLeavesThePagerAndComesBackThroughTheAddList() {
        // No statistics are needed here, so the tables are not cleared. Only the pager's contents
        // and the removed state are checked.
        HoodleScreen screen = open(HoodleFactory.HOODLE_TYPE_SCORE);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.hoodle_card_pager);
        View addButton = screen.findViewById(R.id.hoodle_add_button);
        // The add button stays hidden while no card has been removed.
        assertEquals(View.GONE, addButton.getVisibility());

        HoodleScoreCardView scoreCard = findPage(pager, HoodleScoreCardView.class);
        // The card's secondary icon removes it. HoodleManager records the removal, as the next
        // lines check.
        scoreCard.findViewById(R.id.secondaryIconView).performClick();

        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(HoodleManager.getInstance().isHoodleRemoved(HoodleFactory.HOODLE_TYPE_SCORE));
        assertNull(findPage(pager, HoodleScoreCardView.class));
        // The card after it takes its place.
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(findPage(pager, NirvanaTimeCardView.class));
        assertEquals(View.VISIBLE, addButton.getVisibility());

        // The add button opens the list of removed cards inside the screen's container. Idling
        // runs the posted work that fills it.
        addButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is found under the container, using the platform list id.
        ListView removedList = (ListView) ((ViewGroup) screen.findViewById(R.id.hoodle_add_list_container))
                .findViewById(android.R.id.list);
        AddHoodleListAdapter adapter = (AddHoodleListAdapter) removedList.getAdapter();
        // Exactly one card was removed, so the list has one row.
        assertEquals(1, adapter.getCount());
        // What a swipe or the row's add button does.
        adapter.onDismiss(0);

        // Back closes the add list. After idling, the pager again holds all four cards, including
        // the score card, and the add button hides again.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(findPage(pager, HoodleScoreCardView.class));
        assertEquals(View.GONE, addButton.getVisibility());
    }

    @Test
    public void theCardsShowTheAnalysedWeeksAndShareTheirPicture() throws Exception {
        noStatisticsYet();
        // FileProvider keeps the folders of an earlier test's data folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
        FakeContacts.install("Bob Stone", "+12015550123");
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.applicationInfo = new ApplicationInfo();
        whatsApp.applicationInfo.packageName = "com.whatsapp";
        // Installing a package named com.whatsapp gives the share button an installed target, so
        // the share can start an activity for it.
        shadowOf(App.getInstance().getPackageManager()).installPackage(whatsApp);
        // Three weeks: two minutes with Bob every day, half a minute with another number weekly.
        long now = System.currentTimeMillis();
        // Days 21 down to 1 give 21 daily two-minute calls with Bob. Days 21, 14 and 7 also add a
        // 30-second call one hour later with the other number.
        for (int day = 21; day >= 1; day--) {
            logCall("+12015550123", now - day * DAY, 120);
            if (day % 7 == 0) {
                logCall("+12015550199", now - day * DAY + 3600000L, 30);
            }
        }

        HoodleScreen screen = open(HoodleFactory.HOODLE_TYPE_SCORE);
        runStartedAnalysis(screen);
        // Each card opens on the newest week the analysis stored.
        HoodleDataModel newest = null;
        // Keeps the last row fetchAll returns. This treats that row as the newest week, so it
        // depends on fetchAll returning weeks oldest first.
        for (HoodleDataModel week : new HoodleDaoImpl().fetchAll()) {
            newest = week;
        }
        ViewPager pager = (ViewPager) screen.findViewById(R.id.hoodle_card_pager);

        showPage(pager, 0);
        HoodleScoreCardView scoreCard = findPage(pager, HoodleScoreCardView.class);
        int score = newest.getHoodleScore();
        // Five equal bands on the 300-point gauge.
        String category = screen.getResources().getStringArray(R.array.hoodle_categories)[Math.min(score / 60, 4)]
                .replace("\n", "");
        assertEquals(screen.getString(R.string.hoodle_category_name, category),
                text(scoreCard, R.id.hoodle_score_subhead_text));

        NirvanaTimeCardView nirvanaCard = findPage(pager, NirvanaTimeCardView.class);
        // The card shows the nirvana time in the format Utilities.getDuration produces. The same
        // string is reused below for the share text.
        String nirvanaTime = Utilities.getDuration(newest.getNirvanaTime());
        assertEquals(nirvanaTime, text(nirvanaCard, R.id.nirvana_time_txt));
        // Each legend circle keeps its own colour.
        assertEquals(screen.getResources().getColor(R.color.hoodle_score_pointer_1),
                backgroundColor(scoreCard, R.id.hoodle_score_color1));
        assertEquals(screen.getResources().getColor(R.color.grey),
                backgroundColor(nirvanaCard, R.id.hoodle_nirvana_color2));

        showPage(pager, 2);
        final GridView favourites = (GridView) findPage(pager, FavouritesCardView.class)
                .findViewById(R.id.favourites_gridview);
        // The grid has one cell per top contact stored for the newest week.
        assertEquals(newest.getTopContacts().size(), favourites.getAdapter().getCount());
        // Bob's name comes from a phonebook lookup that finishes later. Showing the page again on
        // each pass re-lays out the grid, so the first cell picks up the name once it is known.
        MainLooper.runUntil("Bob's name", () -> {
            showPage(pager, 2);
            return "Bob Stone".equals(text(favourites.getChildAt(0), R.id.contact_name));
        });
        // In a favourites cell, the view with id phone_number holds the contact's total call
        // duration.
        assertEquals(Utilities.getDuration(newest.getTopContacts().get(0).getDuration()),
                text(favourites.getChildAt(0), R.id.phone_number));

        // The daily call is suggested as a reminder.
        showPage(pager, 3);
        ListView reminders = (ListView) findPage(pager, RemindersCardView.class).findViewById(R.id.reminder_listview);
        // Only Bob's daily call leads to a suggested reminder. The weekly calls with the other
        // number do not add a row.
        assertEquals(1, reminders.getAdapter().getCount());
        assertEquals("Bob Stone", text(reminders.getChildAt(0), R.id.reminder_contact_name));

        // WhatsApp gets the score card's picture with its text.
        showPage(pager, 0);
        scoreCard.findViewById(R.id.share_on_whatsapp_layout).performClick();
        // peekNextStartedActivity waits without consuming, so the next line can take the same
        // intent.
        MainLooper.runUntil("the WhatsApp share", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The intent is addressed to the installed package, so the system would not show a
        // chooser.
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains(screen.getString(R.string.hoodle_score_fav_text, category, score)));
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is written as HOODLE.jpg under the folder AvatarDaoImpl returns for these
        // arguments. The file must not be empty.
        assertEquals("HOODLE.jpg", picture.getLastPathSegment());
        File written = new File(new AvatarDaoImpl().getBaseFolderPath(null, 10).getPath(), "HOODLE.jpg");
        assertTrue(written.length() > 0);

        // Facebook goes through the friend picker.
        showPage(pager, 1);
        nirvanaCard.findViewById(R.id.share_on_facebook_layout).performClick();
        MainLooper.runUntil("the friend picker", () -> shadowOf(screen).peekNextStartedActivity() != null);
        // The friend picker opens for a result. The shadow's for-result record carries the intent.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SocialFriendListScreen.class.getName(), picker.intent.getComponent().getClassName());
        // The picker receives the path of the same file the WhatsApp share wrote, and a share text
        // containing the nirvana time.
        assertEquals(written.getPath(), picker.intent.getStringExtra("hoodle_image_file_path"));
        assertTrue(picker.intent.getStringExtra("hoodle_share_text")
                .contains(screen.getString(R.string.hoodle_nirvana_share_text, nirvanaTime)));
    }
}
