/*
 * Seeds the friend map that the app keeps, writes a picture file and puts the share extras on the
 * picker intent, then runs the picker until its list shows. Clicking one row's checkbox must put
 * exactly that friend into the screen's selection. The Done item must then finish the screen with
 * RESULT_OK.
 */
package com.norlenia.ui.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.socials.UserSocialProfile;
import com.norlenia.ui.MainLooper;
import com.norlenia.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * The friend picker opened the way a hoodle card's Facebook share opens it, over the friend list
 * the app has cached from Facebook: a friend is picked and Done ends the screen with the share
 * sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialFriendListScreenTest {

    /**
     * Sets only the id and the display name; every other profile field keeps its default.
     */
    private static UserSocialProfile friend(String id, String name) {
        UserSocialProfile profile = new UserSocialProfile();
        profile.setUserId(id);
        profile.setDisplayName(name);
        return profile;
    }

    @Test
    public void aFriendPickedForTheCardsShareIsSentOnDone() throws Exception {
        HashMap<String, UserSocialProfile> friends = new HashMap<>();
        friends.put("1", friend("1", "Ann Lee"));
        friends.put("2", friend("2", "Bob Stone"));
        // Stored on the app instance, keyed by user id, before the screen is built.
        App.getInstance().setfriendListData(friends);

        // What a hoodle card's Facebook share starts: its picture saved to a file, the share text
        // and the card's name.
        File picture = new File(App.getInstance().getFilesDir(), "HOODLE.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 40 by 30 bitmap is written so that the screen has a picture to load from the
            // path extra.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent picker = IntentFactory.getSocialFriendListScreenIntent(App.getInstance());
        picker.putExtra("hoodle_image_file_path", picture.getPath());
        picker.putExtra("hoodle_share_text", "My score");
        picker.putExtra("hoodle_name", "Score");

        SocialFriendListScreen screen = Robolectric.buildActivity(SocialFriendListScreen.class, picker).setup().get();
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        // The friends and a header row.
        MainLooper.runUntil("the friend list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertTrue(((ImageView) screen.findViewById(R.id.hoodle_image_view)).getDrawable() instanceof BitmapDrawable);
        assertTrue(screen.findViewById(R.id.search_box).isEnabled());

        // Position 2 lies past the header, so it is a friend row; which friend it is depends on
        // the adapter's order, so the name is read from the row instead of assumed.
        View row = list.getAdapter().getView(2, null, list);
        CheckBox pick = (CheckBox) row.findViewById(R.id.friend_selected);
        String name = ((TextView) row.findViewById(R.id.contact_name)).getText().toString();
        // Clicking the row's checkbox puts that friend into the screen's selection map, checked by
        // size and by name.
        pick.performClick();
        assertEquals(1, screen.getSelectedfriendList().size());
        assertEquals(name, screen.getSelectedfriendList().values().iterator().next().getDisplayName());

        // Done is delivered as a menu item directly, with no inflated menu needed.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_friend_list_done));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
