/*
 * Saves an app_state, starts LauncherScreen and reads which screen it opened. It covers no saved
 * state, states 0 to 3, and state 7.
 */
package com.norlenia.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norlenia.storage.HellowPreferences;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.LauncherScreen;
import com.norlenia.ui.registration.PNVRegistrationScreen;
import com.norlenia.ui.registration.RegistrationProfileScreen;
import com.norlenia.ui.tour.TourSlideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FirstRunWizardControllerTest {

    private Intent launch(int appState, Intent intent) {
        // -2 skips writing the preference, so the first call sees whatever was saved before, here
        // nothing.
        if (appState != -2) {
            HellowPreferences.putInt("app_state", appState);
        }
        Activity launcher = Robolectric.buildActivity(LauncherScreen.class, intent).create().get();
        // The launcher finishes itself in every case, including state 7, where it starts nothing.
        assertTrue(launcher.isFinishing());
        // Null when the launcher started no activity.
        return Shadows.shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheScreenOfTheSavedState() {
        assertEquals(TourSlideActivity.class.getName(), launch(-2, null).getComponent().getClassName());
        assertEquals(TourSlideActivity.class.getName(), launch(0, null).getComponent().getClassName());
        assertEquals(PNVRegistrationScreen.class.getName(), launch(1, null).getComponent().getClassName());
        assertEquals(RegistrationProfileScreen.class.getName(), launch(2, null).getComponent().getClassName());
        // State 3 with a VIEW intent on a tel: URI opens the home screen with upload_reqd set and
        // the number from the URI as contact_card_phone.
        Intent home = launch(3, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+919876543210")));
        assertEquals(AppMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("upload_reqd", false));
        assertEquals("+919876543210", home.getStringExtra("contact_card_phone"));
        assertNull(launch(7, null));
    }
}
