/*
 * Drives the social accounts screen end to end in Robolectric. It checks the link-state icons and
 * the match button for each stored session, then links Facebook through the SDK's real login
 * activity and unlinks it through a confirmation dialog. It then matches Google people against
 * device contacts and checks their written photos and the upload received by a local server.
 * Stored preferences, the Plus sign-in and the server carry through the steps of one test, and its
 * finally block undoes the sign-in and server. A separate test checks that the grid's images
 * adapter applies changes only when the main looper runs.
 */
package com.norlenia.ui.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.facebook.FacebookActivity;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.SyncPhonebookModel;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.FakeContacts;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;
import com.norlenia.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The social accounts screen opened through the app's intent for it (the settings entry).
 * Facebook's login page and Google's sign-in cannot be had here: the user signs in on the Facebook
 * SDK's own login page (its web dialog, answered with the redirect Facebook sends), and the Google+
 * stand-in is given the signed-in account and its people.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialAccountsScreenTest {

    /**
     * Each call builds a new activity through setup(), so stored session state is read afresh on
     * every open.
     */
    private static SocialAccountsScreen open() {
        return Robolectric.buildActivity(SocialAccountsScreen.class,
                IntentFactory.getSocialAccountScreenIntent(App.getInstance())).setup().get();
    }

    /**
     * Returns the drawable resource id the view's background was created from, which tells the
     * plus icon from the check mark without comparing pixels.
     */
    private static int background(SocialAccountsScreen screen, int id) {
        return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsEachAccountsLinkStateAndAllowsMatchingOnlyWhenOneIsLinked() {
        // With nothing stored, both accounts show the plus icon, matching is disabled and the skip
        // button is hidden.
        SocialAccountsScreen screen = open();
        assertEquals(screen.getString(R.string.settings_add_social_account), screen.getSupportActionBar().getTitle());
        assertEquals(R.drawable.plus_icon, background(screen, R.id.facebook_account_status));
        assertEquals(R.drawable.plus_icon, background(screen, R.id.google_account_status));
        assertFalse(screen.findViewById(R.id.social_action_match_button).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.social_action_skip_button).getVisibility());

        // A linked Facebook account (its stored session state).
        HellowPreferences.putString("facebook_state", "linked");
        // The screen is reopened so it reads the new stored state; only the Facebook status
        // changes, and one linked account is enough to enable matching.
        screen = open();
        assertEquals(R.drawable.s_check, background(screen, R.id.facebook_account_status));
        assertEquals(R.drawable.plus_icon, background(screen, R.id.google_account_status));
        assertTrue(screen.findViewById(R.id.social_action_match_button).isEnabled());
    }

    /**
     * Builds a Person from an id, a display name and an image URL, with its Image given as a
     * lambda that returns the URL.
     */
    private static Person person(String id, String name, String imageUrl) {
        return new Person() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getDisplayName() {
                return name;
            }

            @Override
            public Image getImage() {
                return () -> imageUrl;
            }
        };
    }

    /**
     * Depth-first pre-order search: the view itself is tested first, then each child in index
     * order, and the first match or null is returned. For a view that is not a ViewGroup the loop
     * condition fails at once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The user signs in on Facebook's login page, which the SDK opens for the screen, granting
     * scopes; the page's result goes back to the screen.
     */
    private static void signInOnFacebook(SocialAccountsScreen screen, String scopes) {
        // The screen's login click started the SDK's activity for a result, and that same intent
        // is run here as a real FacebookActivity.
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        ActivityController<FacebookActivity> page = Robolectric.buildActivity(FacebookActivity.class, login.intent);
        // Setting the calling activity makes the page behave as one started for a result, so it
        // records a result code and intent that are read back later.
        shadowOf(page.get()).setCallingActivity(screen.getComponentName());
        page.setup();
        // Lets the page show its web dialog, whose WebView is found next inside the latest
        // dialog's decor view.
        ShadowLooper.idleMainLooper();
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // The signed request is "sig", a dot, then URL-safe unpadded Base64 of a small JSON
        // payload carrying a user id.
        String signedRequest = "sig." + Base64.encodeToString("{\"user_id\":\"4\"}".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // Handing the redirect URL to the page's WebViewClient completes the login; the token,
        // expiry, granted scopes and signed request travel in the URL's fragment.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success#access_token=fb-token"
                + "&expires_in=5184000&granted_scopes=" + scopes + "&signed_request=" + signedRequest);
        ShadowLooper.idleMainLooper();
        // Delivers the page's result code and intent to the screen, as the system would when the
        // page returns.
        shadowOf(screen).receiveResult(login.intent, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
    }

    /**
     * Opens the photo stored for a contact id; the platform returns null when that contact has
     * none.
     */
    private static InputStream contactPhoto(long contactId) {
        return ContactsContract.Contacts.openContactPhotoInputStream(App.getInstance().getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
    }

    /** Native graphics: pictures are decoded as on a device (no photo decodes to null). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void linksAndUnlinksFacebookMatchesGoogleFriendsWritesTheirPhotosAndUploadsTheMatches() throws Exception {
        // Points the app at a fresh local server, which the finally block stops.
        StubServer server = ServerSetup.pointAppAtNewServer();
        try {
            // The app's own signed-in user, under whose number the uploads are read at the end.
            ServerSetup.registeredUser("16502530000", "US").setEmailId("me@example.com");
            // Two of the three phonebook numbers belong to registered users with avatars; the
            // third contact has no account on the server.
            OtherUser.register(server, "16502530001", "Ann", "Lee", null).uploadAvatar(40, 40);
            OtherUser.register(server, "16502530002", "Bob", "Stone", null).uploadAvatar(40, 40);
            FakeContacts.install("Ann Lee", "+1 650 253 0001", "Bob Stone", "+1 650 253 0002",
                    "Cy Dean", "+1 650 253 0003");
            // Google: the account linked before (its token is what Google's sign-in would store)
            // and the people in its circles.
            HellowPreferences.putString("google_state", "google-token");
            // An email, then four people: two of them share names with phonebook entries, while
            // the others match no contact.
            Plus.signIn("me@example.com", person("g0", "Me", server.baseUrl() + "/avatars/16502530000"),
                    person("g1", "Ann Lee", server.baseUrl() + "/avatars/16502530001"),
                    person("g2", "Bob Stone", server.baseUrl() + "/avatars/16502530002"),
                    person("g3", "Zed Far", server.baseUrl() + "/avatars/16502530009"));

            // granted at install, as a normal permission
            shadowOf(App.getInstance()).grantPermissions(Manifest.permission.INTERNET);
            // The stored Google token alone is enough for the screen to show Google as linked when
            // it opens.
            SocialAccountsScreen screen = open();
            assertEquals(R.drawable.s_check, background(screen, R.id.google_account_status));

            // Facebook is linked through its login; the app then asks for posting, which the
            // user declines.
            screen.findViewById(R.id.facebook_account_action).performClick();
            // These scopes include no posting permission, so the screen next starts a second
            // request, taken on the following line.
            signInOnFacebook(screen, "public_profile,user_gender,user_friends");
            ShadowActivity.IntentForResult publish = shadowOf(screen).getNextStartedActivityForResult();
            assertNotNull(publish);
            // The second request is declined, yet Facebook still ends up linked, as the wait below
            // shows.
            shadowOf(screen).receiveResult(publish.intent, Activity.RESULT_CANCELED, null);
            // Waits until the status shows the check mark; the stored Facebook state is then the
            // token from the redirect.
            MainLooper.runUntil("Facebook linked", () -> background(screen, R.id.facebook_account_status) == R.drawable.s_check);
            assertEquals("fb-token", HellowPreferences.getString("facebook_state"));

            // and unlinked again
            screen.findViewById(R.id.facebook_account_status).performClick();
            ShadowLooper.idleMainLooper();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainLooper.runUntil("Facebook unlinked", () -> background(screen, R.id.facebook_account_status) == R.drawable.plus_icon);
            assertNull(HellowPreferences.getString("facebook_state"));
            assertTrue(ShadowToast.showedToast(screen.getString(R.string.delink_success)));

            // Matching: Google's people by name against the phonebook, their photos written into
            // the contacts, the matches uploaded.
            screen.findViewById(R.id.social_action_match_button).performClick();
            // Waits for both success toasts, then checks the count toast formatted with 2 for the
            // two name matches.
            MainLooper.runUntil("the matches uploaded", () -> ShadowToast.showedToast(screen.getString(R.string.match_contact_upload_success))
                    && ShadowToast.showedToast(screen.getString(R.string.match_sync_success)));
            assertTrue(ShadowToast.showedToast(screen.getString(R.string.sync_matched_contacts, 2)));
            assertEquals(2, ((GridView) screen.findViewById(R.id.social_matched_contacts_grid)).getAdapter().getCount());
            // Contacts 1 and 2 are the matched entries in install order and get photos written;
            // contact 3 matched no one and stays without a photo.
            assertNotNull(contactPhoto(1));
            assertNotNull(contactPhoto(2));
            assertNull(contactPhoto(3));

            List<JsonObject> uploads = server.socialUploads("16502530000");
            // Exactly one upload, carrying only the Google token because Facebook was unlinked
            // before matching.
            assertEquals(1, uploads.size());
            JsonArray tokens = uploads.get(0).getAsJsonArray("tokens");
            assertEquals(1, tokens.size());
            assertEquals("GOOGLE_PLUS", tokens.get(0).getAsJsonObject().get("source").getAsString());
            assertEquals("google-token", tokens.get(0).getAsJsonObject().get("value").getAsString());
            JsonArray images = uploads.get(0).getAsJsonArray("images");
            assertEquals(2, images.size());
            // The order of the images is not assumed: each entry's number must be one of the two
            // matched users'.
            for (int i = 0; i < images.size(); i++) {
                String number = images.get(i).getAsJsonObject().get("phone_number").getAsString();
                assertTrue(number, number.equals("16502530001") || number.equals("16502530002"));
            }
        } finally {
            // Signing out and stopping the server run even when an assertion fails, so later tests
            // start without this session.
            Plus.signOut();
            server.stop();
        }
    }

    /** The sync hands each photo to the grid's adapter from its own thread. */
    @Test
    public void theGridsImagesChangeOnlyWithTheUiThreadsNotification() throws Exception {
        // Built on the app context, outside any activity.
        SocialImagesAdapter adapter = new SocialImagesAdapter(App.getInstance());
        // The item is added from another thread and joined, yet the count stays 0 until the main
        // looper runs, because the change reaches the adapter only through the UI thread.
        Thread sync = new Thread(() -> adapter.addItem(new SyncPhonebookModel()));
        sync.start();
        sync.join();
        assertEquals(0, adapter.getCount());
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter.getCount());

        // clearAll follows the same rule: the item remains until the main looper is idled.
        Thread clear = new Thread(adapter::clearAll);
        clear.start();
        clear.join();
        assertEquals(1, adapter.getCount());
        ShadowLooper.idleMainLooper();
        assertEquals(0, adapter.getCount());
    }
}
