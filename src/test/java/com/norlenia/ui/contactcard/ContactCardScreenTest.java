package com.norlenia.ui.contactcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.LauncherScreen;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The contact card opened the way a tel: link opens it (launcher -> home screen -> card), for a
 * number another user registered on the replacement server with a name, an email and an avatar;
 * then the full avatar from the card's avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactCardScreenTest {

    private static final String OTHER = "989120000005";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        OtherUser.register(server, OTHER, "Bob", "Stone", "bob@example.org").uploadAvatar(64, 64);
        User user = ServerSetup.registeredUser("+989120000001", "IR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ContactCardScreen openFromTelLink() {
        HellowPreferences.putInt("app_state", 3);
        LauncherScreen launcher = Robolectric.buildActivity(LauncherScreen.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+" + OTHER))).create().get();
        AppMainActivity home = Robolectric.buildActivity(AppMainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).create().get();
        Intent card = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactCardScreen.class.getName(), card.getComponent().getClassName());
        return Robolectric.buildActivity(ContactCardScreen.class, card).setup().get();
    }

    @Test
    public void showsTheServerDetailsAndAvatarAndOpensTheFullAvatar() throws Exception {
        final ContactCardScreen card = openFromTelLink();
        assertEquals("+" + OTHER, ((TextView) card.findViewById(R.id.contact_number)).getText().toString());

        final TextView email = (TextView) card.findViewById(R.id.contact_email);
        final ImageView avatar = (ImageView) card.findViewById(R.id.call_contact_image);
        MainLooper.runUntil("details and avatar", () -> email.getText().length() > 0
                && avatar.getDrawable() != null && avatar.isEnabled());
        assertEquals("bob@example.org", email.getText().toString());
        assertEquals("Bob Stone", ((TextView) card.findViewById(R.id.contact_name)).getText().toString());
        // No calls with the number yet.
        assertEquals(View.VISIBLE, card.findViewById(R.id.emptyView).getVisibility());

        card.findViewById(R.id.call_btn).performClick();
        Intent call = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().toString().endsWith(OTHER));

        // the avatar opens the full avatar once the server's avatar has arrived
        final Intent[] opened = new Intent[1];
        MainLooper.runUntil("the full avatar screen", () -> {
            avatar.performClick();
            opened[0] = shadowOf(card).getNextStartedActivity();
            return opened[0] != null;
        });
        Intent full = opened[0];
        assertEquals(FullAvatarScreen.class.getName(), full.getComponent().getClassName());
        final FullAvatarScreen fullAvatar = Robolectric.buildActivity(FullAvatarScreen.class, full).setup().get();
        assertEquals("Bob Stone", fullAvatar.getSupportActionBar().getTitle().toString());
        final ImageView big = (ImageView) fullAvatar.findViewById(R.id.avatar_view);
        MainLooper.runUntil("the full avatar", () -> big.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth() == 64);
    }
}
