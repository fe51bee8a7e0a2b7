package com.norlenia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.model.ContactModel;
import com.norlenia.storage.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home screen's block tab: the block-unknown switch and the spam level are stored where the
 * call and spammer rules read them, and shown again the next time the tab opens.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockViewFragmentTest {

    /** The home screen from the launcher, on its block tab. */
    public static AppMainActivity openBlockTab() {
        AppMainActivity home = AppMainActivityTest.openFromLauncher();
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        return home;
    }

    @Test
    public void theSwitchAndSpamLevelAreStoredForTheRulesAndShownAgain() {
        AppMainActivity home = openBlockTab();
        String[] levels = home.getResources().getStringArray(R.array.spam_control_options);
        Switch blockUnknown = (Switch) home.findViewById(R.id.block_unknown_calls_button);
        TextView level = (TextView) home.findViewById(R.id.spam_setting_text_view);
        assertFalse(blockUnknown.isChecked());
        assertEquals(levels[1], level.getText().toString());

        blockUnknown.performClick();
        assertTrue(AppPreferences.getBoolean("sp_settings_block_unknown_calls"));

        home.findViewById(R.id.spam_control_layout).performClick();
        AlertDialog levelDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = levelDialog.getListView();
        assertEquals(1, choices.getCheckedItemPosition());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(levelDialog.isShowing());
        assertEquals(levels[0], level.getText().toString());
        assertEquals(0.10f, AppPreferences.getFloat("sp_key_spam_score", 0.5f), 0f);
        // A number a fifth of the users block is now a spammer (not at the middle level).
        ContactModel caller = new ContactModel();
        caller.setSpamScore(0.2f);
        assertTrue(caller.isSpammer());

        AppMainActivity again = openBlockTab();
        assertTrue(((Switch) again.findViewById(R.id.block_unknown_calls_button)).isChecked());
        assertEquals(levels[0], ((TextView) again.findViewById(R.id.spam_setting_text_view)).getText().toString());

        // The circle notification's action turns blocking off elsewhere; the open tab follows.
        AppPreferences.putBoolean("sp_settings_block_unknown_calls", false);
        LocalBroadcastManager.getInstance(again).sendBroadcast(new Intent("com.norlenia.action.update_block_unknown_setting"));
        ShadowLooper.idleMainLooper();
        assertFalse(((Switch) again.findViewById(R.id.block_unknown_calls_button)).isChecked());
    }
}
