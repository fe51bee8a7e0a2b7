/*
 * Runs the settings screen in Robolectric from the intent that IntentFactory builds, then reads
 * the settings fragment's preferences to check the values shown. It taps rows to check the link
 * intents that are started, the frequency choice dialog and what unchecking the posting checkbox
 * does to storage. The tap helper finds a row by preference key in the fragment's ListView adapter
 * and clicks it, so every check goes through the list's own item-click path.
 */
package com.norlenia.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.storage.AppPreferences;
import com.norlenia.ui.social.SocialAccountsScreen;
import com.norlenia.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /** Clicks the row of a preference in the fragment's list, as a tap does. */
    private static void tap(ListView list, String key) {
        // Walks the adapter in row order and clicks the first row whose item is a Preference with
        // the given key, so rows holding other items or keys are skipped.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // performItemClick needs a row view, so a fresh one is built with no recycled
                // view, and the adapter's own item id is passed along with it.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Reaching here means no row matched, so a mistyped or absent key fails the test instead
        // of doing nothing.
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void showsTheSettingsOpensTheLinksAndStoresTheChoices() {
        // The intent the home screen's drawer starts.
        Intent start = IntentFactory.getSettingsScreenIntent(App.getInstance(), false);
        // setup() creates, starts, resumes and shows the activity, so the fragment is attached and
        // its list built before it is looked up.
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class, start).setup().get();
        SettingsFragment settings = (SettingsFragment) screen.getFragmentManager()
                .findFragmentById(R.id.settings_fragment_container);
        // The preference rows live in the fragment's view under android.R.id.list, which tap
        // needs.
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);

        // Only the prefix is pinned: the summary must start with the version label text.
        assertTrue(settings.findPreference("more_app_version").getSummary().toString()
                .startsWith(screen.getString(R.string.settings_app_version)));
        assertEquals(SocialAccountsScreen.class.getName(),
                settings.findPreference("settings_social_accounts").getIntent().getComponent().getClassName());
        assertTrue(((CheckBoxPreference) settings.findPreference("more_show_call_screen_unknown")).isChecked());
        // The full-screen caller ID option is only offered before Android 5.
        assertNull(settings.findPreference("more_show_call_screen_full"));

        tap(list, "more_app_privacy");
        // getNextStartedActivity takes the oldest started intent not yet read, so the FAQ check
        // below sees only the second tap's intent.
        Intent privacy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.norlenia.example/privacy", privacy.getDataString());
        tap(list, "more_app_faq");
        assertEquals("https://www.norlenia.example/faq", shadowOf(screen).getNextStartedActivity().getDataString());

        // Hoodle notification frequency: "Weekly" is stored as 2.
        Preference hoodle = settings.findPreference("sp_hoodle_notification");
        assertEquals(screen.getString(R.string.hoodle_option_default), hoodle.getSummary().toString());
        tap(list, "sp_hoodle_notification");
        // The preference shows its choices in a dialog, and getLatestDialog returns the one shown
        // most recently.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = choices.getListView();
        assertEquals(4, options.getAdapter().getCount());
        options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
        // Runs the tasks queued on the main looper so the dialog's dismissal has happened before
        // it is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(choices.isShowing());
        assertEquals(screen.getString(R.string.hoodle_option_weekly), hoodle.getSummary().toString());
        // The default of 1 differs from the expected 2, so this passes only if the chosen value
        // was written.
        assertEquals(2, AppPreferences.getInt("sp_hoodle_notification", 1));

        // Turning Facebook posting off forgets the posts made.
        AppPreferences.putString("last_fb_post_type", "2");
        // After one tap the checkbox reads unchecked, and the post type seeded just above is gone
        // from storage.
        tap(list, "more_post_hellow");
        assertFalse(((CheckBoxPreference) settings.findPreference("more_post_hellow")).isChecked());
        assertNull(AppPreferences.getString("last_fb_post_type"));
    }
}
