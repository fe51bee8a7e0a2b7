/*
 * Tests two home-screen drawer entries. Rate-us shows a dialog fragment; its rate button opens the
 * store page for this package, sets dont_show_again in the default shared preferences and closes
 * the dialog. Share starts a chooser wrapping a SEND intent with the share text and the site
 * address.
 */
package com.norlenia.ui.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;

import com.norlenia.R;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.AppMainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RateHolaaDialogFragmentTest {

    /** The home screen, opened the way the launcher opens it for a registered user. */
    private static AppMainActivity openHome() {
        AppMainActivity home = AppMainActivityTest.openFromLauncher();
        // The launcher path may already have started activities, and clearing them makes
        // getNextStartedActivity return only what the drawer entry starts.
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    @Test
    public void theDrawerEntryShowsTheDialogAndRateOpensTheStorePage() {
        AppMainActivity home = openHome();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_rate_us, 0);
        // The fragment transaction commits on the looper, so findFragmentByTag would not find the
        // dialog before idling.
        ShadowLooper.idleMainLooper();
        RateHolaaDialogFragment fragment = (RateHolaaDialogFragment) home.getFragmentManager()
                .findFragmentByTag("rate_holaa_dialog");
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.rateus_popup_btn_later).isShown());

        dialog.findViewById(R.id.rateus_popup_btn_rate).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is addressed by the app's own package name, so the expected value follows
        // the package the test runs under.
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("dont_show_again", false));
        // The dialog is checked as closed only after idling, so queued dismissal work has run.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theDrawerShareEntryOffersTheAppLink() {
        AppMainActivity home = openHome();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_share_app, 0);

        // No idling is needed here: the chooser is expected to be started directly by the menu
        // action.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Expected as the share string, one space, then the site address.
        assertEquals(home.getString(R.string.settings_share_text) + " https://www.norlenia.example",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
