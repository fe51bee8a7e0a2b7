/*
 * Checks the profile form as the launcher opens it once the number is verified. It looks at the
 * title, the full verified number, a typed email field when the device has no account email, and
 * gender pictures that act as a single choice. The test sets the User and app_state 2 the way
 * verification leaves them, then builds the form from the intent the launcher started.
 */
package com.norlenia.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.model.User;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.ui.LauncherScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The registration form (launch_type 0) as the launcher opens it after phone verification. Done
 * and the server side are covered by ProfileRegistrationTest.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationProfileScreenTest {

    @Test
    public void opensWithTheVerifiedNumberAndAGenderChoice() {
        // Where phone verification leaves the user.
        User user = User.getInstance();
        user.setCountryCode("US");
        user.setPhoneNumber("2015550123");
        user.setVerified(true);
        user.setGender(User.GENDER_NOT_SET);
        // At app_state 2 the launcher starts the profile form rather than phone verification.
        HellowPreferences.putInt("app_state", 2);
        Activity launcher = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        Intent start = shadowOf(launcher).getNextStartedActivity();
        RegistrationProfileScreen screen =
                Robolectric.buildActivity(RegistrationProfileScreen.class, start).setup().get();

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar_profileScreen);
        assertEquals(screen.getString(R.string.set_up_profile_title), toolbar.getTitle().toString());
        // Country code US with 2015550123 is shown as +12015550123.
        assertEquals("+12015550123", ((TextView) screen.findViewById(R.id.phone_number)).getText().toString());
        // No account email on the device: the address is typed in.
        assertTrue(screen.findViewById(R.id.email_address).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.email_address_spinner_layout).getVisibility());
        assertTrue(screen.findViewById(R.id.first_name).isEnabled());
        assertTrue(screen.findViewById(R.id.user_avatar).isShown());
        assertTrue(screen.findViewById(R.id.profile_done_button).isShown());
        // Opening the form leaves app_state at 2; only a finished registration moves it on.
        assertEquals(2, HellowPreferences.getInt("app_state"));

        // The two gender pictures choose one or the other.
        View male = screen.findViewById(R.id.gender_male);
        View female = screen.findViewById(R.id.gender_female);
        // gender_selected stays hidden while the gender is GENDER_NOT_SET.
        assertEquals(View.GONE, screen.findViewById(R.id.gender_selected).getVisibility());
        female.performClick();
        assertTrue(female.isSelected());
        // Choosing male clears female, so at most one picture is selected at a time.
        male.performClick();
        assertTrue(male.isSelected());
        assertFalse(female.isSelected());
    }
}
