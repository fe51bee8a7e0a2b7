/*
 * Drives the home screen through Robolectric, reached from the launcher with app_state 3, and
 * checks the tab pager, the screens that drawer items and the floating button start, and how start
 * extras and later intents choose the tab. openFromLauncher is also used by other tests as the way
 * to build this screen, so it writes the preference first and then replays the intent the launcher
 * started. getNextStartedActivity consumes each started intent, so every assert must follow the
 * click that caused it, in order.
 */
package com.norlenia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.ui.calllog.CallLogFragment;
import com.norlenia.ui.contactcard.ContactCardScreen;
import com.norlenia.ui.hoodle.HoodleScreen;
import com.norlenia.ui.phonebook.PhonebookScreen;
import com.norlenia.ui.search.SearchByNameNumberFragment;
import com.norlenia.ui.settings.SettingsScreen;
import com.norlenia.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppMainActivityTest {

    /** The home screen, opened the way the launcher opens it for a registered user (app_state 3). */
    public static AppMainActivity openFromLauncher() {
        // The launcher is built only after this write, so the intent it starts reflects app_state
        // 3; the assert below checks that this intent targets the home screen.
        HellowPreferences.putInt("app_state", 3);
        LauncherScreen launcher = Robolectric.buildActivity(LauncherScreen.class).create().get();
        Intent home = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AppMainActivity.class.getName(), home.getComponent().getClassName());
        // setup runs create, start, resume and visible, so the pager, tabs and drawer are laid out
        // before the tests look them up.
        return Robolectric.buildActivity(AppMainActivity.class, home).setup().get();
    }

    /**
     * Depth-first search of the view tree for the first view of the given type, checking a view
     * before its children and returning null when none matches; the floating action button is
     * found by type rather than by id.
     */
    private static <T extends View> T findByType(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findByType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void opensOnTheSearchTabAmongThreeTabs() {
        AppMainActivity home = openFromLauncher();

        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertNotNull(tabs.getTabAt(2).getIcon());
        // Page 1 is the middle of the three tabs, so the screen must start on the search tab
        // rather than on the call log at 0.
        assertEquals(1, pager.getCurrentItem());
        SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) pager.getAdapter();
        assertTrue(adapter.getRegisteredFragment(0) instanceof CallLogFragment);
        assertTrue(adapter.getRegisteredFragment(1) instanceof SearchByNameNumberFragment);

        // Selecting the tab must move the pager, and the adapter is then expected to hold the
        // block fragment for page 2.
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(adapter.getRegisteredFragment(2) instanceof BlockViewFragment);
    }

    @Test
    public void drawerEntriesAndHoodleButtonOpenTheirScreens() {
        AppMainActivity home = openFromLauncher();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.navigation_view);

        drawer.getMenu().performIdentifierAction(R.id.nav_phonebook, 0);
        assertEquals(PhonebookScreen.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        drawer.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        assertEquals(SettingsScreen.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        drawer.getHeaderView(0).findViewById(R.id.navigation_drawer_account_view).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        // The account header must start a screen with launch_type 1; because getIntExtra defaults
        // to 0, a missing extra fails this check.
        assertEquals(1, profile.getIntExtra("launch_type", 0));

        findByType(home.findViewById(R.id.drawer_layout), FloatingActionButton.class).performClick();
        assertEquals(HoodleScreen.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterRegistrationItOffersThePhonebookUploadAndFollowsTheExtras() {
        // As the profile screen opens it, for a number a notification asks to show on the block tab.
        Intent start = IntentFactory.getAppMainScreenIntent(App.getInstance())
                .putExtra("IS_FROM_REGISTRATION", true)
                .putExtra("extra_call_log_action", (byte) 1)
                .putExtra("contact_card_phone", "+15550123");
        AppMainActivity home = Robolectric.buildActivity(AppMainActivity.class, start).setup().get();
        // Runs the work the activity posted to the main looper, so the dialog and the tab change
        // are in place before the asserts.
        ShadowLooper.idleMainLooper();

        // Starting with IS_FROM_REGISTRATION must set app_state to 3 and show the upload dialog,
        // and the call log action with a number must open the block tab and start the contact card
        // for that number.
        assertEquals(3, HellowPreferences.getInt("app_state"));
        assertNotNull(home.getFragmentManager().findFragmentByTag("phonebook_upload_dialog"));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
        Intent card = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactCardScreen.class.getName(), card.getComponent().getClassName());
        assertEquals("+15550123", card.getStringExtra("number"));

        // A later plain intent goes back to the search tab.
        home.onNewIntent(IntentFactory.getAppMainScreenIntent(home));
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
    }
}
