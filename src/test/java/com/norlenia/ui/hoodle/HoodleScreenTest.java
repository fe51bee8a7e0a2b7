package com.norlenia.ui.hoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.hoodle.HoodleCallLogAnalyzerService;
import com.norlenia.hoodle.HoodleFactory;
import com.norlenia.hoodle.HoodleManager;
import com.norlenia.utils.IntentFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HoodleScreenTest {

    private ActivityController<HoodleScreen> controller;

    /**
     * Opened the way the hoodle notifications and the home screen's hoodle button open it.
     */
    private HoodleScreen open(byte hoodleType) {
        Intent intent = IntentFactory.getHoodleScreenIntent(App.getInstance(), hoodleType);
        controller = Robolectric.buildActivity(HoodleScreen.class, intent).setup();
        return controller.get();
    }

    @After
    public void closeScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static <T extends View> T findPage(ViewPager pager, Class<T> cardClass) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (cardClass.isInstance(child)) {
                return cardClass.cast(child);
            }
        }
        return null;
    }

    @Test
    public void opensOnTheAskedCardAmongAllFourAndRunsTheAnalysis() {
        HoodleScreen screen = open(HoodleFactory.HOODLE_TYPE_NIRVANA_TIME);

        ViewPager pager = (ViewPager) screen.findViewById(R.id.hoodle_card_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Priority order: score, nirvana time, favourites, reminders.
        assertEquals(1, pager.getCurrentItem());
        String[] names = screen.getResources().getStringArray(R.array.hoodle_name);
        assertEquals(names[HoodleFactory.HOODLE_TYPE_NIRVANA_TIME - 1], pager.getAdapter().getPageTitle(1));
        assertNotNull(findPage(pager, NirvanaTimeCardView.class));
        assertNotNull(findPage(pager, HoodleScoreCardView.class));

        Intent analysis = null;
        for (Intent started = shadowOf(screen).getNextStartedService(); started != null;
                started = shadowOf(screen).getNextStartedService()) {
            if (started.getComponent() != null
                    && HoodleCallLogAnalyzerService.class.getName().equals(started.getComponent().getClassName())) {
                analysis = started;
            }
        }
        assertNotNull(analysis);
        assertTrue(analysis.getLongExtra("end_time", 0) > 0);

        // The analysis reports back; the cards are built again from its results.
        NirvanaTimeCardView before = findPage(pager, NirvanaTimeCardView.class);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.norlenia.action.hoodleservicecompleted"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(findPage(pager, NirvanaTimeCardView.class) != before);
    }

    @Test
    public void aRemovedCardLeavesThePagerAndComesBackThroughTheAddList() {
        HoodleScreen screen = open(HoodleFactory.HOODLE_TYPE_SCORE);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.hoodle_card_pager);
        View addButton = screen.findViewById(R.id.hoodle_add_button);
        assertEquals(View.GONE, addButton.getVisibility());

        HoodleScoreCardView scoreCard = findPage(pager, HoodleScoreCardView.class);
        scoreCard.findViewById(R.id.secondaryIconView).performClick();

        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(HoodleManager.getInstance().isHoodleRemoved(HoodleFactory.HOODLE_TYPE_SCORE));
        assertNull(findPage(pager, HoodleScoreCardView.class));
        // The card after it takes its place.
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(findPage(pager, NirvanaTimeCardView.class));
        assertEquals(View.VISIBLE, addButton.getVisibility());

        addButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView removedList = (ListView) ((ViewGroup) screen.findViewById(R.id.hoodle_add_list_container))
                .findViewById(android.R.id.list);
        AddHoodleListAdapter adapter = (AddHoodleListAdapter) removedList.getAdapter();
        assertEquals(1, adapter.getCount());
        // What a swipe or the row's add button does.
        adapter.onDismiss(0);

        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(findPage(pager, HoodleScoreCardView.class));
        assertEquals(View.GONE, addButton.getVisibility());
    }
}
