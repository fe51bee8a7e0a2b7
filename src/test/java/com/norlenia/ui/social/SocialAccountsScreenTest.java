package com.norlenia.ui.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The social accounts screen opened through the app's intent for it (the settings entry). */
@RunWith(RobolectricTestRunner.class)
public class SocialAccountsScreenTest {

    private static SocialAccountsScreen open() {
        return Robolectric.buildActivity(SocialAccountsScreen.class,
                IntentFactory.getSocialAccountScreenIntent(App.getInstance())).setup().get();
    }

    private static int background(SocialAccountsScreen screen, int id) {
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsEachAccountsLinkStateAndAllowsMatchingOnlyWhenOneIsLinked() {
        SocialAccountsScreen screen = open();
        assertEquals(screen.getString(R.string.settings_add_social_account), screen.getSupportActionBar().getTitle());
        assertEquals(R.drawable.plus_icon, background(screen, R.id.facebook_account_status));
        assertEquals(R.drawable.plus_icon, background(screen, R.id.google_account_status));
        assertFalse(screen.findViewById(R.id.social_action_match_button).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.social_action_skip_button).getVisibility());

        // A linked Facebook account (its stored session state).
        HellowPreferences.putString("facebook_state", "linked");
        screen = open();
        assertEquals(R.drawable.s_check, background(screen, R.id.facebook_account_status));
        assertEquals(R.drawable.plus_icon, background(screen, R.id.google_account_status));
        assertTrue(screen.findViewById(R.id.social_action_match_button).isEnabled());
    }
}
