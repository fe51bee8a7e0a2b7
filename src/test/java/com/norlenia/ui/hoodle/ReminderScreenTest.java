package com.norlenia.ui.hoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.hoodle.HoodleFactory;
import com.norlenia.model.RecommendationModel;
import com.norlenia.model.User;
import com.norlenia.storage.hoodle.RecommendationDaoImpl;
import com.norlenia.ui.FakeContacts;
import com.norlenia.ui.MainLooper;
import com.norlenia.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The reminders screen opened from the hoodle screen's reminders card (as the reminders
 * notification opens that screen); a reminder added by number shows in the added tab and is saved
 * when switched.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderScreenTest {

    private ReminderScreen openFromRemindersCard() {
        HoodleScreen hoodle = Robolectric.buildActivity(HoodleScreen.class,
                IntentFactory.getHoodleScreenIntent(App.getInstance(), HoodleFactory.HOODLE_TYPE_REMINDERS)).setup().get();
        ViewPager cards = (ViewPager) hoodle.findViewById(R.id.hoodle_card_pager);
        RemindersCardView remindersCard = null;
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (cards.getChildAt(i) instanceof RemindersCardView) {
                remindersCard = (RemindersCardView) cards.getChildAt(i);
            }
        }
        remindersCard.findViewById(R.id.add_reminder_layout).performClick();
        Intent reminders = shadowOf(hoodle).getNextStartedActivity();
        assertEquals(ReminderScreen.class.getName(), reminders.getComponent().getClassName());
        return Robolectric.buildActivity(ReminderScreen.class, reminders).setup().get();
    }

    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aReminderAddedByNumberShowsInTheAddedTabAndIsSavedWhenSwitched() throws Exception {
        User.getInstance().setCountryCode("IR");
        FakeContacts.install("Bob Stone", "+989120000002");
        ReminderScreen screen = openFromRemindersCard();
        ViewPager tabs = (ViewPager) screen.findViewById(R.id.reminders_pager);
        // No suggestions yet: only the added tab.
        assertEquals(1, tabs.getAdapter().getCount());
        assertEquals(screen.getString(R.string.hoodle_reminder_added), tabs.getAdapter().getPageTitle(0));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_block_contact));
        latestDialog().getListView().performItemClick(null, 0, 0);
        AlertDialog byNumber = latestDialog();
        ((EditText) byNumber.findViewById(R.id.phoneNumber)).setText("09120000002");
        byNumber.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog newReminder = latestDialog();
        assertEquals(screen.getString(R.string.add_custom_reminder_title, "Bob Stone (+989120000002)"),
                ((TextView) newReminder.findViewById(R.id.alertTitle)).getText().toString());
        newReminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ListView added = (ListView) tabs.findViewById(android.R.id.list);
        assertEquals(1, added.getAdapter().getCount());
        added.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        added.layout(0, 0, 480, 800);
        View row = added.getChildAt(0);
        assertEquals("Bob Stone", ((TextView) row.findViewById(R.id.reminder_contact_name)).getText().toString());

        ((Switch) row.findViewById(R.id.reminder_on_off_btn)).setChecked(false);
        MainLooper.runUntil("the saved reminder", () -> new RecommendationDaoImpl().fetchReminders(true).size() == 1);
        List<RecommendationModel> saved = new RecommendationDaoImpl().fetchReminders(true);
        assertEquals("+989120000002", saved.get(0).getPhoneNumber());
        assertFalse(saved.get(0).isEnabled());
    }
}
