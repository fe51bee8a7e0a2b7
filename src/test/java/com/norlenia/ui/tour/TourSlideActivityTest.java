/*
 * Covers the guided tour along its two entry paths. Started by the launcher on a fresh install, it
 * is the first-run wizard, with a visible auth button and no toolbar. Started from the drawer
 * intent, it shows a toolbar and no button. The page test compares each pager page with the string
 * arrays and taps a controller dot at an x computed from the dot pitch. The wizard test walks a
 * contacts permission grant through to the phone verification screen.
 */
package com.norlenia.ui.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.model.User;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.storage.SQLHelper;
import com.norlenia.ui.LauncherScreen;
import com.norlenia.ui.registration.PNVRegistrationScreen;
import com.norlenia.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TourSlideActivityTest {

    /** A fresh install: the launcher opens the tour in the first-run wizard. */
    private TourSlideActivity openFromLauncher() {
        // The database stays open in SQLHelper from one test to the next; no user is saved yet.
        SQLHelper.getDatabase().delete("user", null, null);
        // With no saved user and the verified flag cleared, the launcher takes the first-run path,
        // which the helper asserts.
        User.getInstance().setVerified(false);
        Activity launcher = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        // The launcher's own started intent is reused, so the tour receives exactly what a real
        // launch gives it.
        Intent tour = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TourSlideActivity.class.getName(), tour.getComponent().getClassName());
        return Robolectric.buildActivity(TourSlideActivity.class, tour).setup().get();
    }

    @Test
    public void showsTheTourPagesAndADotTapJumpsToItsPage() {
        TourSlideActivity tour = openFromLauncher();
        assertEquals(View.GONE, tour.findViewById(R.id.tour_slide_screen_toolbar).getVisibility());

        HorizontalPager pager = (HorizontalPager) tour.findViewById(R.id.horizontal_pager);
        String[] titles = tour.getResources().getStringArray(R.array.guide_tour_titles);
        String[] texts = tour.getResources().getStringArray(R.array.guide_tour_descriptions);
        // One page per title, and each page's title and text are then compared index by index.
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            View page = pager.getPage(i).getPageView();
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.guide_tour_page_title)).getText().toString());
            assertEquals(texts[i], ((TextView) page.findViewById(R.id.guide_tour_page_text)).getText().toString());
        }
        assertEquals(0, pager.getCurrentItem());

        // The dots sit centred in the controller, one every 2 * 3dp + 7dp; tap the fifth one.
        PagerController dots = (PagerController) tour.findViewById(R.id.pager_controller);
        assertEquals(titles.length, dots.getPageCount());
        // The controller is drawn once onto a bitmap of its own size before it is touched.
        dots.draw(new Canvas(Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888)));
        // 2 * 3dp + 7dp gives 13dp between dot centres, converted here to pixels.
        float pitch = PagerController.convertDpToPixel(13, tour);
        // Dot i sits at centre + (i - (n - 1) / 2) * pitch; with seven pages, for example, index 4
        // lands at centre + 1 * pitch.
        float x = dots.getWidth() / 2f + (4 - (titles.length - 1) / 2f) * pitch;
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at mid-height moves both the pager and the controller to page 4.
        dots.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, dots.getHeight() / 2f, 0));
        assertEquals(4, pager.getCurrentItem());
        assertEquals(4, dots.getCurrentPage());
    }

    @Test
    public void theWizardButtonAsksForContactsAndMovesOnToPhoneVerification() {
        TourSlideActivity tour = openFromLauncher();
        View button = tour.findViewById(R.id.auth_button);
        assertTrue(button.isShown());
        // A SIM from India without its number: the country comes from the device, the number
        // still has to be verified.
        shadowOf((TelephonyManager) tour.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");

        // The click requests permissions, and READ_CONTACTS must be among them.
        button.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(tour).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        // Grants the permissions, then reports the result to the activity, as the system would
        // after its dialog.
        shadowOf(App.getInstance()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        tour.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        Intent next = shadowOf(tour).getNextStartedActivity();
        assertEquals(PNVRegistrationScreen.class.getName(), next.getComponent().getClassName());
        // After the grant the tour has started phone verification, stored app state 1 and begun
        // finishing.
        assertEquals(1, HellowPreferences.getInt("app_state"));
        assertTrue(tour.isFinishing());
        // The SIM's lowercase ISO code ends up as the user's country in upper case.
        assertEquals("IN", User.getInstance().getCountryCode());
    }

    @Test
    public void fromTheDrawerTheTourHasAToolbarAndNoRegistration() {
        // Started from the drawer's intent instead of the launcher, so no saved-user reset is
        // needed.
        Intent start = IntentFactory.getGuidedTourScreenIntent(App.getInstance(), false);
        TourSlideActivity tour = Robolectric.buildActivity(TourSlideActivity.class, start).setup().get();

        Toolbar toolbar = (Toolbar) tour.findViewById(R.id.tour_slide_screen_toolbar);
        assertTrue(toolbar.isShown());
        assertEquals(tour.getString(R.string.guided_tour_toolbar_title), toolbar.getTitle().toString());
        assertFalse(tour.findViewById(R.id.auth_button).isShown());
        assertTrue(tour.findViewById(R.id.horizontal_pager).isShown());

        // Clicking the home item finishes the tour.
        shadowOf(tour).clickMenuItem(android.R.id.home);
        assertTrue(tour.isFinishing());
    }
}
